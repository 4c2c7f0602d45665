/*
 * Static constructors for each statement kind, used in place of calling the node constructors.
 */
package sfdl.program;

import sfdl.types.Type;

/**
 * Creates the statements of SFDL programs.
 */
public class StatementsFactory
{
    public static Block createBlock()
    {
        return new Block();
    }

    /**
     * The If gets an empty Block as its else.
     */
    public static If createIf(Expression condition, Statement then)
    {
        return new If(condition, then);
    }

    public static Statement createFor(String indexName, Type indexType, Expression low,
            Expression high, Statement body)
    {
        return new For(indexName, indexType, low, high, body);
    }

    public static Statement createAssignment(Expression lval, Expression rval)
    {
        return new Assignment(lval, rval);
    }

    /**
     * A function call is already a Statement, so it is returned as is.
     */
    public static Statement createVoidFuncCall(FuncCall call)
    {
        return call;
    }
}
