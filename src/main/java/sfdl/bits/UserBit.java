/*
 * A named input bit of the circuit. Its uniqueId and string form are its name, so UserBits with
 * the same name compare equal in Variable.equals and share cache keys.
 */
package sfdl.bits;

import java.util.Map;

public class UserBit implements Bit {

    private String _name;
    private int _position;

    public UserBit(String name) {
        _name = name;
    }

    public int getPosition() {
        return _position;
    }

    public boolean getValue() {
        assert (false);
        return false;
    }

    public boolean isConstant() {
        return false;
    }

    public boolean isNegated() {
        return false;
    }

    public Bit negate() {
        return BitsManager.instance.allocateNotGate(this);
    }

    public Bit optimize() {
        return this;
    }

    public String uniqueId() {
        return _name;
    }

    /**
     * The id assigned by the manager is kept as the position.
     */
    public void setId(int id) {
        _position = id;
    }

    @Override
    public String toString() {
        return uniqueId();
    }

    public void traverse(BitsVisitor visitor) {
        visitor.visitUserBit(this);
    }

    /**
     * values must hold an entry for this bit's name.
     */
    public boolean eval(Map<String, Boolean> values) {
        return values.get(uniqueId());
    }

}
