/*
 * Expression node for a property of the operand's type, such as an array's length. Both the type
 * and the value come from the operand type's meta field table, so evaluation yields a constant and
 * never evaluates the operand itself.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.Variable;
import sfdl.types.Type;

/**
 * Reads a compile-time property of the operand's type, such as "a.length" or "a.bitSize".
 */
public class GetMetaField extends UnaryExpression
{
    public String _name;

    public GetMetaField(Expression operand, String name)
    {
        super(operand);
        _name = name;
    }

    @Override
    public Type getType()
    {
        return _operand.getType().getMetaField(_name).type;
    }

    @Override
    public Variable eval()
    {
        Type.MetaField field = _operand.getType().getMetaField(_name);
        // The value is written as a constant number at the width of the meta field's type.
        return Variable.createNumber(field.value, field.type.getSize());
    }

    @Override
    public GetMetaField duplicate()
    {
        return new GetMetaField(_operand.duplicate(), _name);
    }

    @Override
    public String toString()
    {
        return String.format("%1$s.%2$s", _operand, _name);
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAGetMetaField(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAGetMetaField(this);
    }
}
