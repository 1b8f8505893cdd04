/*
 * Wires the LDAP configuration filter into the OSGi framework. start opens a tracker for the
 * LDAPServerManager service and registers a JAASLDAPServersConfigurationFilter that reads the
 * manager through that tracker, and stop undoes both. The tracker is shared with the filter, so it
 * is opened before the filter is registered.
 */
package com.zallador.security.config.filter.jaas.ldap.lm.internal;

import com.zallador.platform.config.store.ConfigurationFilter;
import com.zallador.security.sin.is.ldap.LDAPServerManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

    private static final String JAAS_LDAP_FILTER_PID = "jaas.ldap.server.filter";

    
    private ServiceTracker<LDAPServerManager, LDAPServerManager> ldapServiceTracker;

    private ServiceRegistration<ConfigurationFilter> jaasLDAPFilterServiceReg;

    public void start(BundleContext bc) {
        // A null customizer means the tracker only holds the tracked LDAPServerManager services,
        // and the filter looks one up on each call.
        this.ldapServiceTracker = new ServiceTracker<>(bc, LDAPServerManager.class, null);
        this.ldapServiceTracker.open();

        JAASLDAPServersConfigurationFilter jaasLDAPFilter = new JAASLDAPServersConfigurationFilter(this.ldapServiceTracker);
        Dictionary<String, Object> regProps = new Hashtable<>();
        regProps.put(Constants.SERVICE_RANKING, 100);
        regProps.put(Constants.SERVICE_PID, JAAS_LDAP_FILTER_PID);
        this.jaasLDAPFilterServiceReg = bc.registerService(ConfigurationFilter.class, jaasLDAPFilter, regProps);
    }

    public void stop(BundleContext bc) {
        // The filter is unregistered before the tracker closes, so no call reaches the filter once
        // its tracker stops yielding a manager.
        if (this.jaasLDAPFilterServiceReg != null) {
            this.jaasLDAPFilterServiceReg.unregister();
        }
        if( this.ldapServiceTracker != null )
        {
            this.ldapServiceTracker.close();
        }
    }
    
}
