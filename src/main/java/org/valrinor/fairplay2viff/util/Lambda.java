/*
 * A single-method function from an argument to a result.
 */
package org.valrinor.fairplay2viff.util;

public interface Lambda<Argument,Return> 
{
	public Return apply(Argument a);

}
