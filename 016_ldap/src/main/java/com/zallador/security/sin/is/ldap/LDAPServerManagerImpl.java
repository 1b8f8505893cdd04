/*
 * Implements both the directory-access and the server-management interfaces by forwarding each
 * call to one LDAPUserManagerV2 instance. The constructor reuses the instance returned by
 * LDAPUserManagerV2.getInstance(), creating a new one only when that returns null, and then
 * initializes it. After shutdown the reference is cleared. Every later call made through getJNDI
 * then throws a RuntimeException, so the object cannot be reused.
 */
package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class LDAPServerManagerImpl implements JNDIManagerIf, LDAPServerManager {

    private static final Logger LOG = LogMgr.getInstance().getLogger(LDAPServerManagerImpl.class);
    private LDAPUserManagerV2 jndi;
    
    public LDAPServerManagerImpl() {
        this.jndi = LDAPUserManagerV2.getInstance();
        if(jndi == null) {
            this.jndi = new LDAPUserManagerV2();
        }
        // Passes no configuration file, and the boolean result is ignored, so a failed
        // initialization does not stop construction.
        initialize( null);
    }
       
    @Override
    public boolean initialize(final File confFile) {
        return getJNDI().initialize(confFile);
    }
    
    @Override
    public void shutdown() {
        jndi.shutdown();
        // Clearing the reference makes each later forwarded call fail in getJNDI instead of
        // reaching a shut-down manager.
        jndi = null;
    }
    
    /**
     * Logs and throws on use after shutdown; all forwarding methods except shutdown go through
     * here.
     */
    private LDAPUserManagerV2 getJNDI() {
        if( jndi == null) {
            LOG.error("SINLDE0000");
            throw new RuntimeException("Usage of service after shutdown!");
        } else {
            return jndi;
        }
    }

    /**
     * The return types of the lookups narrow those declared by the interface, to LUser, LGroup and
     * a String-to-String map.
     */
    @Override
    public LUser getUser(final String name, final String specificServerAlias) {
        return getJNDI().getUser(name, specificServerAlias);
    }

    @Override
    public LUser getUser(final String name, final String specificServerAlias, final String ldappwd) {
        return getJNDI().getUser(name, specificServerAlias, ldappwd);
    }
    
    @Override
    public LUser getUser(final String uid, final String name, final String specificServerAlias,
            final String password, final boolean createUserBinaryProps,
            final int maxBinaryPropLength) {
          return getJNDI().getUser(uid, name, specificServerAlias, password,
                  createUserBinaryProps, maxBinaryPropLength);
          
      }
          

    @Override
    public Enumeration<User> listUsers() {
        return getJNDI().listUsers();
    }

    @Override
    public LGroup getGroup(final String name) {
        return getJNDI().getGroup(name);
    }

    @Override
    public Iterator<LGroup> listGroups() {
        return getJNDI().listGroups();
    }

    @Override
    public DirContext getDirContext() {
        return getJNDI().getDirContext();
    }

    @Override
    public Map<String,String> getConfiguration() {
        return getJNDI().getConfiguration();
    }

    @Override
    public Collection<LGroup> searchGroups(final String regexp) {
        return getJNDI().searchGroups(regexp);
    }
    
    @Override
    public Collection<LGroup> searchGroups(final String regexp, final String ldappid, final String ldappwd) {
        return getJNDI().searchGroups(regexp, ldappid, ldappwd);
    }

    @Override
    public int addConfiguredServer(final ConfiguredServer cs) {
        return getJNDI().addConfiguredServer(cs);
    }
    
    @Override
    public boolean removeConfiguredServer(final ConfiguredServer cs) {
        // Removal maps to the underlying delete operation, whose boolean result is returned
        // unchanged.
        return getJNDI().deleteConfiguredServer(cs);
    }
    
    @Override
    public int updateConfiguredServer(final ConfiguredServer cs) {
        return getJNDI().updateConfiguredServer(cs);
    }
    
    @Override
    public Vector<ConfiguredServer> getConfiguredServers() {
        return getJNDI().getConfiguredServers();
    }
    
    @Override
    public ConfiguredServer getConfiguredServer(final String alias) {
        return getJNDI().getConfiguredServer(alias);
    }
    
    @Override
    public void increasePriority(final int prio) {
        // The argument is a position in the current server list, passed through unchecked; any
        // range handling is left to the underlying manager.
        getJNDI().increasePriority(prio);
    }
    
    @Override
    public void decreasePriority(final int prio) {
        getJNDI().decreasePriority(prio);
    }
}
