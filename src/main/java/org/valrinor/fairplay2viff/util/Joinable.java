/*
 * Values that can be combined by join, starting from the empty value that unit gives.
 */
package org.valrinor.fairplay2viff.util;

public interface Joinable<T> 
{

    T unit();
    T join(T other);

}
