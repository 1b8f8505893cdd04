/*
 * Wraps a PassiveExpiringMap, whose entries expire a fixed time after being put, behind methods
 * that all synchronize on this object, so a check and the insert that follows it cannot interleave
 * with another thread. putIfAbsent reports whether a key was new, and updateTTL swaps in a map
 * with a different lifetime.
 */
package com.zallador.security.identity.util;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class SynchronizedPassiveExpiringCache 
{
	private static Logger logger = LogMgr.getInstance().getLogger(SynchronizedPassiveExpiringCache.class);
	private PassiveExpiringMap <String, Object> cache;
	private long timeToLiveMillis;
	
	public SynchronizedPassiveExpiringCache( long timeToLiveMillis )
	{
		this.timeToLiveMillis = timeToLiveMillis;
		cache =  new PassiveExpiringMap<String, Object> ( timeToLiveMillis );
		logger.debug( getClass().getSimpleName() + " created with TTL in miliseconds: " + timeToLiveMillis );
	}

	public synchronized long getTimeToLiveMillis() {
		return timeToLiveMillis;
	}

	/**
	 * Returns true and stores the value when the key is absent or has expired; returns false when
	 * a live entry exists, which is never replaced.
	 */
	public synchronized boolean putIfAbsent ( String key, Object value )
	{
		int cacheSize = cache.size();
		if ( logger.isDebugEnabled() )
		{
			logger.debug( getClass().getSimpleName() + " has the following size: " + cacheSize );
		}
		
		boolean entryExists = cache.containsKey( key );
		
		if ( ! entryExists )
		{
			cache.put ( key, value );
			if ( logger.isDebugEnabled() )
			{
				logger.debug( cache.keySet().toString() );
			}
		}
		
		return ! entryExists;
	}
	
	public synchronized void updateTTL ( long timeToLiveMillis )
	{
		this.timeToLiveMillis = timeToLiveMillis;
		PassiveExpiringMap <String, Object> newCache =  new PassiveExpiringMap<String, Object>( timeToLiveMillis ); 
		logger.debug( getClass().getSimpleName() + " recreated with TTL in miliseconds: " + timeToLiveMillis );
		
		// putAll re-puts each unexpired entry, so copied entries start a fresh lifetime: an entry
		// 50 s old under a 60000 ms TTL gets 30 s more after updateTTL(30000).
		newCache.putAll(cache);
		cache = newCache;
	}
}
