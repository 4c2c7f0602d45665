/*
 * Walks a program tree depth first and folds the results of each visited construct into one value
 * of a Joinable type. Each caseA method starts from its in hook's result, joins in the results of
 * visiting the children through their apply methods, and joins the out hook's result last, on the
 * outside. Every default hook returns unit() of the seed given to the constructor. A subclass
 * collects data by overriding the hooks of the constructs it needs, and the other constructs
 * contribute only unit(). Unlike ASTVisitor, hook results are kept and no tree is built.
 */
package org.valrinor.fairplay2viff.ast;

import org.valrinor.fairplay2viff.util.Joinable;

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
 * A joinable-based visitor pattern.
 * 
 * Each visit method returns a value of the given joinable type.
 * 
 * For each program construct there are two methods in<CONSTRUCT> and
 * out<CONSTRUCT> that are called before recursion of the visitor and directly
 * after recursion respectively.
 * 
 * One can override these methods to do additional work before or after
 * recursion. Their results are joined with the results of the children.
 * 
 * The same default methods exist in {@link ASTVisitor} although those use an
 * AST modifying approach.
 * 
 * Namings may differ where all constructs are terminated with an A.
 * 
 * Pre and post recursion methods are always called in this order:
 * 
 * in<Construct> -> in<Child> -> out<Child> -> out<Construct>.
 */
public class DepthFirstVisitor<T extends Joinable<T>> {
	/**
	 * Seed value. Only its unit() is ever called here, to produce the default result of every
	 * hook.
	 */
	private T joinable;

	/**
	 * Private so a visitor cannot be made without a seed. Otherwise joinable would be null and the
	 * first hook call would throw.
	 */
	@SuppressWarnings("unused")
	private DepthFirstVisitor() {
	}

	public DepthFirstVisitor(T monad) {
		this.joinable = monad;
	}

	public T inAAdd(Add node) {
		return joinable.unit();
	}

	public T outAAdd(Add node) {
		return joinable.unit();
	}

	/**
	 * The result nests as out.join(right.join(left.join(in))). With in=a, left=b, right=c and
	 * out=d it is d.join(c.join(b.join(a))), so each child's result is the receiver of join.
	 * Assignment, FunctionReturnAssignment and BinaryExpressionWithTable use the same shape.
	 */
	public T caseAAdd(Add node) {
		T r1 = inAAdd(node);
		T left = node._left.apply(this);
		T right = node._right.apply(this);
		T r2 = outAAdd(node);
		return r2.join(right.join(left.join(r1)));
	}

	public T inAAssignment(Assignment node) {
		return joinable.unit();
	}

	public T outAAssignment(Assignment node) {
		return joinable.unit();
	}

	public T caseAAssignment(Assignment node) {
		T r1 = inAAssignment(node);
		T left = node._lval.apply(this);
		T right = node._rval.apply(this);
		T r2 = outAAssignment(node);
		return r2.join(right.join(left.join(r1)));
	}

	/**
	 * These hooks take an Assignment, and caseAFunctionReturnAssignment passes its node as one. An
	 * override declared with a FunctionReturnAssignment parameter would be an overload and would
	 * never be called from there.
	 */
	public T inAFunctionReturnAssignment(Assignment node) {
		return joinable.unit();
	}

	public T outAFunctionReturnAssignment(Assignment node) {
		return joinable.unit();
	}

	public T caseAFunctionReturnAssignment(FunctionReturnAssignment node) {
		T r1 = inAFunctionReturnAssignment(node);
		T left = node._lval.apply(this);
		T right = node._rval.apply(this);
		T r2 = outAFunctionReturnAssignment(node);
		return r2.join(right.join(left.join(r1)));
	}

	public T inABinaryExpressionWithTable(BinaryExpressionWithTable node) {
		return joinable.unit();
	}

	public T outABinaryExpressionWithTable(BinaryExpressionWithTable node) {
		return joinable.unit();
	}

	public T caseABinaryExpressionWithTable(BinaryExpressionWithTable node) {
		T r1 = inABinaryExpressionWithTable(node);
		T left = node._left.apply(this);
		T right = node._right.apply(this);
		T r2 = outABinaryExpressionWithTable(node);
		return r2.join(right.join(left.join(r1)));
	}

	public T inABlock(Block node) {
		return joinable.unit();
	}

	public T outABlock(Block node) {
		return joinable.unit();
	}

	/**
	 * Each statement's result is joined onto the running value in list order, so an empty block
	 * gives just outABlock joined with inABlock.
	 */
	public T caseABlock(Block node) {
		T r1 = inABlock(node);
		for (Statement s : node.getStatements()) {
			r1 = r1.join(s.apply(this));
		}
		T r2 = outABlock(node);
		return r2.join(r1);
	}

	public T inAConstant(Constant node) {
		return joinable.unit();
	}

	public T outAConstant(Constant node) {
		return joinable.unit();
	}

	/**
	 * A leaf: only the two hook results are combined, out joined with in.
	 */
	public T caseAConstant(Constant node) {
		T r1 = inAConstant(node);
		T r2 = outAConstant(node);
		return r2.join(r1);
	}

	public T inADivide(Divide node) {
		return joinable.unit();
	}

	public T outADivide(Divide node) {
		return joinable.unit();
	}

	/**
	 * Accumulates the other way round from caseAAdd, with the running value as the receiver. With
	 * in=a, left=b, right=c and out=d the result is d.join(a.join(b).join(c)). Equal, GetIndex,
	 * GreatherThan, Multiply and Shift follow this shape, and it matters whenever join is
	 * order-sensitive.
	 */
	public T caseADivide(Divide node) {
		T r1 = inADivide(node);
		r1 = r1.join(node._left.apply(this));
		r1 = r1.join(node._right.apply(this));
		T r2 = outADivide(node);
		return r2.join(r1);
	}

	public T inAEnvironment(Environment node) {
		return joinable.unit();
	}

	public T outAEnvironment(Environment node) {
		return joinable.unit();
	}

	/**
	 * An environment has no children here, so only its hooks contribute.
	 */
	public T caseAEnvironment(Environment node) {
		T r1 = inAEnvironment(node);
		T r2 = outAEnvironment(node);
		return r2.join(r1);
	}

	public T inAEqual(Equal node) {
		return joinable.unit();
	}

	public T outAEqual(Equal node) {
		return joinable.unit();
	}

	public T caseAEqual(Equal node) {
		T r1 = inAEqual(node);
		r1 = r1.join(node._left.apply(this));
		r1 = r1.join(node._right.apply(this));
		T r2 = outAEqual(node);
		return r2.join(r1);
	}

	public T inAFor(For node) {
		return joinable.unit();
	}

	public T outAFor(For node) {
		return joinable.unit();
	}

	/**
	 * Both bounds are folded in before the body, so their results precede the body's in the
	 * running value.
	 */
	public T caseAFor(For node) {
		T r1 = inAFor(node);
		r1 = r1.join(node._from.apply(this));
		r1 = r1.join(node._to.apply(this));
		r1 = r1.join(node._body.apply(this));
		T r2 = outAFor(node);
		return r2.join(r1);
	}

	public T inAFuncCall(FuncCall node) {
		return joinable.unit();
	}

	public T outAFuncCall(FuncCall node) {
		return joinable.unit();
	}

	/**
	 * Arguments are folded in call order, then the called function's body.
	 */
	public T caseAFuncCall(FuncCall node) {
		T r1 = inAFuncCall(node);
		for (Expression e : node._args) {
			r1 = r1.join(e.apply(this));
		}
		r1 = r1.join(node._body.apply(this));
		T r2 = outAFuncCall(node);
		return r2.join(r1);
	}

	public T inAGetField(GetField node) {
		return joinable.unit();
	}

	public T outAGetField(GetField node) {
		return joinable.unit();
	}

	/**
	 * Only the operand is visited. The field name contributes nothing unless a hook reads it.
	 */
	public T caseAGetField(GetField node) {
		T r1 = inAGetField(node);
		r1 = r1.join(node._operand.apply(this));
		T r2 = outAGetField(node);
		return r2.join(r1);
	}

	public T inAGetIndex(GetIndex node) {
		return joinable.unit();
	}

	public T outAGetIndex(GetIndex node) {
		return joinable.unit();
	}

	public T caseAGetIndex(GetIndex node) {
		T r1 = inAGetIndex(node);
		r1 = r1.join(node._left.apply(this));
		r1 = r1.join(node._right.apply(this));
		T r2 = outAGetIndex(node);
		return r2.join(r1);
	}

	public T inAGetMetaField(GetMetaField node) {
		return joinable.unit();
	}

	public T outAGetMetaField(GetMetaField node) {
		return joinable.unit();
	}

	public T caseAGetMetaField(GetMetaField node) {
		T r1 = inAGetMetaField(node);
		r1 = r1.join(node._operand.apply(this));
		T r2 = outAGetMetaField(node);
		return r2.join(r1);
	}

	public T inAGetVar(GetVar node) {
		return joinable.unit();
	}

	public T outAGetVar(GetVar node) {
		return joinable.unit();
	}

	/**
	 * A variable read has no children, so its two hooks are the only contribution.
	 */
	public T caseAGetVar(GetVar node) {
		T r1 = inAGetVar(node);
		T r2 = outAGetVar(node);
		return r2.join(r1);
	}

	public T inAGreatherThan(GreatherThan node) {
		return joinable.unit();
	}

	public T outAGreatherThan(GreatherThan node) {
		return joinable.unit();
	}

	public T caseAGreatherThan(GreatherThan node) {
		T r1 = inAGreatherThan(node);
		r1 = r1.join(node._left.apply(this));
		r1 = r1.join(node._right.apply(this));
		T r2 = outAGreatherThan(node);
		return r2.join(r1);
	}

	public T inAExpressionGetField(ExpressionGetField node) {
		return joinable.unit();
	}

	public T outAExpressionGetField(ExpressionGetField node) {
		return joinable.unit();
	}

	/**
	 * Neither the operand nor the replacing expression in var is visited, so anything inside them
	 * is seen only if a hook inspects it.
	 */
	public T caseAExpressionGetField(ExpressionGetField node) {
		T r1 = inAExpressionGetField(node);
		T r2 = outAExpressionGetField(node);
		return r2.join(r1);
	}

	public T inAExpressionGetVar(ExpressionGetVar node) {
		return joinable.unit();
	}

	public T outAExpressionGetVar(ExpressionGetVar node) {
		return joinable.unit();
	}

	public T caseAExpressionGetVar(ExpressionGetVar node) {
		T r1 = inAExpressionGetVar(node);
		T r2 = outAExpressionGetVar(node);
		return r2.join(r1);
	}

	public T inAIf(If node) {
		return joinable.unit();
	}

	public T outAIf(If node) {
		return joinable.unit();
	}

	/**
	 * The condition, then branch and else branch are folded in that order onto the in hook's
	 * result.
	 */
	public T caseAIf(If node) {
		T r1 = inAIf(node);
		r1 = r1.join(node._condition.apply(this));
		r1 = r1.join(node._then.apply(this));
		r1 = r1.join(node._else.apply(this));
		T r2 = outAIf(node);
		return r2.join(r1);
	}

	public T inALessThanZero(LessThanZero node) {
		return joinable.unit();
	}

	public T outALessThanZero(LessThanZero node) {
		return joinable.unit();
	}

	/**
	 * Single-operand constructs such as this one, Negate and Not fold in just their operand.
	 */
	public T caseALessThanZero(LessThanZero node) {
		T r1 = inALessThanZero(node);
		r1 = r1.join(node._operand.apply(this));
		T r2 = outALessThanZero(node);
		return r2.join(r1);
	}

	public T inAMultiply(Multiply node) {
		return joinable.unit();
	}

	public T outAMultiply(Multiply node) {
		return joinable.unit();
	}

	public T caseAMultiply(Multiply node) {
		T r1 = inAMultiply(node);
		r1 = r1.join(node._left.apply(this));
		r1 = r1.join(node._right.apply(this));
		T r2 = outAMultiply(node);
		return r2.join(r1);
	}

	public T inANegate(Negate node) {
		return joinable.unit();
	}

	public T outANegate(Negate node) {
		return joinable.unit();
	}

	public T caseANegate(Negate node) {
		T r1 = inANegate(node);
		r1 = r1.join(node._operand.apply(this));
		T r2 = outANegate(node);
		return r2.join(r1);
	}

	public T inANot(Not node) {
		return joinable.unit();
	}

	public T outANot(Not node) {
		return joinable.unit();
	}

	public T caseANot(Not node) {
		T r1 = inANot(node);
		r1 = r1.join(node._operand.apply(this));
		T r2 = outANot(node);
		return r2.join(r1);
	}

	public T inAShift(Shift node) {
		return joinable.unit();
	}

	public T outAShift(Shift node) {
		return joinable.unit();
	}

	/**
	 * The direction and signedness flags are not visited; only the two operands contribute.
	 */
	public T caseAShift(Shift node) {
		T r1 = inAShift(node);
		r1 = r1.join(node._left.apply(this));
		r1 = r1.join(node._right.apply(this));
		T r2 = outAShift(node);
		return r2.join(r1);
	}
}
