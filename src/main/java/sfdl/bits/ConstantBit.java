/*
 * A fixed true or false bit. The two shared instances live in BitsManager, and negate and constant
 * folding return those same objects.
 */
package sfdl.bits;

import java.util.Map;

public class ConstantBit implements Bit {

    private boolean _value;

    ConstantBit(boolean value) {
        _value = value;
    }

    public boolean getValue() {
        return _value;
    }

    public boolean isConstant() {
        return true;
    }

    public Bit negate() {
        return BitsManager.getConstant(!_value);
    }

    public String uniqueId() {
        return _value ? "1" : "0";
    }

    /**
     * Constants carry fixed ids, so assigning one is an error; the manager caches them without
     * giving them an id.
     */
    public void setId(int id) {
        assert (false);
    }

    @Override
    public String toString() {
        return uniqueId();
    }

    public Bit optimize() {
        // Constant is always optimized
        return this;
    }

    public boolean isNegated() {
        return false;
    }

    public void traverse(BitsVisitor visitor) {
        visitor.visitConstant(this);
    }

    public boolean eval(Map<String, Boolean> values) {
        return getValue();
    }

}
