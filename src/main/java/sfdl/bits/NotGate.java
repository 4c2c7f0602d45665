/*
 * Inverts one input bit. optimize first replaces the input with its cached optimized form. It then
 * folds a constant input, or returns the input's negation, which for another NotGate is that
 * gate's own input, so double negation disappears. eval reads the input's value from the map by
 * uniqueId when present, and otherwise recomputes it.
 */
package sfdl.bits;

import java.util.Map;

public class NotGate implements Bit {

    private Bit _input;
    private int _id;

    public NotGate(Bit input) {
        _input = input;
    }

    public boolean getValue() {
        assert (isConstant());
        return !_input.getValue();
    }

    public boolean isConstant() {
        return _input.isConstant();
    }

    public boolean isNegated() {
        return true;
    }

    public Bit negate() {
        return _input;
    }

    public Bit optimize() {
        // Requires BitsManager caching to be on, since its optimize asserts it; this step also
        // mutates the gate.
        _input = BitsManager.instance.optimize(_input.optimize());
        if (_input.isConstant()) {
            return BitsManager.getConstant(getValue());
        } else {
            return _input.negate();
        }
    }

    public String uniqueId() {
        return String.format("%1$d", _id);
    }

    public void setId(int id) {
        _id = id;
    }

    @Override
    public String toString() {
        return String.format("!(%1$s)", _input);
    }

    public void traverse(BitsVisitor visitor) {
        if (visitor.shouldVisit(_input))
            _input.traverse(visitor);
        visitor.visitNot(this, _input);
    }

    public boolean eval(Map<String, Boolean> values) {
        boolean val;
        if (values.containsKey(_input.uniqueId()))
            val = values.get(_input.uniqueId());
        else
            val = _input.eval(values);

        return !val;
    }
}
