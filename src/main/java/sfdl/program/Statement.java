package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;

/**
 * A statement of a function's body.
 */
public interface Statement
{
    /**
     * Evaluates the statement into bits, through BitsManager.instance.
     */
    public void evaluate();

    /**
     * Resolves the types of the expressions in the statement.
     */
    public void resolve(Environment env) throws CompilerError;

    /**
     * @return a copy that shares no expression or statement with this one
     */
    public Statement duplicate();

    public Statement statementApply(ASTVisitor caller);

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller);
}
