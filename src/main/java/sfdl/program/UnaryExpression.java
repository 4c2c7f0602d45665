/*
 * Base for one-operand expressions: resolve passes straight to the operand, and optimize is only
 * the inherited constant folding.
 */
package sfdl.program;

import sfdl.CompilerError;

/**
 * Base of the expressions with one operand.
 */
public abstract class UnaryExpression extends Expression
{
    public Expression _operand;

    protected UnaryExpression(Expression operand)
    {
        _operand = operand;
    }

    @Override
    public void resolve(Environment env) throws CompilerError
    {
        _operand.resolve(env);
    }

    @Override
    public Expression optimize()
    {
        return _constantFolding();
    }
}
