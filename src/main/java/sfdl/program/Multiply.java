/*
 * Expression node for a product built as a shift-and-add circuit. getType sizes the result as the
 * sum of the operand sizes, or -1 when either is generic. eval passes that size to the static
 * multiply.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Bit;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * Multiplication. The result takes the sum of the operands' sizes, so it never overflows.
 */
public class Multiply extends BinaryExpression
{
    public Multiply(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public Type getType()
    {
        // An 8-bit Int times a 4-bit Int gives a 12-bit result.
        int size = _isGenericOperands() ? -1
                : _left.getType().getSize() + _right.getType().getSize();
        return TypesFactory.createInt(size, _isConstantOperands());
    }

    /**
     * Adds up the left operand shifted by i wherever bit i of the right one is set, on both
     * operands sign extended to size bits.
     */
    static Variable multiply(Variable left, Variable right, int size)
    {
        // Sign extending both operands to the result size lets a plain shift-and-add give the
        // two's complement product in the low size bits.
        left = left.extend(size);
        right = right.extend(size);
        Variable result = BitsManager.instance.createZeroedVariable(size);
        for (int i = 0; i < size; ++i)
        {
            Bit[] partial = new Bit[size];
            for (int j = 0; j < size; ++j)
            {
                // Partial product i is left shifted up by i: it is zero below bit i and ANDed with
                // bit i of right. Multiplying 3 by 2 at 4 bits leaves only partial 1 nonzero,
                // 0110, which is 6.
                partial[j] = j < i ? BitsManager.FALSE : BitsManager.instance.allocateBinaryGate(
                        left.getBit(j - i), right.getBit(i), BitsManager.AND_TABLE);
            }
            result = Add.add(result, new Variable(partial), size);
        }
        return result;
    }

    @Override
    public Variable eval()
    {
        return multiply(_left.eval(), _right.eval(), getType().getSize());
    }

    @Override
    public Multiply duplicate()
    {
        return new Multiply(_left.duplicate(), _right.duplicate());
    }

    @Override
    public String toString()
    {
        return _toString("*");
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAMultiply(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAMultiply(this);
    }
}
