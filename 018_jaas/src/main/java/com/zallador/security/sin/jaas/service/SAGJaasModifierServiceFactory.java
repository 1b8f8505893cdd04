package com.zallador.security.sin.jaas.service;

import com.zallador.security.sin.jaas.util.JaasConfigException;

/**
 * Provides factory methods to create instances
 * of SAGJaasModifierService by passing JAAS file path.
 *
 *
 */
public interface SAGJaasModifierServiceFactory {

	/**
	 * Creates an instance of SAGJaasModifierService.
	 * @param jaasFilePath path to JAAS configuration file
	 * @return an instance of SAGJaasModifierService
	 * @throws JaasConfigException when the instance cannot be created.
	 */
	SAGJaasModifierService createSAGJaasModifier(String jaasFilePath) throws JaasConfigException;
	
}
