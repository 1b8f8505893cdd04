package com.zallador.security.sin.jaas.service;

import com.zallador.security.sin.jaas.util.JaasConfigException;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;

import java.util.Set;

/**
 * Service that provides Add/ Edit/ Remove operation for
 * LoginContexts. It opens an interface to the client to
 * manipulate login context list or particular login context.
 * 
 *
 */
public interface SAGJaasModifierService {

	/**
	 * This method returns a set of login context names.
	 * 
	 * @return Set of login context names in the configuration.
	 * @throws JaasConfigException when the names cannot be read.
	 */
	Set<String> getLoginContextsName() throws JaasConfigException;

	/**
	 * This method returns the login context Object for a given login context name.
	 * 
	 * @param loginContextName login context name
	 * @return the login context entry, or null if none matches.
	 * @throws JaasConfigException when the login context cannot be read.
	 */
	SAGLoginContextEntry getLoginContext(String loginContextName) throws JaasConfigException;

	/**
	 * This method modifies particular login context object.
	 * 
	 * @param loginContextEntry SAGLoginContextEntry
	 * @return true if set operation was successful.
	 * @throws JaasConfigException if the entry has no login modules or cannot be stored.
	 */
	boolean setLoginContext(SAGLoginContextEntry loginContextEntry) throws JaasConfigException;

	/**
	 * This method removes particular Login context entity.
	 * 
	 * @param loginContextName login context name
	 * @return true if configuration was removed successfully.
	 * @throws JaasConfigException when an error occurs during removal.
	 */
	boolean removeLoginContext(String loginContextName) throws JaasConfigException;

	/**
	 * This method writes all changes made to login contexts to file.
	 * @throws JaasConfigException when the configuration cannot be saved.
	 */
	void saveConfiguration() throws JaasConfigException;

	/**
	 * Close the instance. Release the resources acquired by the instance.
	 */
	void close();

}
