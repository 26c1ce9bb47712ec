package com.norrelia.mytrails.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Set for storing hashable 'Things', backed by a HashMap. That way we can retrieve item using the map look-up ('You cannot retrieve anything from a set')
 */
public class MapBackedSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable {
    /**
     * Each element is stored as its own value, so a lookup with an equal object returns the stored
     * instance.
     */
    HashMap<E, E> map;

    public MapBackedSet() {
        this(new HashMap<E, E>());
    }

    public MapBackedSet(int initialCapacity) {
        this(new HashMap<E, E>(initialCapacity));
    }

    MapBackedSet(HashMap<E, E> map) {
        this.map = map;
    }

    public boolean add(E object) {
        // Returns true only if the item wasn't already in the map.
        return map.put(object, object) == null;
    }

    public void clear() {
        map.clear();
    }

    @Override
    public Object clone() {
        try {
            @SuppressWarnings("rawtypes") MapBackedSet clone = (MapBackedSet) super.clone();

            // The map field needs to be cloned.  Otherwise we'll be sharing
            // the map with the clone, and updates to one map would show up
            // in the clone.  By cloning the map as well, we avoid having
            // a deep copy of the elements.
            clone.map = (HashMap<E, E>) this.map.clone();

            return clone;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone() cannot throw here.
            throw new AssertionError(e);
        }
    }

    public boolean contains(Object object) {
        return map.containsKey(object);
    }

    /**
     * Returns the instance that was stored, which may be a different object equal to the argument,
     * or null when it is absent.
     */
    public E removeElement(E object) {
        return map.remove(object);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    /**
     * True only when an element equal to the argument was present.
     */
    public boolean remove(Object object) {
        return map.remove(object) != null;
    }

    public int size() {
        return map.size();
    }
}
