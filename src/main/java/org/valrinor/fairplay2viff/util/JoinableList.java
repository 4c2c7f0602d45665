/*
 * A list that can be joined. Joining concatenates two lists into a new one, and unit gives the
 * empty list.
 */
package org.valrinor.fairplay2viff.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JoinableList<E> implements Joinable<JoinableList<E>>, Iterable<E>
{
    private List<E> ls;

    JoinableList() 
    {
	ls = new LinkedList<E>();
    }

    JoinableList(E e)
    {
	ls = new LinkedList<E>();
	ls.add(e);
    }
	
    /**
     * Keeps the given list itself, so later changes to it show through this object.
     */
    JoinableList(List<E> ls) 
    {
	this.ls = ls;
    }
	
    public JoinableList<E> unit() 
    {
	return new JoinableList<E>();
    }

    /**
     * The result holds this list's elements followed by the other's; neither input is changed.
     * Joining [a] and [b, a] gives [a, b, a].
     */
    public JoinableList<E> join(JoinableList<E> other) 
    {
	List<E> xls = new LinkedList<E>();
	for(E e : ls)
	{
	    xls.add(e);
	}
	    
	for(E e: other)
	{
	    xls.add(e);
	}
	return new JoinableList<E>(xls);
    }
	
    public Iterator<E> iterator()
    {
	return ls.iterator();
    }

    public String toString()
    {
	return ls.toString();	    
    }
	
}
