package com.zallador.security.sin.is.ldap;

/**
 * Provides a general pooling container for objects which must be instantiated
 * before use.  This class is extended to provide specialized implementations.
 * <p/>
 * <b>Using the Pool</b>: <br>
 * The pool is primarily used to allocate and free resources.  Therefore,
 * <code>Object</code> instances of this class are intended to be returned
 * to the pool when they are no longer to be used, using
 * <code>release()</code>.  Futher, they are intended to be reallocated and
 * reinitialized by the pool. Subclasses must implement
 * <code>createObject()</code>, which is responsible for building a new
 * instance of the object to be stored in the pool; <code>allocate()</code>
 * calls the object's <code>poolInit()</code> before handing it out.
 */
public abstract class ObjectPool
{
    // store allocation stats
    public long miss = 0;
    public long draw = 0;
    public long create = 0;
    public long drop = 0;

    /**
     * Defines the minimum number of objects to keep in the pool at one time.
     */
    private int minPool = 10;
    /**
     * Defines the maximum number of objects to keep in the pool at one time.
     */
    private int maxPool = 100;
    /**
     * Number of objects currently allocated from the pool.
     */
    private int inUse = 0;
    private String pname;

    public String toString()
    {
        return new StringBuilder().append("{pool min=")
                .append(minPool).append(" max=")
                .append(maxPool).append(" size=")
                .append(count()).append(" inUse=")
                .append(used()).append(" miss=")
                .append(miss).append(" draw=")
                .append(draw).append(" drop=")
                .append(drop).append(" create=")
                .append(create).append('}')
                .toString();
    }

    public ObjectPool(int minPool, int maxPool)
    {
        this(minPool, maxPool, "Object Pool", false);
    }

    public ObjectPool(int minPool, int maxPool, String pname)
    {
        this(minPool, maxPool, pname, false);
    }

    public ObjectPool(int minPool, int maxPool, String pname, boolean delayFill)
    {
        setBounds(minPool, maxPool);
        this.pname = pname;
        // The idle stack starts sized to minPool and push grows it as needed. A minPool of zero
        // gives an empty array that grows one slot at a time.
        pool = new PooledObject[minPool];
        poolSync = new Object();
        idleSync = new Object();

        // delayFill lets a subclass set fields that createObject uses before any object is built,
        // since this constructor runs before the subclass's field initializers.
        if (!delayFill)
            initPool();
    }


    public void setBounds(int minPool, int maxPool)
    {
        // A maxPool of zero means no upper bound, so min greater than max is rejected only when
        // max is positive: (5, 0) is accepted, (5, 3) throws.
        if (minPool < 0 || maxPool < 0 || (minPool > maxPool && maxPool > 0))
            throw new RuntimeException("Pool min-max:" + minPool + ":" + maxPool);
        this.minPool = minPool;
        this.maxPool = maxPool;
    }

    public int getMaxSize()
    {
        return maxPool;
    }

    public int getMinSize()
    {
        return minPool;
    }

    /**
     * Initialize pool with minimum number of objects.  This function is
     * provided separate from the constructor so that subclasses of this object
     * can set run-time variables (such as <code>createObject()</code> could
     * use) before the nodes are created.
     */
    public void initPool()
    {
        for (int i = 0; i < minPool; i++)
            addObject();
    }

    public void releaseAll()
    {
        // Waits at most about ten seconds (ten waits of 1000 ms) for outstanding objects, then
        // frees the idle ones whether or not all have come back.
        waitIdle();
        synchronized (poolSync)
        {
            while (!empty())
                pop().poolFree();
        }
    }

    public long getDraws()
    {
        return draw;
    }

    public long getMisses()
    {
        return miss;
    }

    // Usage functions

    public final int used()
    {
        return inUse;
    }

    /*
    * The counts are "eventual" consistency done w/o locks
    * so here we first read out the "used" value.  The physical count
    * may have changed by the time we get to it.
    */

    public final int count()
    {
        // Length of the backing array, not the number of idle objects; that number is poolIdx.
        return pool.length;
    }

    public final int available()
    {
        return count() - used(); // would be nice to have locks for this
    }

    public final int allocatable()
    {
        if (getMaxSize() == 0)
            return Integer.MAX_VALUE;
        int ret = getMaxSize() - used();
        return (ret < 0) ? 0 : ret;
    }

    // Internal pool handling code

    /**
     * Create a new object to be added to the pool.
     *
     * @return the object to be added
     */
    public abstract PooledObject createObject();

    private PooledObject pool[];
    private int poolIdx;

    private boolean fillPool()
    {
        // poolIdx is the number of idle objects; size counts idle plus allocated ones.
        int avail = poolIdx;
        int size = avail + used();
        // Nothing to do while objects are idle or the maximum is reached, as long as the total
        // already meets minPool.
        if ((avail != 0 || (size >= maxPool && maxPool != 0)) && (size >= minPool))
            return false;

        int inc = (minPool == 0) ? 1 : minPool;
        // Grows by minPool objects (one when minPool is zero), capped at the remaining room: with
        // min 10, max 25 and 20 objects in use, 5 are added.
        int add = (maxPool == 0) ? inc : Math.min(maxPool - size, inc);
        if (add == 0)
            return false;

        for (int i = 0; i < add; i++)
            addObject();
        return true;
    }

    public String getPoolName()
    {
        return pname;
    }

    /**
     * Allocates an object from the pool.
     *
     * @return a pooled object. If an object is available upon initialization,
     * the pool is guaranteed to allocate a obj.  Otherwise,
     * <code>allocate()</code> puts the requesting thread on the pools'
     * <code>wait()</code> list, and waits until it is
     * <code>notify()</code>'d.
     */
    public PooledObject allocate()
    {
        return allocate(true, 0);
    }

    public PooledObject allocate(long time)
    {
        return allocate(true, time);
    }

    public PooledObject allocate(boolean blocking)
    {
        return allocate(blocking, 0);
    }

    public PooledObject allocate(boolean blocking, long time)
    {
        long waitTime = time;
        // first, see if we can allocate an object
        long start = System.currentTimeMillis();
        PooledObject o;
        synchronized (poolSync)
        {
            // Draws are counted even when the call ends up returning null.
            draw++; //increment draw stats
            while (empty())
            {
                if (fillPool())
                    continue;

                // A non-blocking call gives up before a miss is counted; a blocking call with a
                // negative time counts the miss and then gives up.
                if (!blocking)
                    return null; // no available object and can't create more
                miss++; // no available object. increase miss stats

                if (time < 0) return null; /* no waiting */

                // A positive time bounds the total wait from the call's start: with time 500 and a
                // wake-up after 200 ms on a still empty pool, the next wait is 300 ms. Zero waits
                // until notified.
                if (time > 0)
                {

                    try
                    {
                        poolSync.wait(waitTime);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        return null;
                    }

                    // recalculate timeout to match the time spent waiting
                    waitTime = (time - (System.currentTimeMillis() - start));

                    if (waitTime <= 0L) return null;
                }
                else
                {
                    try
                    {
                        poolSync.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        return null;
                    }

                }
            }

            inUse++;
            o = pop();
        }

        // poolInit runs outside the lock, after the object is already counted in inUse.
        o.poolInit();
        o.oUsed = true;
        return o;
    }

    private Object idleSync;

    public void waitIdle()
    {
        synchronized (idleSync)
        {
            int retries = 0;
            while (used() > 0 && retries < 10)
            {
                retries++;
                try
                {
                    idleSync.wait(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    protected void release()
    {
        // return to the pool
        synchronized (poolSync)
        {
            // For an allocated object that is dropped rather than returned. The refill runs before
            // inUse is decremented, so the dropped object still counts toward the total.
            drop++;
            // if an object is required, create one
            if (poolIdx < minPool) fillPool();
            inUse--;
            synchronized (idleSync)
            {
                // idleSync is always taken inside poolSync; waitIdle holds only idleSync, so the
                // lock order never reverses.
                if (used() == 0) idleSync.notify();
            }
            poolSync.notify(); // notify the next waiting thread
        }
    }

    protected void release(PooledObject o)
    {
        // oUsed is cleared on the first return, so returning the same object twice throws.
        if (!o.oUsed)
            throw new RuntimeException("returning unused object!");

        o.oUsed = false;
        synchronized (poolSync)
        {
            push(o);
            inUse--;
            synchronized (idleSync)
            {
                if (used() == 0) idleSync.notify();
            }
            poolSync.notify(); // notify the next waiting thread
        }

    }

    protected void finalize()
    {
        releaseAll();
    }

    protected Object poolSync;

    private final void push(PooledObject o)
    {
        // Grows the array by minPool slots (one when zero), capped at maxPool: a length of 10 with
        // min 10 and max 25 becomes 20, then 25.
        if (poolIdx >= pool.length)
        {
            int inc = (minPool == 0) ? 1 : minPool;
            int newlen = (maxPool == 0) ? (pool.length + inc) : Math.min(pool.length + inc, maxPool);
            if (newlen != pool.length)
            {
                PooledObject newpool[] = new PooledObject[newlen];
                System.arraycopy(pool, 0, newpool, 0, pool.length);
                pool = newpool;
            }
        }
        // At the maximum the object is handed to poolRelease and not stored.
        if (poolIdx >= pool.length)
        {//pool is max
            poolIdx = pool.length;
            o.poolRelease();
            o = null; //kill it.
            return;
        }
        pool[poolIdx++] = o;
    }

    protected PooledObject pop()
    {
        // Callers check empty() first while holding poolSync.
        return pool[--poolIdx];
    }

    private final void addObject()
    {
        push(createObject());
        // Counts every object created, including any that push discarded.
        create++;
    }

    protected boolean empty()
    {
        return poolIdx == 0;
    }
}
