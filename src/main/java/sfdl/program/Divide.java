/*
 * Builds signed division as a gate circuit. eval takes absolute values and runs restoring division
 * on them bit by bit, with Add.add doing each subtraction. It then negates the quotient if exactly
 * one operand was negative and cuts or extends it to the left operand's size.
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
 * Signed division, rounding toward zero. The result takes the size of the left operand.
 */
public class Divide extends BinaryExpression
{
    public Divide(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public Type getType()
    {
        return TypesFactory.createInt(_isGenericOperands() ? -1 : _left.getType().getSize(),
                _isConstantOperands());
    }

    /**
     * Divides the absolute values by restoring division, then gives the quotient the sign of
     * the operands' signs' xor.
     */
    @Override
    public Variable eval()
    {
        BitsManager bm = BitsManager.instance;
        Variable left = _left.eval();
        Variable right = _right.eval();
        // The extra bit lets the most negative value be negated: a 4-bit -8 grows to 11000 and
        // negates to 01000, that is 8.
        int size = Math.max(left.getSize(), right.getSize()) + 1;
        left = left.extend(size);
        right = right.extend(size);
        Variable dividend = bm.allocateMux(left, Negate.negate(left), left.getSignBit());
        Variable divisor = bm.allocateMux(right, Negate.negate(right), right.getSignBit());
        Variable minusDivisor = Negate.negate(divisor.extend(size + 1));

        Variable remainder = bm.createZeroedVariable(size + 1);
        Bit[] quotient = new Bit[size];
        // Works from the top bit down: shift the next dividend bit into the remainder and try
        // subtracting the divisor. A negative difference gives quotient bit 0 and keeps the
        // remainder; otherwise the bit is 1 and the difference is kept. Example, 7 / 2 at size 4:
        // the quotient bits from the top are 0,0,1,1, that is 3, with remainder 1.
        for (int i = size - 1; i >= 0; --i)
        {
            Bit[] shifted = new Bit[size + 1];
            shifted[0] = dividend.getBit(i);
            for (int j = 1; j <= size; ++j)
            {
                shifted[j] = remainder.getBit(j - 1);
            }
            remainder = new Variable(shifted);
            Variable difference = Add.add(remainder, minusDivisor, size + 1);
            // A zero divisor never makes the difference negative, so every quotient bit is 1
            // before the sign step.
            Bit negative = difference.getSignBit();
            quotient[i] = negative.negate();
            remainder = bm.allocateMux(difference, remainder, negative);
        }

        Variable result = new Variable(quotient);
        Bit negative = bm.allocateBinaryGate(left.getSignBit(), right.getSignBit(), BitsManager.XOR_TABLE);
        return bm.allocateMux(result, Negate.negate(result), negative).extend(getType().getSize());
    }

    @Override
    public Divide duplicate()
    {
        return new Divide(_left.duplicate(), _right.duplicate());
    }

    @Override
    public String toString()
    {
        return _toString("/");
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseADivide(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseADivide(this);
    }
}
