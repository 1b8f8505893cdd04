/*
 * Creates modifiers for JAAS configuration files and allows only one open modifier per file.
 * createSAGJaasModifier resolves the requested path to a canonical path, reserves it in the
 * instances set, then builds the modifier; a second request for the same file fails until the
 * first modifier's close calls release. Both methods that change the set are synchronized on the
 * factory. The constructor records itself in a static field, so getInstance returns the component
 * created by OSGi or makes one when none exists.
 */
package com.zallador.security.sin.jaas.manager;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.sin.jaas.service.SAGJaasModifierService;
import com.zallador.security.sin.jaas.service.SAGJaasModifierServiceFactory;
import com.zallador.security.sin.jaas.util.JaasConfigException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.component.annotations.Component;

/**
 * Implementation of SAGJaasModifierServiceFactory.
 * 
 *
 */
@Component(service = SAGJaasModifierServiceFactory.class, immediate = true)
public class SAGJaasModifierFactory implements SAGJaasModifierServiceFactory {

	private static Logger logger = LogMgr.getInstance().getLogger(SAGJaasModifierFactory.class);
	/**
	 * Canonical paths of files that currently have an open modifier.
	 */
	private Set<String> instances = new HashSet<String>();
	private static SAGJaasModifierFactory factoryInstance;

	/**
	 * Constructor of SAGJaasModifierFactory.
	 */
	public SAGJaasModifierFactory() {
		// Each construction overwrites the static field, so getInstance returns the most recently
		// built factory.
		factoryInstance = this;
	}

	/**
	 * @return factory instance
	 */
	public static SAGJaasModifierFactory getInstance() {
		if (factoryInstance == null) {
			factoryInstance = new SAGJaasModifierFactory();
			if (logger.isDebugEnabled()) {
				logger.debug("SAGJaasModifierFactory instance created");
			}
		}
		return factoryInstance;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public synchronized SAGJaasModifierService createSAGJaasModifier(String jaasFilePath) throws JaasConfigException {
		String canonicalPath = getCanonicalPath(jaasFilePath);
		// The set grows only when the path was not already reserved; e.g. with two reserved paths,
		// requesting one of them leaves the size at 2 and takes the error branch.
		int size = this.instances.size();
		this.instances.add(canonicalPath);
		if (size < this.instances.size()) {
			if (logger.isDebugEnabled()) {
				logger.debug("New SAGJaasModifier instance created.");
			}
		} else {
			logger.error("SINJCE0001", new Object[] { canonicalPath });
			throw new JaasConfigException("The file is in use by another instance.");
		}
		SAGJaasModifier sagJaasModifier;
		try {
			// The raw user path is passed on; the modifier resolves it again while loading.
			sagJaasModifier = new SAGJaasModifier(jaasFilePath, this);
		} catch (Throwable t) {
			// Undoes the reservation when construction fails, so the same file can be requested
			// again.
			this.instances.remove(canonicalPath);
			throw t;
		}
		return (sagJaasModifier);
	}

	/**
	 * This method returns the file paths of the instances created from the factory class.
	 * @return set of file paths in use
	 */
	public Set<String> getInstances() {
		return instances;
	}

	/**
	 * 
	 * @param jaasFilePath path of the file to be released
	 */
	public synchronized void release(String jaasFilePath) {
		this.instances.remove(jaasFilePath);
	}

	/**
	 * Tries three resolutions in order and keeps the first that names an existing file: as a file
	 * URI, as a plain path, then as a path with a leading "file:" (any case) stripped. For
	 * "file:conf/jaas.conf" the URI attempt fails because the URI is not hierarchical, the plain
	 * path does not exist, and the stripped "conf/jaas.conf" is used.
	 */
	private String getCanonicalPath(String userPath) {
		File jaasFile = null;
		String canonicalPath = null;

		// Trying to resolve the path
		// using file uri.
		try {
			jaasFile = new File(new URI(userPath));
			if (!jaasFile.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Jaas file specified by the URI was not found.");
				}
				jaasFile = null;
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Jaas config file is not specified with valid URI: \"" + userPath + "\"");
			}
		}

		// Trying to resolve the path
		// by canonical.
		if (jaasFile == null) {
			try {
				jaasFile = new File(userPath).getCanonicalFile();
				// if the file does not exist
				if (!jaasFile.exists()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Jaas file" + jaasFile.getPath() + " was not found.");
					}
					jaasFile = null;
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Jaas config file is not specified with file path.");
				}
			}
		}

		// Trying to resolve the path
		// with the "file:" prefix stripped
		if (jaasFile == null && userPath != null && userPath.regionMatches(true, 0, "file:", 0, "file:".length())) {
			try {
				String jaasFilePathSub = userPath.substring("file:".length());
				jaasFile = new File(jaasFilePathSub).getCanonicalFile();
				// if the file does not exist
				if (!jaasFile.exists()) {
					// log file path doesnt exist
					if (logger.isDebugEnabled()) {
						logger.debug("Jaas file" + jaasFile.getPath() + " was not found.");
					}
					jaasFile = null;
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Jaas config file not found.");
				}
			}

		}

		if (jaasFile != null && jaasFile.exists()) {

			try {
				canonicalPath = jaasFile.getCanonicalPath();
			} catch (IOException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Canonical jaas path cannot be resolved");
				}
				// Falls back to the unresolved path when canonicalization throws.
				canonicalPath = jaasFile.getPath();
			}
		}
		// Null when none of the three attempts found an existing file.
		return canonicalPath;
	}

}
