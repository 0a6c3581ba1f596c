package app.pool;

/**
 * Contract for objects managed by {@link ObjectPool}.  Implementations
 * participate in an intrusive singly-linked free-list by storing the
 * {@link #setNext(Poolable) next} pointer and tracking whether the
 * object is currently owned by the pool via {@link #setInPool(boolean)}.
 */
public interface Poolable {
    /**
     * ObjectPool sets this on acquire and release and checks it to refuse a second release. The
     * next link belongs to ObjectPool.
     */
    void setInPool(boolean inPool);

    boolean isInPool();

    void setNext(Poolable next);

    Poolable getNext();

    /**
     * Resets the object state so it can be safely re-used by a
     * subsequent {@link ObjectPool#acquire()} call.
     */
    void reset();
}
