package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * A manager for the {@link User users} in an LDAP directory server or servers.
 * We keep track of a list of users in an LDAP directory,
 * retrieving a user by uid or User Principal Name will return a <code>User</code>
 * object with the name and <code>DN</code> populated.
 * <p>
 *
 * Holds a cache for user information.
 * <p>
 *
 * Supports several configured LDAP servers, which are searched in their
 * listed (priority) order.<br>
 * <br>
 *
 * Each configured LDAP server manages its own connection pool.
 *
 * @see ConfiguredServer
 * @see com.zallador.security.sin.is.ldap.User
 */
public class LDAPUserManagerV2 implements JNDIManagerIf {
  
  /** the 'default' logger instance */
  private static final Logger LOG = LogMgr.getInstance().getLogger(LDAPUserManagerV2.class);

  /* the global instance of this singleton class */
  private static LDAPUserManagerV2 gSingleton=null;

  /**
   * Service interface for the #getInstance() method
   * @return LDAPUserManagerV2 the singleton instance of this class
   */
  public static LDAPUserManagerV2 getInstance() {
    // Returns null until initialize has run, and again after shutdown.
    return gSingleton;
  }

  /** default cache size */
  public static final int DEFAULT_CACHE_SIZE = 10;

  /** default cache TTL */
  public static final long DEFAULT_CACHE_TTL = 60*60*1000l;

  /** default cred TTL */
  public static final long DEFAULT_CRED_TTL = 60*60*1000l;

  /** list of servers configured - in priority order */
  private Vector<ConfiguredServer> gConfiguredServers;

  // ---

  /** expire time in milliseconds */
  private long gCacheExpire = DEFAULT_CRED_TTL;

  /** cache of user data */
  private transient PCache gCache;

  public long getCacheExpire() { return gCacheExpire; }
  /**
   * This only stores the value here; setCacheTTL is what changes the time to live of gCache.
   */
  public synchronized void setCacheExpire(long m) {
    debug("LUM.setCacheExpire: " + m);
    gCacheExpire = m;
  }

  // ---

  /**
   * Adds configured LDAP server.
   * @param k ConfiguredServer to add
   * @return int index of configured server added; note, the index may shift later
   */
  public synchronized int addConfiguredServer(ConfiguredServer k) {
    // gConfiguredServers is created by initialize, so this call needs initialize to have run
    // first.
    debug("LUM.addConfiguredServer: " + k);
    gConfiguredServers.addElement(k);
    // The index is size-1 at this moment; later inserts, deletes and priority moves can change it.
    return gConfiguredServers.size()-1;
  } // addConfiguredServer

  /**
   * If a server with the same alias exists, remove it, clear its cached users and
   * reset its connection pool, then insert the new configured server at its place.
   * @param k ConfiguredServer to replace an existing configuration or to add a new
   * @return int index of updated or added configured server
   */
  public synchronized int updateConfiguredServer(ConfiguredServer k) {
    debug("LUM.updateConfiguredServer: " + k);
    if (k == null)
      return -1;
    // i is declared outside the loop so that after it ends i holds either the matching position or
    // size(), the append position.
    int i;
    for (i=0; i<gConfiguredServers.size(); i++) {
      ConfiguredServer cs = gConfiguredServers.elementAt(i);
      // Aliases and URLs are compared ignoring case. Only an alias match removes the old entry; on
      // a URL-only match the old entry stays and moves one place down after the insert below.
      if (cs.getAlias().equalsIgnoreCase(k.getAlias()) || cs.getURL().equalsIgnoreCase(k.getURL())) {
        /* in case something changed, remove and re-add */
        if (cs.getAlias().equalsIgnoreCase(k.getAlias()))
          gConfiguredServers.removeElement(cs);
        // clean up cached users and the pool for this configured server;
        clearServerCachedUsers(cs.getAlias());
        // The cache is cleared and the pool is reset on either kind of match, keyed by the old
        // entry's alias.
        cs.resetPool();
        break;
      }
    }
    // With no match, i equals size() and this appends. With a match, the new server takes the old
    // one's priority slot.
    gConfiguredServers.insertElementAt(k,i);
    return i;
  } // updateConfiguredServer

  /**
   * Gets a configured server by index.
   * @param i int index of configured server
   * @return ConfiguredServer - will be null if index is invalid
   */
  public synchronized ConfiguredServer getConfiguredServer(int i) {
    debug("LUM.getConfiguredServer: " + i);
    // Out-of-range indexes return null instead of letting elementAt throw.
    if (i<0 || i>=gConfiguredServers.size()) {
      debug("LUM.getConfiguredServer: no such configured server: " + i);
      return null;
    }
    return gConfiguredServers.elementAt(i);
  } // getConfiguredServer \ 1

  /**
   * Gets a configured server by alias name.
   * @param s String name or alias of a configured server
   * @return ConfiguredServer - may be null if none defined
   */
  public synchronized ConfiguredServer getConfiguredServer(String s) {
    debug("LUM.getConfiguredServer: " + s);
    if (s==null)
      return null;
    Iterator it = gConfiguredServers.iterator();
    ConfiguredServer cs;
    while (it.hasNext()) {
      cs = (ConfiguredServer)it.next();
      // The first case-insensitive alias match in priority order wins.
      if (cs.getAlias().equalsIgnoreCase(s))
        return cs;
    }
    return null;
  } // getConfiguredServer \ 2

  /**
   * Deletes a configured server by index.
   * @param i int index of configured server, will be removed if index is valid
   */
  public synchronized void deleteConfiguredServer(int i) {
    debug("LUM.deleteConfiguredServer: " + i);
    if (i<0 || i>=gConfiguredServers.size()) {
      debug("LUM.deleteConfiguredServer: no such configured server: " + i);
      return;
    }
    ConfiguredServer which = gConfiguredServers.elementAt(i);
    // Cached users are cleared by alias and the server is cleaned up before its slot is removed,
    // so later indexes shift down by one.
    clearServerCachedUsers(which.getAlias());
    which.cleanup();
    which = null;
    gConfiguredServers.removeElementAt(i);
  } // deleteConfiguredServer \ 1

  /**
   * Deletes a specific configured server by ConfiguredServer instance.
   * @param k ConfiguredServer to delete
   */
  public synchronized boolean deleteConfiguredServer(ConfiguredServer k) {
    debug("LUM.deleteConfiguredServer: " + k);
    if (k==null)
      return false;
    else {
      // Vector.remove matches by equals and returns false when k is absent; cleanup runs only when
      // an entry was actually removed.
      boolean ret = gConfiguredServers.remove(k);
      if (ret) {
        clearServerCachedUsers(k.getAlias());
        k.cleanup();
        k = null;
      }
      return ret;
    } 
  } // deleteConfiguredServer \ 2

  /**
   * Moves a configured server up in the ordering of priorities for connections and
   * updating or creating users or finding associated groups. Does nothing if the
   * index is invalid or the server already has top priority.
   * @param i int index of configured server
   */
  public synchronized void increasePriority(int i) {
    debug("LUM.increasePriority: " + i);
    if (i<0 || i>=gConfiguredServers.size()) {
      debug("LUM.increasePriority: no such configured server: " + i);
      return;
    }
    if (i==0) {
      debug("LUM.increasePriority: already top priority");
      return;
    }
    // This swaps with the neighbour above. For example, [A,B,C] with i=2 becomes [A,C,B].
    ConfiguredServer first = gConfiguredServers.elementAt(i);
    ConfiguredServer second = gConfiguredServers.elementAt(i-1);
    gConfiguredServers.setElementAt(second,i);
    gConfiguredServers.setElementAt(first,i-1);
  } // increasePriority

  /**
   * Moves a configured server down in the ordering of priorities for connections and
   * updating or creating users or finding associated groups. Does nothing if the
   * index is invalid or the server already has lowest priority.
   * @param i int index of configured server
   */
  public synchronized void decreasePriority(int i) {
    debug("LUM.decreasePriority: " + i);
    if (i<0 || i>=gConfiguredServers.size()) {
      debug("LUM.decreasePriority: no such configured server: " + i);
      return;
    }
    // size()-1 is the last index, so that server cannot move further down.
    if (i+1 == gConfiguredServers.size()) {
      debug("LUM.decreasePriority: already lowest priority");
      return;
    }
    ConfiguredServer first = gConfiguredServers.elementAt(i);
    ConfiguredServer second = gConfiguredServers.elementAt(i+1);
    gConfiguredServers.setElementAt(second,i);
    gConfiguredServers.setElementAt(first,i+1);
  } // decreasePriority

  // ---

  /**
   * Sets the target maximum number of LUser objects to keep in the cache.
   * @param s int max size of cache
   */
  public synchronized void setCacheSize(int s) {
    debug("LUM.setCacheSize: " + s);
    // gCache exists only after initialize.
    gCache.setCapacity(s);
  } // setCacheSize
  /**
   *
   * @return int max size of cache
   */
  public int getCacheSize() { return gCache.getCapacity(); }

  /**
   * Sets the cache time to live.
   * @param t long time to live time
   */
  public synchronized void setCacheTTL(long t) {
    debug("LUM.setCacheTTL: " + t);
    gCache.setTTL( t);
  } // setCacheTTL
  public long getCacheTTL() { return gCache.getTTL(); }

  // ---

  /**
   * Clears the cache of cached LDAP user data for a specific configured server given its alias.
   * A user is a LUser instance.
   * @param serverAlias String name of alias of configured server
   */
  private void clearServerCachedUsers(final String serverAlias) {
    debug("LUM.clearServerCachedUsers for server " + serverAlias);
    if (serverAlias == null)
      return;
    int clearedObjects;
    // The lock is on the cache object itself. Entries that are not LUser are kept. The alias match
    // here is exact and case-sensitive, unlike the alias lookups elsewhere in this class.
    synchronized(gCache) {
      clearedObjects = gCache.clear(new PCallable() {
        public Boolean call(Object x) {
          if (x instanceof LUser)
            return ((LUser)x).getConfiguredServerAlias().compareTo(serverAlias)==0;
          return false;
        }
      });
    };
    debug("LUM.clearServerCachedUsers number of cleared for server " + serverAlias + " users " + clearedObjects);
  } // clearServerCachedUsers

  /**
   * This is the singleton version of this method.
   * @param cf java.io.File configuration initialization file
   * @return boolean true if initialize was successful, false if not or reentrant.
   *                 if false, you cannot use these API methods as they are off
   */
  public synchronized boolean initialize(File cf) {
    // A second initialize returns false and changes nothing; the first instance stays the
    // singleton.
    if (gSingleton != null)
      return false;
    LOG.debug("initialize");
    gSingleton = this;
    // Both the expire time and the cache start from the one-hour default (60*60*1000 = 3600000
    // ms).
    gCacheExpire = DEFAULT_CACHE_TTL;
    gCache = PCacheFactory.create(DEFAULT_CACHE_SIZE, DEFAULT_CACHE_TTL);
    // An existing server list is kept, so re-initializing the same instance after shutdown retains
    // its servers. The cache, however, is replaced.
    if (gConfiguredServers == null)
      gConfiguredServers = new Vector<ConfiguredServer>();
    return true;
  } // initialize

  /**
   * This is the "offline" version; it just calls initialize.
   * @param cf java.io.File configuration initialization file
   * @return boolean true if initialize was successful, false if not or reentrant.
   *                 if false, you cannot use these API methods as they are off
   */
  public synchronized boolean initializeOffline(File cf) {
    return initialize(cf);
  } // initializeOffline

  /**
   * Each initialize() should be accompanied by a shutdown(). This clears the
   * singleton instance set by initialize.
   */
  public synchronized void shutdown() {
    // Only the singleton reference is cleared; servers, cache and groups stay on this instance.
    gSingleton = null;
    LOG.debug("shutdown");
  } // shutdown

  // ---

  /**
   * Gets or creates and gets a user.
   * This method does the same thing as
   * {@link #getUser(String,String,String) getUser(name,spec_alias,null)} would.
   *
   * @param name String name or user-id (id, samAccountName, uid)
   * @return User representing attributes for an individual as its associated
   * attributes that are fetched and/or cached.
   */
  public LUser getUser(String name, String spec_alias) {
    return getUser(name, spec_alias, null);
  } // getUser \ 1

  /**
   * Gets or creates and gets a user by name, as JNDIManagerIf declares it (name, alias, password).
   * This method does the same thing as
   * {@link #getUser(String,String,String,String,boolean,int) getUser(name,name,spec_alias,credentials,false,0)} would.
   *
   * @param name String name or user-id (id, samAccountName, uid, UPN).
   * @param spec_alias Configured server alias name, or null to search all LDAP servers.
   * @param credentials String password for the user, or null.
   * @return User representing attributes for an individual as its associated
   * attributes that are fetched and/or cached.
   */
  public LUser getUser(String name, String spec_alias, String credentials) {
    return getUser(name, name, spec_alias, credentials, false, 0);
  } // getUser \ 2

  /**
   * Gets or creates and gets a user by uid or UPN. Returns a User object
   * except when the user cannot be found in the directory.
   * @param uid String name or user-id (id, samAccountName, uid). Same as name parameter.
   * @param name String name or user-id (id, samAccountName, UPN). Same as uid parameter.
   * @param spec_alias Configured server alias name if a specific LDAP server to search is desired. If null, all LDAP servers are searched.
   * @param credentials String password for the user.
   * @param createUserBinaryProps boolean if true, create, update or append the only the binary attributes to the user properties map.
   * @param maxBinaryPropLength max number of bytes allowed for a binary property
   * @return User representing attributes for an individual as its associated
   * attributes that are fetched and/or cached.
   */
  public LUser getUser(String uid, String name, String spec_alias, String credentials, boolean createUserBinaryProps, int maxBinaryPropLength) {
    // The debug flag is read once so that all log checks in this call agree.
    boolean db = debugEnabled();
    if (db) debug("LUM.getUser: " + name);
    LUser u = getCachedUser(name,spec_alias);
    if (u == null) {
      if (db)
        debug("LUM.getUser: not cached: " + name);
      // Having no servers is logged and returns null, the same as when the user is not found.
      if ((gConfiguredServers == null) || (gConfiguredServers.size()==0)) {
        LOG.error("SINLDE0056");
        return null;
      }
      int i;
      for (i=0; i<gConfiguredServers.size(); i++) {
        ConfiguredServer cs = gConfiguredServers.elementAt(i);
        // A non-null spec_alias restricts the search to that one server, matched ignoring case. A
        // null spec_alias searches all servers in priority order, and the first server that
        // resolves a DN wins.
        if (spec_alias != null && !spec_alias.equalsIgnoreCase(cs.getAlias()))
          continue;
        // toCharArray returns a new array on each call, so the DN lookup and the LUser below get
        // separate password arrays.
        String dn = cs.getDNFromUid(uid, name, credentials != null ? credentials.toCharArray() : null);
        if (dn != null) {
          // The LUser is built from name, not uid.
          u = new LUser(name, dn, cs, credentials != null ? credentials.toCharArray() : null, createUserBinaryProps, maxBinaryPropLength);
          break;
        }
      } // end server for .. listing
    } // not in cache
    else if (db)
      debug("LUM.getUser: cached: " + name);
    if (db) debug("LUM.getUser: " + name + " returning: " + u);
    return u;
  } // getUser \ 3

  /**
   * Gets a cached user. Currently always returns null, so users are always
   * looked up in the directory.
   * @param name String user name (uid, samAccountName, uid, UPN)
   * @param spec_alias String configured server alias name or null if should search any. (NOT USED)
   * @return LUser associated directory information about individual.
   */
  public LUser getCachedUser(String name, String spec_alias) {
    return null;
  }

  // ----
  // bind & member direct methods, that have lists of configured servers for searches

  /**
   * Internal bind method.
   * This is a convenience method with error checking that simply calls ConfiguredServer.bind.
   * Either succeeds or fails to bind a user given a DN and the user's password.<br>
   * No configured servers is treated as an error.<br>
   *
   * @param passing ConfiguredServer that should be bound with, although it does not have to be
   *                assuming one of the remaining servers can perform the bind.
   * @param dn String DN of a user within an LDAP server
   * @param guess char array of the user's password
   * @return boolean true if the binding succeeds, false if fails or dn or guess is null
   */
  protected boolean bind(ConfiguredServer passing, String dn, char[] guess) {
    boolean db = debugEnabled();
    if (db)
      debug("LUM.bind: dn=" + dn + ", pw" + ((guess==null)? "=null":(".length=" + guess.length)));
    if (dn == null || guess == null)
      return false;
    // passing result is available to caller
    if (passing != null && passing.bind(dn,guess))
      return true;
    // This is reached when passing is null or its bind failed. The rest are tried in priority
    // order, and passing is skipped by identity so it is not bound twice.
    if ((gConfiguredServers == null) || (gConfiguredServers.size()==0)) {
      LOG.error("SINLDE0057");
      return false;
    }
    int i;
    for (i=0; i<gConfiguredServers.size(); i++) {
      ConfiguredServer s = gConfiguredServers.elementAt(i);
      if (s == passing)
        continue;
      if (s.bind(dn, guess))
        return true;
    } // for
    return false;
  } // bind

  /**
   * Internal isMember method.
   * This is a convenience method with error checking that simply calls ConfiguredServer.isMember.
   * Either succeeds or fails to ascertain a user is a member of a named group.<br>
   *
   * @param passing ConfiguredServer that should do the search, although it does not have to be
   *                assuming one of the remaining servers can find the membership.
   * @param user LUser individual who logged in or associated groups should be returned if user found
   * @param group LGroup object with at a least a unique name for the group,
   *                 e.g., Domain Admins or Enterprise Admins, etc, group a user must belong to
   * @return boolean true if the user is a member of the group
   */
  protected boolean isMember(ConfiguredServer passing, LUser user, LGroup group, String spi, char[] spc) {
    boolean db = debugEnabled();
    if (db)
      debug("LUM.isMember: user=" + user + ", group=" + group);
    if (user == null || group == null)
      return false;
    // passing result is available to caller
    if (passing != null && passing.isMember(user,group,spi,spc))
      return true;
    // As in bind, the remaining servers are tried in order, skipping passing, and the first true
    // result wins.
    if ((gConfiguredServers == null) || (gConfiguredServers.size()==0)) {
      LOG.error("SINLDE0058");
      return false;
    }
    int i;
    for (i=0; i<gConfiguredServers.size(); i++) {
      ConfiguredServer s = gConfiguredServers.elementAt(i);
      if (s == passing)
        continue;
      if (s.isMember(user, group, spi, spc))
        return true;
    } // for
    return false;
  } // isMember

  /**
   * Internal listMembership method.
   * Gets a set of groups in which an LDAP user belongs.
   * <br>
   * This is a convenience method with error checking that simply calls ConfiguredServer.listMembership.
   *
   * @param passing ConfiguredServer that should do the search, although it does not have to be
   * 			assuming one of the remaining servers can find the membership
   * @param user LUser individual who logged in
   * @param spi String principal used for the search
   * @param spc char[] credential used for the search
   * @return Groups
   */
  public Set<LGroup> listMembership(ConfiguredServer passing, LUser user, String spi, char[] spc) {
    boolean db = debugEnabled();
    if (db)
      debug("LUM.listMembership: user=" + user);
    if (user == null)
      return null;
    // passing result is available to caller
    if (passing != null)
      return passing.listMembership(user, spi, spc);
    // A non-null passing returns its result as is, even if empty. With passing null, the loop
    // returns the first non-empty result in priority order.
    if ((gConfiguredServers == null) || (gConfiguredServers.size() == 0)) {
      LOG.error("SINLDE0059");
      return null;
    }
    Set<LGroup> found = null;
    for (int i = 0; i < gConfiguredServers.size(); i++) {
      ConfiguredServer s = gConfiguredServers.elementAt(i);
      if (s != passing) {
        Set<LGroup> r = s.listMembership(user, spi, spc);
        if (r != null && !r.isEmpty())
          return r;
        if (r != null)
          found = r;
      }
    } // for
    return found;
  } // listMembership

  /**
   * Not implemented by design, you dont want to list all users in directory.
   */
  public Enumeration<User> listUsers() {
    debug("LUM.listUsers: this method not implemented by design.");
    return null;
  } // listUsers

  /**
   * Lists all users in the LDAP directories.
   * This method returns a map where the key is the user id and the value is
   * the URL of the first configured server that listed the user.
   *
   * @param spi String principal used for the search
   * @param spc char[] credential used for the search
   * @return Map of user ids and their server URLs
   */
  public Map<String, String> listLDAPUsers(String spi, char[] spc){
	  // The result is never null; it is empty when there are no servers.
	  Map<String, String> map = new HashMap();
	  if (gConfiguredServers == null) {
		  return map;
	  }
	  // An exception from one server is logged and that server is skipped; the other servers
	  // are still asked.
	  for (int i = 0; i < this.gConfiguredServers.size(); ++i) {
		  try{
			  ConfiguredServer s = this.gConfiguredServers.get(i);
			  // The value stored for each user is the server URL, not its alias.
			  String serverUrl = s.getURL();
			  List results = s.listUsers(null, spi, spc);
			  if (results == null) continue;
			  Iterator i2 = results.iterator();
			  while (i2.hasNext()){
				  String userId = (String)i2.next();
				  // When several servers list the same user id, the server with the higher
				  // priority keeps it.
				  if (!map.containsKey(userId)){
					  map.put(userId, serverUrl);
				  }
			  }
		  }catch(Exception e){
			  LOG.error("SINLDE0028", e);
			  debug(e);
		  }
	  }
	  return map;
  }

  // ----
  // group methods

  /** default map of group names and their associated internal group objects */
  private Map<String,LGroup> gGroups = new HashMap<String,LGroup>();

  /**
   * Singleton version.
   * Gets a group from this Group Manager. A group is a named set of users, sometimes
   * associated with a particular operating system object or a named set of file system
   * permissions.<br>
   *
   * Only groups already known to this manager are returned.
   *
   * @param name String group name
   * @return Group information container that represents all the members of the Group
   */
  public synchronized LGroup getGroup(String name) {
    debug("LUM.getGroup: "+name);
    // The lookup is an exact, case-sensitive key match; unknown names give null.
    LGroup g = gGroups.get(name);
    debug("LUM.getGroup: "+name+" returns "+g);
    return g;
  }

  /**
   * Singleton version.
   * Gets a group from this Group Manager. A group is a named set of users, sometimes
   * associated with a particular operating system object or a named set of file system
   * permissions.<br>
   *
   * @param name String group name, or name[DN] to create the group from the given DN.
   * @param searchIfNotCached If true and the name is not returned then will attempt to retrieve the DN of the group on the fly.
   * @return Group information container that represents all the members of the Group
   */
  public synchronized Group getGroup(String name, boolean searchIfNotCached, String spi, char[] spc) {
    // Without searchIfNotCached, only the group map is consulted.
    if (!searchIfNotCached) {
      return getGroup(name);
    }
    debug("LUM.getGroup: "+name);
    LGroup g=null;
    String groupName = name, DN="";
    // search group from map
    if (gGroups.containsKey(name)){
    	g = gGroups.get(name);
    }
    // If group not found in map, search in groups list from LDAP
    else{
    	// try the search for groups
    	int bracketIndex = groupName.indexOf("[");
  	    // Only plain names are searched. Every group found is put in the map under its own name,
  	    // and name and g end up as the last found group's name and group, or unchanged if nothing
  	    // was found.
  	    if (bracketIndex < 0) {
  	        // spc must be non-null on this path, since new String(spc) needs an array.
  	        Set<LGroup> groups = searchGroups(groupName, spi, new String(spc));
  	        Iterator<LGroup> groupsIterator = groups.iterator();
  	        
  	        while(groupsIterator.hasNext()){
  	        	LGroup grp = groupsIterator.next();
  	        	name=grp.getName();
  	        	gGroups.put(name, grp);
  	        	g = grp;
  	        }
  	    }
    	
    	// this is mapped or they used name[DN] construction
        bracketIndex = name.indexOf("[");
        if (bracketIndex >= 0) {
          // The last character is dropped as the closing bracket. For example,
          // "Admins[cn=Admins|dc=example|dc=com]" gives the name "Admins" and the DN
          // "cn=Admins,dc=example,dc=com".
          groupName = name.substring(0, bracketIndex);
          DN =  name.substring(bracketIndex+1, name.length()-1);
          // a bar may stand in for the commas of the DN
          DN = DN.replace('|', ',');
          // The group is stored under g.getName(), so later calls with that name are served from
          // the map.
          g = new LGroup(groupName, DN);	
          gGroups.put(g.getName(), g);
        }
    }
    // g stays null when nothing is cached, nothing is found and no bracket form is given.
    debug("LUM.getGroup: "+name+" returns "+g);
    return g;
  	
  }

  protected synchronized void addGroup(LGroup g) {
    debug("LUM.addGroup: "+g.getName());
    // This replaces any group already stored under the same name.
    gGroups.put(g.getName(),g);
  }

  /**
   * Returns an iterator over the groups known to this manager.
   */
  public Iterator<LGroup> listGroups() {
    debug("LUM.listGroups: this method not implemented by design.");
    return gGroups.values().iterator();
  }

  /**
   * Not implemented by design, you dont want to return on LDAP-specific objects.
   */
  public DirContext getDirContext() {
    debug("LUM.getDirContext: this method not implemented by design.");
    return null;
  }

  /**
   * Not implemented by design, cached configuration not stored in this class.
   */
  public Map<String, String> getConfiguration() {
    debug("LUM.getConfiguration: this method not implemented by design.");
    return null;
  }

  /**
   * Search groups that contain a substring.
   * ConfiguredServers attribute is used for authentication credentials
   *
   * @param searchString String substring to match
   * @return Set of consolidated group names returned by all ConfiguredServers
   */
  public Set<LGroup> searchGroups(String searchString) {
    return searchGroups(searchString, null, null);
  } 

  /**
   * Search groups that contain a substring.
   * ConfiguredServers attribute is used for authentication credentials
   *
   * @param searchString String substring to match
   * @param spi String admin credential for all ConfiguredServers
   * @param spc String admin credential for all ConfiguredServers
   * @return Set of consolidated group names returned by all ConfiguredServers
   */
  public Set<LGroup> searchGroups(String searchString, String spi, String spc) {
    Set<LGroup> groups = new HashSet<LGroup>();
    // gConfiguredServers must exist, that is, initialize must have run. A server that throws is
    // logged and skipped, and the results are the union over all servers.
    for (int i = 0; i < this.gConfiguredServers.size(); ++i) {
      ConfiguredServer s = this.gConfiguredServers.get(i);
      Set<LGroup> list = null;
      
      try{
    	  list = s.searchGroups(searchString, spi, spc != null ? spc.toCharArray() : null);
      } catch(Exception e){
    	  // if one configured server throws exception, proceed to the other ones
    	  LOG.error("SINLDE0029", e);
    	  debug(e);
      }
      if (list != null) {
        groups.addAll(list);
      }
    }
    return groups;
  } 

  // ----

  /**
   * Outputs a message to the debug stream
   * @param s java.lang.String message text to output
   */
  public static void debug(String s) { LOG.debug(s); }
  public static void info(String s) { LOG.info(s); }
  public static void warn(String s) { LOG.warn(s); }
  public static void error(String s, Object... args) { LOG.error(s, args); }

  /**
   * Prints the stack trace of a Throwable to the debug stream
   * @param t Throwable object to print
   */
  public static void debug(Throwable t) {
    // The stack trace is rendered to a string so it goes through the same debug logger as the
    // messages.
    java.io.StringWriter sw = new java.io.StringWriter();
    java.io.PrintWriter wr = new java.io.PrintWriter(sw);
    t.printStackTrace(wr);
    debug(sw.toString());
  } // debug

  /**
   * Returns true if debugging is on.
   * @return boolean true if debugging is enabled.
   */
  public static boolean debugEnabled() {
    return LOG.isDebugEnabled();
  } // getDebugEnabled

  // ----

  /** Default constructor does nothing; the object is not initialized.
   * @see #initialize(File)
   */
  public LDAPUserManagerV2() { }

  /**
   * Returns the configured servers for the LDAPUserManager to use.
   */
  public Vector<ConfiguredServer> getConfiguredServers(){
	  return gConfiguredServers;
  }
  
}
