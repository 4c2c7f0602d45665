package sfdl.bits;

import java.util.Map;

/**
 * A bit in a circuit: a constant, an input, a negation or a gate.
 * 
 */
public interface Bit
{
    /**
     * Checks if this value is a constant. A constant in the world of circuits
     * is simply a bit that can only have a single value (either true or
     * false).
     * 
     * @return True if this bit is a constant. False otherwise.
     */
    public boolean isConstant();

    /**
     * Checks if this bit is a negation of another bit.
     * 
     * @return True if this bit is a negation.
     */
    public boolean isNegated();

    /**
     * If this is a constant, then the result can be expressed as a boolean.
     * 
     * @return The value of this bit. If this is not a constant, then this is
     *         undefined.
     */
    public boolean getValue();

    /**
     * Negation of the current bit.
     * 
     * @return this with an inverse.
     */
    public Bit negate();

    /**
     * A unique id for the bit. All id's must be unique, equivalent bits that
     * have the same id must have the exact same value.
     * 
     * @return The id for this object.
     */
    public String uniqueId();

    /**
     * Optimizes this bit.
     * 
     * @return The optimized version of this gate. This may be a constant in
     *         the case where the function is a constant.
     */
    public Bit optimize();

    /**
     * Traverses this bit and its inputs with the given visitor.
     * 
     * @param visitor
     *            The visitor to use for this bit.
     */
    public void traverse(BitsVisitor visitor);

    /**
     * Sets an id for this object. If this is a binary gate, then the default
     * value of -1 is overwritten with a specific value.
     * 
     * @param id
     *            The id for this object.
     */
    public void setId(int id);

    /**
     * Evaluates this bit from the given input values.
     * 
     * @param values
     *            The values of inputs, keyed by their unique ids.
     * @return The value of this bit.
     */
    public boolean eval(Map<String, Boolean> values);
}
