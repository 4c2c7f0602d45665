/*
 * Expression node for indexing arrays and Int values, where each element is a slice of the array's
 * bits at index times element size. A constant index picks one slice with no gates. A secret index
 * is compared with every position by _isIndex, and both eval and assign chain one multiplexer per
 * element.
 */
package sfdl.program;

import java.math.BigInteger;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Bit;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.types.Type;

/**
 * Reads an element of an array, or a bit of an Int. An index known when evaluated selects the
 * element's bits; a secret one selects among all elements by multiplexers.
 */
public class GetIndex extends BinaryExpression
{
    public GetIndex(Expression left, Expression right)
    {
        super(left, right);
    }

    @Override
    public Type getType()
    {
        return _left.getType().getElementType();
    }

    @Override
    public boolean isLvalue()
    {
        return _left.isLvalue();
    }

    private Variable _getElement(Variable array, int index)
    {
        int size = getType().getSize();
        // Element i spans bits i * size to i * size + size - 1, so with 8-bit elements element 2
        // is bits 16 to 23.
        return array.getVariable(index * size, size);
    }

    /**
     * The bit that is true when index holds value.
     */
    private static Bit _isIndex(Variable index, int value)
    {
        // A value needing more bits than the index has can never match, so no gates are built for
        // it.
        if (Type.bitsOf(BigInteger.valueOf(value)) > index.getSize())
        {
            return BitsManager.FALSE;
        }
        Variable number = Variable.createNumber(BigInteger.valueOf(value), index.getSize());
        Bit result = BitsManager.TRUE;
        // Each index bit is XNORed with the constant's bit and the results are ANDed, so for a
        // 3-bit index and value 5 the bit is true only when the index bits are 101.
        for (int i = 0; i < index.getSize(); ++i)
        {
            Bit equal = BitsManager.instance.allocateBinaryGate(index.getBit(i), number.getBit(i),
                    BitsManager.EQUAL_TABLE);
            result = BitsManager.instance.allocateBinaryGate(equal, result, BitsManager.AND_TABLE);
        }
        return result;
    }

    @Override
    public Variable eval()
    {
        Variable array = _left.eval();
        Variable index = _right.eval();
        if (index.isConstant())
        {
            return _getElement(array, index.getValue().intValue());
        }
        // Element 0 is the default, and each later element replaces the running result only where
        // the index equals its position. For index 2 of three elements, the chain keeps element 0
        // at i=1 and switches to element 2 at i=2.
        Variable result = _getElement(array, 0);
        for (int i = 1; i < _left.getType().getArrayLength(); ++i)
        {
            result = BitsManager.instance.allocateMux(result, _getElement(array, i), _isIndex(index, i));
        }
        return result;
    }

    /**
     * With a secret index, every element takes the value where the index matches it and keeps
     * its own elsewhere.
     */
    @Override
    public void assign(Expression rvalue)
    {
        Variable index = _right.eval();
        if (index.isConstant())
        {
            super.assign(rvalue);
            return;
        }
        Variable array = _left.eval();
        // The right side is widened to the element size before it is merged.
        Variable value = rvalue.optimize().eval().extend(getType().getSize());
        for (int i = 0; i < _left.getType().getArrayLength(); ++i)
        {
            Variable element = _getElement(array, i);
            Variable merged = BitsManager.instance.allocateMux(element, value, _isIndex(index, i));
            // Each element's bits are overwritten with the merged ones, so positions whose index
            // does not match keep their old bits through the multiplexer.
            for (int j = 0; j < element.getSize(); ++j)
            {
                element.setBit(j, merged.getBit(j));
            }
        }
    }

    @Override
    public GetIndex duplicate()
    {
        return new GetIndex(_left.duplicate(), _right.duplicate());
    }

    @Override
    public String toString()
    {
        return String.format("%1$s[%2$s]", _left, _right);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAGetIndex(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAGetIndex(this);
    }
}
