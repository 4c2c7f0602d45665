package sfdl.program;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * A call of a function, with the callee's own environment and its own copy of the body. Its
 * value is the function's return variable, which has the function's name.
 */
public class FuncCall extends Expression implements Statement
{
    public Environment        _env;
    public Vector<Expression> _args;
    public Statement          _body;

    public FuncCall(Environment env, Vector<Expression> args)
    {
        _env = env;
        _args = args;
        _body = env.getFuncBody();
    }

    @Override
    public Type getType()
    {
        return _env.getFuncReturnType();
    }

    /**
     * A generic argument takes the type of the value passed for it; then the callee's types
     * and body resolve in its own environment.
     */
    @Override
    public void resolve(Environment env) throws CompilerError
    {
        Vector<Environment.FunctionArg> funcArgs = _env.getFuncArgs();
        for (int i = 0; i < _args.size(); ++i)
        {
            Expression arg = _args.get(i);
            arg.resolve(env);
            if (funcArgs.get(i).type.isGeneric())
            {
                Type type = arg.getType();
                funcArgs.get(i).type = type.isConstant()
                        ? TypesFactory.createInt(type.getSize(), false) : type;
            }
        }
        _env.resolveFuncTypes();
        _body.resolve(_env);
    }

    /**
     * Arguments pass by value: a variable passed is copied, while a computed value or a holder
     * (such as a player's variable given to main) is bound as it is. The body runs in a scope of
     * its own; the globals it changed are kept.
     */
    @Override
    public Variable eval()
    {
        BitsManager bm = BitsManager.instance;
        Vector<Environment.FunctionArg> funcArgs = _env.getFuncArgs();
        Vector<Variable> values = new Vector<Variable>();
        for (int i = 0; i < _args.size(); ++i)
        {
            Variable value = _args.get(i).eval();
            int size = funcArgs.get(i).type.getSize();
            values.add(value.getSize() != size ? value.extend(size)
                    : (_args.get(i).isLvalue() ? value.clone() : value));
        }

        bm.push();
        for (int i = 0; i < values.size(); ++i)
        {
            bm.putVariable(funcArgs.get(i).name, values.get(i));
        }
        for (Map.Entry<String, Type> var : _env.getFuncVars().entrySet())
        {
            if (!_env.isArgument(var.getKey()))
            {
                bm.createVariable(var.getKey(), var.getValue().getSize());
            }
        }
        _body.evaluate();
        Variable result = bm.getVariable(_env.getFuncName());
        Hashtable<String, Variable> changed = bm.pop();

        for (String name : _env.getGlobalVars().keySet())
        {
            if (changed.containsKey(name))
            {
                bm.putVariable(name, changed.get(name));
            }
        }
        return result;
    }

    public void evaluate()
    {
        eval();
    }

    @Override
    public FuncCall duplicate()
    {
        Vector<Expression> args = new Vector<Expression>();
        for (Expression arg : _args)
        {
            args.add(arg.duplicate());
        }
        FuncCall call = new FuncCall(_env.clone(), args);
        call._body = _body.duplicate();
        return call;
    }

    @Override
    public String toString()
    {
        String args = _args.toString();
        return String.format("%1$s(%2$s)", _env.getFuncName(), args.substring(1, args.length() - 1));
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAFuncCall(this);
    }

    public Statement statementApply(ASTVisitor caller)
    {
        return caller.caseAStatementFuncCall(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAFuncCall(this);
    }
}
