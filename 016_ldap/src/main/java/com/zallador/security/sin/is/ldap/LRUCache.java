package com.zallador.security.sin.is.ldap;

/**
 * A Least Recently Used (LRU) cache.  Implemented using a Hashtable+LinkedList
 * structure.
 * <br>Features:
 * <ul>
 * <li>setCapacity() will change the capacity, flushing elements as necessary.
 * </ul>
 */
public class LRUCache extends PCache
{
    protected LRUNode gOldest;
    protected LRUNode gNewest;
    protected int gCount = 0;
    protected int gCapacity;

    /**
     * Constructs a new cache with the specified maximum capacity and no
     * time-to-live expiration
     *
     * @param capacity the maximum number of objects to keep in cache
     */
    public LRUCache(int capacity)
    {
        this(capacity, 0);
    }

    /**
     * Creates a <code>LRUCache</code> with the specified capacity
     * and time-to-live.  The time-to-live is the amount of time to allow
     * stale entries before they are expired out of the cache.  A value of zero
     * means allow an infinite time-to-live, i.e. entries are never removed
     * after being set
     *
     * @param capacity the maximum number of objects to keep in cache
     * @param ttl      the time-to-live (in milliseconds)
     */
    public LRUCache(int capacity, long ttl)
    {
        // Negative capacities are clamped to zero here, because the PCache constructor throws on a
        // negative value.
        super((capacity < 0) ? 0 : capacity, ttl);
        gCapacity = (capacity < 0) ? 0 : capacity;
    }

    /**
     * Changes the maximum allowable size of the cache.  shinks accordingly, if
     * necessary
     *
     * @param capacity new capacity
     */
    @Override
    public void setCapacity(int capacity)
    {
        synchronized (gMap)
        {
            gCapacity = (capacity < 0) ? 0 : capacity;
            // Evicts from the oldest end until the count fits, so a capacity of zero empties the
            // cache. Each remove unlinks through policyRemove, which decrements gCount, so the
            // loop ends.
            while (gCount > gCapacity)
                remove(gOldest.name);
        }
    }

    /**
     * Gets the current capacity of the cache.
     *
     * @return cache capacity
     */
    @Override
    public int getCapacity()
    {
        return gCapacity;
    }

    /**
     * Represents a node in the list and map of the cache
     */
    final static class LRUNode extends PCache.PNode
    {
        LRUNode prev, next;

        @SuppressWarnings({"SameParameterValue"})
        public LRUNode(String name, Object data)
        {
            super(name, data);
        }

        public String toString()
        {
            return super.toString() + "->" + next;
        }
    }

    @Override
    protected PNode newPNode(String name, Object data)
    {
        return new LRUNode(name, data);
    }

    @Override
    protected void policyPut(PCache.PNode r)
    {
        // Runs with gMap held by PCache.put, after the node is already in the map, so an eviction
        // through remove() finds it. With capacity zero the node just added is itself the oldest
        // and is evicted at once.
        LRUNode p = (LRUNode) r;
        if (gNewest == null)
        { // list is empty
            gOldest = p;
            gNewest = p;
            gCount++;
        }
        else
        {
            // otherwise add to end of list as newest node
            p.prev = gNewest;
            p.next = null;
            gNewest.next = p;
            gNewest = p;
            gCount++;
        }
        // too large
        if (gCount > gCapacity)
        {
            // Counts capacity evictions only; time-based removals go to gExpirations.
            gReplacements++;
            // remove oldest object from collection
            remove(gOldest.name);
        }
    }

    @Override
    protected void policyAccess(PCache.PNode q)
    {
        LRUNode p = (LRUNode) q;
        // Also runs with gMap held, from PCache.get. Moving the accessed node to the newest end
        // keeps the list ordered by lastAccess, which expireStaleEntries relies on.
        if (p == gNewest) // last entry in queue
            return; // don't need to change status of accessed node
        // remove from chain
        if (p.prev != null) p.prev.next = p.next;
        if (p.next != null) p.next.prev = p.prev;
        // if p was the oldest, we'll need to remember the new head
        if (p == gOldest) gOldest = gOldest.next;
        // adjust pointers
        p.prev = gNewest;
        p.next = null;
        gNewest.next = p;
        gNewest = p;
    }

    @Override
    protected void policyRemove(PCache.PNode q)
    {
        LRUNode p = (LRUNode) q;
        // The removed node's own prev and next are left as they were; only its neighbours and the
        // end pointers change.
        if (p == gNewest)
        {
            gNewest = p.prev;
            if (gNewest != null)
                gNewest.next = null;
            else
                gOldest = null;
        }
        else if (p == gOldest)
        {
            // Here p is the oldest but not the newest, so p.next is non-null.
            gOldest = p.next;
            gOldest.prev = null;
        }
        else
        {
            if (p.prev != null) p.prev.next = p.next;
            if (p.next != null) p.next.prev = p.prev;
        }
        gCount--;
    }

    @Override
    public int size()
    {
        // Counts list nodes rather than map entries.
        return gCount;
    }

    /**
     * Removes all objects from the cache that are older than the timestamp
     *
     * @param ttl time-to-live
     */
    @Override
    protected void expireStaleEntries(long ttl)
    {
        // iterate through list from oldest to newest
        for (LRUNode p = gOldest; p != null; p = p.next)
        {
            synchronized (gMap)
            {
                // The list is ordered oldest access first, so the first node accessed within the
                // last ttl milliseconds ends the scan. The lock is taken per node, so gets and
                // puts can run between steps.
                if (p.lastAccess >= System.currentTimeMillis() - ttl)
                    return; // once we find a non-stale node, we can stop looking

                // Only nodes still in the map are unlinked, so no node is counted or unlinked
                // twice.
                if (gMap.remove(p.name) != null)
                {
                    gExpirations++;
                    policyRemove(p);
                }
            }
        }
    }

    public String toString()
    {
        return gCount + "\n" + gOldest + "\n" + super.toString();
    }
}
