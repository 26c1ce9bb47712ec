/*
 * Keeps released objects for reuse in a singly linked free list threaded through each element's
 * own next link, with freeHead as its head. acquire() pops the head or asks the factory for a new
 * object, and release() pushes one back. While an element sits in the list its used flag is true.
 * The only constructor makes the pool unlimited, so a release is never dropped for size. All
 * counters change only inside synchronized methods.
 */
package com.norrelia.mytrails.util;

public class FinitePool<T extends Poolable<T>> {
  protected T freeHead;
  protected int poolCount = 0;
  protected int totalCount = 0;
  protected int acquisitionCount = 0;

  protected final PoolFactory<T> factory;
  protected final int maxPoolSize;
  protected final boolean unlimited;

  public FinitePool(final PoolFactory<T> factory) {
    this.factory = factory;
    this.maxPoolSize = 0;
    this.unlimited = true;
  }

  public synchronized T acquire() {
    T ret;

    if (freeHead != null) {
      ret = freeHead;
      freeHead = ret.getNext();
      poolCount--;
    } else {
      // The factory receives a running index, so the first three creations get 0, 1 and 2.
      ret = factory.create(totalCount++);
    }

    if (ret != null) {
      // Clearing the flag lets this element be released again later.
      ret.setNext(null);
      ret.setUsed(false);
    }

    acquisitionCount++;

    return ret;
  }

  public synchronized void clear() {
    while (freeHead != null) {
      T next = freeHead.getNext();
      freeHead.setNext(null);
      freeHead = next;
    }
    // The factory indices restart at 0 after clearing if no element is still in use.
    if (totalCount == poolCount) {
      totalCount = 0;
    }
    poolCount = 0;
  }

  public synchronized void release(final T element) {
    // A true flag means the element is already in the free list, so a second release is logged and
    // ignored.
    if (element.isUsed()) {
      Logger.warning("MyTrails", "FinitePool: Element is already in pool: " + element);
    } else if (unlimited || poolCount < maxPoolSize) {
      poolCount++;

      element.setNext(freeHead);
      element.setUsed(true);
      freeHead = element;
    }
  }

  @Override public String toString() {
    return "FinitePool{" +
        "mPoolCount=" + poolCount +
        ", totalCount=" + totalCount +
        ", acquisitionCount=" + acquisitionCount +
        '}';
  }
}
