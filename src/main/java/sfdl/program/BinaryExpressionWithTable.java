/*
 * Applies one two-input truth table to every bit position of its operands. getType picks Boolean
 * or Int, and eval builds one gate per bit, all with the same table.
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
 * A boolean operator given by its truth table ("&&", "||", "^"), bitwise on Ints.
 */
public class BinaryExpressionWithTable extends BinaryExpression
{
    public boolean[] _table;
    public String    _operation;

    public BinaryExpressionWithTable(Expression left, Expression right, boolean[] table,
            String operation)
    {
        super(left, right);
        _table = table;
        _operation = operation;
    }

    @Override
    public Type getType()
    {
        // Only the left operand's type decides. A type without array access gives a one-bit
        // Boolean; otherwise the result is an Int as wide as the wider operand.
        if (!_left.getType().supportsArrayAccess())
        {
            return TypesFactory.createBoolean(_isConstantOperands());
        }
        return TypesFactory.createInt(_isGenericOperands() ? -1
                : Math.max(_left.getType().getSize(), _right.getType().getSize()),
                _isConstantOperands());
    }

    @Override
    public Variable eval()
    {
        Variable left = _left.eval();
        Variable right = _right.eval();
        int size = Math.max(left.getSize(), right.getSize());
        // Both operands are sign extended first. For example, a 3-bit 101 and a 2-bit 01 become
        // 101 and 001, and an AND table then yields 001.
        left = left.extend(size);
        right = right.extend(size);
        Bit[] bits = new Bit[size];
        for (int i = 0; i < size; ++i)
        {
            bits[i] = BitsManager.instance.allocateBinaryGate(left.getBit(i), right.getBit(i), _table);
        }
        return new Variable(bits);
    }

    @Override
    public BinaryExpressionWithTable duplicate()
    {
        // The copy shares the same table array, while both operands are duplicated.
        return new BinaryExpressionWithTable(_left.duplicate(), _right.duplicate(), _table,
                _operation);
    }

    @Override
    public String toString()
    {
        return _toString(_operation);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseABinaryExpressionWithTable(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseABinaryExpressionWithTable(this);
    }
}
