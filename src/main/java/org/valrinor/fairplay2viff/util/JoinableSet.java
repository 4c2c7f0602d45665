/*
 * A set that can be joined. Joining is a union built into a new HashSet, and unit gives the empty
 * set.
 */
package org.valrinor.fairplay2viff.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class JoinableSet<E> implements Joinable<JoinableSet<E>>, Iterable<E>
{
    private Set<E> ss;

    public JoinableSet() 
    {
	ss = new HashSet<E>();
    }

    public JoinableSet(E e)
    {
	ss = new HashSet<E>();
	ss.add(e);
    }
	
    /**
     * Stores the given set itself rather than a copy.
     */
    public JoinableSet(Set<E> ls) 
    {
	ss = ls;
    }
	
    public JoinableSet<E> unit() 
    {
	return new JoinableSet<E>();
    }

    /**
     * Duplicates are dropped by the elements' own equals, and iteration order is not kept. Joining
     * {a} and {a, b} gives {a, b}.
     */
    public JoinableSet<E> join(JoinableSet<E> other) 
    {
	Set<E> xls = new HashSet<E>();
	for(E e : ss)
	{
	    xls.add(e);
	}
	    
	for(E e: other)
	{
	    xls.add(e);
	}
	return new JoinableSet<E>(xls);
    }
	
    public Iterator<E> iterator()
    {
	return ss.iterator();
    }

    public String toString()
    {
	return ss.toString();	    
    }

    /**
     * Exposes the backing set itself, so changes through it change this object.
     */
    Set<E> getSet() {
	return ss;
    }
	
}
