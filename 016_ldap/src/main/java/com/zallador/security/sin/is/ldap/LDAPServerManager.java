package com.zallador.security.sin.is.ldap;

import java.util.Vector;

public interface LDAPServerManager {
    
    public ConfiguredServer getConfiguredServer(String alias);
    /**
     * Add a configured server
     * @param cs The configuration to add
     * @return the assigned priority
     */
    public int addConfiguredServer(ConfiguredServer cs);
    
    /**
     * Delete a configured server
     * @param cs The configuration to delete
     * @return true if the configuration is removed
     */
    public boolean removeConfiguredServer(ConfiguredServer cs);
    
    /**
     * Update a configured server
     * @param cs The configuration to update
     * @return the assigned priority for the configuration
     */
    public int updateConfiguredServer(ConfiguredServer cs);
    
    /**
     * Query the list of configured servers
     * @return a Vector containing the configured servers aka ConfiguredServer entries
     */
    public Vector<ConfiguredServer> getConfiguredServers();
    
    /**
     * Increase priority of a configured server
     * @param prio the position of the server in the current configuration
     */
    public void increasePriority(int prio);
    
    /**
     * Decrease priority of a configured server
     * @param prio the position of the server in the current configuration
     */
    public void decreasePriority(int prio);

}
