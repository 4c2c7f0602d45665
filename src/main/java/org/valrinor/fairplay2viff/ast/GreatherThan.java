/*
 * A greater-than comparison node that carries its result type explicitly rather than deriving it
 * from the operands. Visitors reach it through its own case method, and duplicate rebuilds it for
 * copying trees.
 */
package org.valrinor.fairplay2viff.ast;

import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.bits.Bit;
import sfdl.bits.Variable;
import sfdl.program.BooleanExpression;
import sfdl.program.Environment;
import sfdl.program.Expression;
import sfdl.types.Type;

public class GreatherThan extends BooleanExpression
{
    private Type _type;
    /**
     * The operands are stored here as well as passed to the superclass, so duplicate and visitors
     * can read them directly.
     */
    public Expression _left;
    public Expression _right;

    public GreatherThan(Expression left, Expression right, Type type)
    {
	super(left, right);

	this._left = left;
	this._right = right;
	this._type = type;	
    }
        
    /**
     * The returned expression replaces this node, letting an ASTVisitor rewrite the comparison
     * into something else.
     */
    public Expression apply(ASTVisitor caller) 
    {
	return caller.caseAGreatherThan(this);
    }

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
	return caller.caseAGreatherThan(this);
    }
    
    /**
     * Operands are deep-copied, but the Type object is shared by the original and the copy.
     */
    public Expression duplicate() 
    {
	return new GreatherThan(_left.duplicate(), 
				_right.duplicate(),
				_type);
    }

    public Variable eval() 
    {
        throw new RuntimeException("NYI");
    }

    public Type getType() 
    {
	return _type;
    }

    public void resolve(Environment env) throws CompilerError
    {
	throw new RuntimeException("NYI");
    }

    protected Bit _eval(Variable left, Variable right) 
    {
        throw new RuntimeException("NYI");
    }

    protected boolean _getBooleanValue() 
    {
        throw new RuntimeException("NYI");
    }
    


}
