/*
 * A Set whose membership is decided by an EqualityTester instead of the elements' own equals and
 * hashCode. Each element is stored inside an EqualityElement in a backing HashSet. Every add,
 * contains and remove wraps its argument in a new EqualityElement before reaching the HashSet, and
 * the iterator unwraps on the way out.
 */
package org.valrinor.fairplay2viff.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EqualitySet<E> implements Set<E>
{
    protected EqualityTester<E> equalityTester;
    
    /**
     * Unwraps the backing set's elements, and remove acts on the backing set.
     */
    class EqualitySetIterator implements Iterator<E>
    {
        private Iterator<EqualityElement<E>> iterator;
        EqualitySetIterator(Iterator<EqualityElement<E>> iterator)
        {
            this.iterator = iterator;
        }

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public E next()
        {
            return iterator.next().getElement();
        }
        
        public void remove()
        {
            iterator.remove();
        }
    }
    
    protected HashSet<EqualityElement<E>> set = new HashSet<EqualityElement<E>>();

    /**
     * Construct empty EqualitySet.
     * @param equalityTester
     */
    public EqualitySet(EqualityTester<E> equalityTester)
    {
        // A tester is required, because every wrapper built later depends on it.
        if (equalityTester == null)
        {
            throw new IllegalArgumentException("No EqualityTester provided.");
        }
        this.equalityTester = equalityTester;
    }
    
    /**
     * The wrappers are copied as they are, so each keeps the tester it was built with.
     */
    public EqualitySet(HashSet<EqualityElement<E>> set, EqualityTester<E> equalityTester)
    {
        if (equalityTester == null)
        {
            throw new IllegalArgumentException("No EqualityTester provided.");
        }
        this.equalityTester = equalityTester;
        this.set.addAll(set);
    }
    
    /**
     * Each element of the given set is wrapped with this set's tester, and elements the tester
     * finds equal collapse into one.
     */
    public EqualitySet(Set<E> set, EqualityTester<E> equalityTester)
    {
        if (equalityTester == null)
        {
            throw new IllegalArgumentException("No EqualityTester provided.");
        }
        this.equalityTester = equalityTester;
        this.addAll(set);
    }
    
    public boolean add(E e)
    {
        return set.add(new EqualityElement<E>(e, equalityTester));
    }

    public boolean addAll(Collection<? extends E> c)
    {
        boolean change = false;
        for (E e : c)
        {
            // The non-short-circuit |= keeps adding after the first true; the result is true if
            // any add changed the set.
            change |= add(e);
        }
        return change;
    }

    public void clear()
    {
        set.clear();
    }

    public boolean contains(Object o)
    {
        // The argument is cast unchecked to E and wrapped, so the lookup goes through the tester.
        return set.contains(new EqualityElement<E>((E) o, equalityTester));
    }

    public boolean containsAll(Collection<?> c)
    {
        Iterator<?> iterator = c.iterator();
        while (iterator.hasNext())
        {
            Object o = iterator.next();
            if (!contains(o))
                return false;
        }
        return true;
    }

    public boolean isEmpty()
    {
        return set.isEmpty();
    }

    public Iterator<E> iterator()
    {
        return new EqualitySetIterator(set.iterator());
    }

    public boolean remove(Object o)
    {
        return set.remove(new EqualityElement<E>((E) o, equalityTester));
    }

    public boolean removeAll(Collection<?> c)
    {
        boolean change = false;
        for (Object e : c)
        {
            change |= remove(e);
        }
        return change;
    }

    /**
     * Membership in c is tested with c's own contains on the unwrapped element, not with the
     * tester. Kept wrappers are reused without re-wrapping. Modification is detected by comparing
     * sizes: with 3 elements of which c holds 2, the sizes are 3 against 2, so the call returns
     * true.
     */
    @SuppressWarnings("unchecked")
    /**
     * Retain only objects in c
     */
    public boolean retainAll(Collection<?> c)
    {
        boolean isModified = false;
        EqualitySet<E> clone = clone();
        clear();
        for (EqualityElement<E> e : clone.set)
        {
            if (c.contains(e.getElement()))
                set.add(e);
        }
        if (clone.size() != this.size())
        {
            isModified = true;
        }
        return isModified;
    }

    public int size()
    {
        return set.size();
    }

    public Object[] toArray()
    {
        return null;
    }

    public <T> T[] toArray(T[] a)
    {
        return null;
    }
    
    /**
     * The new set gets its own HashSet but shares the EqualityElement wrappers with this one.
     */
    public EqualitySet<E> clone()
    {
        return new EqualitySet<E>(set, equalityTester);
    }
    
    public String toString()
    {
        return set.toString();
    }
}
