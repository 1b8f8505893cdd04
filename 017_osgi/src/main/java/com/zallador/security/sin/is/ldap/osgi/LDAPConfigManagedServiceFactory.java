/*
 * Turns each Config Admin factory configuration into a ConfiguredServer held by the LDAP server
 * manager that LDAPLoginModule exposes. updated either refreshes the server already recorded for a
 * pid or adds a new one and registers its key and trust stores with SecureSocketFactory under the
 * server url; deleted removes the server and those stores. pidToAlias links each pid to its
 * server's alias so later calls can find it. Both methods lock on Activator.class, so updates and
 * deletions run one at a time.
 */
package com.zallador.security.sin.is.ldap.osgi;

import com.zallador.security.sin.is.ldap.ConfiguredServer;
import com.zallador.security.sin.is.ldap.SecureSocketFactory;
import com.zallador.security.sin.is.ldap.lm.LDAPLoginModule;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Handles LDAP server configuration changes
 */
class LDAPConfigManagedServiceFactory implements ManagedServiceFactory {

	/**
	 * Pid to alias of the server built from that pid's configuration; filled at the end of updated
	 * and emptied per pid in deleted.
	 */
	Map< String, String > pidToAlias = new Hashtable< String, String >();
	
	@Override
	public String getName() {
		return "LDAP Service";
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void updated(String pid, Dictionary config)
			throws ConfigurationException {
		synchronized (Activator.class) {
			// A null configuration does nothing: no server is added, changed or removed.
			if (config != null) {
				String enabled = (String) config.get("enabled");
				// Returns before any lookup, so a disabled configuration neither adds a server nor
				// touches one already recorded for this pid.
				if (enabled != null && "false".equalsIgnoreCase(enabled)) {
					Activator.LOG.info("Found enabled=false in configuration for pid " + pid + ". Skipping server");
					return;
				}
				String url = (String) config.get("url");
				if (url == null) {
					throw new ConfigurationException("url", "url is missing in configuration!");
				}
				String alias = (String) config.get("alias");
				if (alias == null) {
					config.put("alias", url);
				}
				// check if there is a configured server for that pid (alias)
				ConfiguredServer csUpdated = null; 
				// An existing server is found through the alias recorded for this pid; if the
				// manager no longer holds it, the code falls through and adds a fresh server.
				String pidAlias = pidToAlias.get(pid);
				if (pidAlias != null) {
					ConfiguredServer cs = LDAPLoginModule.getLdapServerManager().getConfiguredServer(pidAlias);
					if (cs != null) {
						cs.setFromData(config);
						LDAPLoginModule.getLdapServerManager().updateConfiguredServer(cs);
						csUpdated = cs;
					}
				}
				// Key and trust stores are loaded only when a server is newly added; updating an
				// existing server leaves its stores as they were.
				if (csUpdated == null) {
					csUpdated = new ConfiguredServer();
					csUpdated.setFromData(config);
					LDAPLoginModule.getLdapServerManager().addConfiguredServer(csUpdated);
					//Load key and trust stores from the configuration, if any
			        URL storeUrl = null;
			        String storePassword = null;
			        String storeType = null;
			        String keyPassword = null;
			        String keyAlias = null;
			        
			        // Passwords may arrive as char[] or String and are turned into Strings; an
			        // empty keystore password stays null.
			        if (config.get("keystorePassword") != null && !"".equals(config.get("keystorePassword")) ) {
			        	if (config.get("keystorePassword") instanceof char[]) {
			        		storePassword = String.valueOf((char[])config.get("keystorePassword"));
			        	}	
			        	else {
			        		storePassword = (String)config.get("keystorePassword");
			        	}
			        }
			        
			        if (config.get("keystoreType") != null) {
			        	storeType = (String)config.get("keystoreType");
			        }		        
			        
			        if (config.get("keyAlias") != null) {
			        	keyAlias = (String)config.get("keyAlias");
			        }
			        
			        if (config.get("keyPassword") != null) {
			        	if (config.get("keyPassword") instanceof char[]) {
			        		keyPassword = String.valueOf((char[])config.get("keyPassword"));
			        	}
			        	else {
			        		keyPassword = (String)config.get("keyPassword");
			        	}
			        }        
			        
			        if (config.get("keystoreUrl") != null) {
			        	try {
				            storeUrl = new URL((String)config.get("keystoreUrl"));
				            SecureSocketFactory.addKeyStore((String)config.get("url"), storeUrl, storePassword, storeType, keyAlias, keyPassword);
				        }
				        catch(Exception exc) {
				            if(Activator.LOG.isDebugEnabled()) {
				                Activator.LOG.debug("LDAP keystore load error: " + exc.getMessage());
				            }
				        }
			        }  
			        // reset
			        storeUrl = null;
			        storePassword = null;
			        storeType = null;
			        
			        if (config.get("truststorePassword") != null && !"".equals(String.valueOf(config.get("truststorePassword")))) {
			        	if (config.get("truststorePassword") instanceof char[]) {
			        		storePassword = String.valueOf((char[])config.get("truststorePassword"));
			        	}
			        	else {
			        		storePassword = (String)config.get("truststorePassword");
			        	}
			        }        

			        if (config.get("truststoreType") != null) {
			        	storeType = (String)config.get("truststoreType");
			        }  
			               
			        if (config.get("truststoreUrl") != null) {
			        	try {
				            storeUrl = new URL((String)config.get("truststoreUrl"));
				            SecureSocketFactory.addTrustStore((String)config.get("url"), storeUrl, storePassword, storeType);
				        }
				        catch(Exception exc) {
				            if(Activator.LOG.isDebugEnabled()) {
				                Activator.LOG.debug("LDAP truststore load error: " + exc.getMessage());
				            }
				        }
			        }
				}
				// The alias is read back from the server, so it matches what setFromData stored,
				// including the url fallback.
				pidToAlias.put(pid, csUpdated.getAlias());
			}
		}
	}

	@Override
	public void deleted(String pid) {
		synchronized (Activator.class) {
			//remove configuration from LDAP manager
			String alias = pidToAlias.remove(pid);
			ConfiguredServer server = LDAPLoginModule.getLdapServerManager().getConfiguredServer(alias);
			if (server != null) {
				// Remove keystore/truststore associated with server (if any).
				String url = server.getURL();
				// Stores are dropped under the server's URL, the same key updated used when adding
				// them.
				SecureSocketFactory.removeKeyStore(url);
				SecureSocketFactory.removeTrustStore(url);				
				LDAPLoginModule.getLdapServerManager().removeConfiguredServer(server);
			}
		}
	}
}
