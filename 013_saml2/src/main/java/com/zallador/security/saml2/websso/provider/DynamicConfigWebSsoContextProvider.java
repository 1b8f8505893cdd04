package com.zallador.security.saml2.websso.provider;

import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;
import com.zallador.security.saml2.websso.WebSsoConfigContextFactory;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Configuration admin based implementation of <code>WebSsoContextProvider</code>.
 * Provides <code>WebSsoConfigContext</code> based on the configuration admin dictionary under the PID specified by configurable parameter <code>WEBSSO_CONFIG_PID</code>.
 * 
 * config-admin provider is allowing waiting for the configuration to be available in case if that one is not resolved. 
 * That ensures robust behavior, when 
 * the configuration is not explicitly set by others, but it is created by ConfigAdmin automatically.
 * The automatically created configuration has no properties set and it may be updated later. 
 * In such case this method waits for a configured amount of time till Configuration Admin starts provide it.
 */

public class DynamicConfigWebSsoContextProvider implements WebSsoContextProvider {
    /* logger */
    private static Logger log = LoggerFactory
            .getLogger(DynamicConfigWebSsoContextProvider.class);

    /**
     * webSSO provider parameter referencing Configuration Admin configuration pid.
     */
    public static final String WEBSSO_CONFIG_PID = "webssoConfigPid";

    /**
     * webSSO provider parameter containing the maximum timeout in 
     * case if configuration returned by ConfigurationAdmin is empty. This can happen when the configuration was created automatically By ConfigAdmin,
     * but the config file doesn't exist yet.
     */
    public static final String WEBSSO_CONFIG_TIMEOUT = "webssoConfigTimeout";

    /**
     * Default ConfigurationAdmin timeout is 0. That means no waiting happens.
     */
    public static final int DEFAULT_CONFIG_TIMEOUT = 0;

    /**
     * This is the configuration PID. It is null until the constructor or setParameters sets it,
     * and getWebSsoConfigContext rejects null.
     */
    private String pid;

    /**
     * Milliseconds to wait for an empty configuration to be filled. 0 means the configuration is
     * read once without waiting.
     */
    private int initTimeout;

    public DynamicConfigWebSsoContextProvider() {
        this(null);
    }

    public DynamicConfigWebSsoContextProvider(String pid) {
        this(pid, DEFAULT_CONFIG_TIMEOUT);
    }

    public DynamicConfigWebSsoContextProvider(String pid, int initTimeout) {
        this.pid = pid;
        this.initTimeout = initTimeout;
    }

    @Override
    public WebSsoConfigContext getWebSsoConfigContext()
            throws SamlSsoConfigException {
        if (null == pid) {
            throw new SamlSsoConfigException(WEBSSO_CONFIG_PID
                    + " parameter must be set.");
        }
        log.debug("Getting Dynamic Configuration using PID: {} and timeout: {}", pid, initTimeout);
        Map<String, Object> dynamicConfiguration = getDynamicConfiguration();
        // A null map means Configuration Admin held no properties for the PID, even after any
        // wait.
        if (dynamicConfiguration == null) {
            log.error("SINSOE0008");
            throw new SamlSsoConfigException(
                    "Cannot get dynamic configuration");
        }
        log.debug("Creating Web SSO ConfigContext using properties: {}", dynamicConfiguration.keySet());
        return WebSsoConfigContextFactory
                .createWebSsoConfigContext(dynamicConfiguration);
    }

    /**
     * Provides properties for <code>WebSsoContextProvider</code>.
     * <code>DynamicConfigWebSsoContextProvider</code> expects map to
     * have <code>webssoConfigPid</code> parameter. Failure to set or precense of null value will result in exception.
     * Additionally parameter <code>webssoConfigTimeout</code> may be set to configure timeout for the config admin service.
     * Failure to set <code>webssoConfigTimeout</code> will result in default value of 0.
     */
    @Override
    public void setParameters(Map<String, String> parameters) {
        // The PID is assigned before the check, so a missing key replaces a PID given to the
        // constructor with null before the exception is thrown.
        this.pid = parameters.get(WEBSSO_CONFIG_PID);

        if (null == pid) {
            throw new IllegalArgumentException(WEBSSO_CONFIG_PID
                    + " parameter must be set");
        }
        
        String configTimeout=parameters.get(WEBSSO_CONFIG_TIMEOUT);
        if (configTimeout!=null)
            try {
                // An unparsable value keeps the timeout set by the constructor or by an earlier
                // call.
                this.initTimeout = Integer.parseInt(configTimeout);
            } catch (NumberFormatException e) {
                // initTimeout is not set to incorrect parameter, keeping the current value instead
                log.warn(LogMessageReader.getUnlocalizedMessage("SINSOW0018", 
                        new Object[] { configTimeout }));
            }
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
    }

    Map<String, Object> getDynamicConfiguration()
            throws SamlSsoConfigException {

        // This is the bundle holding this class, not the web application bundle. It is null when
        // the class was not loaded by an OSGi framework.
        Bundle bundle = FrameworkUtil
                .getBundle(DynamicConfigWebSsoContextProvider.class);
        if (bundle == null) {

            throw new SamlSsoConfigException("The OSGi bundle is not avaialble");
        }
        BundleContext bc = bundle.getBundleContext();
        ServiceReference<ConfigurationAdmin> configAdminRef = bc
                .getServiceReference(ConfigurationAdmin.class);
        if (configAdminRef != null) {
            ConfigurationAdmin configAdmin = bc.getService(configAdminRef);
            try {
            if (configAdmin != null) {
                Dictionary<String, Object> dict = null;
                try {
                    // getConfiguration creates the configuration if it does not exist. Its
                    // properties stay null until it is first updated.
                    dict = configAdmin.getConfiguration(pid).getProperties();
                } catch (IOException e) {
                    log.error("SINSOE0009", e);
                    throw new SamlSsoConfigException("IO error", e);
                }
                // If ConfigurationAdmin has no configuration under pid,
                // this is the case of lazily initialized service. The provider registers
                // configuration listener and waits the given timeout for the configuration to be updated.

                if (dict==null && initTimeout != 0) {

                    // A fresh monitor is made on each call and shared only with the listener
                    // registered below, so a notify wakes only this caller.
                    Object semaphore = new Object();

                    Dictionary<String, String> props = new Hashtable<String, String>();
                    props.put(org.osgi.framework.Constants.SERVICE_PID, pid);
                    ServiceRegistration<ConfigurationListener> configListenerRef = bc
                            .registerService(ConfigurationListener.class,
                                    new DynamicConfigurationListener(pid,
                                            semaphore), props);
                    log.debug("Registers {} waiting for configuration updates", ConfigurationListener.class.getName());
                    try {
                        // need to get configuration again in case for the case,
                        // when the update was fired before registering the service
                        dict = configAdmin.getConfiguration(pid).getProperties();

                        if (dict != null) {
                            log.debug("Update was fired before the service was registered, no need to wait.");
                            // no need to wait
                            return convertDictToMap(dict);
                        } else {
                            // An update arriving between the re-read above and this wait sends a
                            // notify nobody hears. The wait then runs the full timeout, and the
                            // second read below still picks the update up.
                            synchronized (semaphore) {
                                try {
                                    log.debug("Start to wait for updates {} milliseonds", initTimeout);
                                    // wait for the condition limit to be fired
                                    // when initTimeout expires we
                                    // just continue as we have no
                                    // configuration set.
                                    semaphore.wait(initTimeout);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                            }

                            // second try to get the properties
                            dict = configAdmin.getConfiguration(pid)
                                    .getProperties();
                            // The properties may still be null after the wait. The resulting null
                            // map makes getWebSsoConfigContext throw.
                            return convertDictToMap(dict);
                        }
                    } catch (IOException e) {
                        log.error("SINSOE0010", e);
                        throw new SamlSsoConfigException("IO error", e);
                    } finally {
                        if (configListenerRef != null) {
                            // The listener is unregistered on every path, so it never outlives
                            // this call.
                            configListenerRef.unregister();
                        }
                    }

                }
                // Also reached with null properties when the timeout is 0, and null is then
                // returned.
                log.debug("Gets dynamic configuration without waitnig");
                // no way to wait for configuration avaialble
                return convertDictToMap(dict);
            }
            } finally {
                bc.ungetService(configAdminRef);
            }

        }
        log.error("SINSOE0011");
        throw new SamlSsoConfigException(
                "Configuration Admin service is not available");

    }

    /**
     * Returns a shallow copy in a new map. A null dictionary gives null.
     */
    static Map<String, Object> convertDictToMap(Dictionary<String, Object> dict) {
        if (dict == null) {
            return null;
        }
        Enumeration<String> keys = dict.keys();
        Map<String, Object> map = new Hashtable<String, Object>();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            map.put(key, dict.get(key));
        }

        return map;
    }

    static class DynamicConfigurationListener implements ConfigurationListener {

        private String pid;

        private final Object semaphore;

        public DynamicConfigurationListener(String pid, Object semaphore) {
            this.pid = pid;
            this.semaphore = semaphore;
        }

        @Override
        public void configurationEvent(ConfigurationEvent event) {
            // Only updates to this PID wake the waiter. Deletions and events for other PIDs are
            // ignored.
            if (ConfigurationEvent.CM_UPDATED == event.getType()) {
                if (pid.equals(event.getPid())) {
                    synchronized (semaphore) {
                        semaphore.notify();
                    }
                }
            }
        }

    }
}
