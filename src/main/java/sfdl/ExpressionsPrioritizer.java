/*
 * Builds a tree of binary expressions with operator precedence, using an operand stack and an
 * operator stack. Each start pushes a Terminator sentinel of the lowest priority, so that nested
 * start/stop pairs do not unroll into each other.
 */
package sfdl;

import java.util.Stack;

import sfdl.program.Expression;
import sfdl.program.ExpressionsFactory;

public class ExpressionsPrioritizer {
    private static class Terminator implements ExpressionsFactory.BinaryExpressionFactory {
        public Expression create(Expression exp1, Expression exp2) {
            assert(false); return null;
        }

        public int getPriority() {
            return Integer.MIN_VALUE;
        }
    }

    private Stack<Expression> _expressions;
    private Stack<ExpressionsFactory.BinaryExpressionFactory> _operators;

    public ExpressionsPrioritizer() {
        _expressions = new Stack<Expression>();
        _operators = new Stack<ExpressionsFactory.BinaryExpressionFactory>();
    }

    public void start(Expression left) {
        _operators.push(new Terminator());
        _expressions.push(left);
    }

    public void add(ExpressionsFactory.BinaryExpressionFactory operator,
                    Expression right) {

        // Operators of equal or higher priority on the stack are combined first, which makes equal
        // priorities left-associative. For example, a - b - c becomes (a - b) - c, while in a + b
        // * c the higher * waits and stop yields a + (b * c).
        while (operator.getPriority() <= _operators.peek().getPriority()) {
            _unroll();
        }

        _operators.push(operator);
        _expressions.push(right);
    }

    /**
     * Pops one operator and two operands; the operand pushed later is the right-hand one.
     */
    private void _unroll() {
        ExpressionsFactory.BinaryExpressionFactory op = _operators.pop();

        Expression r = _expressions.pop();
        Expression l = _expressions.pop();

        _expressions.push(op.create(l, r));
    }

    private void _unrollAll() {
        // Unrolls down to the terminator of the last start, which stop removes itself.
        while (!(_operators.peek() instanceof Terminator)) {
            _unroll();
        }
    }

    public Expression stop() {
        _unrollAll();

        Expression result = _expressions.pop();

        Object terminator = _operators.pop();
        assert(terminator instanceof Terminator);

        return result;
    }
}
