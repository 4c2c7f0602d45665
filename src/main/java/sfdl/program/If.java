/*
 * Statement node for if/else. evaluate either runs the one branch picked by a constant condition,
 * or runs both branches in separate BitsManager scopes and merges their results bit by bit.
 * resolve and duplicate walk the condition and both branches in order.
 */
package sfdl.program;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.valrinor.fairplay2viff.ast.ASTVisitor;
import org.valrinor.fairplay2viff.ast.DepthFirstVisitor;
import org.valrinor.fairplay2viff.util.Joinable;

import sfdl.CompilerError;
import sfdl.bits.Bit;
import sfdl.bits.BitsManager;
import sfdl.bits.Variable;

/**
 * A conditional statement. An if without else has an empty block as its else.
 */
public class If implements Statement
{
    public Expression _condition;
    public Statement  _then;
    public Statement  _else;

    public If(Expression condition, Statement then)
    {
        // Without an else, an empty Block stands in, so _else is set by both constructors and
        // evaluate can run it unconditionally.
        this(condition, then, new Block());
    }

    public If(Expression condition, Statement then, Statement else_)
    {
        _condition = condition;
        _then = then;
        _else = else_;
    }

    public void setElseStatement(Statement else_)
    {
        _else = else_;
    }

    /**
     * A condition known when evaluated runs one branch. A secret one runs both, each in its own
     * scope, and every variable either branch changed takes the multiplexer of the two values on
     * the condition.
     */
    public void evaluate()
    {
        // Only bit 0 of the condition is used.
        Bit condition = _condition.eval().getBit(0);
        if (condition.isConstant())
        {
            (condition.getValue() ? _then : _else).evaluate();
            return;
        }
        BitsManager bm = BitsManager.instance;
        // Each branch runs in its own pushed scope, and pop hands back that branch's variables
        // keyed by name.
        bm.push();
        _then.evaluate();
        Hashtable<String, Variable> thenVars = bm.pop();
        bm.push();
        _else.evaluate();
        Hashtable<String, Variable> elseVars = bm.pop();

        Set<String> names = new HashSet<String>(thenVars.keySet());
        names.addAll(elseVars.keySet());
        for (String name : names)
        {
            Variable var = bm.getVariable(name);
            if (var == null)
            {
                continue; // declared inside a branch
            }
            // A name changed in only one branch takes the outer variable's value for the other
            // branch.
            Variable thenVar = thenVars.containsKey(name) ? thenVars.get(name) : var;
            Variable elseVar = elseVars.containsKey(name) ? elseVars.get(name) : var;
            for (int i = 0; i < var.getSize(); ++i)
            {
                // allocateMux picks its second input where the condition bit is true. A variable
                // set to 5 in then and 7 in else ends up as 5 where the condition holds and 7
                // where it does not.
                var.setBit(i, bm.allocateMux(elseVar.getBit(i), thenVar.getBit(i), condition));
            }
        }
    }

    public void resolve(Environment env) throws CompilerError
    {
        _condition.resolve(env);
        _then.resolve(env);
        _else.resolve(env);
    }

    public If duplicate()
    {
        return new If(_condition.duplicate(), _then.duplicate(), _else.duplicate());
    }

    @Override
    public String toString()
    {
        return String.format("if (%1$s) %2$s else %3$s", _condition, _then, _else);
    }

    public Statement statementApply(ASTVisitor caller)
    {
        return caller.caseAIf(this);
    }

    public <T extends Joinable<T>> T apply(DepthFirstVisitor<T> caller)
    {
        return caller.caseAIf(this);
    }
}
