/*
 * Array type whose length is a fixed int, a length expression evaluated on first use, or absent
 * for a generic T[]. Size is length times element size. resolve resolves the element type and
 * turns a length expression into a fixed int through the environment.
 */
package sfdl.types;

import java.math.BigInteger;

import sfdl.CompilerError;
import sfdl.program.Environment;
import sfdl.program.Expression;

/**
 * A fixed length array. Element i takes the bits from i * element size. A null length
 * expression makes it generic (T[]).
 */
class ArrayType extends Type {
    private Type _elementType;
    private Expression _lengthExpression;
    /**
     * -1 means the length is not known yet.
     */
    private int _length = -1;

    ArrayType(Type elementType, Expression length) {
        super(false);
        _elementType = elementType;
        _lengthExpression = length;
    }

    ArrayType(Type elementType, int length) {
        super(false);
        _elementType = elementType;
        _length = length;
    }

    public int getSize() {
        // Four 8-bit elements give 32 bits.
        return getArrayLength() * _elementType.getSize();
    }

    public boolean supportsArrayAccess() { return true; }

    public Type getElementType() { return _elementType; }

    public int getArrayLength() {
        if (_length < 0) {
            assert (_lengthExpression != null);
            // Evaluates the length expression once and caches the result in _length.
            _length = _lengthExpression.eval().getValue().intValue();
        }
        return _length;
    }

    public Type.MetaField getMetaField(String name) {
        if (LENGTH_META_FIELD.equals(name)) {
            // The length meta field has no value when the type is generic.
            return new MetaField(name, isGeneric() ? null : BigInteger.valueOf(getArrayLength()));
        }
        return super.getMetaField(name);
    }

    public boolean isGeneric() {
        return (_length < 0 && _lengthExpression == null) || _elementType.isGeneric();
    }

    /**
     * Elements must keep their size, since the bits are copied as they are; a generic length
     * takes any length.
     */
    public boolean isCastableTo(Type type) {
        if (!(type instanceof ArrayType)) return false;
        ArrayType other = (ArrayType) type;
        // Element types must be castable and, unless either is generic, equal in size. An array of
        // four 8-bit elements casts to a generic-length array of 8-bit elements, but not to one of
        // three.
        if (!_elementType.isCastableTo(other._elementType)) return false;
        if (!other._elementType.isGeneric() && !_elementType.isGeneric()
            && other._elementType.getSize() != _elementType.getSize()) return false;
        return other.isGenericLength() || isGenericLength()
            || other.getArrayLength() == getArrayLength();
    }

    private boolean isGenericLength() {
        return _length < 0 && _lengthExpression == null;
    }

    public Type resolve(Environment env) throws CompilerError {
        Type element = _elementType.resolve(env);
        // A generic length stays generic, and only the element type is resolved.
        if (isGenericLength()) return new ArrayType(element, null);
        int length = _length >= 0 ? _length : TypesFactory.evaluate(_lengthExpression, env);
        return new ArrayType(element, length);
    }

    @Override
    public String toString() {
        // A generic array prints with empty brackets, as T[].
        String length = _length >= 0 ? Integer.toString(_length)
            : (_lengthExpression == null ? "" : _lengthExpression.toString());
        return String.format("%1$s[%2$s]", _elementType, length);
    }
}
