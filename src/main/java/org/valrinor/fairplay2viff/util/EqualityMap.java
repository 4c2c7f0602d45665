/*
 * Stores values under keys whose matching is left to an EqualityTester. Every key is wrapped in an
 * EqualityElement built with this map's tester before the inner HashMap sees it. So put, get and
 * containsKey each wrap the key anew, and entrySet unwraps the keys.
 */
package org.valrinor.fairplay2viff.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map whose keys compare through an EqualityTester, as EqualitySet is a set.
 */
public class EqualityMap<K, V>
{
    private EqualityTester<K> equalityTester;
    private HashMap<EqualityElement<K>, V> map = new HashMap<EqualityElement<K>, V>();

    public EqualityMap(EqualityTester<K> equalityTester)
    {
	this.equalityTester = equalityTester;
    }

    public V put(K key, V value)
    {
	// Returns the value stored before under an equal key, as HashMap.put does.
	return map.put(new EqualityElement<K>(key, equalityTester), value);
    }

    public V get(K key)
    {
	return map.get(new EqualityElement<K>(key, equalityTester));
    }

    public boolean containsKey(K key)
    {
	return map.containsKey(new EqualityElement<K>(key, equalityTester));
    }

    public void putAll(EqualityMap<K, V> other)
    {
	map.putAll(other.map);
    }

    public void clear()
    {
	map.clear();
    }

    public Set<Map.Entry<K, V>> entrySet()
    {
	// Builds a fresh snapshot, so adding to or changing the returned set does not reach the map.
	Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
	for (Map.Entry<EqualityElement<K>, V> e : map.entrySet())
	{
	    entries.add(new AbstractMap.SimpleEntry<K, V>(e.getKey().getElement(), e.getValue()));
	}
	return entries;
    }

    public String toString()
    {
	return map.toString();
    }
}
