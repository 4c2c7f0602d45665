package org.valrinor.fairplay2viff.ast;

import sfdl.program.Expression;
import sfdl.program.If;
import sfdl.program.Statement;

/**
 * The outermost if of a secret condition, whose value is kept in conditionVar.
 */
public class OuterIf extends If
{
    public Expression conditionVar;

    public OuterIf(Expression condition, Expression conditionVar, Statement then, Statement else_)
    {
	super(condition, then, else_);
	this.conditionVar = conditionVar;
    }

    public Statement statementApply(ASTVisitor caller)
    {
	return caller.caseAOuterIf(this);
    }
}
