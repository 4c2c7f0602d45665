/*
 * Represents a statement that copies one expression's value into a target. resolve binds both
 * sides, then evaluate hands the right side to the left side's assign, which does the bit work.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;

/**
 * Gives the left value the bits of the right one, sign extended or cut to its size.
 */
public class Assignment implements Statement
{
    public Expression _lval;
    public Expression _rval;

    public Assignment(Expression lval, Expression rval)
    {
        _lval = lval;
        _rval = rval;
    }

    public void evaluate()
    {
        _lval.assign(_rval);
    }

    public void resolve(Environment env) throws CompilerError
    {
        // Resolves the target first, then the source, both in the same environment.
        _lval.resolve(env);
        _rval.resolve(env);
    }

    public Assignment duplicate()
    {
        // Duplicates both sides, so the copy shares no expression nodes with this one.
        return new Assignment(_lval.duplicate(), _rval.duplicate());
    }

    @Override
    public String toString()
    {
        return String.format("%1$s = %2$s;", _lval, _rval);
    }

    public Statement statementApply(ASTVisitor caller)
    {
        return caller.caseAAssignment(this);
    }

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAAssignment(this);
    }
}
