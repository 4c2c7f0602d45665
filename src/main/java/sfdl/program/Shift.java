/*
 * Expression node for the three shift operators, chosen by _isRight and _isSigned. _shift moves
 * bits by a fixed count without gates. eval uses _shift directly for a constant count; otherwise
 * it builds a barrel shifter of multiplexers, with one stage for each count bit below the highest.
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
 * The shifts: "<<" keeps the sign bit and shifts the others, ">>" fills with the sign bit and
 * ">>>" with zeros. The result keeps the size of the left operand.
 */
public class Shift extends BinaryExpression
{
    public boolean _isRight;
    public boolean _isSigned;

    public Shift(Expression left, Expression right, boolean isRight, boolean isSigned)
    {
        super(left, right);
        _isRight = isRight;
        _isSigned = isSigned;
    }

    @Override
    public Type getType()
    {
        return TypesFactory.createInt(_isGenericOperands() ? -1 : _left.getType().getSize(),
                _isConstantOperands());
    }

    private Variable _shift(Variable value, int count)
    {
        int size = value.getSize();
        Bit[] bits = new Bit[size];
        if (_isRight)
        {
            Bit fill = _isSigned ? value.getSignBit() : BitsManager.FALSE;
            for (int i = 0; i < size; ++i)
            {
                // A right shift takes bit i + count and fills the top with the sign bit or with
                // zero, so 8-bit 10010000 >> 2 gives 11100100.
                bits[i] = i + count < size ? value.getBit(i + count) : fill;
            }
        }
        else
        {
            // A signed left shift moves only the low size - 1 bits and puts the sign bit back on
            // top, so 4-bit 1011 << 1 gives 1110.
            int shifted = _isSigned ? size - 1 : size;
            for (int i = 0; i < shifted; ++i)
            {
                bits[i] = i >= count ? value.getBit(i - count) : BitsManager.FALSE;
            }
            if (_isSigned)
            {
                bits[size - 1] = value.getSignBit();
            }
        }
        return new Variable(bits);
    }

    /**
     * A count known when evaluated shifts the bits; a secret one goes through a barrel shifter
     * over the count's bits.
     */
    @Override
    public Variable eval()
    {
        Variable value = _left.eval();
        Variable count = _right.eval();
        if (count.isConstant())
        {
            // Counts at or above the size are clamped to it, which shifts every moved position out
            // to the fill.
            return _shift(value, Math.min(count.getValue().intValue(), value.getSize()));
        }
        for (int i = 0; i < count.getSize() - 1; ++i)
        {
            // Stage i shifts by 2 to the i, clamped to the size, when bit i of the count is set.
            // From i = 31 on, 1 << i would overflow an int, so the size is used instead. A count
            // of 5, 101, applies the 1 and 4 stages.
            int step = i < 31 ? Math.min(1 << i, value.getSize()) : value.getSize();
            value = BitsManager.instance.allocateMux(value, _shift(value, step), count.getBit(i));
        }
        return value;
    }

    @Override
    public Shift duplicate()
    {
        return new Shift(_left.duplicate(), _right.duplicate(), _isRight, _isSigned);
    }

    @Override
    public String toString()
    {
        return _toString(_isRight ? (_isSigned ? ">>" : ">>>") : "<<");
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAShift(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAShift(this);
    }
}
