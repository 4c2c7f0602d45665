package org.valrinor.fairplay2viff.ast;

import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.program.Expression;
import sfdl.program.GetField;

/**
 * Replacement for {@link GetField}.
 * 
 * {@link ExpressionGetField} adds a reference pointer for the expression that
 * actually takes the place of the field expression. Its string form is the
 * string form of that expression.
 */
public class ExpressionGetField extends GetField {
	/**
	 * This is the expression that stands in for the field access. toString throws
	 * NullPointerException while it is null.
	 */
	public Expression var;

	private ExpressionGetField(Expression operand, String name) {
		super(operand, name);
	}

	public ExpressionGetField(GetField orgGetField, Expression var) {
		this(orgGetField._operand, orgGetField._name);
		this.var = var;
	}

	ExpressionGetField(Expression orgOperand, String orgName, Expression var) {
		this(orgOperand, orgName);
		this.var = var;
	}

	@Override
	public String toString() {
		return var.toString();
	}

	/**
	 * The copy shares both the operand and the replacement expression with this node and copies
	 * neither.
	 */
	@Override
	public GetField duplicate() {
		return new ExpressionGetField(this._operand, this._name, var);
	}

	/**
	 * These overrides route visitors to the case methods for this class instead of those for
	 * GetField, so the replacement survives a rebuild.
	 */
	@Override
	public Expression apply(ASTVisitor caller) {
		return caller.caseAExpressionGetField(this);
	}

	@Override
	public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller) {
		return caller.caseAExpressionGetField(this);
	}
}
