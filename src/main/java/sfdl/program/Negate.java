/*
 * Expression node for unary minus. eval flips every bit of the operand and adds one through
 * Add.add at the operand's own size, and the type keeps that size and the operand's constness.
 */
package sfdl.program;

import java.math.BigInteger;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Bit;
import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * Unary minus, in two's complement of the operand's own size.
 */
public class Negate extends UnaryExpression
{
    public Negate(Expression operand)
    {
        super(operand);
    }

    @Override
    public Type getType()
    {
        return TypesFactory.createInt(isGeneric() ? -1 : _operand.getType().getSize(),
                _operand.isConstant());
    }

    @Override
    public boolean isGeneric()
    {
        // Generic exactly when the operand is, in which case getType reports size -1.
        return _operand.isGeneric();
    }

    /**
     * Inverts every bit and adds one.
     */
    static Variable negate(Variable value)
    {
        Bit[] bits = new Bit[value.getSize()];
        for (int i = 0; i < bits.length; ++i)
        {
            bits[i] = value.getBit(i).negate();
        }
        // A 4-bit 3, 0011, becomes 1100 plus 0001, giving 1101, which is -3. The most negative
        // value 1000 maps to itself because the size does not grow.
        return Add.add(new Variable(bits), Variable.createNumber(BigInteger.ONE, bits.length), bits.length);
    }

    @Override
    public Variable eval()
    {
        return negate(_operand.eval());
    }

    @Override
    public Negate duplicate()
    {
        return new Negate(_operand.duplicate());
    }

    @Override
    public String toString()
    {
        return String.format("-(%1$s)", _operand);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseANegate(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseANegate(this);
    }
}
