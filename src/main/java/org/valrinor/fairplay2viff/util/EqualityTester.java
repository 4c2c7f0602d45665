/*
 * Supplies the equality and hashing that EqualityElement and EqualitySet use for their values.
 */
package org.valrinor.fairplay2viff.util;

/** Equality translator */
public interface EqualityTester<T> 
{
    /**
     * Values this calls equal must get the same hashCode, or hash lookups miss them.
     */
    boolean equals(T a, T b);
    
    int hashCode(T value);
}
