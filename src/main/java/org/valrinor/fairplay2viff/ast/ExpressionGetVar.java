package org.valrinor.fairplay2viff.ast;

import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.program.Expression;
import sfdl.program.GetVar;
import sfdl.types.Type;

/**
 * Replacement for {@link GetVar}.
 * 
 * {@link ExpressionGetVar} adds a reference pointer for the expression that
 * actually takes the place of the variable expression. Its string form is the
 * string form of that expression.
 */
public class ExpressionGetVar extends GetVar {
	/**
	 * This is the expression that stands in for the variable. toString throws NullPointerException
	 * while it is null.
	 */
	public Expression var;

	private ExpressionGetVar(String name, Type type) {
		super(name, type);
	}

	public ExpressionGetVar(GetVar orgGetVar, Expression var) {
		this(orgGetVar._name, orgGetVar._type);
		this.var = var;
	}

	public ExpressionGetVar(String orgName, Type orgType, Expression var) {
		this(orgName, orgType);
		this.var = var;
	}

	@Override
	public String toString() {
		return var.toString();
	}

	/**
	 * The copy keeps the name and type and shares the same replacement expression instance.
	 */
	@Override
	public GetVar duplicate() {
		return new ExpressionGetVar(this._name, this._type, var);
	}

	/**
	 * These overrides route visitors to the case methods for this class instead of those for
	 * GetVar, so the replacement survives a rebuild.
	 */
	@Override
	public Expression apply(ASTVisitor caller) {
		return caller.caseAExpressionGetVar(this);
	}

	@Override
	public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller) {
		return caller.caseAExpressionGetVar(this);
	}
}
