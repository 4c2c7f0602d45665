/*
 * A fixed-size two's-complement sequence of bits, with bit 0 least significant, stored as a window
 * (offset, size) onto a Bit array. getVariable makes windows that share the array, so setBit
 * through a slice changes the parent, while clone copies the array. Constant variables convert to
 * and from BigInteger through getValue and createNumber.
 */
package sfdl.bits;

import java.math.BigInteger;

public class Variable {
    private Bit[] _bits;
    private int _offset;
    private int _size;

    private Variable(Bit[] bits, int offset, int size) {
        assert (offset <= bits.length && offset >= 0);
        assert (offset + size <= bits.length && size >= 0);

        _bits = bits;
        _offset = offset;
        _size = size;
        assert (_noNulls());
    }

    public boolean _noNulls() {
        for (int i = 0; i < getSize(); i++) {
            if (getBit(i) == null) {
                return false;
            }
        }
        return true;
    }

    public Variable(Bit[] bits) {
        this(bits, 0, bits.length);
    }

    public Variable(Bit bit) {
        this(new Bit[] { bit });
    }

    /**
     * Truncates or widens. Widening repeats the highest kept bit, for example b0,b1 extended to 4
     * gives b0,b1,b1,b1, except that one-bit variables are padded with FALSE.
     */
    public Variable extend(int newSize) {
        assert (newSize >= 0);

        Bit[] newBits = new Bit[newSize];

        int endAt = Math.min(newSize, getSize());
        for (int i = 0; i < endAt; i++) {
            newBits[i] = getBit(i);
        }

        Bit signBit = getSize() == 1 ? BitsManager.FALSE : getBit(endAt - 1);
        for (int i = endAt; i < newBits.length; i++) {
            newBits[i] = signBit;
        }

        return new Variable(newBits);
    }

    public Bit getBit(int index) {
        assert (index >= 0 && index + _offset < _bits.length);
        return _bits[_offset + index];
    }

    public Bit getSignBit() {
        return getBit(getSize() - 1);
    }

    public void setBit(int index, Bit bit) {
        assert (null != bit);
        assert (index >= 0 && index + _offset < _bits.length);

        _bits[_offset + index] = bit;
    }

    public int getSize() {
        return _size;
    }

    /**
     * The copy shares the Bit objects but not the array, so setBit on the copy leaves this
     * variable unchanged.
     */
    public Variable clone() {
        // Clonning the full bits array... The inefficiency should be OK.
        return new Variable(_bits.clone(), _offset, _size);
    }

    /**
     * Sizes must match, and each position must hold bits with the same uniqueId, not necessarily
     * the same objects; BitsManager.pop relies on this comparison.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Variable)) {
            return false;
        }

        Variable otherVar = (Variable) other;

        if (otherVar.getSize() != getSize()) {
            return false;
        }

        for (int i = 0; i < getSize(); i++) {
            if (!getBit(i).uniqueId().equals(otherVar.getBit(i).uniqueId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Constants print as a number, or as true or false for a single bit; otherwise the bit strings
     * are joined starting from bit 0.
     */
    @Override
    public String toString() {
        if (isConstant()) {
            BigInteger value = getValue();

            if (getSize() == 1) {
                return value.equals(BigInteger.ZERO) ? "false" : "true";
            } else {
                return value.toString();
            }
        } else {
            String res = "";

            for (int i = 0; i < getSize(); i++) {
                res = res.concat(getBit(i).toString());
            }

            return res;
        }
    }

    public boolean isConstant() {
        for (int i = 0; i < getSize(); i++) {
            if (!getBit(i).isConstant()) {
                return false;
            }
        }

        return true;
    }

    public BigInteger getValue() {
        assert (isConstant());
        
        if (getSize() == 1) {
            // If we have only one bit, return it as is (1 / 0), do not check
            // its sign (true => -1 ?)
            return BigInteger.valueOf(getBit(0).getValue() ? 1 : 0);
        } else {

            // Sums the low bits, then subtracts 2^(n-1) when the sign bit is set. For example, 3
            // bits 1,0,1 (bit 0 first) give value 1 and complement 3, so the result is 1 - 3 - 1 =
            // -3.
            BigInteger TWO = BigInteger.valueOf(2);
            BigInteger value = BigInteger.ZERO;
            BigInteger multiplier = BigInteger.ONE;
            BigInteger complement = BigInteger.ZERO;
            for (int i = 0; i < getSize() - 1; i++) {
                if (getBit(i).getValue()) {
                    value = value.add(multiplier);
                }
                complement = complement.add(multiplier);
                multiplier = multiplier.multiply(TWO);
            }

            if (getSignBit().getValue()) {
                value = value.subtract(complement).subtract(BigInteger.ONE);
            }
            return value;
        }
    }

    /**
     * Only bits accepted by shouldVisit are traversed, in order from bit 0.
     */
    public void traverse(BitsVisitor visitor) {
        for (int i = 0; i < getSize(); i++) {
            if (visitor.shouldVisit(getBit(i))) {
                getBit(i).traverse(visitor);
            }
        }
    }

    /**
     * offset is relative to this window, and the result shares the array.
     */
    public Variable getVariable(int offset, int size) {
        assert (_offset + offset >= 0 && size >= 0 && _offset + offset + size <= _bits.length);
        return new Variable(_bits, _offset + offset, size);
    }

    /**
     * testBit reads negative values in two's complement, so createNumber(-3, 3) gives bits 1,0,1
     * and getValue returns -3; bits above size are dropped.
     */
    public static Variable createNumber(BigInteger value, int size) {
        Bit[] bits = new Bit[size];
        for (int i = 0; i < size; i++) {
            bits[i] = BitsManager.getConstant(value.testBit(i));
        }

        return new Variable(bits);
    }
}
