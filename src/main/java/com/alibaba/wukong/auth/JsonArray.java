/*
 * Wraps an ArrayList as a List of JSON values and passes each List method straight through to it.
 * It adds typed getters that read one element by index and convert it. It is the container
 * JsonTextParser builds for an array bound to Object or JsonArray.
 */
package com.alibaba.wukong.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A JSON array value: a list of values.
 */
public class JsonArray extends JsonCodec implements List<Object> {

    /**
     * Holds the elements; each List method below delegates to it, so indexes, iterators and
     * subList views behave as ArrayList's do.
     */
    private final List<Object> list;

    public JsonArray() {
        // Ten is only the starting capacity; the list still grows as elements are added.
        this(10);
    }

    public JsonArray(int initialCapacity) {
        list = new ArrayList<Object>(initialCapacity);
    }

    /** The element at index as a JsonArray (collections and arrays are converted). */
    public JsonArray getJsonArray(int index) {
        // The element goes through toJsonCompatible and is then cast, so a result that is not a
        // JsonArray fails with ClassCastException; an index out of range fails earlier, in
        // list.get.
        return (JsonArray) toJsonCompatible(list.get(index));
    }

    public String getString(int index) {
        return TypeUtils.castToString(list.get(index));
    }

    /** The element at index as an int; 0 when null. */
    public int getIntValue(int index) {
        // The value returned by TypeUtils.cast is cast to Integer and unboxed, so it must be a
        // non-null Integer for this to return.
        return (Integer) TypeUtils.cast(list.get(index), int.class);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return list.toArray(a);
    }

    @Override
    public boolean add(Object e) {
        return list.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return list.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<?> c) {
        return list.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<?> c) {
        return list.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return list.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return list.retainAll(c);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public Object get(int index) {
        return list.get(index);
    }

    @Override
    public Object set(int index, Object element) {
        return list.set(index, element);
    }

    @Override
    public void add(int index, Object element) {
        list.add(index, element);
    }

    @Override
    public Object remove(int index) {
        return list.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<Object> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<Object> listIterator(int index) {
        return list.listIterator(index);
    }

    @Override
    public List<Object> subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash code both come from the backing list, so a JsonArray equals any
        // List holding equal elements in the same order, and the two stay consistent with each
        // other.
        return list.equals(o);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
