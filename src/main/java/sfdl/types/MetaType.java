package sfdl.types;

import java.math.BigInteger;

/**
 * The type of a meta field such as "a.length": a compile-time integer that prints as its value.
 */
class MetaType extends Type {
    private BigInteger _value;

    MetaType(BigInteger value) {
        super(true);
        _value = value;
    }

    public int getSize() {
        return bitsOf(_value);
    }

    public boolean isSimple() { return true; }

    public boolean isGeneric() { return _value == null; }

    public boolean isCastableTo(Type type) {
        return type instanceof IntType;
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
