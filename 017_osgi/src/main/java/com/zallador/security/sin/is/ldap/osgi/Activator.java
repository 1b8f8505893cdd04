package com.zallador.security.sin.is.ldap.osgi;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.sin.is.ldap.JNDIManagerIf;
import com.zallador.security.sin.is.ldap.LDAPServerManager;
import com.zallador.security.sin.is.ldap.LDAPServerManagerImpl;
import com.zallador.security.sin.is.ldap.lm.LDAPLoginModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Activator to register LDAPServerManager
 */
public class Activator implements BundleActivator {

	/**
	 * Also used by LDAPConfigManagedServiceFactory, which logs through Activator.LOG.
	 */
	static final Logger LOG = LogMgr.getInstance().getLogger(Activator.class);
	
	/** Fixed PID for LDAP servers - for ManagedServiceFactory with LDAPConfigManagedServiceFactory */
	public static final String LDAP_CONFIGURATION_PID = "com.zallador.security.ldap.server.pid";

	/** LDAP properties PID. Used to get LDAP configuration option. All LDAP servers configured at a single place.
	 * Common for all LDAP servers.
	 */
	public static final String LDAP_PROPERTIES_PID = "com.zallador.security.ldap.pid";

	/**
	 * Registrations are kept so stop() can unregister them; any still null means start() did not
	 * get that far.
	 */
	private ServiceRegistration< ? > shConfigReg;
	private ServiceRegistration< ? > shPropsReg;
	private ServiceRegistration< ? > shServiceReg;
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		//Create LDAPServerManager reference
		LDAPLoginModule.setLdapOSGiServerManager(new LDAPServerManagerImpl());
		
		//Register LDAPServerManager
		shServiceReg = bundleContext.registerService(
				new String[]{JNDIManagerIf.class.getName(), LDAPServerManager.class.getName()}, 
				LDAPLoginModule.getLdapServerManager(), null);

		// Each registration gets its own dictionary, so the two services keep separate service
		// PIDs.
		Dictionary<String, String> props = new Hashtable<String, String>();
		//Register LDAP server configuration handler for updates
		props.put(Constants.SERVICE_PID, LDAP_CONFIGURATION_PID);
		shConfigReg = bundleContext.registerService(
				ManagedServiceFactory.class.getName(),
				new LDAPConfigManagedServiceFactory(), props);

		//Register LDAP properties configuration
		props = new Hashtable<String, String>();
		props.put(Constants.SERVICE_PID, LDAP_PROPERTIES_PID);
		//check ldap properties file in the configuration area. If it is not there then create it with default options
		String confArea = bundleContext.getProperty("osgi.configuration.area");
		// Runs before the options service is registered, so the defaults file is in place when
		// that service is published; any failure is only logged and does not stop startup.
		createDefaultPropertiesFile(confArea);
		shPropsReg = bundleContext.registerService(
				ManagedService.class.getName(),
				new LDAPOptionsManagedService(),
				props);

	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Unregisters in reverse order of registration; the null checks cover a start() that threw
		// partway.
		if (shPropsReg != null) {
			shPropsReg.unregister();
		}
		if (shConfigReg != null) {
			shConfigReg.unregister();
		}
		if (shServiceReg != null) {
			shServiceReg.unregister();
		}
		// The manager is cleared last, after no registered service can reach it.
		LDAPLoginModule.setLdapOSGiServerManager(null);
	}

	/**
	 * confArea must be a URL string ending in a slash, since the folder is appended directly:
	 * "file:/opt/conf/" gives
	 * "file:/opt/conf/com.zallador.platform.config.propsloader/com.zallador.security.ldap.pid.properties".
	 * A null confArea yields "null..." and fails URL parsing, which is logged as SINLDE0007.
	 */
	private void createDefaultPropertiesFile(String confArea) {
		//file name: configuration area + <platform config folder> + pid.properties
		String confFile = confArea + "com.zallador.platform.config.propsloader/" + LDAP_PROPERTIES_PID + ".properties";
		try {
			URL optionsUrl = new URL(confFile);
			// Rebuilding the URI from its parts drops any query or fragment and quotes characters
			// such as spaces, because File(URI) accepts only an absolute hierarchical file URI.
			URI uri = new URI(optionsUrl.getProtocol(), null, optionsUrl
					.getHost(), optionsUrl.getPort(), optionsUrl.getPath(),
					null, null);
			File f = new File(uri);
			if (!f.exists()) {
				LOG.debug("LDAP configuration options file: " + confFile
					+ " does not exist. The file will be created.");
				boolean result = f.createNewFile(); // if file already exists will do nothing 
				if (!result) {
					LOG.info("LDAP configuration options file: " + confFile + " creation failed");
				}
				// The parent folder must already exist; it is not created here, and a missing
				// folder ends in FileNotFoundException, logged as SINLDE0006.
				FileOutputStream fos = new FileOutputStream(f);
				boolean stored = false;
				try {
					Properties p = createDefaultOptions();
					p.store(fos, "Default LDAP connection properties");
					stored = true;
				} finally {
					try {
						fos.close();
					} finally {
						if (!stored) {
							f.delete();
						}
					}
				}
			} else {
				LOG.debug("LDAP configuration options file: " + confFile + " already exists.");
			}
		} catch (FileNotFoundException e) {
			LOG.error("SINLDE0006", new Object[] { confFile });
		} catch (IOException e) {
			LOG.error("SINLDE0007", new Object[] { confFile });
		} catch (URISyntaxException e) {
			LOG.error("SINLDE0008", new Object[] { confFile });
		}
	}
	
	/**
	 * Every default is a string so Properties.store writes each one; empty values are written as
	 * "key=".
	 */
	private Properties createDefaultOptions() {
		Properties p = new Properties();
		p.put("watt.server.ldap.doNotBind", "false");
		p.put("watt.server.ldap.includeOnlyActiveGroups", "true");
		p.put("watt.server.jndi.searchresult.maxlimit", "0");
		p.put("watt.server.ldap.extendedProps", "");
		p.put("watt.server.ldap.retryCount", "1");
		p.put("watt.server.ldap.retryWait", "100");
		p.put("watt.server.ldap.extendedMessages", "false");
		p.put("watt.server.ldap.DNescapeChars", "");
		p.put("watt.server.ldap.DNescapePairs", "");
		p.put("watt.server.ldap.DNstripQuotes", "true");
		p.put("watt.server.ldap.DNescapeURL", "false");
		p.put("watt.server.ldap.ignore.serverCertificateValidity", "false");
		return p;
	}
}
