/*
 * Holds the two operands of every two-operand operator. Subclasses use the helpers to derive their
 * types: constant only when both operands are constant, generic when either is.
 */
package sfdl.program;

import sfdl.CompilerError;

/**
 * Base of the expressions with two operands.
 */
public abstract class BinaryExpression extends Expression
{
    public Expression _left;
    public Expression _right;

    protected BinaryExpression(Expression left, Expression right)
    {
        _left = left;
        _right = right;
    }

    protected boolean _isConstantOperands()
    {
        return _left.isConstant() && _right.isConstant();
    }

    protected boolean _isGenericOperands()
    {
        return _left.isGeneric() || _right.isGeneric();
    }

    protected String _toString(String operator)
    {
        return String.format("(%1$s %2$s %3$s)", _left, operator, _right);
    }

    @Override
    public void resolve(Environment env) throws CompilerError
    {
        _left.resolve(env);
        _right.resolve(env);
    }

    @Override
    public Expression optimize()
    {
        // Uses the folding inherited from Expression; BooleanExpression replaces this with its
        // own.
        return _constantFolding();
    }
}
