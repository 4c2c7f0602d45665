package sfdl.program;

import java.math.BigInteger;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.bits.Variable;
import sfdl.types.Type;

/**
 * Base of all expressions. The constant, generic and castable checks all delegate to the type from
 * getType().
 */
public abstract class Expression
{
    abstract public Type getType();

    public boolean isConstant()
    {
        return getType().isConstant();
    }

    public boolean isGeneric()
    {
        return getType().isGeneric();
    }

    public boolean isCastableTo(Type type)
    {
        return getType().isCastableTo(type);
    }

    public boolean isLvalue()
    {
        return false;
    }

    public void assign(Expression rvalue)
    {
        assert isLvalue();
        // rvalue might be a constant expression without any variables.
        // need to optimize it in order to get appropriate variable values
        rvalue = rvalue.optimize();
        Variable rval;
        rval = rvalue.eval();
        Variable lval = eval();
        // lhs variable might have more bits inthen the size of the given
        // expression!!!
        // (For example: foo:Int=4, x:Byte; x=foo).
        rval = rval.extend(lval.getSize());
        assert lval.getSize() == rval.getSize();
        // The left variable takes its bits from the right one, position by position, after
        // widening the right one to the left-hand size.
        for (int i = 0; i < lval.getSize(); ++i)
        {
            lval.setBit(i, rval.getBit(i));
        }
    }

    /**
     * A helper method that gets the value of a variable(typically a constant)
     * and checks that it's constant and returns it in a big integer
     * representation
     *
     * @return a big integer value of the expression represented by a variable
     * @throws AssertionError if the variable isn't a constant
     */
    protected BigInteger _getValue()
    {
        // Valid only for constant expressions. With assertions disabled, a non-constant value is
        // not rejected here.
        Variable var = eval();
        assert var.isConstant();
        return var.getValue();
    }

    /**
     * Optimizes the current expression and returns optimized expression
     *
     * @return optimized expression. The current expression can be changed as
     * well.
     */
    public Expression optimize()
    {
        // By default nothing is optimized. Callers must use the returned expression, since
        // subclasses may return a different object.
        return this;
    }

    /**
     * Folding constants if possible. Doesn't try to optimize subexpressions.
     *
     * @return a new optimized expression, which is a constant, or the current
     * one - if isn't possible optimize it.
     */
    protected Expression _constantFolding()
    {
        // A generic type has no fixed size, so only constant, non-generic expressions are folded.
        // For example, a constant 8-bit expression with value 5 becomes a Constant of value 5 and
        // size 8.
        if (isConstant() && !isGeneric())
        {
            return ExpressionsFactory.createConstant(_getValue(), getType().getSize());
        }
        return this;
    }

    /**
     * Evaluates the expression and returns all bits representing the result of
     * evaluation
     *
     * @return variable containing bits corresponding to the expression
     */
    abstract public Variable eval();

    /**
     * Resolves all Rvariable's types
     */
    abstract public void resolve(Environment env) throws CompilerError;

    /**
     * Creates a copy of the given expression.<br>
     * Used by visitors in order to separate instances
     *
     * @return a copied expression without any binding to the current instance
     */
    abstract public Expression duplicate();

    /**
     * Embeds the current expression to a given visitor<br>
     * and gives access to all sub-expression of this expression.<br>
     *
     * This design pattern is known as the "Visitor Pattern"
     *
     * @param caller the calling visitor
     * @return the returned value in the visitor's method, per this expression
     */
    abstract public Expression apply(ASTVisitor caller);

    /**
     * Embeds the current expression to a given visitor<br>
     * and gives access to all sub-expression of this expression.<br>
     *
     * This design pattern is known as the "Visitor Pattern"
     *
     * @param caller the calling visitor
     * @return joinable value, per this expression
     * @see Joinable
     */
    abstract public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller);

}
