package sfdl.program;

import java.math.BigInteger;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.types.Type;
import sfdl.types.TypesFactory;

/**
 * A value known at compile time, or a holder of bits already computed (such as a player's
 * variable or a condition), which takes the type it is given.
 */
public class Constant extends Expression
{
    private Variable _var;
    private Type     _type;

    /**
     * Takes the fewest bits that hold the value with a sign bit.
     */
    public Constant(BigInteger value)
    {
        this(value, Type.bitsOf(value));
    }

    public Constant(BigInteger value, int size)
    {
        this(Variable.createNumber(value, size), TypesFactory.createInt(size, true));
    }

    public Constant(boolean value)
    {
        this(new Variable(BitsManager.getConstant(value)), TypesFactory.createBoolean(true));
    }

    public Constant(Variable var, Type type)
    {
        _var = var;
        _type = type;
    }

    @Override
    public Type getType()
    {
        return _type;
    }

    @Override
    public Variable eval()
    {
        return _var;
    }

    @Override
    public void resolve(Environment env)
    {
    }

    @Override
    public Constant duplicate()
    {
        return new Constant(_var, _type);
    }

    @Override
    public String toString()
    {
        if (_var.isConstant() && _type.supportsArrayAccess())
        {
            return _var.getValue().toString();
        }
        return _var.toString();
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAConstant(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAConstant(this);
    }
}
