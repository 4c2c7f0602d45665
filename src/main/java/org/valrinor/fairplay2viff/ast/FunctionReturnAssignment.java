/*
 * An SFDL assignment node marked as storing a function's return value, which routes both kinds of
 * visitor to its own case method instead of the plain assignment case.
 */
package org.valrinor.fairplay2viff.ast;

import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.program.Assignment;
import sfdl.program.Expression;
import sfdl.program.Statement;

public class FunctionReturnAssignment extends Assignment 
{

    public FunctionReturnAssignment(Expression lval, Expression rval) 
    {
	super(lval, rval);
    }

    /**
     * Double dispatch: the visitor picks the handling, and the statement it returns takes this
     * node's place.
     */
    public Statement statementApply(ASTVisitor caller)
    {
	return caller.caseAFunctionReturnAssignment(this);
    }

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
	return caller.caseAFunctionReturnAssignment(this);
    }

}
