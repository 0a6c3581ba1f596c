package app.pool;

import java.util.Vector;

/**
 * Lightweight object pool implemented as an intrusive singly-linked
 * free-list.  Objects released back to the pool remain allocated and
 * are handed out again without calling {@link #createItem()}.
 * <p>
 * Subclasses implement {@link #createItem()} to construct the
 * concrete {@link Poolable} instance.
 */
public abstract class ObjectPool {
    /**
     * Top of the free list, null when no released object is waiting. No lock guards it.
     */
    private Poolable head = null;
    private final boolean poolingEnabled = true;

    /**
     * Acquires an object from the pool.  If the pool is empty a new
     * instance is created via {@link #createItem()}.
     */
    public final Poolable acquire() {
        // Nothing is preallocated; the list grows only from objects passed to release.
        if (head == null) {
            // new object
            Poolable p = createItem();
            p.setInPool(false);
            return p;
        } else {
            // old item
            Poolable p = head;
            p.setInPool(false);
            head = p.getNext();
            return p;
        }
    }

    /**
     * Returns an object to the pool.  The object's {@link Poolable#reset()}
     * is invoked so the next acquire yields a fresh state.
     *
     * @param o object to release
     * @throws RuntimeException if <code>o</code> is already in the pool
     */
    public final void release(Poolable o) {
        // A second release would link the object into the list twice, possibly pointing it at
        // itself, so it throws instead.
        if (o.isInPool()) {
            throw new RuntimeException("PooleableObject allready mark in Pool");
        }

        o.setInPool(true);
        o.reset();
        o.setNext(head);
        head = o;
    }

    /**
     * Releases every object from the supplied vector back into the pool
     * and clears the vector.
     */
    public final void releaseAll(Vector vector) {
        if (vector.size() == 0)
            return;

        // An element already in the pool throws mid-loop. Earlier elements stay released and the
        // vector is not cleared. Every element must be a non-null Poolable.
        for (int i = 0; i < vector.size(); i++) {
            release((Poolable) vector.elementAt(i));
        }

        vector.removeAllElements();
    }

    /**
     * Factory method invoked to construct a fresh object when the pool
     * is empty.
     */
    public abstract Poolable createItem();
}
