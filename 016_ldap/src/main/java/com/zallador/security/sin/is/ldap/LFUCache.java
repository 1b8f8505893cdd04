package com.zallador.security.sin.is.ldap;

import java.util.Random;

/**
 * Least Frequently Used (LFU) Cache Policy
 * <p>
 * The implementation is a randomized LFU kept in a max-heap on access counts.
 * When the cache is full, a randomly chosen entry is replaced by the new one
 * and an entry is evicted through the heap.
 *
 * @see PCache
 */
public class LFUCache extends PCache {

    /**
     * Random number generator.
     * Produces random evictions.
     */
    private static final Random gRandom = new Random();       

    /* main data structure to keep in sorted order */
    protected LFUNode[] gNodes; 
    /**
     * gCount is the number of live heap entries. gNodes has one more slot than the capacity, a
     * spare slot used when the cache is full.
     */
    protected int gCount = 0;             

    /**
     * Constructor requires capacity.
     * No time-to-live is specified.
     *
     * @param capacity the number of objects the cache holds
     * @throws IllegalArgumentException if the capacity is rejected.
     */
    public LFUCache(int capacity) throws IllegalArgumentException {
        this(capacity, 0);
    }

    /**
     * Constructor requires capacity and a time-to-live (TTL).
     * @param capacity the number of objects the cache holds
     * @param ttl the time-to-live in milliseconds before an object expires
     * @throws IllegalArgumentException if the capacity is rejected.
     */
    public LFUCache(int capacity,long ttl)  throws IllegalArgumentException {
        super(capacity,ttl);
        // The extra slot is the spare slot used by policyPut; getCapacity subtracts it.
        gNodes = new LFUNode[capacity+1];
    }        

    /**
     * Sets the capacity of this cache. If the capacity is larger than the
     * actual number of elements in the cache, then nothing is removed. If the
     * capacity is smaller than the actual number of elements in the cache,
     * then elements in the cache will be removed until the capacity is met.
     * @param capacity the number of objects the cache holds
     */
    public void setCapacity(int capacity) {
        if (capacity <= 0)
            throw new IllegalArgumentException();
        synchronized(gMap){
            LFUNode nn[] = new LFUNode[capacity + 1];
            // When shrinking, the last heap slot is removed repeatedly until gCount fits. For
            // example, with 8 entries and a new capacity of 5, three are removed.
            if (capacity < gNodes.length - 1) {
                while (gCount > nn.length - 1) {
                    remove(gNodes[gCount - 1].name);
                }
            }
            // Entries keep their positions, so each node's idx stays valid in the new array.
            System.arraycopy(gNodes, 0, nn, 0, gCount);
            gNodes = nn;
            nn = null;
        }
    }

    /**
     * Returns the capacity of this cache.
     * @return the number of objects the cache is capable of holding
     */
    public int getCapacity() {
        return gNodes.length-1;
    }

    /**
     * Extended PNode with access frequency keeping.
     *
     * @see PCache.PNode
     */
    final static class LFUNode extends PNode {

        /**
         * Counts start at 1 and only grow, so a new node placed at a leaf never breaks the
         * max-heap order.
         */
        int count = 1; // for access frequency
        int idx;       // index into gNodes array

        public LFUNode(String n, Object d) {
            super(n,d);
        }
    }

    /**
     * Creates a new cache node.
     * This method is called when a new object is about to be 
     * added to the cache storage
     *
     * @param key the key under which the data object is stored
     * @param data the data object 
     * @see #policyPut
     */
    protected PNode newPNode(String key, Object data) { 
        return new LFUNode(key, data); 
    }

    /**
     * Policy method for evicting an object from the cache according to the
     * cache replacement policy.
     * This method is called when a new object needs to be added to the cache.
     *
     * @param r PNode data-structure to add
     * @see #policyRemove
     */
    protected void policyPut(PNode r) {

        LFUNode p = (LFUNode) r;
        // When there is room, the node is appended without sifting (see count above).
        if (gCount < gNodes.length-1) {
            gNodes[gCount] = p; 
            p.idx = gCount; // same as gCount
            gCount++;
        }
        else {
            gReplacements++;
            // When full, a randomly chosen victim gives up its slot to the new node.
            int idx = gRandom.nextInt(gCount); // 0 <= idx < gCount
            LFUNode q = gNodes[idx]; // select random victim
            // put p in place of q and move q to the spare slot at the end
            gNodes[idx] = p; p.idx = idx; decrease_key(idx);
            // The victim goes to the spare slot and sifts up; whatever node is in the spare slot
            // afterwards is evicted. That is the victim unless its count is higher than its
            // parent's.
            gNodes[gCount] = q; q.idx = gCount; increase_key(gCount);
            remove(gNodes[gCount].name);
        }
    }

    /**
     * Implements the method to call to signal the cache that a client has
     * accessed this node.
     *
     * @param q the node the be clients accessed
     */
    protected void policyAccess(PNode q) {
        LFUNode p = (LFUNode)q;
        p.count++;
        // Higher counts move toward the root, so the root is the most frequently used entry.
        increase_key(p); // p to its proper place in the max-heap
    }

    /**
     * Implements specific removal policy algorithm.
     * Takes in the PNode data-structure specifically designed for the 
     * implementation of the algorithm.
     *
     * @param p the node to be removed
     */
    protected void policyRemove(PNode p) {
        delete_key((LFUNode) p);
    }

    /**
     * Return number of elements in this LFU Heap
     *
     * @return number of elements in this LFU Heap
     */
    public int size()   { 
        return gCount; 
    }

    // the rest of the code is LFU heap implementation
    // Heap[k] has children Heap[2k + 1] and Heap[2(k + 1)] 

    protected final int parent(int k) { 
        // For example, parent(5)=2, left(2)=5 and right(2)=6.
        return (k - 1) / 2; 
    }

    protected final int left(int k)   { 
        return 2 * k + 1; 
    }

    protected final int right(int k)  { 
        return 2 * (k + 1); 
    }

    /**
     * Increase Key Value.
     */
    protected final LFUNode increase_key(int k) {
        LFUNode p = gNodes[k];
        for (; k>0; k = parent(k)) {
            int par = parent(k);
            // A node moves up only while its count is strictly greater than its parent's; ties
            // stay below.
            if (p.count <= gNodes[par].count)
                break;
            gNodes[k] = gNodes[par]; gNodes[k].idx = k;
        }
        gNodes[k] = p; gNodes[k].idx = k; return p;
    }

    /**
     * Increase Key Value of a particular entry.
     */
    protected final int increase_key(LFUNode p) {
        return increase_key(p.idx).idx; 
    }

    /**
     * Remove an element from this LFU heap.
     */
    protected final void delete_key(int k) {
        // When k equals gCount, the node is in the spare slot: only that slot is cleared, and
        // gCount is unchanged. Otherwise the last live node fills the hole.
        if (k != gCount) {
            gNodes[k] = gNodes[gCount - 1]; gNodes[k].idx = k;
            gNodes[gCount - 1] = null;
            gCount--;
            // If the removed node was the last one, nothing is left to sift.
            if (k != gCount) { decrease_key(increase_key(k)); }
        }
        else {
            gNodes[gCount] = null;
        } 
    }

    /**
     * Remove an available element from this LFU heap.
     */
    protected final void delete_key(LFUNode p) {
        delete_key(p.idx); 
    }

    /**
     * Decrease Key Value.
     */
    protected final LFUNode decrease_key(int k) {
        LFUNode p = gNodes[k];
        while (true) {
            int l = left(k);  if (l >= gCount) break;
            int r = right(k); 
            // The larger child is chosen; on a tie, the right child is chosen.
            int child = ((r >= gCount) || (gNodes[l].count > gNodes[r].count))? l : r;
            if (p.count >= gNodes[child].count) break;
            gNodes[k] = gNodes[child]; gNodes[k].idx = k; k = child;
        }
        gNodes[k] = p; gNodes[k].idx = k; return p; 
    }

    /**
     * Decrease Key Value of a particular entry.
     */
    protected final int decrease_key(LFUNode p) {
        return decrease_key(p.idx).idx; 
    }

    /**
     * Removes expired objects from the cache.
     * This method will expire all the objects in the memory cache whose
     * last access time is older than the time-to-live.
     *
     * @param ttl the pre-calculated time-to-live time
     * 
     * @see PCache
     */
    protected void expireStaleEntries(long ttl) {
        for (int i=0; i<gCount; i++) {
            LFUNode p = gNodes[i];
            if (p == null)
                continue;
            synchronized(gMap){
                // An entry expires when its last access is older than now minus ttl; with ttl
                // 3600000, that means untouched for more than an hour. The lock is taken per
                // entry.
                if (p.lastAccess < (System.currentTimeMillis() - ttl)) {
                    // object is expired
                    gExpirations++;
                    // The map entry and the heap node are removed together so the two stay in
                    // step.
                    gMap.remove(p.name);
                      policyRemove(p);
                    // the last node now occupies slot i, so check it again
                    i--;
                }
            }
        }
    }
  
}
