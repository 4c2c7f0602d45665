/*
 * Rebuilds a program tree bottom-up and returns the new tree. Each caseA method calls its inA
 * hook, rebuilds the children by sending them back through apply for expressions or statementApply
 * for statements, calls its outA hook, and builds a new node of the same kind from the rebuilt
 * children. The hooks here return their argument, but the case methods discard what the hooks
 * return. A subclass therefore changes the output by overriding a case method, while overriding a
 * hook only adds work before or after the children. Names, types, tables, flags and environments
 * pass to the new node unchanged, and children are visited in source order.
 */
package org.valrinor.fairplay2viff.ast;

import java.util.Vector;

import sfdl.program.Add;
import sfdl.program.Assignment;
import sfdl.program.BinaryExpressionWithTable;
import sfdl.program.Block;
import sfdl.program.Constant;
import sfdl.program.Divide;
import sfdl.program.Environment;
import sfdl.program.Equal;
import sfdl.program.Expression;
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

/**
 * A visitor-pattern based implementation of a transformer of programs.
 * 
 * For each program construct there are two methods in<CONSTRUCT> and
 * out<CONSTRUCT> that are called before recursion of the visitor and directly
 * after recursion respectively.
 * 
 * One can override these methods to do additional work before or after
 * recursion.
 * 
 * Namings may differ where all constructs are terminated with an A.
 * 
 * Pre and post recursion methods are always called in this order:
 * 
 * in<Construct> -> in<Child> -> out<Child> -> out<Construct>.
 * 
 * This means that in<Child> is called, then all methods in the child's visitor
 * tree are invoked in this pre-recursion fashion described, then the AST
 * changes happen from inside out, and lastly out<Child> is called before
 * closing the current Child.
 */
public class ASTVisitor {
	public Expression inAAdd(Add node) {
		return node;
	}

	public Expression outAAdd(Add node) {
		return node;
	}

	/**
	 * The in hook runs before either operand is visited and the out hook after both. With a
	 * subclass that logs each hook, a + (b * c) logs inAAdd, the hooks of a, inAMultiply, the
	 * hooks of b and c, outAMultiply, then outAAdd.
	 */
	public Expression caseAAdd(Add node) {
		inAAdd(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outAAdd(node);
		return new Add(left, right);
	}

	public Statement inAAssignment(Assignment node) {
		return node;
	}

	public Statement outAAssignment(Assignment node) {
		return node;
	}

	/**
	 * The left-hand side is rebuilt as an ordinary expression, so a subclass can replace the
	 * assignment target the same way it replaces any other expression.
	 */
	public Statement caseAAssignment(Assignment node) {
		inAAssignment(node);
		Expression left = node._lval.apply(this);
		Expression right = node._rval.apply(this);
		outAAssignment(node);
		return new Assignment(left, right);
	}

	public Statement inAFunctionReturnAssignment(FunctionReturnAssignment node) {
		return node;
	}

	public Statement outAFunctionReturnAssignment(FunctionReturnAssignment node) {
		return node;
	}

	/**
	 * Same traversal as caseAAssignment, but the result stays a FunctionReturnAssignment instead
	 * of becoming a plain Assignment.
	 */
	public Statement caseAFunctionReturnAssignment(
			FunctionReturnAssignment node) {
		inAFunctionReturnAssignment(node);
		Expression left = node._lval.apply(this);
		Expression right = node._rval.apply(this);
		outAFunctionReturnAssignment(node);
		return new FunctionReturnAssignment(left, right);
	}

	public Expression inABinaryExpressionWithTable(
			BinaryExpressionWithTable node) {
		return node;
	}

	public Expression outABinaryExpressionWithTable(
			BinaryExpressionWithTable node) {
		return node;
	}

	/**
	 * Only the two operands are rebuilt. The table and operation go to the new node as they are,
	 * so a pass that rewrites operands never changes which operation is applied.
	 */
	public Expression caseABinaryExpressionWithTable(
			BinaryExpressionWithTable node) {
		inABinaryExpressionWithTable(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outABinaryExpressionWithTable(node);
		return new BinaryExpressionWithTable(left, right, node._table,
				node._operation);
	}

	public Statement inABlock(Block node) {
		return node;
	}

	public Statement outABlock(Block node) {
		return node;
	}

	/**
	 * Statements are visited in list order and each result is appended to a fresh Block, so the
	 * output has one statement per input statement. An empty block yields an empty new Block.
	 */
	public Statement caseABlock(Block node) {
		inABlock(node);
		Block b = new Block();
		for (Statement s : node.getStatements()) {
			b.addStatement(s.statementApply(this));
		}
		outABlock(node);
		return b;
	}

	public Expression inAConstant(Constant node) {
		return node;
	}

	public Expression outAConstant(Constant node) {
		return node;
	}

	/**
	 * A constant has no children, so the same instance is returned rather than a copy, and the old
	 * and new trees share it.
	 */
	public Expression caseAConstant(Constant node) {
		inAConstant(node);
		outAConstant(node);
		return node;
	}

	public Expression inADivide(Divide node) {
		return node;
	}

	public Expression outADivide(Divide node) {
		return node;
	}

	public Expression caseADivide(Divide node) {
		inADivide(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outADivide(node);
		return new Divide(left, right);
	}

	public Environment inAEnvironment(Environment node) {
		return node;
	}

	public Environment outAEnvironment(Environment node) {
		return node;
	}

	/**
	 * Like a constant, the environment is a leaf and the same instance is returned.
	 */
	public Environment caseAEnvironment(Environment node) {
		inAEnvironment(node);
		outAEnvironment(node);
		return node;
	}

	public Expression inAEqual(Equal node) {
		return node;
	}

	public Expression outAEqual(Equal node) {
		return node;
	}

	public Expression caseAEqual(Equal node) {
		inAEqual(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outAEqual(node);
		return new Equal(left, right);
	}

	public Statement inAFor(For node) {
		return node;
	}

	public Statement outAFor(For node) {
		return node;
	}

	/**
	 * Both bounds are rebuilt before the body. The index name and type are reused, so the loop
	 * variable keeps its name in the new loop.
	 */
	public Statement caseAFor(For node) {
		inAFor(node);
		Expression from = node._from.apply(this);
		Expression to = node._to.apply(this);
		Statement body = node._body.statementApply(this);
		outAFor(node);
		return new For(node._indexName, node._indexType, from, to, body);
	}

	public Expression inAFuncCall(FuncCall node) {
		return node;
	}

	public Expression outAFuncCall(FuncCall node) {
		return node;
	}

	/**
	 * Arguments are rebuilt in call order, then the body. The new call shares the original
	 * environment. Its body is assigned after construction because this constructor takes only the
	 * environment and the arguments.
	 */
	public Expression caseAFuncCall(FuncCall node) {
		inAFuncCall(node);
		Vector<Expression> args = new Vector<Expression>();
		for (Expression e : node._args) {
			args.add(e.apply(this));
		}
		Statement body = node._body.statementApply(this);
		outAFuncCall(node);
		FuncCall funcCall = new FuncCall(node._env, args);
		funcCall._body = body;
		return funcCall;
	}

	public Statement inAStatementFuncCall(FuncCall node) {
		return node;
	}

	public Statement outAStatementFuncCall(FuncCall node) {
		return node;
	}

	/**
	 * Same rebuild as caseAFuncCall for a call used as a statement. Only the declared return type
	 * and the hooks it calls differ.
	 */
	public Statement caseAStatementFuncCall(FuncCall node) {
		inAStatementFuncCall(node);
		Vector<Expression> args = new Vector<Expression>();
		for (Expression e : node._args) {
			args.add(e.apply(this));
		}
		Statement body = node._body.statementApply(this);
		outAStatementFuncCall(node);
		FuncCall funcCall = new FuncCall(node._env, args);
		funcCall._body = body;
		return funcCall;
	}

	public Expression inAGetField(GetField node) {
		return node;
	}

	public Expression outAGetField(GetField node) {
		return node;
	}

	/**
	 * Only the operand is visited; the field name is kept.
	 */
	public Expression caseAGetField(GetField node) {
		inAGetField(node);
		Expression opr = node._operand.apply(this);
		outAGetField(node);
		return new GetField(opr, node._name);
	}

	public Expression inAGetIndex(GetIndex node) {
		return node;
	}

	public Expression outAGetIndex(GetIndex node) {
		return node;
	}

	public Expression caseAGetIndex(GetIndex node) {
		inAGetIndex(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outAGetIndex(node);
		return new GetIndex(left, right);
	}

	public Expression inAGetMetaField(GetMetaField node) {
		return node;
	}

	public Expression outAGetMetaField(GetMetaField node) {
		return node;
	}

	/**
	 * Like caseAGetField: the operand is rebuilt and the name kept.
	 */
	public Expression caseAGetMetaField(GetMetaField node) {
		inAGetMetaField(node);
		Expression opr = node._operand.apply(this);
		outAGetMetaField(node);
		return new GetMetaField(opr, node._name);
	}

	public Expression inAGetVar(GetVar node) {
		return node;
	}

	public Expression outAGetVar(GetVar node) {
		return node;
	}

	/**
	 * A variable read is a leaf, so nothing is visited. Unlike a constant, it still yields a
	 * distinct new GetVar with the same name and type.
	 */
	public Expression caseAGetVar(GetVar node) {
		inAGetVar(node);
		outAGetVar(node);
		return new GetVar(node._name, node.getType());
	}

	public Expression inAGreatherThan(GreatherThan node) {
		return node;
	}

	public Expression outAGreatherThan(GreatherThan node) {
		return node;
	}

	/**
	 * The node's type is passed to the new comparison along with the rebuilt operands.
	 */
	public Expression caseAGreatherThan(GreatherThan node) {
		inAGreatherThan(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outAGreatherThan(node);
		return new GreatherThan(left, right, node.getType());
	}

	/**
	 * These hooks are private, so a subclass cannot attach work to them. To act on this construct
	 * it overrides caseAExpressionGetField.
	 */
	private Expression inAExpressionGetField(ExpressionGetField node) {
		return node;
	}

	private Expression outAExpressionGetField(ExpressionGetField node) {
		return node;
	}

	/**
	 * Neither the operand nor the replacing expression in var is visited. Both are reused by
	 * reference in the new node, so rewrites made by a pass do not reach inside them.
	 */
	public Expression caseAExpressionGetField(ExpressionGetField node) {
		inAExpressionGetField(node);
		outAExpressionGetField(node);
		return new ExpressionGetField(node._operand, node._name, node.var);
	}

	private Expression inAExpressionGetVar(ExpressionGetVar node) {
		return node;
	}

	private Expression outAExpressionGetVar(ExpressionGetVar node) {
		return node;
	}

	/**
	 * As with caseAExpressionGetField, the name, type and replacing expression are reused without
	 * being visited.
	 */
	public Expression caseAExpressionGetVar(ExpressionGetVar node) {
		inAExpressionGetVar(node);
		outAExpressionGetVar(node);
		return new ExpressionGetVar(node._name, node._type, node.var);
	}

	public Statement inASecretIf(SecretIf node) {
		return node;
	}

	public Statement outASecretIf(SecretIf node) {
		return node;
	}

	/**
	 * This construct has only a then branch, so only the condition and that branch are rebuilt.
	 */
	public Statement caseASecretIf(SecretIf node) {
		inASecretIf(node);
		Expression condition = node._condition.apply(this);
		Statement bthen = node._then.statementApply(this);
		outASecretIf(node);
		return new SecretIf(condition, bthen);
	}

	public Statement inAOuterIf(OuterIf node) {
		return node;
	}

	public Statement outAOuterIf(OuterIf node) {
		return node;
	}

	/**
	 * The else branch is visited without a null check, so any OuterIf reaching this method must
	 * carry one. The condition variable goes to the new node unchanged.
	 */
	public Statement caseAOuterIf(OuterIf node) {
		inAOuterIf(node);
		Expression condition = node._condition.apply(this);
		Statement bthen = node._then.statementApply(this);
		Statement belse = node._else.statementApply(this);
		outAOuterIf(node);
		return new OuterIf(condition, node.conditionVar, bthen, belse);
	}

	public Statement inAIf(If node) {
		return node;
	}

	public Statement outAIf(If node) {
		return node;
	}

	public Statement caseAIf(If node) {
		inAIf(node);
		Expression condition = node._condition.apply(this);
		Statement bthen = node._then.statementApply(this);
		// an if without else branch has no else statement to visit
		Statement belse = node._else == null ? null : node._else
				.statementApply(this);
		outAIf(node);
		// Choosing the constructor from belse keeps a missing else missing in the rebuilt If
		// instead of passing null to the three-argument form.
		if (belse == null) {
			return new If(condition, bthen);
		} else {
			return new If(condition, bthen, belse);
		}
	}

	public Expression inALessThanZero(LessThanZero node) {
		return node;
	}

	public Expression outALessThanZero(LessThanZero node) {
		return node;
	}

	/**
	 * Single-operand constructs such as this one, Negate and Not rebuild just their operand.
	 */
	public Expression caseALessThanZero(LessThanZero node) {
		inALessThanZero(node);
		Expression opr = node._operand.apply(this);
		outALessThanZero(node);
		return new LessThanZero(opr);
	}

	public Expression inAMultiply(Multiply node) {
		return node;
	}

	public Expression outAMultiply(Multiply node) {
		return node;
	}

	public Expression caseAMultiply(Multiply node) {
		inAMultiply(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outAMultiply(node);
		return new Multiply(left, right);
	}

	public Expression inANegate(Negate node) {
		return node;
	}

	public Expression outANegate(Negate node) {
		return node;
	}

	public Expression caseANegate(Negate node) {
		inANegate(node);
		Expression opr = node._operand.apply(this);
		outANegate(node);
		return new Negate(opr);
	}

	public Expression inANot(Not node) {
		return node;
	}

	public Expression outANot(Not node) {
		return node;
	}

	public Expression caseANot(Not node) {
		inANot(node);
		Expression opr = node._operand.apply(this);
		outANot(node);
		return new Not(opr);
	}

	public Expression inAShift(Shift node) {
		return node;
	}

	public Expression outAShift(Shift node) {
		return node;
	}

	/**
	 * The direction and signedness flags are copied to the new shift.
	 */
	public Expression caseAShift(Shift node) {
		inAShift(node);
		Expression left = node._left.apply(this);
		Expression right = node._right.apply(this);
		outAShift(node);
		return new Shift(left, right, node._isRight, node._isSigned);
	}
}
