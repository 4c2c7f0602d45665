package org.valrinor.fairplay2viff.ast;

import sfdl.program.Expression;
import sfdl.program.If;
import sfdl.program.Statement;

/**
 * An if whose condition is secret: both branches run and the variables they assign are merged
 * by the condition.
 */
public class SecretIf extends If
{
    public SecretIf(Expression condition, Statement then)
    {
	super(condition, then);
    }

    public Statement statementApply(ASTVisitor caller)
    {
	return caller.caseASecretIf(this);
    }
}
