/*
 * Declares the directory-access operations. These cover the lifecycle (initialize from a
 * configuration file, then shutdown), user lookup by name and server alias with optional password
 * or binary-property options, and group lookup, listing and regular-expression search. It also
 * gives access to the underlying DirContext and the configuration map.
 */
package com.zallador.security.sin.is.ldap;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.naming.directory.DirContext;

public interface JNDIManagerIf {
    
    public boolean initialize(final File confFile);
    
    public void shutdown();

    public User getUser(final String name, final String specificServerAlias);
    
    public User getUser(final String uid, final String name, final String specificServerAlias,
            final String password,
            final boolean createUserBinaryProps, final int maxBinaryPropLength);
    
    public User getUser(final String name, final String specificServerAlias, final String ldappwd);

    public Enumeration<User> listUsers();

    public Group getGroup(final String name);

    public Iterator<LGroup> listGroups();

    public DirContext getDirContext();

    public Map<?, ?> getConfiguration();

    public Collection<LGroup> searchGroups(String regexp);
    
    public Collection<LGroup> searchGroups(String regexp, String ldappid, String ldappwd);
    
}
