/*
 * Holds the login context entries of one JAAS configuration file in memory and lets callers list
 * names, look up, add or replace and remove entries, then write the whole set back with
 * saveConfiguration. The constructor loads the file through JaasConfigUtil before the object is
 * handed out. Every operation except close runs under one private lock and first checks the closed
 * flag. close returns the file path to the creating factory so a new modifier for that file can be
 * made, and finalize calls close as a fallback. Changes stay in memory until saveConfiguration
 * runs.
 */
package com.zallador.security.sin.jaas.manager;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.sin.jaas.service.SAGJaasModifierService;
import com.zallador.security.sin.jaas.util.JaasConfigException;
import com.zallador.security.sin.jaas.util.JaasConfigUtil;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of SAGJaasModifierService.
 * 
 *
 */
public class SAGJaasModifier implements SAGJaasModifierService {

	/**
	 * A load failure here is logged and thrown, so the factory frees the path again and no empty
	 * modifier can save over the file.
	 */
	private static Logger logger = LogMgr.getInstance().getLogger(SAGJaasModifier.class);

	/**
	 * Replaced by the canonical path during loading, so saving and the factory release both use
	 * the canonical form.
	 */
	private String jaasFilePath = null;
	private File jaasFile = null;

	/**
	 * Insertion-ordered, so entries are written back in the order they were read or added; loading
	 * replaces this set wholesale. Whether two entries count as the same depends on
	 * SAGLoginContextEntry's equals and hashCode.
	 */
	private LinkedHashSet<SAGLoginContextEntry> sagLoginContextEntries = new LinkedHashSet<SAGLoginContextEntry>();

	private SAGJaasModifierFactory factory = null;

	/**
	 * Once set to true it is never reset; read and written only under lock.
	 */
	private Boolean flagClosed = false;

	/**
	 * Private monitor that serializes every access to the entry set and the closed flag.
	 */
	private final Object lock = new Object();

	/**
	 * Constructor of SAGJaasModifier.
	 * @param jaasConfigFilePath : jaas config file path
	 * @param factory : SAGJaasModifierFactory
	 * @throws JaasConfigException if the file cannot be found, read or parsed
	 */
	public SAGJaasModifier(String jaasConfigFilePath, SAGJaasModifierFactory factory) throws JaasConfigException {
		this.factory = factory;
		this.jaasFilePath = jaasConfigFilePath;

		try {
			// On failure the exception propagates, which makes the factory's catch block remove
			// the path it reserved for this instance.
			this.loadJaasConfigurations();
		} catch (JaasConfigException e) {
			logger.error("SINJCE0000");
			throw e;
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public Set<String> getLoginContextsName() throws JaasConfigException {
		// A fresh set is built on each call, so callers can change it without touching the
		// entries; entries sharing a name collapse into one name.
		Set<String> lcNames = new HashSet<String>();

		synchronized (lock) {
			if (flagClosed) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempt to manipulate closed file.");
				}
				// An unchecked exception, so callers catching only JaasConfigException will not
				// catch use after close.
				throw new RuntimeException("The configuration file you are trying to access is already released.");
			}
			try {
				if (!sagLoginContextEntries.isEmpty()) {
					for (SAGLoginContextEntry lcEntry : sagLoginContextEntries) {
						boolean result = lcNames.add(lcEntry.getName());
						if (result) {
							if (logger.isDebugEnabled())
								logger.debug("LoginContext name: " + lcEntry.getName() + " added to set.");
						} else {
							if (logger.isDebugEnabled())
								logger.debug("LoginContext name: " + lcEntry.getName() + " already present.");
						}
					}
				}
			} catch (Exception e) {
				throw new JaasConfigException("Error while getting login context names", e);
			}
			return lcNames;
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public SAGLoginContextEntry getLoginContext(String loginContextName) throws JaasConfigException {
		synchronized (lock) {
			if (flagClosed) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempt to manipulate closed file.");
				}
				throw new RuntimeException("The configuration file you are trying to access is already released.");
			}
			// A null or empty name returns null without scanning, the same result as a name that
			// is not found.
			if (loginContextName == null || loginContextName.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("LoginContext name is null or empty.");
				}
				return null;
			}

			try {
				if (!sagLoginContextEntries.isEmpty()) {
					for (SAGLoginContextEntry lcEntry : sagLoginContextEntries) {
						// Exact, case-sensitive name match; the first match is returned as the
						// object held in the set, not a copy.
						if (lcEntry.getName().equals(loginContextName)) {
							if (logger.isDebugEnabled()) {
								logger.debug("LoginContext with name: " + loginContextName + " found.");
							}
							return (lcEntry);
						}
					}
				}
			} catch (Exception e) {
				throw new JaasConfigException("Error while getting login context: " + loginContextName, e);
			}
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean setLoginContext(SAGLoginContextEntry loginContextEntry) throws JaasConfigException {
		synchronized (lock) {
			if (flagClosed) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempt to manipulate closed file.");
				}
				throw new RuntimeException("The configuration file you are trying to access is already released.");
			}

			// An entry with no login modules is rejected before the set is touched.
			if (loginContextEntry.getModules().size() <= 0) {
				throw new JaasConfigException("At least one login module should be added to the login context to be valid");
			} else {
				try {
					// add returns false when an equal entry is already present; the old one is
					// then removed and the new object added, which moves it to the end of the
					// order, e.g. A, B, C becomes A, C, B when B is replaced.
					boolean result = sagLoginContextEntries.add(loginContextEntry);
					if (result) {
						if (logger.isDebugEnabled()) {
							logger.debug("Element added successfully with name: " + loginContextEntry.getName());
						}
						return true;
					} else {
						if (logger.isDebugEnabled())
							logger.debug(
									"Element with name: " + loginContextEntry.getName() + " already exists. Will be overwritten.");
						sagLoginContextEntries.remove(loginContextEntry);
						return sagLoginContextEntries.add(loginContextEntry);
					}
				} catch (Exception e) {
					throw new JaasConfigException("Error during adding/ edit of login context. ", e);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean removeLoginContext(String loginContextName) throws JaasConfigException {
		synchronized (lock) {
			if (flagClosed) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempt to manipulate closed file.");
				}
				throw new RuntimeException("The configuration file you are trying to access is already released.");
			}
			boolean result = false;
			if (loginContextName == null || loginContextName.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("LoginContext name is null or empty.");
				}
				return result;
			}

			try {
				if (!sagLoginContextEntries.isEmpty()) {
					for (SAGLoginContextEntry lcEntry : sagLoginContextEntries) {
						if (lcEntry.getName().equals(loginContextName)) {
							// Returning right after a successful remove stops the loop, so
							// iteration does not continue over a set that was just modified.
							result = sagLoginContextEntries.remove(lcEntry);
							if (result) {
								if (logger.isDebugEnabled())
									logger.debug("LoginContext name: " + lcEntry.getName() + " removed.");
								return result;
							} else {
								if (logger.isDebugEnabled())
									logger.debug("LoginContext name: " + lcEntry.getName() + " remove failed.");
							}
						}
					}
				}
			} catch (Exception e) {
				throw new JaasConfigException("Error during removing login context. " + loginContextName, e);
			}
			return result;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void saveConfiguration() throws JaasConfigException {
		synchronized (lock) {
			if (flagClosed) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempt to manipulate closed file.");
				}
				throw new RuntimeException("The configuration file you are trying to access is already released.");
			}
			try {

				// Writes the complete in-memory set to the canonical path; any failure is wrapped
				// in JaasConfigException.
				JaasConfigUtil.storeSAGLoginContextEntries(sagLoginContextEntries, jaasFilePath);

			} catch (Exception e) {
				throw new JaasConfigException("Error occured while saving configuration. ", e);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void close() {
		if (logger.isDebugEnabled())
			logger.debug("close(): " + this.jaasFilePath);
		synchronized (lock) {
		// A second close does nothing, so the factory release runs at most once per instance.
		if (!flagClosed) {
			this.factory.release(jaasFilePath);
			flagClosed = true;
			if (logger.isDebugEnabled())
				logger.debug("flagClosed set to true. Released " + this.jaasFilePath);

		}
		}
	}

	@Override
	protected void finalize() {
		if (logger.isDebugEnabled())
			logger.debug("finalize method called");
		// Fallback for modifiers that are garbage collected without an explicit close, so their
		// path does not stay reserved in the factory.
		this.close();
	}

	private List<SAGLoginContextEntry> loadJaasConfigurations() throws JaasConfigException {
		List<SAGLoginContextEntry> loginContextEntries = new ArrayList<SAGLoginContextEntry>();
		try {
			// Resolution and reading are done by JaasConfigUtil; any failure here is wrapped so
			// the constructor can log it and rethrow.
			jaasFile = JaasConfigUtil.getJaasConfigFile(jaasFilePath);
			jaasFilePath = jaasFile.getCanonicalPath();
			sagLoginContextEntries = JaasConfigUtil.getSAGLoginContextEntrys(jaasFile);
			if (logger.isDebugEnabled()) {
				logger.debug("loadJaasConfigurations from: " + jaasFilePath);
			}

		} catch (Exception e) {
			throw new JaasConfigException("Error during loading of jaas configuration. ", e);
		}
		return loginContextEntries;
	}

}
