package com.zallador.security.sin.is.ldap;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Cache which can be configured to store up to a maximum number of
 * objects and keep objects up to a maximum time-to-live.  The sub class is
 * responsible for policy enforcement and maintaining consistency.
 */
public abstract class PCache
{
	protected Map<String, Object> gMap;
	private Sweeper gSweeper;

	protected int gHits = 0;
	protected int gMisses = 0;
	protected int gReplacements = 0;
	protected int gExpirations = 0;
	/**
	 * The get, put and delete counters start at 1 so the averages in toString never divide by
	 * zero; the reported counts are one above the real number.
	 */
	protected int gGets = 1;
	protected long gGetTime = 0;
	protected int gPuts = 1;
	protected long gPutTime = 0;

	protected int gDels = 1;
	protected long gDelTime = 0;

	/**
	 * Constructs a <code>PCache</code>.
	 *
	 * @param capacity - cache capacity
	 * @param ttl      - time-to-live, in milliseconds, for the cached data to avoid becoming stale. A non-positive time disables expiration scans
	 * @throws IllegalArgumentException if capacity is negative
	 */
	protected PCache(int capacity, long ttl) throws IllegalArgumentException
	{
		// Negative capacity throws; LRUCache clamps before calling.
		if (capacity < 0) throw new IllegalArgumentException();
		// one extra slot, because put adds the new entry before the oldest one is removed
		gMap = new HashMap<String, Object>(capacity + 1);

		// With a non-positive ttl no sweeper thread starts; setTTL can start one later.
		if (ttl > 0)
		{
			gSweeper = new Sweeper(this, ttl);
			gSweeper.start();
		}
	}

	/**
	 * Implements the capacity changing operations for changing the maximum
	 * number of elements allowed in the cache
	 *
	 * @param capacity the new cache capacity
	 */
	public abstract void setCapacity(int capacity);

	/**
	 * Retrieves the current maximum cache capacity for this object
	 *
	 * @return the maximum number of entries the cache can store
	 */
	public abstract int getCapacity();

	/**
	 * Set the time-to-live to the specified timestamp.  If the ttl is
	 * non-positive, entry expiration will be disabled
	 *
	 * @param ttl timestamp duration in milliseconds
	 */
	public void setTTL(long ttl)
	{
		synchronized (this)
		{
			// An existing sweeper is never stopped here; a non-positive ttl makes it wait until a
			// positive one is set.
			if (gSweeper != null)
			{
				gSweeper.setTTL(ttl);
			}
			else if (ttl > 0)
			{
				gSweeper = new Sweeper(this, ttl);
				gSweeper.start();
			}
		}
	}

	/**
	 * Gets the current ttl (in milliseconds).  A value of 0 means that expiry
	 * is disabled.
	 *
	 * @return current ttl
	 */
	public long getTTL()
	{
		if (gSweeper == null) return 0;
		return gSweeper.getTTL();
	}

	/**
	 * Creates a new PNode.  Subclasses implement this to return
	 * their own implementation of Entry objects.
	 *
	 * @param name the name of the object
	 * @param data the data that the object holds
	 * @return a new Entry object
	 */
	protected abstract PNode newPNode(String name, Object data);

	/**
	 * Store entry policy
	 *
	 * @param p the object to store
	 */
	protected abstract void policyPut(PNode p);

	/**
	 * Retrieve entry policy.  Adjusts policy according to retrieval from cache.
	 *
	 * @param p the object retrieved
	 */
	protected abstract void policyAccess(PNode p);

	/**
	 * Remove entry policy.  Adjusts policy according to removal from cache.
	 *
	 * @param p the object to remove
	 */
	protected abstract void policyRemove(PNode p);

	/**
	 * Adds an object to the cache
	 *
	 * @param name the name of the object to store
	 * @param data the object to store
	 */
	public void put(String name, Object data)
	{
		// Null names are ignored without error.
		if (name == null) return;
		long start = System.currentTimeMillis();
		synchronized (gMap)
		{
			PNode p = newPNode(name, data);
			// The node goes into the map before policyPut, because policyPut may evict through
			// remove(), which looks nodes up in the map.
			gMap.put(name, p);
			policyPut(p);
		}
		// Statistics are updated outside the lock.
		gPuts++;
		gPutTime += (System.currentTimeMillis() - start);
	}

	/**
	 * Retrieves an object from the cache
	 *
	 * @param name the name of the object to retrieve
	 * @return the object retrieved or <code>null</code> if not in cache
	 */
	public Object get(String name)
	{
		if (name == null) return null;
		long start = System.currentTimeMillis();
		try
		{
			synchronized (gMap)
			{
				PNode p = (PNode) gMap.get(name);
				if (p == null)
				{
					gMisses++;
					return null;
				}
				gHits++;
				// lastAccess is refreshed before policyAccess, so the list order and the access
				// times stay consistent.
				p.lastAccess = System.currentTimeMillis();
				policyAccess(p);
				return p.data;
			}
		}
		finally
		{
			gGets++;
			gGetTime += (System.currentTimeMillis() - start);
		}
	}

	/**
	 * Removes an object from the cache, if it is present
	 *
	 * @param name the name of the object to remove
	 * @return the object removed or <code>null</code> if not present
	 */
	public Object remove(String name)
	{
		if (name == null) return null;
		long start = System.currentTimeMillis();
		try
		{
			synchronized (gMap)
			{
				PNode p = (PNode) gMap.get(name);
				if (p == null) return null;
				Object o = p.data;
				gMap.remove(p.name);
				policyRemove(p);
				return o;
			}
		}
		finally
		{
			gDels++;
			gDelTime += (System.currentTimeMillis() - start);
		}
	}

	/**
	 * Gets the number of elements currently in the cache
	 *
	 * @return number of elements in the cache
	 */
	public int size()
	{
		return gMap.size();
	}

	/**
	 * Removes all objects from the cache
	 */
	public void clear()
	{
		Map.Entry<String, Object> me;
		synchronized (gMap)
		{
			for (Iterator<Map.Entry<String, Object>> iter = gMap.entrySet().iterator(); iter.hasNext();)
			{
				me = iter.next();
				PNode p = (PNode) me.getValue();
				// The entry is removed through the iterator before policyRemove, so the map is
				// never changed under a running iteration. No statistics are counted.
				iter.remove();
				policyRemove(p);
			}
		}
	}

	/**
	 * Removes all objects from the cache based upon criteria of the supplied
	 * function.  Only objects for which the specified function returns
	 * <code>true</code>
	 * will be removed. The function's call method will be passed the data, not
	 * the name, of this object.
	 *
	 * @param toCall function called to determine whether to remove a give entry
	 * @return number of objects flushed from the cache
	 */
	public int clear(PCallable toCall)
	{
		Map.Entry<String, Object> me;
		int clearedObjects = 0;

		synchronized (gMap)
		{
			for (Iterator<Map.Entry<String, Object>> iter = gMap.entrySet().iterator(); iter.hasNext();)
			{
				me = iter.next();
				PNode p = (PNode) me.getValue();
				// toCall runs with gMap held and receives the stored data, not the node.
				if (toCall.call(p.data))
				{
					iter.remove();
					policyRemove(p);
					clearedObjects++;
				}
			}
		}

		return clearedObjects;
	}

	/**
	 * Removes all objects from the cache that are older than the timestamp
	 *
	 * @param ttl time-to-live
	 */
	protected void expireStaleEntries(long ttl)
	{
		PNode p;
		Map.Entry<String, Object> me;

		synchronized (gMap)
		{
			for (Iterator<Map.Entry<String, Object>> iter = gMap.entrySet().iterator(); iter.hasNext();)
			{
				me = iter.next();
				p = (PNode) me.getValue();
				// An entry is stale when its last access is more than ttl milliseconds ago; this
				// default scans every entry.
				if (p.lastAccess < System.currentTimeMillis() - ttl)
				{
					gExpirations++;
					iter.remove();
					policyRemove(p);
				}
			}
		}
	}

	public void finalize()
	{
		if (gSweeper != null)
		{
			gSweeper.shutdown();
		}
		gSweeper = null;
		clear();
	}

	/**
	 * Represents an "Entry" in the cache.  This is a wrapper object for
	 * storing values in the cache, and providing minimal functionality that is
	 * required for all subclasses to adhere to.
	 */
	protected static abstract class PNode implements Comparable<Object>
	{
		String name;
		Object data;
		long lastAccess;

		protected PNode(String name, Object data)
		{
			this.name = name;
			this.data = data;
			lastAccess = System.currentTimeMillis();
		}

		public String toString()
		{
			return name;
		}

		/**
		 * Compares the object to another PNode by their string forms
		 *
		 * @param o the PNode
		 * @return negative if o is greater, 0 if the same, positive if o is less
		 */
		public int compareTo(Object o)
		{
			return toString().compareTo(o.toString());
		}
	}

	/**
	 * Background thread that periodically expires stale entries
	 */
	private static final class Sweeper extends Thread
	{
		long ttl;
		PCache cache;
		boolean gEnabled = true;

		public Sweeper(PCache cache, long ttl)
		{
			this.ttl = ttl;
			this.cache = cache;
			// A daemon thread, so it never keeps the JVM running.
			setDaemon(true);
		}

		public void run()
		{
			long t;

			while (gEnabled)
			{
				try
				{
					synchronized (this)
					{
						// A non-positive ttl parks the thread until setTTL or shutdown notifies
						// it.
						while (gEnabled && ttl <= 0)
							wait();
						if (!gEnabled)
							return;
						// The ttl is copied under the lock and used for both the sleep and the
						// sweep after it.
						t = ttl;
					}

					// An interrupt during the sleep skips this sweep and restarts the loop.
					sleep(t);
					cache.expireStaleEntries(t);
				}
				catch (InterruptedException e)
				{
				}        /* just loop */
			}
		}

		/**
		 * Sets the ttl
		 */
		public void setTTL(long ttl)
		{
			synchronized (this)
			{
				this.ttl = ttl;
				notify();    /* wake up sweeper in case it is waiting on non-positive timeout */
			}
		}

		/**
		 * Gets the current ttl
		 */
		public long getTTL()
		{
			return ttl;
		}

		/**
		 * Disables the sweeper and causes the thread to exit
		 */
		public void shutdown()
		{
			synchronized (this)
			{
				gEnabled = false;
				notify();
			}
		}
	}

	public String toString()
	{
		return new StringBuilder().append("Hits: ")
		   .append(gHits).append(" (")
		   .append((100 * gHits) / (1 + gHits + gMisses))
		   .append("%) Misses: ").append(gMisses)
		   .append(" Replacements: ").append(gReplacements)
		   .append(" Expirations: ").append(gExpirations).append('\n')
		   .append(" Gets: ").append(gGets)
		   .append(" Time: ").append(gGetTime).append(" avg: ")
		   .append((1000 * gGetTime) / gGets)
		   .append("\\mu s\n Puts: ").append(gPuts)
		   .append(" Time: ").append(gPutTime).append(" avg: ")
		   .append((1000 * gPutTime) / gPuts)
		   .append("\\mu s\n Dels: ").append(gDels)
		   .append(" Time: ").append(gDelTime).append(" avg: ")
		   .append((1000 * gDelTime) / gDels).append("\\mu s\n")
		   .toString();
	}

	/**
	 * Yields count lines of non-negative numbers following one of the patterns below; readLine
	 * never reads the wrapped StringReader.
	 */
	final static class Source extends BufferedReader
	{
		public final static int GAUSSIAN = 0;
		public final static int RANDOM = 1;
		public final static int SINE = 2;
		public final static int DECAY = 3;
		public final static int MOD = 4;

		int type;
		int count;
		int size;
		Random rand = new Random();
		int i = 0;

		public Source(int type, int count, int size)
		{
			super(new StringReader("fooo"));
			this.type = type;
			this.count = count;
			this.size = size;
		}

		public String readLine()
		{
			if (i >= count) return null;
			int x = 0;
			// An unknown type leaves x at 0.
			switch (type)
			{
				case GAUSSIAN:
					// The modulo keeps values below size, and the sign is dropped below, so
					// results fall in 0 to size-1. A size of zero throws ArithmeticException here.
					x = ((int) (size * rand.nextGaussian())) % size;
					break;
				case RANDOM:
					x = ((int) (size * rand.nextDouble())) % size;
					break;
				case SINE:
					x = ((int) (size * Math.sin(i))) % size;
					break;
				case DECAY:
					// No modulo is needed: the amplitude shrinks from size towards zero as i
					// approaches count.
					x = (int) (size * (1. - ((double) i) / count) * Math.sin(i));
					break;
				case MOD:
					// With size 3 this gives 0, 1, 2, 0, ...
					x = i % size;
					break;
			}
			if (x < 0) x = -x;
			i++;
			return Integer.toString(x);
		}
	}
}
