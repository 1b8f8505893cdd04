/*
 * Pulls inline LDAP server definitions out of JAAS realm configurations as they pass through the
 * configuration store. modifyConfiguration gets the index-grouped module options from
 * Utils.extractLdapServers. It hands each server that has a url to the tracked LDAPServerManager,
 * registers the server's key and trust stores with SecureSocketFactory, and then strips the
 * server's options from the configuration. The tracker comes from the activator, and nothing is
 * done while it yields no manager.
 */
package com.zallador.security.config.filter.jaas.ldap.lm.internal;

import com.zallador.platform.config.store.ConfigurationFilter;
import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.sin.is.ldap.ConfiguredServer;
import com.zallador.security.sin.is.ldap.LDAPServerManager;
import com.zallador.security.sin.is.ldap.SecureSocketFactory;

import java.net.URL;
import java.util.Dictionary;
import java.util.Map;
import java.util.Map.Entry;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JAASLDAPServersConfigurationFilter implements ConfigurationFilter {
    
    private static final Logger LOG = LoggerFactory.getLogger(JAASLDAPServersConfigurationFilter.class);

    /**
     * These option names are removed once a server is extracted; any option not listed here stays
     * in the configuration under its N.option. key.
     */
    private static final String[] LDAP_CONNECTOR_PROPS= { "url",
            "credhandle",
            "prin",
            "cred",
            "timeout",
            "poolmin",
            "poolmax",
            "useaf",
            "dnprefix",
            "dnsuffix",
            "uidprop",
            "userrootdn",
            "usecaching",
            "group",
            "mattr",
            "gidprop",
            "grouprootdn",
            "personobjclass",
            "groupobjclass",
            "memberinfoingroups",
            "keystorePassword",
            "keystoreType",
            "keystoreUrl",
            "keyPassword",
            "keyAlias",
            "truststorePassword",
            "truststoreType",
            "truststoreUrl",
            "noPrinIsAnonymous",
            "recursiveSearchDepth" };
    

    private final ServiceTracker<LDAPServerManager, LDAPServerManager> ldapServiceTracker;

    public JAASLDAPServersConfigurationFilter(ServiceTracker<LDAPServerManager, LDAPServerManager> ldapServiceTracker) {
        this.ldapServiceTracker = ldapServiceTracker;
    }

    @Override
    public void modifyConfiguration(Map<String, Object> config) {
        LDAPServerManager ldapService = ldapServiceTracker.getService();
        // With no manager the configuration passes through unchanged, LDAP options included.
        if (ldapService == null) {
            LOG.debug("LDAPServerManager service is not available, skipping configuration update");
            return;
        }
        Map<Integer,Dictionary<String,Object>> ldaps = Utils.extractLdapServers(config);
        for( Entry<Integer,Dictionary<String,Object>> e : ldaps.entrySet() )
        {
            Object serverName = e.getValue().get("alias");
            String configName = Utils.configToString( config );
            // An entry without a url is logged as a reference to a server, and its options are
            // left in place.
            if( e.getValue().get("url") == null )
            {
                LOG.debug("Discovered LDAP server reference to {} in {}. Skipping filtration.", serverName, configName);
                continue;
            }
            
   
            LOG.debug("Extracting LDAP server {} from {}",serverName, configName);
            ConfiguredServer server = new ConfiguredServer();
            server.setFromData( e.getValue());
            // The server goes to the manager before its stores are registered and before options
            // are removed. Removing keys from config does not affect e.getValue(), which is a
            // separate Hashtable built by Utils.
            ldapService.updateConfiguredServer(server);
            extractStores( e.getValue() );
            int index = e.getKey();
            
            for( String prop : LDAP_CONNECTOR_PROPS )
            {
                // For example, index 3 and prop url give the key 3.option.url, the same form that
                // Utils.extractLdapServers parsed.
                String originalName = index + "." + Utils.JAAS_MODULE_OPTION +  "." + prop;
                
                LOG.trace("Removing {} from {}", originalName, configName);
                config.remove( originalName );
            }
        }

    }

    /**
     * Registers each store under the server url, only when that store's URL option is set. A
     * failure in one store, such as a malformed URL, is logged and does not stop the other store
     * or the filtering.
     */
    private static void extractStores( Dictionary<String,Object> config )
    {
        if( config.get("keystoreUrl") != null )
        {
            try {
               
                SecureSocketFactory.addKeyStore(getString(config,"url"),new URL( getString(config,"keystoreUrl")), getString(config,"keystorePassword"), getString(config,"keystoreType"), getString(config,"keyAlias"), getString(config,"keyPassword") );
            } catch (Exception e) {
                LOG.error(LogMessageReader.getUnlocalizedMessage("SINLDE0060"),e);
            }
        }
        if( config.get( "truststoreUrl") != null)
        {
            try {
                SecureSocketFactory.addTrustStore(getString(config,"url"),new URL( getString(config,"truststoreUrl")), getString(config,"truststorePassword"), getString(config,"truststoreType") );
            } catch (Exception e) {
                LOG.error(LogMessageReader.getUnlocalizedMessage("SINLDE0061"),e);
            }
        }
    }

    /**
     * Returns the trimmed value when it is a String. It returns null for a missing value, a
     * non-String, or a value that is blank after trimming, so "  " gives null.
     */
    private static String getString( Dictionary<String,Object> props, String name )
    {
        Object val = props.get( name );
        if( !( val instanceof String ))
            return null;
        String str = ((String) val).trim();
        if( str.isEmpty() )
            return null;
        return str;
    }
}
