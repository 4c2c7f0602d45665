/*
 * Represents a statement that holds an ordered list of statements. resolve walks the list front to
 * back in one environment, evaluate walks it in the same order, and duplicate rebuilds it one
 * statement at a time.
 */
package sfdl.program;

import java.util.Vector;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;

/**
 * A sequence of statements, run in order.
 */
public class Block implements Statement
{
    private Vector<Statement> _statements = new Vector<Statement>();

    public void addStatement(Statement statement)
    {
        _statements.add(statement);
    }

    public Vector<Statement> getStatements()
    {
        // Returns the live vector, so a caller's changes alter this block.
        return _statements;
    }

    public void evaluate()
    {
        for (Statement statement : _statements)
        {
            statement.evaluate();
        }
    }

    public void resolve(Environment env) throws CompilerError
    {
        for (Statement statement : _statements)
        {
            statement.resolve(env);
        }
    }

    public Block duplicate()
    {
        Block block = new Block();
        for (Statement statement : _statements)
        {
            // Duplicates each statement instead of sharing it with the copy.
            block.addStatement(statement.duplicate());
        }
        return block;
    }

    @Override
    public String toString()
    {
        // Uses Vector's format, such as [a = 1;, b = 2;].
        return _statements.toString();
    }

    public Statement statementApply(ASTVisitor caller)
    {
        return caller.caseABlock(this);
    }

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseABlock(this);
    }
}
