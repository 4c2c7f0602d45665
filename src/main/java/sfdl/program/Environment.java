package sfdl.program;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.types.Type;

/**
 * Represents the binding between all different identifiers, such as values,
 * types, functions and variables, to their meancings and definitions.<br>
 *
 */
public class Environment
{
    private String                     _name;

    /**
     * a set of constant names definitions (i.e. values assigned to the constant
     * names)
     */
    public Hashtable<String, Expression> _constants = new Hashtable<String, Expression>();
    /**
     * A set of types names definitions
     */
    public Hashtable<String, Type>       _types     = new Hashtable<String, Type>();
    /**
     * a set of global variable names definition (i.e. names and types)
     */
    public Hashtable<String, Type>       _vars      = new Hashtable<String, Type>();
    /**
     * A set of function definitions
     */
    public Hashtable<String, Environment> _functions = new Hashtable<String, Environment>();

    /**
     * represents an argument in a function
     *
     */
    public static class FunctionArg
    {
        public String name;
        public Type   type;

        public FunctionArg(String name, Type type)
        {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * type of return value of the function
     */
    private Type                       _funcRetType     = null;
    /**
     * name of the current function being constructed
     */
    private String                     _funcName        = null;
    /**
     * arguments to the current function being constructed
     */
    private Vector<FunctionArg>        _funcArgs        = null;

    /**
     * A set of local variable names definition (i.e. names and types) inside
     * the current function being constructed
     */
    public Hashtable<String, Type>       _funcVars        = new Hashtable<String, Type>();
    /**
     * A set of local types names definitions (i.e. names and actual types)
     * inside the current function being constructed
     */
    public Hashtable<String, Type>       _funcTypes       = new Hashtable<String, Type>();
    // when constructing function, gets function's body

    /**
     * The current function's body of statements
     */
    private Block _funcBody = null;

    /**
     * Sets the name of the SFDL program to the given string.
     * @param programName new name of the SFDL program
     */
    public void setProgramName(String programName)
    {
        _name = programName;
    }

    /**
     * Gets the name of the SFDL program
     * @return the name of the SFDL program
     */
    public String getProgramName()
    {
        return _name;
    }

    /**
     * Checks whether a given name for an identifier has already been defined to
     * be something else.
     *
     * @param name check if the name has already been declared
     * @return true iff the name has already been declared
     */
    public boolean isNameUsed(String name)
    {
        // The function-local tables are consulted only while a function is being built, so a name
        // is checked against every namespace at once: a type, a variable, a constant and a
        // function can never share a name.
        if (!_constants.containsKey(name) && !_types.containsKey(name)
                && !_vars.containsKey(name)
                && !_functions.containsKey(name)
                && (!_inFunction() || (!_funcTypes.containsKey(name)
                        && !_funcVars.containsKey(name))))
        {
            return false;
        }
        return true;
    }

    /**
     * Raise a compiling exception error if the given name has already been used
     * in the given map, and add the entry to the map otherwise.
     *
     * @param map the name is added to this map
     * @param what describes what kind of variable is the name (e.g. local one
     * or global one), and used to printout an appropriate exception name
     * @param name the name to use
     * @param value the value to put it in the map by the name
     * @throws CompilerError if the map contains name
     */
    private void _addNoOverwrite(Map<String, Type> map, String what,
            String name, Type value) throws CompilerError
    {
        // The clash test covers all tables through isNameUsed, not only the target map. A local
        // variable or local type therefore can never reuse the name of a global constant, type,
        // variable or function.
        if (isNameUsed(name))
        {
            throw new CompilerError(String.format("Can't call %1$s '%2$s'. The name is already definied.", what, name));
        }
        map.put(name, value);
    }

    /**
     * Given a set of tables mapping names of identifiers to their definitions,
     * checks whether the name exists in some of them, and assign this value with
     * the type of the identifier, or raises and exception otherwise
     *
     * @param maps check whether the name exists in some of these maps
     * @param what describes what kind of variable is the name (e.g. local one
     * or global one), and used to printout an appropriate exception name
     * @param name check whether this name exists in some of the given maps
     * @return the requested identifier
     * @throws CompilerError the name is used for unknown identifier
     */
    private Type _getOrFail(Vector<Hashtable<String, Type>> maps, String what,
            String name) throws CompilerError
    {
        // Maps are searched in the given order and the first hit wins. A Hashtable never holds
        // null values, so null here always means "not found in any map". An empty vector of maps
        // always throws.
        Type value = null;
        // value obtained
        for (Map<String, Type> map : maps)
        {
            value = map.get(name);
            if (value != null)
            {
                break;
            }
        }

        if (value == null)
        {
            throw new CompilerError(String.format("Unknown %1$s '%2$s'.", what, name));
        }
        return value;
    }

    /**
     * Adds a constant to the program environment, or raises an exception on a
     * failure<br> takes into account whether the parser is constructing
     * currently a function or not<br> the name to use and expression of the
     * constant are given as argument
     * @param name the name of the constant
     * @param value the value of the constant
     * @throws CompilerError when failing to add the constant, for several reasons
     */
    public void addConstant(String name, Expression value) throws CompilerError
    {
        // These checks run only with assertions enabled. With them disabled, a constant declared
        // inside a function still goes into the global table.
        assert (!_inFunction()); // "Functions can't contain constants!";
        assert value.isConstant(); // "Variables can't be constants!";;

        // Folding comes first so an expression built only from constants, such as 2+3, becomes a
        // single constant. The eval() check then confirms that no variable bits remain.
        value = value.optimize();
        if (!value.eval().isConstant())
        {
            throw new CompilerError(String.format("Compile time constant expression "
                    + "failed to optimize into a constant value. Expresion: '%1$s'", value));
        }

        // The name is checked after folding, so a non-constant expression is reported before a
        // name clash.
        if (isNameUsed(name))
        {
            throw new CompilerError(String.format("Cannot create constant named '%1$s', " +
                    "since there is already identifier with such a name", name));
        }
        _constants.put(name, value);
    }

    /**
     * Gets a constant from the program environment
     *
     * @param name constant name
     * @return the expression specifying the requested constant
     * @throws CompilerError in a case that a constant with the requested name
     * doesn't exist
     */
    public Expression getConstant(String name) throws CompilerError
    {
        if (!hasConstant(name))
        {
            throw new CompilerError(String.format("Constant named '%1$s' doesn't exist", name));
        }

        return _constants.get(name);
    }

    /**
     * Checks if a constant with the given name exists
     * @param name constant name
     * @return true iff the constant exists
     */
    public boolean hasConstant(String name)
    {
        return _constants.containsKey(name);
    }

    /**
     * Adds a type definition to the environment.<br> Use it in order to set a
     * new type without overwrite an older ones, otherwise this method will raise
     * an appropriate exception.<br> Considers whether the constructor is inside
     * a function and adds the type to the appropriate type map.
     *
     * @param name the type name
     * @param type the type definition to set
     * @throws CompilerError if the name already exist
     */
    public void addType(String name, Type type) throws CompilerError
    {
        // Inside a function the type goes into _funcTypes. stopFunction hands that table to the
        // stored function environment, so local types stay visible to that function only.
        _addNoOverwrite((_inFunction() ? _funcTypes : _types), "type", name,
                type);
    }

    /**
     * Gets a type from the environment.<br>returns an appropriate exception when
     * the type name doesn't exist.
     *
     * @param name the type name to find
     * @return the requested type, if exists
     * @throws CompilerError if the type name is unknown
     */
    public Type getType(String name) throws CompilerError
    {
        // Global types are searched first. Adding a type rejects any name already used in either
        // table, so at most one table can match.
        Vector<Hashtable<String, Type>> containers = new Vector<Hashtable<String, Type>>();
        containers.add(_types);
        containers.add(_funcTypes);
        return _getOrFail(containers, "type", name);
    }

    /**
     * Adds a variable definition to the environment.<br> Considers whether the
     * constructor is inside a function and adds the variable to the appropriate
     * variable map.

     * @param name the variable name
     * @param type name the type of a variable
     * @throws CompilerError on a case that the variable name already exists in the appropriate map
     */
    public void addVariable(String name, Type type) throws CompilerError
    {
        // Inside a function the variable becomes local, including arguments and the function's own
        // name used as its return value.
        _addNoOverwrite((_inFunction() ? _funcVars : _vars), "variable", name,
                type);
    }

    /**
     * Removes a variable definition from the environment.<br> Used for Handle
     * "for" loops, to prevent from an index to "leak".<br>
     * Removal can be done only for a local variable when inside a function.
     *
     * @param name the variable name
     */
    public void removeVariable(String name)
    {
        // Only locals of the current function can be removed. With assertions disabled, removing
        // an unknown name does nothing, because Hashtable.remove ignores absent keys.
        assert (_inFunction());
        assert (_funcVars.containsKey(name));
        _funcVars.remove(name);
    }

    /**
     * Gets the type of a variable from the environment.
     *
     * @param name name of the variable
     * @return the type of the requested variable, if exists
     * @throws CompilerError if the variables name is unknown
     */
    public Type getVariableType(String name) throws CompilerError
    {
        Vector<Hashtable<String, Type>> containers = new Vector<Hashtable<String, Type>>();
        containers.add(_vars);
        containers.add(_funcVars);
        return _getOrFail(containers, "variable", name);
    }

    /**
     * @param name variable name
     * @return variable type, if exists, null otherwise
     */
    public Type getVariableTypeSafe(String name)
    {
        // An unknown name raises AssertionError when assertions are enabled, and returns null only
        // when they are disabled.
        try
        {
            return getVariableType(name);
        }
        catch (CompilerError e)
        {
            assert false : "no var " + name;
        }
        return null;
    }

    /**
     * @return the map of variable names to types
     */
    public Hashtable<String, Type> getGlobalVars()
    {
        // This is the live table itself, so changes made through it change this environment.
        return _vars;
    }

    /**
     * @return true if we're inside function definition
     */
    private boolean _inFunction()
    {
        // Function mode depends only on _funcName being non-null. startFunction sets it and
        // _clearFuncState resets it.
        if (_funcName != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Clears all function processing environment.<br> The method sets all
     * variables to their default initial values: null or new created.
     */
    private void _clearFuncState()
    {
        // Fresh tables are created rather than clearing the old ones in place. The environment
        // stored by stopFunction still references the old _funcTypes, and clearing it would empty
        // that function's types.
        _funcRetType = null;
        _funcName = null;
        _funcVars = new Hashtable<String, Type>();
        _funcTypes = new Hashtable<String, Type>();
        _funcBody = null;
        _funcArgs = null;
    }

    /**
     * Initializes the environment when beginning to define a new function.<br>
     * Sets functions name, arguments and variables.<br> Adds definitions for all
     * function arguments as new variables.
     *
     * @param name name of the new function
     * @param args arguments to the new function
     * @throws CompilerError if the given name has already been used (as function, or global identifier)
     */
    public void startFunction(String name, Vector<FunctionArg> args)
            throws CompilerError
    {
        assert (!_inFunction());

        // The function name is checked before any argument is registered. Each argument then goes
        // through addVariable, so a duplicate argument name, or one that matches a global, throws
        // CompilerError.
        if (isNameUsed(name))
        {
            throw new CompilerError(String.format("Cannot call function '%1$s'. " +
                    "Identifier with such a name already exists", name));
        }

        // The name must be set before the arguments are added, so that _inFunction() sends them
        // into _funcVars rather than the globals.
        _funcName = name;
        _funcArgs = args;
        for (FunctionArg curArg : args)
        {
            addVariable(curArg.name, curArg.type);
        }
    }

    /**
     * Sets the return type of the currently constructed function.<br> Adds
     * definition to the environment where the function's name represent its own
     * return value.
     *
     * @param retType return type to set
     * @throws CompilerError if the given return type is invalid
     */
    public void setReturnType(Type retType) throws CompilerError
    {
        assert (_inFunction());
        _funcRetType = retType;
        // The function's own name becomes a local variable of the return type, so the body returns
        // a value by assigning to that name. An argument with the same name as the function makes
        // this call throw.
        addVariable(_funcName, retType);
    }

    /**
     * Finalizes function construction.<br> Adds the function to the list of all
     * available functions. The state of the currently constructed function is
     * cleared.
     *
     * @param body the statements inside the function
     * @throws CompilerError when the function construction fails
     * @return environment details specified on the function
     */
    public Environment stopFunction(Block body) throws CompilerError
    {
        assert (_inFunction());
        // The body must be set before cloning, because clone() calls duplicate() on it.
        _funcBody = body;

        // The snapshot is taken while the function state is still populated. Clearing first would
        // lose the name, arguments and locals.
        Environment newFuncEnvironment = this.clone();

        String funcName = _funcName;
        _clearFuncState();
        // The clone shares the same _functions table, so the stored environment also sees this
        // entry.
        _functions.put(funcName, newFuncEnvironment);

        return newFuncEnvironment;
    }

    /**
     * Clone the state of the current environment
     * @return a new environment with the same content of the current
     */
    @Override
    public Environment clone()
    {
        // The global tables and _funcTypes are shared by reference. _funcVars and _funcArgs are
        // copied one level deep, and the Type objects stay shared; the body is duplicated. The
        // method requires _funcArgs and _funcBody to be non-null, so it works only after
        // startFunction and once a body is set.
        Environment result = new Environment();

        result._constants = _constants;
        result._vars = _vars;
        result._types = _types;
        result._functions = _functions;

        result._funcTypes = _funcTypes;
        result._funcVars = new Hashtable<String, Type>();
        for (Map.Entry<String, Type> entry : _funcVars.entrySet())
        {
            result._funcVars.put(entry.getKey(), entry.getValue());
        }
        result._funcArgs = new Vector<FunctionArg>();
        for (FunctionArg arg : _funcArgs)
        {
            result._funcArgs.add(new FunctionArg(arg.name, arg.type));
        }

        result._funcBody = _funcBody.duplicate();
        result._funcName = _funcName;
        result._funcRetType = _funcRetType;

        return result;
    }

    /**
     * Checks whether the specified identifier name is a function.
     *
     * @param name specified identifier name
     * @return true iff the given name is a function
     */
    public boolean isFunction(String name)
    {
        return _functions.containsKey(name);
    }

    /**
     * Given a function name, returns it as an environment.
     *
     * @param name function name to return as an environment
     * @return specified function's environment details
     * @throws CompilerError when the given function name is not a valid function
     */
    public Environment getFunction(String name) throws CompilerError
    {
        if (!isFunction(name))
        {
            throw new CompilerError(String.format("There is no function named '%1$s'",
                    name));
        }
        return _functions.get(name);
    }

    /**
     * @return the return type of the current function
     */
    public Type getFuncReturnType()
    {
        assert (_inFunction());
        return _funcRetType;
    }

    /**
     * @return the arguments list of the current function
     */
    public Vector<FunctionArg> getFuncArgs()
    {
        assert (_inFunction());
        return _funcArgs;
    }

    /**
     * @return the dictionary of variables defined in the current function
     */
    public Hashtable<String, Type> getFuncVars()
    {
        assert (_inFunction());
        return _funcVars;
    }

    /**
     * Resolves the types inside a given function.
     * @throws CompilerError if the type resolve fails
     */
    public void resolveFuncTypes() throws CompilerError
    {
        // associate arguments with their types
        for (FunctionArg arg : getFuncArgs())
        {
            // Argument types are not resolved again, only re-entered. They must already be
            // concrete, which the assertion checks.
            assert (!arg.type.isGeneric());
            _funcVars.put(arg.name, arg.type);
        }

        // associate return value with its type
        _funcRetType = _funcRetType.resolve(this);
        // The return type is resolved against this environment, so it may refer to constants,
        // global types and local types.
        assert (!_funcRetType.isGeneric());
        _funcVars.put(_funcName, _funcRetType);

        // put only replaces the value of a key that is already present, which does not count as a
        // structural change, so the iteration over the same table can continue. Arguments are
        // skipped because they were handled above.
        for (Map.Entry<String, Type> entry : getFuncVars().entrySet())
        {
            if (isArgument(entry.getKey()))
            {
                continue;
            }
            Type resolved = _funcVars.get(entry.getKey()).resolve(this);
            assert (!resolved.isGeneric());
            _funcVars.put(entry.getKey(), resolved);
        }
    }

    /**
     * Given a name, checks whether it's used in an argument to the current
     * function.
     * @param name an argument name to check
     * @return true if the name is used in an argument, false otherwise
     */
    public boolean isArgument(String name)
    {
        for (FunctionArg args : getFuncArgs())
        {
            // An unknown or null name simply yields false after a linear scan of the argument
            // list.
            if (args.name.equals(name))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @return a sequence of statements forming the body of the current function
     */
    public Block getFuncBody()
    {
        return _funcBody;
    }

    /**
     *
     * @return the currently constructed function name
     */
    public String getFuncName()
    {
        return _funcName;
    }

    public Environment apply(ASTVisitor caller)
    {
        return caller.caseAEnvironment(this);
    }

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAEnvironment(this);
    }

}
