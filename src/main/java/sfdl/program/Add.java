/*
 * Builds addition as a gate circuit. getType fixes the result size, and eval evaluates both
 * operands and passes them to the static add, which Divide also calls for its subtraction steps.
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
 * Addition. The result takes one bit more than the wider operand, so it never overflows.
 */
public class Add extends BinaryExpression
{
    public Add(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public Type getType()
    {
        // A generic operand leaves the size open as -1; otherwise an Int 8 plus an Int 5 gives 9
        // bits.
        int size = _isGenericOperands() ? -1
                : Math.max(_left.getType().getSize(), _right.getType().getSize()) + 1;
        return TypesFactory.createInt(size, _isConstantOperands());
    }

    /**
     * A ripple carry adder over both operands sign extended to size bits; the carry out of the
     * last bit is dropped.
     */
    static Variable add(Variable left, Variable right, int size)
    {
        BitsManager bm = BitsManager.instance;
        left = left.extend(size);
        right = right.extend(size);
        Bit[] bits = new Bit[size];
        Bit carry = BitsManager.FALSE;
        for (int i = 0; i < size; ++i)
        {
            Bit a = left.getBit(i);
            Bit b = right.getBit(i);
            // The sum bit is a xor b xor carry, and the carry out is (a and b) or ((a xor b) and
            // carry), reusing the xor gate. Example at size 5, 7 + 7: 00111 + 00111 gives bits
            // 0,1,1,1,0 from the low end, that is 14, and the carry is 0 after the top bit.
            Bit xor = bm.allocateBinaryGate(a, b, BitsManager.XOR_TABLE);
            bits[i] = bm.allocateBinaryGate(xor, carry, BitsManager.XOR_TABLE);
            carry = bm.allocateBinaryGate(bm.allocateBinaryGate(a, b, BitsManager.AND_TABLE),
                    bm.allocateBinaryGate(xor, carry, BitsManager.AND_TABLE), BitsManager.OR_TABLE);
        }
        return new Variable(bits);
    }

    @Override
    public Variable eval()
    {
        return add(_left.eval(), _right.eval(), getType().getSize());
    }

    @Override
    public Add duplicate()
    {
        return new Add(_left.duplicate(), _right.duplicate());
    }

    @Override
    public String toString()
    {
        return _toString("+");
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAAdd(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAAdd(this);
    }
}
