/*
 * Models a signed Int whose width is either a fixed number or an expression to be evaluated later.
 * With neither of these, the Int is generic. getSize evaluates the width expression once and
 * caches it in _size. resolve turns an expression-sized Int into a fixed-width one using an
 * environment.
 */
package sfdl.types;

import sfdl.CompilerError;
import sfdl.program.Environment;
import sfdl.program.Expression;

/**
 * A signed integer of a given number of bits. Its bits can be indexed as an array of Booleans.
 * A null size expression makes it generic (Int<>).
 */
class IntType extends Type {
    private Expression _sizeExpression;
    /**
     * -1 means the width is not known yet; getSize fills it in from _sizeExpression on its first
     * call.
     */
    private int _size = -1;

    IntType(Expression size, boolean constant) {
        super(constant);
        _sizeExpression = size;
    }

    IntType(int size, boolean constant) {
        super(constant);
        _size = size;
    }

    public int getSize() {
        if (_size < 0) {
            assert (!isGeneric());
            // Evaluated once and cached, so later calls return _size without evaluating again.
            _size = _sizeExpression.eval().getValue().intValue();
        }
        return _size;
    }

    public boolean isSimple() { return true; }

    public boolean supportsArrayAccess() { return true; }

    public Type getElementType() { return TypesFactory.BOOLEAN; }

    public int getArrayLength() { return getSize(); }

    public boolean isGeneric() { return _size < 0 && _sizeExpression == null; }

    public boolean isCastableTo(Type type) {
        return type instanceof IntType;
    }

    public Type resolve(Environment env) throws CompilerError {
        // A fixed width or a generic Int has nothing to resolve, so the same object is returned.
        if (_size >= 0 || isGeneric()) return this;
        return new IntType(TypesFactory.evaluate(_sizeExpression, env), _constant);
    }

    @Override
    public String toString() {
        if (isGeneric()) return "Int<>";
        return String.format("Int<%1$s>", _size >= 0 ? Integer.toString(_size) : _sizeExpression);
    }
}
