/*
 * Reads a program token by token with recursive descent and records what it finds in an
 * Environment, which parseProgram returns. The sequence is: program name, then global type, const
 * and var declarations, then the functions, and finally the closing symbol and end of input.
 * Expressions are built from atomic values joined by binary operators, and an
 * ExpressionsPrioritizer arranges them. _parseComplexTypeAccess handles field and index suffixes.
 * Every method shares one token cursor and one Environment: a function body is parsed between
 * startFunction and stopFunction, and a for-loop index is declared only while its body is parsed.
 */
package sfdl;

import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

import sfdl.program.Block;
import sfdl.program.Environment;
import sfdl.program.Expression;
import sfdl.program.ExpressionsFactory;
import sfdl.program.FuncCall;
import sfdl.program.If;
import sfdl.program.Statement;
import sfdl.program.StatementsFactory;
import sfdl.tokenizer.Constants;
import sfdl.tokenizer.Token;
import sfdl.tokenizer.Tokenizer;
import sfdl.tokenizer.TokensRunner;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

public class Parser {

	/**
	 * Links an operator spelling to the factory that builds its binary expression. allowedInConst
	 * marks the operators that compile-time expressions accept, which are the shifts and the four
	 * arithmetic operators.
	 */
	private static final class SymbolEntry {
		public String symbol;
		public ExpressionsFactory.BinaryExpressionFactory factory;
		public boolean allowedInConst;
		
		private SymbolEntry(Object symbol, ExpressionsFactory.BinaryExpressionFactory factory, boolean allowedInConst) {
			this.symbol = symbol.toString();
			this.factory = factory;
			this.allowedInConst = allowedInConst;
		}
		
	}
	/**
	 * _parseRvalueExpression tries these entries in array order and takes the first one that
	 * matches. For that reason ">>>" comes before ">>", and the two-character comparisons come
	 * before the single-character symbols.
	 */
	private static final SymbolEntry[] _KNOWN_SYMBOLS = {
		new SymbolEntry(">>>", ExpressionsFactory.LSHIFTR, true),
		new SymbolEntry(">>", ExpressionsFactory.ASHIFTR, true),
		new SymbolEntry("<<", ExpressionsFactory.ASHIFTL, true),
		new SymbolEntry("<=", ExpressionsFactory.LE, false),
		new SymbolEntry(">=", ExpressionsFactory.GE, false),
		new SymbolEntry("!=", ExpressionsFactory.NEQ, false),
		new SymbolEntry("==", ExpressionsFactory.EQ, false),
		new SymbolEntry("&&", ExpressionsFactory.AND, false),
		new SymbolEntry("||", ExpressionsFactory.OR, false),
		new SymbolEntry(Constants.SBL_XOR, ExpressionsFactory.XOR, false),
		new SymbolEntry(Constants.SBL_LT, ExpressionsFactory.LT, false),
		new SymbolEntry(Constants.SBL_GT, ExpressionsFactory.GT, false),
		new SymbolEntry(Constants.SBL_PLUS, ExpressionsFactory.ADD, true),
		new SymbolEntry(Constants.SBL_MINUS, ExpressionsFactory.SUBTRACT, true),
		new SymbolEntry(Constants.SBL_MULTIPLY, ExpressionsFactory.MULTIPLY, true),
		new SymbolEntry(Constants.SBL_DIVIDE, ExpressionsFactory.DIVIDE, true),
	};

	/**
	 * The last function must have this name. Each of its arguments must be a player type, built
	 * from the two field names below.
	 */
	public static final String MAIN_FUNCTION_NAME = "main";
	public static final String INPUT_FIELD_NAME = "input";
	public static final String OUTPUT_FIELD_NAME = "output";

	private TokensRunner _tokens;
	private Environment _env;

	public Parser(Tokenizer tokenizer) {
		_tokens = tokenizer.getTokensRunner();
		_env = new Environment();
	}

	/**
	 * Expects the top-level order program NAME SBL_O_P declarations functions SBL_C_P, then end of
	 * input. Before any CompilerError is rethrown, it is stamped with the line of the last token
	 * read.
	 */
	public Environment parseProgram() throws CompilerError {
		try {
			_tokens.skipKeyword("program");
			String programName = _tokens.getIdentifier();
			_env.setProgramName(programName);
			_tokens.skipSymbol(Constants.SBL_O_P);
			_parseHeaderDeclarations(true);
			_parseFunctionDeclarations();
			_tokens.skipSymbol(Constants.SBL_C_P);
			_tokens.assertEof();
			
			return _env;
		} catch(CompilerError e) {
			e.setLineNumber(_tokens.getLastTokenLine());
			throw e;
		}
	}

	/**
	 * With isGlobal true it accepts type, var and const, stops at "function", and rejects anything
	 * else. With isGlobal false (a function body) only type and var are read. It returns at the
	 * first other token and leaves that token for the statement parser, so a "const" inside a body
	 * is reported as a bad statement.
	 */
	private void _parseHeaderDeclarations(boolean isGlobal) throws CompilerError {
		while(true) {
			Token t = _tokens.peekToken();
			try {
				if(t.equals("type")) {
					_parseTypeDeclaration();
				} else if(t.equals("var")) {
					_parseVariableDeclaration();
				} else if(!isGlobal) {
					return;
				} else if(t.equals("const")) {
					_parseConstantDeclaration();
				} else if(t.equals("function")) {
					return;
				} else {
					throw new CompilerError(String.format("Unexpected %1$s. Only types, constants, variables or function may be declared in global context", t));
				}
			} catch(CompilerError e) {
				// Errors raised by a declaration are tagged with the line of the token that began
				// it.
				e.setLineNumber(t.getLineNumber());
				throw e;
			}
		}
	}

	/**
	 * The value must parse as a compile-time expression. It is optimized before it is stored, and
	 * later references to the name are replaced by this stored expression.
	 */
	private void _parseConstantDeclaration() throws CompilerError {
		_tokens.skipKeyword("const");
		String name = _tokens.getIdentifier();
		_tokens.skipSymbol(Constants.SBL_EQUAL);
		Expression exp = _parseCompileTimeExpression();
		assert(!exp.isGeneric());
		_tokens.skipSymbol(Constants.SBL_SEMICOLON);
		_env.addConstant(name, exp.optimize());
	}

	private void _parseTypeDeclaration() throws CompilerError {
		_tokens.skipKeyword("type");
		String name = _tokens.getIdentifier();
		_tokens.skipSymbol(Constants.SBL_EQUAL);
		// Named types may be neither void nor generic.
		Type type = _parseKnownType(false,false);
		_tokens.skipSymbol(Constants.SBL_SEMICOLON);
		_env.addType(name, type);
	}

	/**
	 * void is returned before the array check, so a void type never gets a bracket suffix. Only
	 * one bracket suffix is read here.
	 */
	private Type _parseKnownType(boolean voidAllowed, boolean allowGeneric) throws CompilerError {
		Type type = _parseSimpleType(voidAllowed,allowGeneric);
		if( voidAllowed && type.isVoid() )
			return type;
		
		if(_tokens.peekToken().equals(Constants.SBL_O_SB)) {
			type = _parseArrayTypeDeclaration(type,allowGeneric);
		}
		return type;
	}

	/**
	 * An identifier is looked up among the types declared earlier. Boolean, Int, struct and void
	 * are recognised by their keywords.
	 */
	private Type _parseSimpleType(boolean voidAllowed,boolean allowGeneric) throws CompilerError {
		Token typeToken = _tokens.getToken();
		if(typeToken.getTokenType() == Token.TokenType.IDENTIFIER) {
			return _env.getType(typeToken.getIdentifier());
		} else if(typeToken.equals("Boolean")) {
			return TypesFactory.BOOLEAN;
		} else if(typeToken.equals("Int")) {
			return _parseIntTypeDeclaration(allowGeneric);
		} else if(typeToken.equals("struct")) {
			return _parseStructTypeDeclaration();
		} else if(typeToken.equals("void")) {
			if(voidAllowed)
				return TypesFactory.VOID;
			else
				throw new CompilerError(String.format("%1$s type is not allowed at this point", "void"), typeToken.getLineNumber());
		} else {
			throw new CompilerError(String.format("Expected type declaration, got %1$s instead.", typeToken), typeToken.getLineNumber());
		}
	}

	private Type _parseArrayTypeDeclaration(Type elementType,boolean allowGeneric) throws CompilerError {
		_tokens.skipSymbol(Constants.SBL_O_SB);
		Expression length = null;
		// The length may be left out only when generics are allowed and the closing bracket
		// follows directly. In that case null is passed to createArray for the length.
		if( ! allowGeneric || !_tokens.peekToken().equals(Constants.SBL_C_SB)) {
			length = _parseCompileTimeExpression();
		}
		_tokens.skipSymbol(Constants.SBL_C_SB);
		return TypesFactory.createArray(elementType, length);
	}

	/**
	 * Int<size> uses a compile-time expression, and compile-time mode never tries LT or GT as
	 * operators. That means the closing SBL_GT ends the size instead of being read as
	 * greater-than. With generics allowed, an empty Int<> passes a null size.
	 */
	private Type _parseIntTypeDeclaration(boolean allowGeneric) throws CompilerError {
		_tokens.skipSymbol(Constants.SBL_LT);
		Expression size = null;
		if( ! allowGeneric || ! _tokens.peekToken().equals(Constants.SBL_GT)) {
			size = _parseCompileTimeExpression();
		}
		
		_tokens.skipSymbol(Constants.SBL_GT);
		return TypesFactory.createInt(size);
	}

	/**
	 * A struct needs at least one field, because a field type is parsed before the closing symbol
	 * is checked. Fields are separated by SBL_COMMA with no trailing comma, and they keep their
	 * declaration order.
	 */
	private Type _parseStructTypeDeclaration() throws CompilerError {
		_tokens.skipSymbol(Constants.SBL_O_P);
		Vector<TypesFactory.FieldDescription> fields = new Vector<TypesFactory.FieldDescription>();
		HashSet<String> fieldNames = new HashSet<String>();
		Token nextToken = null;
		while(true) {
			Type fieldType = _parseKnownType(false,false);
			String fieldName = _tokens.getIdentifier();
			// Field names must be unique within a single struct; the second "x" in struct(Int<8>
			// x, Boolean x) raises an error.
			if(fieldNames.contains(fieldName)) {
				throw new CompilerError(String.format("Struct already contains field named '%1$s'", fieldName));
			} else {
				fieldNames.add(fieldName);
			}
			fields.add(new TypesFactory.FieldDescription(fieldName, fieldType));
			nextToken = _tokens.peekToken();
			if(nextToken.equals(Constants.SBL_C_P)) {
				break;
			}
			_tokens.skipSymbol(Constants.SBL_COMMA);
		}
		_tokens.skipSymbol(Constants.SBL_C_P);
		return TypesFactory.createStruct(fields);
	}

	/**
	 * All comma-separated names share the one type parsed after "var". Each name is added to the
	 * Environment as soon as it is read.
	 */
	private void _parseVariableDeclaration() throws CompilerError {
		_tokens.skipKeyword("var");
		Type type = _parseKnownType(false,false);
		while(true) {
			String name = _tokens.getIdentifier();
			_env.addVariable(name, type);
			Token t = _tokens.peekToken();
			if(t.equals(Constants.SBL_SEMICOLON)) {
				_tokens.skipSymbol(Constants.SBL_SEMICOLON);
				return;
			} else {
				_tokens.skipSymbol(Constants.SBL_COMMA);
			}
		}
	}

	/**
	 * Reads consecutive function declarations. Only the last one is checked, and it must be main:
	 * void, with at least one argument, and every argument a player type. A program with no
	 * functions at all leaves lastFuncEnv null and fails the same check.
	 */
	private void _parseFunctionDeclarations() throws CompilerError {
		Environment lastFuncEnv = null;
		while(_tokens.peekToken().equals("function")) {
			lastFuncEnv = _parseSingleFunctionDeclaration();
		}
		if(null != lastFuncEnv && MAIN_FUNCTION_NAME.equals(lastFuncEnv.getFuncName())) {

			if(! lastFuncEnv.getFuncReturnType().isVoid()) {
				throw new CompilerError("main function must be void");
			}
			if(lastFuncEnv.getFuncArgs().size() == 0) {
				throw new CompilerError("main must accept player arguments");
			}
			for (Environment.FunctionArg arg : lastFuncEnv.getFuncArgs()) {
				_assertPlayerType(arg.type);
			}
		} else {
			throw new CompilerError("Last function must be called main");
		}
	}

	/**
	 * Arrays are accepted when their element type is a player type, checked recursively. Structs
	 * must hold input, output, or both, and nothing else. For example, (input, output) has both
	 * names and 2 fields, so it is valid. (input, x) has input but 2 fields instead of 1, so it is
	 * rejected. A struct with neither field keeps valid false.
	 */
	private void _assertPlayerType( Type type ) throws CompilerError {
		//players are structs and arrays of players
		if(type.isSimple()) {
			throw new CompilerError("Simple type may not be a player type");
		} else if(type.isGeneric()) {
			throw new CompilerError("Generic type may not be a player type");
		} else if(type.supportsArrayAccess()) {
			_assertPlayerType(type.getElementType());
		} else {
			boolean hasInput = (null != type.getField(INPUT_FIELD_NAME));
			boolean hasOutput = (null != type.getField(OUTPUT_FIELD_NAME));
			boolean valid = false;
			if(hasInput && hasOutput) {
				valid = (type.getFieldNames().size() == 2);
			} else if(hasInput || hasOutput) {
				valid = (type.getFieldNames().size() == 1);
			} 
			if(!valid) {
				throw new CompilerError("Player type may not have fields except 'input' and/or 'output'");
			}
		}
	}

	private Environment _parseSingleFunctionDeclaration() throws CompilerError {
		_tokens.skipKeyword("function");
		Token t = _tokens.peekToken();
		
		// The keyword "generic" after "function" selects the generic form. In that form the return
		// type follows the arguments after a colon.
		if(t.equals("generic"))
			return _parseGenericFunctionDeclaration(); 
		else
			return _parseRegularFunctionDeclaration();
	}

	private Environment _parseGenericFunctionDeclaration() throws CompilerError {
		_tokens.skipKeyword("generic");
		String name = _tokens.getIdentifier();
		Vector<Environment.FunctionArg> args = _parseFunctionArgs(name);

		_tokens.skipSymbol(Constants.SBL_COLON);
		// The function is started before its return type is parsed. The return type may be generic
		// but never void.
		_env.startFunction(name, args);

		_env.setReturnType(_parseKnownType(false,true));
		
		Block block = _parseFunctionBodyBlock();
		return _env.stopFunction(block);
	}


	private Environment _parseRegularFunctionDeclaration() throws CompilerError {
		// A regular function puts its return type before the name. That type may be void but not
		// generic, while the arguments may still be generic.
		Type retType = _parseKnownType(true,false);
		String name = _tokens.getIdentifier();
		Vector<Environment.FunctionArg> args = _parseFunctionArgs(name);
		_env.startFunction(name, args);
		_env.setReturnType(retType);
		Block block = _parseFunctionBodyBlock();
		return _env.stopFunction(block);
	}


	/**
	 * An immediate SBL_C_B gives an empty argument list. Otherwise each argument type is followed
	 * by a unique name, and SBL_COMMA separates the arguments; a repeated name is reported
	 * together with the function name.
	 */
	private Vector<Environment.FunctionArg> _parseFunctionArgs(String name) throws CompilerError  {
		_tokens.skipSymbol(Constants.SBL_O_B);
		Vector<Environment.FunctionArg> args = new Vector<Environment.FunctionArg>();
		HashSet<String> names = new HashSet<String>();
		boolean hasMore = !_tokens.peekToken().equals(Constants.SBL_C_B);
		while (hasMore) {
			Type argType = _parseKnownType(false, true);
			String argName = _tokens.getIdentifier();
			if(names.contains(argName)) {
				throw new CompilerError(String.format("Function '%1$s' already contains argument named '%2$s'", name, argName));
			} else {
				names.add(argName);
			}
			args.add(new Environment.FunctionArg(argName, argType));
			Token curToken = _tokens.peekToken();
			
			if(curToken.equals(Constants.SBL_C_B)) {
				hasMore = false;
			}else
				_tokens.skipSymbol(Constants.SBL_COMMA);
		}
		_tokens.skipSymbol(Constants.SBL_C_B);
		return args;
	}

	/**
	 * Local type and var declarations must come before the first statement. The body ends at the
	 * closing SBL_C_P.
	 */
	private Block _parseFunctionBodyBlock() throws CompilerError {
		_tokens.skipSymbol(Constants.SBL_O_P);
		_parseHeaderDeclarations(false);
		Block block = _parseBlockContent();
		_tokens.skipSymbol(Constants.SBL_C_P);
		return block;
	}

	/**
	 * An identifier that names a known function starts a call statement, and any other identifier
	 * starts an assignment. A lone semicolon gives an empty block. Inside a block, a closing
	 * SBL_C_P also gives an empty block but is not consumed, which lets empty blocks parse.
	 */
	private Statement _parseStatement(boolean insideBlock) throws CompilerError {
		Token t = _tokens.peekToken();
		if(t.getTokenType() == Token.TokenType.IDENTIFIER) {
			if(_env.isFunction(t.getIdentifier())) {
				return _parseFunctionCallStatement();
			} else {
				return _parseAssignmentStatement();
			}
		} else if(t.equals("if")) {
			return _parseIfStatement();
		} else if(t.equals("for")) {
			return _parseForStatement();
		} else if(t.equals(Constants.SBL_O_P)) {
			return _parseBlockStatement();
		} else if(t.equals(Constants.SBL_SEMICOLON)) {
			_tokens.skipSymbol(Constants.SBL_SEMICOLON);
			return StatementsFactory.createBlock();
		} else if(insideBlock && t.equals(Constants.SBL_C_P)) {
			return StatementsFactory.createBlock();
		} else {
			throw new CompilerError(String.format("Expected statement, got %1$s", t), t.getLineNumber());
		}
	}

	/**
	 * Only void functions can stand as statements. Calls that return a value have to appear inside
	 * expressions.
	 */
	private Statement _parseFunctionCallStatement() throws CompilerError {
		String name = _tokens.getIdentifier();
		assert(_env.isFunction(name));
		if(! _env.getFunction(name).getFuncReturnType().isVoid()) {
			throw new CompilerError(String.format("Function '%1$s' is not void", name));
		}
		FuncCall call = _parseFunctionCallExpression(name);
		_tokens.skipSymbol(Constants.SBL_SEMICOLON);
		return StatementsFactory.createVoidFuncCall(call);
	}

	private Statement _parseAssignmentStatement() throws CompilerError {
		Expression lval = _parseLvalueExpression();
		_tokens.skipSymbol(Constants.SBL_EQUAL);
		Expression rval = _parseRvalueExpression(false);
		_tokens.skipSymbol(Constants.SBL_SEMICOLON);

		// The right-hand value must be castable to the lvalue's type; otherwise the assignment is
		// rejected.
		if(! rval.isCastableTo(lval.getType())) {
			rval.isCastableTo(lval.getType());
			throw new CompilerError(String.format("Mismatching types in assignment: lvalue of type %1$s, cannot be assigned with %2$s", lval.getType(), rval.getType()));
		}
		return StatementsFactory.createAssignment(lval, rval);
	}

	/**
	 * Each if or elsif branch is pushed onto a stack, a final else is attached to the top entry,
	 * and the stack is then unwound. For if(a) s1 elsif(b) s2 else s3, the stack holds If(a),
	 * If(b). If(b) receives s3 as its else, then it is popped and becomes If(a)'s else, and If(a)
	 * is returned.
	 */
	private Statement _parseIfStatement() throws CompilerError {
		Stack<If> ifs = new Stack<If>();
		_tokens.skipKeyword("if");
		while(true) {
			_tokens.skipSymbol(Constants.SBL_O_B);
			Expression condition = _parseBooleanExpression();
			_tokens.skipSymbol(Constants.SBL_C_B);
			Statement then = _parseStatement(false);
			
			ifs.push(StatementsFactory.createIf(condition, then));
			if(_tokens.peekToken().equals("elsif")) {
				_tokens.skipKeyword("elsif");
			} else {
				break;
			}
		}
		if(_tokens.peekToken().equals("else")) {
			_tokens.skipKeyword("else");
			Statement else_ = _parseStatement(false);
			ifs.peek().setElseStatement(else_);
		}
		while(ifs.size() > 1) {
			If last = ifs.pop();
			ifs.peek().setElseStatement(last);
		}
		return ifs.peek();
	}

	private Statement _parseForStatement() throws CompilerError {
		_tokens.skipKeyword("for");
		_tokens.skipSymbol(Constants.SBL_O_B);
		
		// The index name must not already be in use. Both bounds are compile-time expressions, and
		// the index type is derived from them by createMaxOf.
		String indexName = _tokens.getIdentifier();
		if(_env.isNameUsed(indexName)) {
			throw new CompilerError(String.format("Invalid index name for a loop: '%1$s'. The name is already used", indexName));
		}
		_tokens.skipSymbol(Constants.SBL_EQUAL);
		Expression low = _parseCompileTimeExpression();
		_tokens.skipKeyword("to");
		Expression high = _parseCompileTimeExpression();
		_tokens.skipSymbol(Constants.SBL_C_B);
		Type indexType = TypesFactory.createMaxOf(low,high);
		// The index exists as a variable only while the body is parsed. It is removed afterwards,
		// so code after the loop cannot refer to it.
		_env.addVariable(indexName, indexType);
		Statement body = _parseStatement(false);
		_env.removeVariable(indexName);
		return StatementsFactory.createFor(indexName,indexType, low, high, body);
	}

	private Statement _parseBlockStatement() throws CompilerError {
		_tokens.skipSymbol(Constants.SBL_O_P);
		Statement block = _parseBlockContent();
		_tokens.skipSymbol(Constants.SBL_C_P);
		return block;
	}

	/**
	 * At least one statement is always parsed. The loop stops when SBL_C_P comes next but leaves
	 * that token for the caller. For an empty body, _parseStatement(true) returns an empty block,
	 * and that block is added before the loop returns.
	 */
	private Block _parseBlockContent() throws CompilerError {
		Block block = StatementsFactory.createBlock();
		while(true) {
			block.addStatement(_parseStatement(true));
			if(_tokens.peekToken().equals(Constants.SBL_C_P)) {
				return block;
			}
		}
	}

	/**
	 * The rules for compile-time expressions are enforced during parsing: only operators marked
	 * allowedInConst, no function calls, and every atomic value constant.
	 */
	private Expression _parseCompileTimeExpression() throws CompilerError{
		Expression exp = _parseRvalueExpression(true);
		assert(exp.isConstant());
		return exp;
	}

	private Expression _parseBooleanExpression() throws CompilerError {
		Expression res =  _parseRvalueExpression(false);
		// The condition must be castable to Boolean, and its size is asserted to match Boolean's.
		if(! res.isCastableTo(TypesFactory.BOOLEAN)) {
			throw new CompilerError(String.format("Expected boolean expression, got expression of type '%1$s", res.getType()));
		}
		assert(res.getType().getSize() == TypesFactory.BOOLEAN.getSize());
		return res;
	}

	/**
	 * Only a declared variable name can start an lvalue. Field and index suffixes may follow it.
	 */
	private Expression _parseLvalueExpression() throws CompilerError {
		String name = _tokens.getIdentifier();
		/* lvalue could only have been assigned if it was already declared */
		Type type = _env.getVariableType(name);
		Expression res = ExpressionsFactory.createGetVar(name, type);
		res = _parseComplexTypeAccess(res, false);
		return res;
	}

	/**
	 * Atomic values and operators alternate, and the prioritizer collects them through start, add
	 * and stop. For a + b * c it receives start(a), add(ADD, b), add(MULTIPLY, c), and stop()
	 * returns the finished tree. The loop ends as soon as no known operator follows.
	 */
	private Expression _parseRvalueExpression(boolean constantsOnly) throws CompilerError {
		ExpressionsPrioritizer prioritizer = new ExpressionsPrioritizer();
		Expression first = _parseAtomicValue(constantsOnly);
		prioritizer.start(first);
		while(true) {
			ExpressionsFactory.BinaryExpressionFactory factory = null;
			for (SymbolEntry entry : _KNOWN_SYMBOLS) {
				// In constant mode the disallowed operators are not even tried. Such a symbol
				// therefore ends the expression and remains for the caller.
				if( ! constantsOnly || entry.allowedInConst ) {
					if(_tokens.skipComplexSymbol(entry.symbol)) {
						factory = entry.factory;
						break;
					}
				}
			}
			if(factory == null)
				return prioritizer.stop();
			Expression second = _parseAtomicValue(constantsOnly);
			prioritizer.add(factory, second);
		}
	}


	/**
	 * The prefixes ! and - recurse on one atomic value each, so they bind tighter than any binary
	 * operator and can stack, as in !!x. Unary minus rejects any operand that is castable to
	 * Boolean.
	 */
	private Expression _parseAtomicValue(boolean constantsOnly) throws CompilerError {
		if(_tokens.skipComplexSymbol(Constants.SBL_NOT)) {
			Expression operand = _parseAtomicValue(constantsOnly);
			return ExpressionsFactory.createNot(operand);
		} else if(_tokens.skipComplexSymbol(Constants.SBL_MINUS)) {
			Expression operand = _parseAtomicValue(constantsOnly);
			if(operand.isCastableTo(TypesFactory.BOOLEAN)){
				throw new CompilerError("Unary minus operator, may not accept boolean expression as argument");
			}
			return ExpressionsFactory.createMinus(operand);
		} else {
			return _parseSimpleAtomicExpression(constantsOnly);
		}
	}


	/**
	 * Accepts a number, true or false, a bracketed sub-expression in the same mode, or an
	 * identifier. Identifiers are resolved first as a function, then as a constant, then as a
	 * variable. Suffixes are applied last, and in constant mode the final result must be constant,
	 * so a variable fails here.
	 */
	private Expression _parseSimpleAtomicExpression(boolean constantsOnly) throws CompilerError {
		Token t = _tokens.peekToken();
		Expression res = null;
		if(t.getTokenType() == Token.TokenType.NUMBER) {
			res = ExpressionsFactory.createConstant(_tokens.getNumber());
		} else if(t.equals("true")) {
			_tokens.skipKeyword("true");
			res = ExpressionsFactory.createBooleanConstant(true);
		} else if(t.equals("false")) {
			_tokens.skipKeyword("false");
			res = ExpressionsFactory.createBooleanConstant(false);
		} else if(t.equals(Constants.SBL_O_B)) {
			_tokens.skipSymbol(Constants.SBL_O_B);
			res = _parseRvalueExpression(constantsOnly);
			_tokens.skipSymbol(Constants.SBL_C_B);
		} else {
			String name = _tokens.getIdentifier();
			if(_env.isFunction(name)) {
				if(constantsOnly) {
					throw new CompilerError(String.format("Got function call to '%1$s' while parsing compile time expression", name));
				}
				res = _parseFunctionCallExpression(name);
			} else if(_env.hasConstant(name)){
				res = _env.getConstant(name);
			} else {
				res = ExpressionsFactory.createGetVar(name, _env.getVariableType(name));
			}
		}
		res = _parseComplexTypeAccess(res,constantsOnly);
		
		if(constantsOnly && res.isConstant() == false)
			throw new CompilerError(String.format("Expected constant atomic value, got '%1$s'.", res));
		
		return res;
	}

	private FuncCall _parseFunctionCallExpression(String name) throws CompilerError {
		_tokens.skipSymbol(Constants.SBL_O_B);
		// The called function's Environment is cloned for each call.
		Environment funcEnv = _env.getFunction(name).clone();
		Vector< Expression > args = new Vector<Expression>();
		Vector< Environment.FunctionArg > expectedArgs = funcEnv.getFuncArgs();
		// Exactly as many arguments are read as the function declares, with commas only between
		// them. Passing too few or too many therefore fails at skipSymbol. A zero-argument call
		// reads only the brackets.
		for(int i = 0; i < expectedArgs.size(); i++) {
			Expression curArg = _parseRvalueExpression(false);
			if( i < expectedArgs.size() - 1 ) {
				_tokens.skipSymbol(Constants.SBL_COMMA);
			}
			Environment.FunctionArg expected = expectedArgs.get(i);
			// Each argument's type must be castable to the declared type. The error reports a
			// zero-based index, so the first argument shows as argument 0.
			if( ! curArg.getType().isCastableTo(expected.type)) {
				curArg.getType().isCastableTo(expected.type);
				throw new CompilerError(String.format("Type mismatch for function argument %1$d of %2$s. Expected '%3$s', got '%4$s'.", i, name, expected.type, curArg.getType()));
			}
			args.add(curArg);
		}
		_tokens.skipSymbol(Constants.SBL_C_B);
		return ExpressionsFactory.createFuncCall(funcEnv,args);
	}

	/**
	 * Suffixes are applied in a loop, so a chain like a.b[2].c is accepted. A period looks for a
	 * real field first and then a meta-field, and raises an error if neither exists. Index
	 * expressions are parsed in the caller's constant mode.
	 */
	private Expression _parseComplexTypeAccess(Expression operand,boolean constantsOnly) throws CompilerError {
		while(true) {
			Token t = _tokens.peekToken();
			if(t.equals(Constants.SBL_PERIOD)) {
				_tokens.skipSymbol(Constants.SBL_PERIOD);
				String fieldName = _tokens.getIdentifier();
				Type operandType = operand.getType();
				if( null != operandType.getField(fieldName) ) {
					operand = ExpressionsFactory.createGetField(operand, fieldName);
				} else {
					Type.MetaField metaField = operandType.getMetaField(fieldName); 
					if(null == metaField)
						throw new CompilerError(String.format("Unexpected field name: %1$s for type %2$s", fieldName, operandType));
					else
						operand = ExpressionsFactory.createMetafield(operand, fieldName);
						
				}
			} else if(t.equals(Constants.SBL_O_SB)) {
				_tokens.skipSymbol(Constants.SBL_O_SB);
				Expression index = _parseRvalueExpression(constantsOnly);
				_tokens.skipSymbol(Constants.SBL_C_SB);
				operand = ExpressionsFactory.createGetIndex(operand,index);
			} else {
				return operand;
			}
		}
	}
	
}
