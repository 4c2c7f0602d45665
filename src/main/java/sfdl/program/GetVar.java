/*
 * Expression node for a named variable. Its type is set at construction and replaced during
 * resolve from the environment. Evaluation looks the name up in BitsManager.instance, the same
 * manager whose scopes If pushes and pops.
 */
package sfdl.program;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;
import sfdl.types.Type;

/**
 * Reads a variable by its name.
 */
public class GetVar extends Expression
{
    public String _name;
    public Type   _type;

    public GetVar(String name, Type type)
    {
        _name = name;
        _type = type;
    }

    @Override
    public Type getType()
    {
        return _type;
    }

    @Override
    public boolean isLvalue()
    {
        // Any variable reference can be an assignment target.
        return true;
    }

    @Override
    public Variable eval()
    {
        return BitsManager.instance.getVariable(_name);
    }

    /**
     * Takes the variable's type as the environment resolved it.
     */
    @Override
    public void resolve(Environment env) throws CompilerError
    {
        // A null environment leaves the type given to the constructor in place.
        if (env != null)
        {
            _type = env.getVariableType(_name);
        }
    }

    @Override
    public GetVar duplicate()
    {
        // The copy shares the same Type object.
        return new GetVar(_name, _type);
    }

    @Override
    public String toString()
    {
        return _name;
    }

    @Override
    public Expression apply(ASTVisitor caller)
    {
        return caller.caseAGetVar(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAGetVar(this);
    }
}
