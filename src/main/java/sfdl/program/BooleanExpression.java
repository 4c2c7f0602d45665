/*
 * Serves as the base of the comparisons. eval brings both operands to one size and lets the
 * subclass's _eval reduce them to a single bit, and optimize uses _getBooleanValue to fold
 * constants.
 */
package sfdl.program;

import sfdl.bits.Bit;
import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * Base of the comparisons: a Boolean computed from both operands, sign extended to one size.
 */
public abstract class BooleanExpression extends BinaryExpression
{
    public BooleanExpression(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public Type getType()
    {
        return TypesFactory.createBoolean(_isConstantOperands());
    }

    @Override
    public Variable eval()
    {
        Variable left = _left.eval();
        Variable right = _right.eval();
        int size = Math.max(left.getSize(), right.getSize());
        // Equal sizes let _eval compare the operands bit by bit; the one bit it returns becomes a
        // one-bit Variable.
        return new Variable(_eval(left.extend(size), right.extend(size)));
    }

    /**
     * Folds to a Boolean constant.
     */
    @Override
    public Expression optimize()
    {
        if (isConstant())
        {
            return ExpressionsFactory.createBooleanConstant(_getBooleanValue());
        }
        return this;
    }

    protected abstract Bit _eval(Variable left, Variable right);

    protected abstract boolean _getBooleanValue();
}
