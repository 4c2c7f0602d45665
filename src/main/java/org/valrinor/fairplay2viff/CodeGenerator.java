package org.valrinor.fairplay2viff;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.ast.ExpressionGetField;
import org.valrinor.fairplay2viff.ast.ExpressionGetVar;
import org.valrinor.fairplay2viff.ast.GreatherThan;
import org.valrinor.fairplay2viff.ast.OuterIf;
import org.valrinor.fairplay2viff.ast.SecretIf;
import org.valrinor.fairplay2viff.ast.TypeVisitor;
import org.valrinor.fairplay2viff.util.JoinableSet;
import org.valrinor.fairplay2viff.util.Pair;
import org.valrinor.fairplay2viff.util.VariableMap;

import sfdl.CompilerError;
import sfdl.program.Add;
import sfdl.program.Assignment;
import sfdl.program.BinaryExpressionWithTable;
import sfdl.program.Block;
import sfdl.program.Constant;
import sfdl.program.Divide;
import sfdl.program.Environment;
import sfdl.program.Expression;
import sfdl.program.ExpressionsFactory;
import sfdl.program.For;
import sfdl.program.FuncCall;
import sfdl.program.GetField;
import sfdl.program.GetIndex;
import sfdl.program.GetMetaField;
import sfdl.program.GetVar;
import sfdl.program.If;
import sfdl.program.LessThanZero;
import sfdl.program.Multiply;
import sfdl.program.Negate;
import sfdl.program.Not;
import sfdl.program.Shift;
import sfdl.program.Statement;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * Turns a parsed SFDL program into a Python program for VIFF that every player runs as its own
 * process. The argument of main in position i is player i + 1; each scalar of a player's input is
 * entered by that player, and each scalar of its output is opened to it alone and printed.
 */
public class CodeGenerator {
	/**
	 * All values of a program live in GF(find_prime(2**64, blum=True)).
	 */
	private static final int _PRIME_BITS = 64;

	private static final String[] _HEADER = {
		"from optparse import OptionParser",
		"import viff.reactor",
		"viff.reactor.install()",
		"from twisted.internet import reactor",
		"from twisted.internet.defer import gatherResults",
		"from viff.field import GF",
		"from viff.runtime import create_runtime, Runtime, Share",
		"from viff.config import load_config",
		"from viff.util import find_prime",
	};

	/**
	 * The class's own methods: copy gives a value to a function, pick sums values weighted by
	 * conditions (a secret index selects so), output opens a value to one player who prints it.
	 */
	private static final String[] _METHODS = {
		"def __init__(self, runtime):",
		"    self.runtime = runtime",
		"    self.Zp = GF(find_prime(2**" + _PRIME_BITS + ", blum=True))",
		"    gatherResults(self.main()).addCallback(lambda _: runtime.shutdown())",
		"",
		"def copy(self, value):",
		"    if isinstance(value, dict):",
		"        return dict((k, self.copy(v)) for (k, v) in value.items())",
		"    if isinstance(value, list):",
		"        return [self.copy(v) for v in value]",
		"    return value",
		"",
		"def pick(self, conditions, values):",
		"    if isinstance(values[0], dict):",
		"        return dict((k, self.pick(conditions, [v[k] for v in values])) for k in values[0])",
		"    if isinstance(values[0], list):",
		"        return [self.pick(conditions, [v[i] for v in values]) for i in range(len(values[0]))]",
		"    return sum([c * v for (c, v) in zip(conditions, values)])",
		"",
		"def select(self, array, index):",
		"    if not isinstance(index, Share):",
		"        return array[index]",
		"    return self.pick([(index >= i) * (i >= index) for i in range(len(array))], array)",
		"",
		"def output(self, value, player, name, boolean):",
		"    if not isinstance(value, Share):",
		"        value = Share(self.runtime, self.Zp, self.Zp(int(value)))",
		"    def show(x):",
		"        if x is not None:",
		"            v = x.value",
		"            if v > x.modulus // 2:",
		"                v -= x.modulus",
		"            print \"### Output of %s: %s\" % (name, bool(v) if boolean else v)",
		"    return self.runtime.open(value, [player]).addCallback(show)",
	};

	private static final String[] _FOOTER = {
		"parser = OptionParser()",
		"Runtime.add_options(parser)",
		"(options, args) = parser.parse_args()",
		"id, players = load_config(args[0])",
		"pre_runtime = create_runtime(id, players, (len(players) - 1) // 2, options)",
		"pre_runtime.addCallback(Protocol)",
		"reactor.run()",
	};

	/**
	 * Indents each line by four spaces a level.
	 */
	private static class Output implements IOutput {
		private StringBuffer _buffer = new StringBuffer();
		private int _indent = 0;

		public void appendLine(String text) {
			if (_buffer.length() > 0) _buffer.append('\n');
			for (int i = 0; i < _indent; i++) _buffer.append("    ");
			_buffer.append(text);
		}

		public void append(String text) {
			_buffer.append(text);
		}

		private void appendLines(String[] lines) {
			for (String line : lines) appendLine(line);
		}
	}

	private static final IBlumPrimeGenerator _BLUM = new IBlumPrimeGenerator() {
		public int generateBlumPrime(int size) {
			return _PRIME_BITS;
		}
	};

	private Environment _program;
	private IInitInputVisitorFactory _factory;
	private Output _out = new Output();

	/**
	 * The names of main's arguments, the players' variables.
	 */
	private Vector<String> _players = new Vector<String>();
	/**
	 * The output scalars (by their path) last assigned a value whose type tells them to print as
	 * Boolean (true) or as Int (false).
	 */
	private Hashtable<String, Boolean> _printsBoolean = new Hashtable<String, Boolean>();
	/**
	 * The type of the value last given to each target of a player, as written in the program.
	 */
	private Hashtable<String, Type> _assignedTypes = new Hashtable<String, Type>();
	/**
	 * The calls whose method is still to be written, by the method's name.
	 */
	private Map<String, FuncCall> _calls = new TreeMap<String, FuncCall>();
	/**
	 * The then and else temporaries of the variables each secret if assigns, by the name of the
	 * variable that holds its condition.
	 */
	private Hashtable<String, Pair<VariableMap, VariableMap>> _secretIfs =
		new Hashtable<String, Pair<VariableMap, VariableMap>>();
	private int _callsCount = 0;

	public CodeGenerator(Environment program, IInitInputVisitorFactory factory) {
		_program = program;
		_factory = factory;
	}

	/**
	 * @return the program's text
	 * @throws CompilerError for what VIFF cannot compute: division, shifts, bits of integers
	 */
	public StringBuffer generate() throws CompilerError {
		Environment main = _program.getFunction(sfdl.Parser.MAIN_FUNCTION_NAME);
		for (Environment.FunctionArg arg : main.getFuncArgs()) {
			_players.add(arg.name);
		}
		main.resolveFuncTypes();
		main.getFuncBody().resolve(main);
		Statement body = main.getFuncBody().statementApply(new ConstantsFolder());
		body = body.statementApply(new SecretIfs(body, _players));
		body = body.statementApply(new Linearizer());

		_out.appendLines(_HEADER);
		_factory.init(_out);
		_out.appendLine("");
		_out.appendLine("class Protocol:");
		_out._indent++;
		_out.appendLines(_METHODS);
		_factory.functions(_out);
		_out.appendLine("");
		_out.appendLine("def main(self):");
		_out._indent++;
		_main(main, body);
		_out._indent--;
		while (!_calls.isEmpty()) {
			String name = _calls.keySet().iterator().next();
			_function(name, _calls.remove(name));
		}
		_out._indent--;
		_out.appendLine("");
		_out.appendLines(_FOOTER);
		_out.appendLine("");
		return _out._buffer;
	}

	/**
	 * Sets up the globals, the locals and the players, enters the inputs, runs the body and
	 * returns the opened outputs.
	 */
	private void _main(Environment main, Statement body) throws CompilerError {
		for (Map.Entry<String, Type> var : new TreeMap<String, Type>(_program.getGlobalVars()).entrySet()) {
			TypeVisitor.visit(var.getValue(), _variable(var.getKey()), new InitVisitor(_out));
		}
		_locals(main);

		Vector<String> names = new Vector<String>();
		Vector<Type> types = new Vector<Type>();
		for (Environment.FunctionArg arg : main.getFuncArgs()) {
			TypeVisitor.visit(arg.type, _variable(arg.name), new InitVisitor(_out));
			if (Util.isArray(arg.type)) {
				for (int i = 0; i < arg.type.getArrayLength(); i++) {
					names.add(String.format("%1$s[%2$d]", arg.name, i));
					types.add(arg.type.getElementType());
				}
			} else {
				names.add(arg.name);
				types.add(arg.type);
			}
		}
		for (int id = 1; id <= names.size(); id++) {
			Type.Field input = types.get(id - 1).getField(sfdl.Parser.INPUT_FIELD_NAME);
			if (input != null) {
				TypeVisitor.visit(input.type, _variable(names.get(id - 1)) + "['input']",
					_factory.getInputVisitor(id, _out, _BLUM));
			}
		}

		_statement(body);

		_out.appendLine("results = []");
		for (int id = 1; id <= names.size(); id++) {
			Type.Field output = types.get(id - 1).getField(sfdl.Parser.OUTPUT_FIELD_NAME);
			if (output != null) {
				TypeVisitor.visit(output.type, _variable(names.get(id - 1)) + "['output']",
					new OutputVisitor(id, names.get(id - 1)));
			}
		}
		_out.appendLine("return results");
	}

	/**
	 * Emits the opening of each scalar of a player's output to that player.
	 */
	private class OutputVisitor extends TypeVisitor {
		private int _id;
		private String _name;
		private int _prefixLength;

		OutputVisitor(int id, String name) {
			_id = id;
			_name = name;
			_prefixLength = (_variable(name) + "['output']").length();
		}

		private void _output(String postfix, boolean isBoolean) {
			if (_printsBoolean.containsKey(postfix)) isBoolean = _printsBoolean.get(postfix);
			String name = _name + postfix.substring(_prefixLength).replace("['", ".").replace("']", "");
			_out.appendLine(String.format("results.append(self.output(%1$s, %2$d, \"%3$s\", %4$s))",
				postfix, _id, name, isBoolean ? "True" : "False"));
		}

		@Override
		public void visitInteger(Type type, String postfix) {
			_output(postfix, false);
		}

		@Override
		public void visitBoolean(Type type, String postfix) {
			_output(postfix, true);
		}
	}

	/**
	 * Sets up the locals of a function, its own name (its result) among them.
	 */
	private void _locals(Environment function) throws CompilerError {
		for (Map.Entry<String, Type> var : new TreeMap<String, Type>(function.getFuncVars()).entrySet()) {
			if (!function.isArgument(var.getKey()) && !var.getValue().isVoid()) {
				TypeVisitor.visit(var.getValue(), _variable(var.getKey()), new InitVisitor(_out));
			}
		}
	}

	/**
	 * Each call gets a method of its own, since each call has its own copy of the function with
	 * its own types. Arguments pass by value.
	 */
	private void _function(String name, FuncCall call) throws CompilerError {
		Environment function = call._env;
		Vector<String> args = new Vector<String>();
		for (Environment.FunctionArg arg : function.getFuncArgs()) {
			args.add(_variable(arg.name));
		}
		_out.appendLine("");
		_out.appendLine(String.format("def %1$s(%2$s):", name, _join("self", args)));
		_out._indent++;
		for (String arg : args) {
			_out.appendLine(String.format("%1$s = self.copy(%1$s)", arg));
		}
		_locals(function);
		_statement(call._body);
		_out.appendLine(function.getFuncReturnType().isVoid() ? "return"
			: "return " + _variable(function.getFuncName()));
		_out._indent--;
	}

	private void _statement(Statement statement) throws CompilerError {
		if (statement instanceof Block) {
			for (Statement s : ((Block) statement).getStatements()) {
				_statement(s);
			}
		} else if (statement instanceof Assignment) {
			Assignment assignment = (Assignment) statement;
			String lval = _lvalue(assignment._lval);
			Type assigned = _assignedTypes.get(assignment._lval.toString());
			if (assigned != null) {
				TypeVisitor.visit(assigned, lval, new TypeVisitor() {
					public void visitInteger(Type type, String postfix) {
						_printsBoolean.put(postfix, false);
					}

					public void visitBoolean(Type type, String postfix) {
						_printsBoolean.put(postfix, true);
					}
				});
			}
			_out.appendLine(lval + " = " + _expression(assignment._rval));
		} else if (statement instanceof For) {
			For loop = (For) statement;
			_out.appendLine(String.format("for %1$s in range(%2$s, %3$s):", _variable(loop._indexName),
				_expression(loop._from), _expression(loop._to)));
			_block(loop._body);
		} else if (statement instanceof FuncCall) {
			_out.appendLine(_expression((FuncCall) statement));
		} else if (statement instanceof OuterIf) {
			OuterIf secret = (OuterIf) statement;
			_out.appendLine(_expression(secret.conditionVar) + " = " + _expression(secret._condition));
			_secretIf(((GetVar) secret.conditionVar)._name, secret._then, secret._else);
		} else if (statement instanceof SecretIf) {
			SecretIf secret = (SecretIf) statement;
			_secretIf(((GetVar) secret._condition)._name, secret._then, secret._else);
		} else if (statement instanceof If) {
			If test = (If) statement;
			_out.appendLine(String.format("if %1$s:", _expression(test._condition)));
			_block(test._then);
			if (!_isEmpty(test._else)) {
				_out.appendLine("else:");
				_block(test._else);
			}
		} else {
			throw new CompilerError(String.format("Unsupported statement: %1$s", statement));
		}
	}

	/**
	 * Both branches run, each on copies of the variables it assigns, which then take the value of
	 * the branch the condition chose.
	 */
	private void _secretIf(String condition, Statement then, Statement else_) throws CompilerError {
		Pair<VariableMap, VariableMap> temporaries = _secretIfs.get(condition);
		_branch(temporaries.first, then);
		_branch(temporaries.second, else_);
		for (Map.Entry<Expression, VariableMap.VariableEntry> var
				: temporaries.first.union(temporaries.second).getVariables()) {
			Expression base = var.getKey();
			_out.appendLine(String.format("%1$s = self.pick([%2$s, 1 - %2$s], [%3$s, %4$s])", _expression(base),
				_variable(condition), _temporary(temporaries.first, base), _temporary(temporaries.second, base)));
		}
	}

	private void _branch(VariableMap temporaries, Statement branch) throws CompilerError {
		for (Map.Entry<Expression, VariableMap.VariableEntry> var : temporaries.getVariables()) {
			_out.appendLine(String.format("%1$s = self.copy(%2$s)", _expression(var.getValue().getThenVar()),
				_expression(var.getKey())));
		}
		_statement(branch);
	}

	private String _temporary(VariableMap temporaries, Expression base) throws CompilerError {
		return _expression(temporaries.contains(base) ? temporaries.get(base).getThenVar() : base);
	}

	private static boolean _isEmpty(Statement statement) {
		return statement instanceof Block && ((Block) statement).getStatements().isEmpty();
	}

	/**
	 * The statement as an indented block, which Python wants not empty.
	 */
	private void _block(Statement statement) throws CompilerError {
		_out._indent++;
		int length = _out._buffer.length();
		_statement(statement);
		if (length == _out._buffer.length()) _out.appendLine("pass");
		_out._indent--;
	}

	private String _expression(Expression e) throws CompilerError {
		if (e instanceof Constant || e instanceof GetMetaField) {
			BigInteger value = e.eval().getValue();
			if (Util.isBoolean(e.getType())) return value.signum() != 0 ? "True" : "False";
			return value.toString();
		} else if (e instanceof ExpressionGetVar) {
			return _expression(((ExpressionGetVar) e).var);
		} else if (e instanceof ExpressionGetField) {
			return _expression(((ExpressionGetField) e).var);
		} else if (e instanceof GetVar) {
			return _variable(((GetVar) e)._name);
		} else if (e instanceof GetField) {
			GetField field = (GetField) e;
			return String.format("%1$s['%2$s']", _expression(field._operand), field._name);
		} else if (e instanceof GetIndex) {
			GetIndex index = (GetIndex) e;
			if (Util.isInteger(index._left.getType())) {
				throw new CompilerError("Indexing integers not supported");
			}
			String format = index._right instanceof Constant ? "%1$s[%2$s]" : "self.select(%1$s, %2$s)";
			return String.format(format, _expression(index._left), _expression(index._right));
		} else if (e instanceof Add) {
			return _binary("(%1$s + %2$s)", ((Add) e)._left, ((Add) e)._right);
		} else if (e instanceof Multiply) {
			return _binary("(%1$s * %2$s)", ((Multiply) e)._left, ((Multiply) e)._right);
		} else if (e instanceof GreatherThan) {
			return _binary("(%1$s >= %2$s)", ((GreatherThan) e)._left, ((GreatherThan) e)._right);
		} else if (e instanceof BinaryExpressionWithTable) {
			BinaryExpressionWithTable b = (BinaryExpressionWithTable) e;
			return _binary(b._operation.equals("^") ? "(%1$s + %2$s - 2 * %1$s * %2$s)" : "(%1$s * %2$s)",
				b._left, b._right);
		} else if (e instanceof Negate) {
			return String.format("(-%1$s)", _expression(((Negate) e)._operand));
		} else if (e instanceof Not) {
			return String.format("(1 - %1$s)", _expression(((Not) e)._operand));
		} else if (e instanceof LessThanZero) {
			return String.format("(%1$s < 0)", _expression(((LessThanZero) e)._operand));
		} else if (e instanceof FuncCall) {
			FuncCall call = (FuncCall) e;
			String name = String.format("f_%1$s_%2$d", call._env.getFuncName(), ++_callsCount);
			_calls.put(name, call);
			Vector<String> args = new Vector<String>();
			for (Expression arg : call._args) {
				args.add(_expression(arg));
			}
			return String.format("self.%1$s(%2$s)", name, _join(null, args));
		} else if (e instanceof Divide) {
			throw new CompilerError("Division is not supported");
		} else if (e instanceof Shift) {
			throw new CompilerError("Shift is not supported");
		}
		throw new CompilerError(String.format("Unsupported expression: %1$s", e));
	}

	/**
	 * The target of an assignment, where an index is used as it is.
	 */
	private String _lvalue(Expression e) throws CompilerError {
		if (e instanceof GetField) {
			return String.format("%1$s['%2$s']", _lvalue(((GetField) e)._operand), ((GetField) e)._name);
		} else if (e instanceof GetIndex) {
			GetIndex index = (GetIndex) e;
			return String.format("%1$s[%2$s]", _lvalue(index._left), _expression(index._right));
		}
		return _expression(e);
	}

	private String _binary(String format, Expression left, Expression right) throws CompilerError {
		return String.format(format, _expression(left), _expression(right));
	}

	/**
	 * A variable's Python name: globals belong to the program's object.
	 */
	private String _variable(String name) {
		return (_program.getGlobalVars().containsKey(name) ? "self.v_" : "v_") + name;
	}

	/**
	 * The variable an assignment's target belongs to.
	 */
	private static GetVar _root(Expression lval) {
		while (!(lval instanceof GetVar)) {
			lval = lval instanceof GetField ? ((GetField) lval)._operand : ((GetIndex) lval)._left;
		}
		return (GetVar) lval;
	}

	private static String _rootName(Expression lval) {
		return _root(lval)._name;
	}

	private static String _join(String first, Vector<String> items) {
		StringBuilder res = new StringBuilder(first == null ? "" : first);
		for (String item : items) {
			if (res.length() > 0) res.append(", ");
			res.append(item);
		}
		return res.toString();
	}

	/**
	 * Gives each assignment of a compile-time value that value, cut to the width of the Int it
	 * is assigned to, except where it goes to a player, whose fields hold what they are given.
	 */
	private class ConstantsFolder extends ASTVisitor {
		@Override
		public Statement caseAAssignment(Assignment node) {
			Expression rval = node._rval.apply(this);
			if (rval.isConstant() && !rval.isGeneric()) {
				BigInteger value = rval.eval().getValue();
				Type type = node._lval.getType();
				if (Util.isBoolean(rval.getType())) {
					rval = ExpressionsFactory.createBooleanConstant(value.signum() != 0);
				} else if (Util.isInteger(type) && !_players.contains(_rootName(node._lval))) {
					rval = ExpressionsFactory.createConstant(value, type.getSize());
				} else {
					rval = ExpressionsFactory.createConstant(value);
				}
			}
			if (_players.contains(_rootName(node._lval))) {
				_assignedTypes.put(node._lval.toString(), node._rval.getType());
			}
			return new Assignment(node._lval, rval);
		}
	}

	/**
	 * Stands for what a function call returns, which counts as secret.
	 */
	private static final String _CALL = "()";

	/**
	 * The names of the variables an expression reads.
	 */
	private static class Reads extends DepthFirstVisitor<JoinableSet<String>> {
		Reads() {
			super(new JoinableSet<String>());
		}

		@Override
		public JoinableSet<String> inAGetVar(GetVar node) {
			return new JoinableSet<String>(node._name);
		}

		@Override
		public JoinableSet<String> inAExpressionGetVar(ExpressionGetVar node) {
			return new JoinableSet<String>(node._name);
		}

		@Override
		public JoinableSet<String> caseAFuncCall(FuncCall node) {
			return new JoinableSet<String>(_CALL);
		}
	}

	/**
	 * The variables a statement assigns, not counting those of the functions it calls.
	 */
	private static class Assigned extends DepthFirstVisitor<JoinableSet<Expression>> {
		Assigned() {
			super(new JoinableSet<Expression>());
		}

		@Override
		public JoinableSet<Expression> inAAssignment(Assignment node) {
			return new JoinableSet<Expression>(_root(node._lval));
		}

		@Override
		public JoinableSet<Expression> caseAFuncCall(FuncCall node) {
			return new JoinableSet<Expression>();
		}
	}

	/**
	 * Rebuilds a function call with its arguments visited and the body _body gives.
	 */
	private static abstract class CallsVisitor extends ASTVisitor {
		protected abstract Statement _body(FuncCall node);

		private FuncCall _call(FuncCall node) {
			Vector<Expression> args = new Vector<Expression>();
			for (Expression arg : node._args) {
				args.add(arg.apply(this));
			}
			FuncCall call = new FuncCall(node._env, args);
			call._body = _body(node);
			return call;
		}

		@Override
		public Expression caseAFuncCall(FuncCall node) {
			return _call(node);
		}

		@Override
		public Statement caseAStatementFuncCall(FuncCall node) {
			return _call(node);
		}
	}

	/**
	 * Puts the given temporaries in place of the variables in a branch, not in the functions it
	 * calls.
	 */
	private static class Renamer extends CallsVisitor {
		private VariableMap _temporaries;

		Renamer(VariableMap temporaries) {
			_temporaries = temporaries;
		}

		@Override
		public Expression caseAGetVar(GetVar node) {
			return _temporaries.contains(node)
				? new ExpressionGetVar(node, _temporaries.get(node).getThenVar()) : super.caseAGetVar(node);
		}

		@Override
		public Expression caseAExpressionGetVar(ExpressionGetVar node) {
			return _temporaries.contains(node)
				? new ExpressionGetVar(node, _temporaries.get(node).getThenVar()) : super.caseAExpressionGetVar(node);
		}

		@Override
		protected Statement _body(FuncCall node) {
			return node._body;
		}
	}

	/**
	 * Turns each if whose condition may depend on a player's input into an OuterIf, or a SecretIf
	 * when it has no else, whose branches assign temporaries instead of the variables. The
	 * variables that may hold secrets are those assigned a secret value or under a secret
	 * condition, until no more are found. In a function, its arguments and the globals may.
	 */
	private class SecretIfs extends CallsVisitor {
		private Set<String> _secret;

		SecretIfs(Statement body, Collection<String> secret) {
			_secret = new HashSet<String>(secret);
			_secret.add(_CALL);
			int size;
			do {
				size = _secret.size();
				_taint(body, false);
			} while (size != _secret.size());
		}

		private void _taint(Statement statement, boolean secret) {
			if (statement instanceof Block) {
				for (Statement s : ((Block) statement).getStatements()) {
					_taint(s, secret);
				}
			} else if (statement instanceof For) {
				_taint(((For) statement)._body, secret);
			} else if (statement instanceof If) {
				If test = (If) statement;
				boolean branches = secret || _isSecret(test._condition);
				_taint(test._then, branches);
				_taint(test._else, branches);
			} else if (statement instanceof Assignment) {
				Assignment assignment = (Assignment) statement;
				if (secret || _isSecret(assignment._rval)) _secret.add(_rootName(assignment._lval));
			}
		}

		private boolean _isSecret(Expression e) {
			for (String name : e.apply(new Reads())) {
				if (_secret.contains(name)) return true;
			}
			return false;
		}

		private VariableMap _temporaries(Statement branch) {
			VariableMap temporaries = new VariableMap();
			for (Expression var : branch.apply(new Assigned())) {
				temporaries.put(var, new GetVar(Util.generateUniqueString(), var.getType()), var.getType());
			}
			return temporaries;
		}

		@Override
		public Statement caseAIf(If node) {
			if (!_isSecret(node._condition)) return super.caseAIf(node);
			GetVar condition = new GetVar(Util.generateUniqueString(), TypesFactory.BOOLEAN);
			VariableMap thenVars = _temporaries(node._then);
			VariableMap elseVars = _temporaries(node._else);
			_secretIfs.put(condition._name, new Pair<VariableMap, VariableMap>(thenVars, elseVars));
			Statement then = node._then.statementApply(new Renamer(thenVars)).statementApply(this);
			if (!_isEmpty(node._else)) {
				Statement else_ = node._else.statementApply(new Renamer(elseVars)).statementApply(this);
				return new OuterIf(node._condition, condition, then, else_);
			}
			Block block = new Block();
			block.addStatement(new Assignment(condition, node._condition));
			block.addStatement(new SecretIf(condition, then));
			return block;
		}

		@Override
		protected Statement _body(FuncCall node) {
			Vector<String> secret = new Vector<String>(_program.getGlobalVars().keySet());
			for (Environment.FunctionArg arg : node._env.getFuncArgs()) {
				secret.add(arg.name);
			}
			return node._body.statementApply(new SecretIfs(node._body, secret));
		}
	}
}
