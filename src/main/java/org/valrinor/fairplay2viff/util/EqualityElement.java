/*
 * Wraps a value together with an EqualityTester so that hash-based collections compare and hash it
 * through the tester rather than the value's own equals and hashCode.
 */
package org.valrinor.fairplay2viff.util;

public class EqualityElement<E> 
{
    private E element;
    private EqualityTester<E> equalityTester;
    
    EqualityElement(E element, EqualityTester<E> equalityTester)
    {
	this.element = element;
	this.equalityTester = equalityTester;
    }
    
    E getElement()
    {
	return element;
    }
    
    /**
     * Anything that is not an EqualityElement is unequal; otherwise the typed overload decides.
     */
    public boolean equals(Object o)
    {
	if (o instanceof EqualityElement)
	{
	    return equals((EqualityElement)o);
	}
	return false;
    }
    
    boolean equals(EqualityElement<E> e)
    {
	// Only this element's tester is consulted; the other element's tester is ignored.
	return equalityTester.equals(element, e.element);
    }

    /** Hash code as given by the equality tester. */
    public int hashCode()
    {
	return equalityTester.hashCode(element);
    }
    
    public String toString()
    {
	return element.toString();
    }
}
