/*
 * Tests two expressions for equality and yields one boolean: on constant operands it compares
 * their BigInteger values, and on bit variables it builds a chain of gates with one equality gate
 * per bit position, joined by AND gates.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Bit;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;

/**
 * binary "equal to" operator
 *
 */
public class Equal extends BooleanExpression
{
    public Equal(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    protected boolean _getBooleanValue()
    {
        return _left._getValue().equals(_right._getValue());
    }
    @Override
    public String toString()
    {
        return _toString("==");
    }

    @Override
    protected Bit _eval(Variable left, Variable right)
    {
        // Both operands must already have the same width. Bit 0 seeds the result, so the loop
        // starts at 1. For 3-bit operands it allocates eq0, eq1, AND(eq1, eq0), eq2 and AND(eq2,
        // previous): five gates, or 2n-1 for n bits.
        assert left.getSize() == right.getSize();
        Bit result = BitsManager.instance.allocateBinaryGate(left.getBit(0),
                        right.getBit(0), BitsManager.EQUAL_TABLE);
        for (int i = 1; i < left.getSize(); ++i)
        {
            Bit equal = BitsManager.instance.allocateBinaryGate(left.getBit(i),
                    right.getBit(i), BitsManager.EQUAL_TABLE);

            result = BitsManager.instance.allocateBinaryGate(equal, result, BitsManager.AND_TABLE);
        }
        return result;
    }

    @Override
    public Equal duplicate()
    {
        return new Equal(_left.duplicate(), _right.duplicate());
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAEqual(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAEqual(this);
    }
}
