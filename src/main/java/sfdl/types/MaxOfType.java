/*
 * Sizes a for-loop index as an Int as wide as the wider of its two bounds, each counted in signed
 * bits by bitsOf. resolve evaluates copies of the bounds in an environment and returns a plain
 * fixed-width IntType.
 */
package sfdl.types;

import java.math.BigInteger;

import sfdl.CompilerError;
import sfdl.program.Environment;
import sfdl.program.Expression;

/**
 * The type of a for loop's index: an Int wide enough for both bounds, known once they resolve.
 */
class MaxOfType extends IntType {
    private Expression _low;
    private Expression _high;

    MaxOfType(Expression low, Expression high) {
        // The null size is never used, because getSize, isGeneric, resolve and toString are all
        // overridden here.
        super(null, false);
        _low = low;
        _high = high;
    }

    public int getSize() {
        return Math.max(bitsOf(_low.eval().getValue()), bitsOf(_high.eval().getValue()));
    }

    public boolean isGeneric() {
        return _low.isGeneric() || _high.isGeneric();
    }

    public Type resolve(Environment env) throws CompilerError {
        int low = TypesFactory.evaluate(_low, env);
        int high = TypesFactory.evaluate(_high, env);
        // Example: bounds 0 and 4 need 1 and 4 bits, so the index becomes Int<4>.
        return new IntType(Math.max(bitsOf(BigInteger.valueOf(low)), bitsOf(BigInteger.valueOf(high))), false);
    }

    @Override
    public String toString() {
        return String.format("Int<max(%1$s, %2$s)>", _low, _high);
    }
}
