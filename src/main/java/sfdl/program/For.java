package sfdl.program;

import java.math.BigInteger;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.bits.BitsManager;
import sfdl.types.Type;

/**
 * The for loop, that goes from one bound to another with a constant step of 1
 * and executes its body statements for each step.
 *
 */
public class For implements Statement
{
    /**
     * the body of the "for" loop
     */
    public Statement   _body;
    /**
     * the lower bound of the loop
     */
    public Expression  _from;
    /**
     * the higher bound of the loop
     */
    public Expression  _to;
    /**
     * the name for the index
     */
    public String      _indexName;
    /**
     * the index type
     */
    public Type        _indexType;

    /**
     * @param indexName "for" index name
     * @param indexType "for" index type
     * @param from lower bound of "for" loop index
     * @param to higher bound of "for" loop index
     * @param body loop body, i.e. a sequence of statements
     */
    public For(String indexName, Type indexType, Expression from, Expression to,
            Statement body)
    {
        // Both bounds must be constant when the loop is built; this is checked only with
        // assertions enabled.
        assert (from.isConstant());
        assert (to.isConstant());
        _from = from;
        _to = to;
        _body = body;
        _indexName = indexName;
        _indexType = indexType;
    }

    @Override
    public String toString()
    {
        return String.format("for(%1$s = (%2$s) to (%3$s)) %4$s",
                _indexName, _from, _to, _body.toString());
    }

    /**
     * evaluates the loop statement<br> loop is unrolled and then evaluated to avoid
     * scopes inside scopes
     */
    @Override
    public void evaluate()
    {
        Block unrolled = StatementsFactory.createBlock();

        // first unroll "for" into a block of statements
        BigInteger from = _from.eval().getValue();
        BigInteger to = _to.eval().getValue();

        // Create index var
        BitsManager.instance.createVariable(_indexName, _indexType.getSize());
        Expression getIndex = ExpressionsFactory.createGetVar(_indexName, _indexType);

        // Both bounds are inclusive, so 0 to 2 yields three iterations with index 0, 1 and 2.
        // resolve() rejects from > to, and equal bounds run the body once.
        for (BigInteger index = from; index.compareTo(to) <= 0; index = index.add(BigInteger.ONE))
        {
            // make an assignment and then the body
            Statement st = StatementsFactory.createAssignment(getIndex,
                    ExpressionsFactory.createConstant(index));

            unrolled.addStatement(st);
            unrolled.addStatement(_body.duplicate());
        }

        // Evaluate all!
        unrolled.evaluate();

        BitsManager.instance.removeVariable(_indexName);
    }

    /**
     * resolves the bounds types
     *
     * @throws CompilerError if the bounds or the body fail to resolve, or the
     * lower bound is higher than the upper bound
     */
    @Override
    public void resolve(Environment env) throws CompilerError
    {
        _from.resolve(env);
        _to.resolve(env);

        _indexType = _indexType.resolve(env);

        // the bounds need to be constants, so they are optimized here
        _from = _from.optimize();
        _to = _to.optimize();

        // create new variable scope
        env.addVariable(_indexName, _indexType);
        _body.resolve(env);
        env.removeVariable(_indexName);

        // The bounds are compared only after the body resolves, so errors in the body are reported
        // first.
        if (_from.eval().getValue().compareTo(_to.eval().getValue()) > 0)
        {
            // if low bound is higher then upper bound
            throw new CompilerError(String.format("Invalid bounds of the for loop: "
                    + "low=%1$s, high=%2$s", _from.eval().getValue(), _to.eval().getValue()));
        }
    }

    /**
     * duplication for temporary use in unrolling
     */
    @Override
    public For duplicate()
    {
        // The copy shares the same _indexType object; only the bounds and the body are duplicated.
        return new For(_indexName, _indexType, _from.duplicate(), _to.duplicate(),
                _body.duplicate());
    }

    @Override
    public Statement statementApply(ASTVisitor caller)
    {
        return caller.caseAFor(this);
    }

    @Override
    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAFor(this);
    }

}
