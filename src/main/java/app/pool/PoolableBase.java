package app.pool;

/**
 * Base implementation for {@link Poolable} providing storage for the
 * intrusive free-list link.
 */
public abstract class PoolableBase
    implements Poolable
{
    /**
     * next is not cleared on acquire, so an object outside the pool may still point at a pooled
     * one.
     */
    private Poolable next = null;
    private boolean inPool = false;

    @Override
    public final void setInPool(boolean inPool)
    {
        this.inPool = inPool;
    }

    @Override
    public final boolean isInPool()
    {
        return inPool;
    }

    @Override
    public final void setNext(Poolable next)
    {
        this.next = next;
    }

    @Override
    public final Poolable getNext()
    {
        return next;
    }
}
