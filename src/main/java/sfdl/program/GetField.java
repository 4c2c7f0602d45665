/*
 * Expression node that reads one named field of a struct-typed operand. The field's type and bit
 * offset come from the operand type's field table. Evaluation takes that span of the operand's
 * bits, and the node is assignable exactly when its operand is.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Variable;
import sfdl.types.Type;

/**
 * Reads a field of a struct: the field's bits inside the struct's bits.
 */
public class GetField extends UnaryExpression
{
    public String _name;

    public GetField(Expression operand, String name)
    {
        super(operand);
        _name = name;
    }

    @Override
    public Type getType()
    {
        return _operand.getType().getField(_name).type;
    }

    @Override
    public boolean isLvalue()
    {
        return _operand.isLvalue();
    }

    @Override
    public Variable eval()
    {
        Type.Field field = _operand.getType().getField(_name);
        // The field's bits start at field.offset and run for the field type's size, so a field at
        // offset 8 of 4 bits takes bits 8 to 11 of the struct.
        return _operand.eval().getVariable(field.offset, field.type.getSize());
    }

    @Override
    public GetField duplicate()
    {
        return new GetField(_operand.duplicate(), _name);
    }

    @Override
    public String toString()
    {
        return String.format("%1$s.%2$s", _operand, _name);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAGetField(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAGetField(this);
    }
}
