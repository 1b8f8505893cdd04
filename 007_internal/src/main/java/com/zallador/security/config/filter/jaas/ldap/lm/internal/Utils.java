/*
 * Helpers that read JAAS realm configurations laid out as numbered keys such as 2.module and
 * 2.option.url. extractLdapServers groups each index's option values into a dictionary and keeps
 * only the indexes whose module is LDAPLoginModule. configToString names a configuration for log
 * messages.
 */
package com.zallador.security.config.filter.jaas.ldap.lm.internal;

import com.zallador.security.sin.is.ldap.lm.LDAPLoginModule;

import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;

public class Utils {

    public static final String JAAS_REALM_PID = "com.zallador.jaas.realm.pid";

    public static final String JAAS_MODULE_NAME = "module";

    public static final String JAAS_MODULE_OPTION = "option";
    
    /**
     * Splits a key into a leading decimal index and the rest, so 12.option.url gives 12 and
     * option.url; keys without a digit prefix and a dot do not match.
     */
    private static Pattern KEY_SPLIT = Pattern.compile("([0-9]+)\\.(.+)");
   
    private Utils() {
    }

    public static String configToString( Map<String,Object> config )
    {
        Object pid = config.get(Constants.SERVICE_PID);
        Object factPid = config.get(ConfigurationAdmin.SERVICE_FACTORYPID);
        // Factory configurations are shown as factoryPid:pid, and others by their pid alone.
        return factPid != null ? factPid + ":" + pid : pid.toString();
    }
    
   
    
    public static Map<Integer,Dictionary<String,Object>> extractLdapServers(Map<String, Object> props) {
        // Only factory configurations of the JAAS realm PID are parsed; any other configuration
        // yields an empty, immutable map, so callers change nothing.
        if (!JAAS_REALM_PID.equals(props.get(ConfigurationAdmin.SERVICE_FACTORYPID))) {
            return Collections.emptyMap();
        }
        
        
        Set<Integer> ldapModules = new HashSet<>();
        Map<Integer,Dictionary<String,Object>> moduleOptions = new HashMap<>();
        for( String key : props.keySet() )
        {
            Object val = props.get( key );
            Matcher match = KEY_SPLIT.matcher( key );
            if( !match.matches() )
                continue;
            
            int index = Integer.parseInt(match.group(1));
            // A dictionary is made for every index seen, including non-LDAP modules, and the extra
            // ones are pruned at the end.
            Dictionary<String,Object> server = moduleOptions.get(index);
            if( server == null )
            {
                server = new Hashtable<String,Object>();
                moduleOptions.put(index, server);
            }
            String entryKey = match.group(2);
            if( JAAS_MODULE_NAME.equals(entryKey))
            {
                if( LDAPLoginModule.class.getName().equals( val ))
                {
                    ldapModules.add(index);
                }
            }
            else if( "flag".endsWith( entryKey ))
            {
                continue;
            }
            else if( entryKey.startsWith(JAAS_MODULE_OPTION))
            {
                // Strips the option prefix and its dot, so option.url is stored as url.
                String optionKey = entryKey.substring( JAAS_MODULE_OPTION.length()+1);
                
               server.put( optionKey, val );                
            }
        }
        // keep only the indexes whose module is the LDAP login module
        moduleOptions.keySet().retainAll( ldapModules );
        return moduleOptions;

    }
    
    
}
