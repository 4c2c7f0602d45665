/*
 * Expression node that tests the operand for a negative value by taking its sign bit as a one-bit
 * Boolean, with no gates built.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * True when the operand is negative: its sign bit.
 */
public class LessThanZero extends UnaryExpression
{
    public LessThanZero(Expression operand)
    {
        super(operand);
    }

    @Override
    public Type getType()
    {
        // The Boolean is constant exactly when the operand is.
        return TypesFactory.createBoolean(_operand.isConstant());
    }

    @Override
    public Variable eval()
    {
        // A 4-bit operand 1011, which is -5, yields true.
        return new Variable(_operand.eval().getSignBit());
    }

    @Override
    public LessThanZero duplicate()
    {
        return new LessThanZero(_operand.duplicate());
    }

    @Override
    public String toString()
    {
        return String.format("(%1$s < 0)", _operand);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseALessThanZero(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseALessThanZero(this);
    }
}
