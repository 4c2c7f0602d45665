package sfdl.types;

import java.math.BigInteger;
import java.util.Vector;

import sfdl.CompilerError;
import sfdl.program.Environment;

/**
 * The type of a variable or an expression. Constness is a property of the type: the type of an
 * expression built only from compile-time values is constant.
 */
public abstract class Type {
    /**
     * A field of a struct, at its bit offset inside the struct.
     */
    public static class Field {
        public Type type;
        public int offset;

        public Field(Type type, int offset) {
            this.type = type;
            this.offset = offset;
        }
    }

    /**
     * A compile-time property of a type, such as the length of an array. The value is null while
     * the type is generic.
     */
    public static class MetaField {
        public String name;
        public BigInteger value;
        public Type type;

        public MetaField(String name, BigInteger value) {
            this.name = name;
            this.value = value;
            this.type = new MetaType(value);
        }
    }

    public static final String LENGTH_META_FIELD = "length";
    public static final String BIT_SIZE_META_FIELD = "bitSize";

    protected boolean _constant;

    protected Type(boolean constant) {
        _constant = constant;
    }

    /**
     * The number of bits a value of this type takes.
     */
    public abstract int getSize();

    public boolean isSimple() { return false; }

    public boolean supportsArrayAccess() { return false; }

    public Type getElementType() { return null; }

    public int getArrayLength() { return 0; }

    public boolean hasFields() { return false; }

    public Field getField(String name) { return null; }

    public Vector<String> getFieldNames() { return new Vector<String>(); }

    /**
     * Every sized type has "bitSize"; arrays add "length". Returns null for an unknown name.
     */
    public MetaField getMetaField(String name) {
        if (BIT_SIZE_META_FIELD.equals(name)) {
            return new MetaField(name, isGeneric() ? null : BigInteger.valueOf(getSize()));
        }
        return null;
    }

    public boolean isGeneric() { return false; }

    public boolean isVoid() { return false; }

    public boolean isConstant() { return _constant; }

    public abstract boolean isCastableTo(Type type);

    /**
     * Computes the sizes and lengths that depend on expressions, in the given environment.
     */
    public Type resolve(Environment env) throws CompilerError {
        return this;
    }

    /**
     * The fewest bits that hold value with a sign bit: 128 takes 9.
     */
    public static int bitsOf(BigInteger value) {
        return value.bitLength() + 1;
    }
}
