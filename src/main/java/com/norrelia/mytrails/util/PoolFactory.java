package com.norrelia.mytrails.util;

/**
 * A factory for objects, generically typed and requiring their support for ids.
 */
public interface PoolFactory<T extends Poolable<T>> {

    /**
     * Builds a new object tagged with the given id, for the pool to hand out.
     */
    T create(int id);
}
