/*
 * Expression node for ! that flips every bit of the operand into a new Variable and keeps the
 * operand's type unchanged.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Bit;
import sfdl.bits.Variable;
import sfdl.types.Type;

/**
 * Logical not of a Boolean, bitwise on an Int.
 */
public class Not extends UnaryExpression
{
    public Not(Expression operand)
    {
        super(operand);
    }

    @Override
    public Type getType()
    {
        // The result has the same type, and so the same size and constness, as the operand.
        return _operand.getType();
    }

    @Override
    public Variable eval()
    {
        Variable value = _operand.eval();
        Bit[] bits = new Bit[value.getSize()];
        for (int i = 0; i < bits.length; ++i)
        {
            // On a one-bit Boolean this is logical not; on an Int it is bitwise, turning 0101 into
            // 1010.
            bits[i] = value.getBit(i).negate();
        }
        return new Variable(bits);
    }

    @Override
    public Not duplicate()
    {
        return new Not(_operand.duplicate());
    }

    @Override
    public String toString()
    {
        return String.format("!(%1$s)", _operand);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseANot(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseANot(this);
    }
}
