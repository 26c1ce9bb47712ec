package com.norrelia.mytrails.util;

/**
 * Representation of something poolable and iterable (using a linked list).
 */
public interface Poolable<T> {

    /**
     * used marks objects handed out by a pool; next chains objects together without separate list
     * nodes.
     */
    boolean isUsed();
    void setUsed(boolean used);

    T getNext();
    void setNext(T b);

}
