package com.zallador.security.identity.util;

import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;

/**
 * Variant of the SAML DefaultBootstrap class that takes the XMLTooling configuration files as input
 */
public class SAMLBootstrap extends DefaultBootstrap {
  
  /**
   * Synchronized so concurrent calls do not interleave writes to OpenSAML's global Configuration;
   * the caller's files are loaded instead of the default XMLTooling list.
   */
  public synchronized static void bootstrap(String[] xmlToolingConfigs) throws ConfigurationException {

    initializeXMLSecurity();

    initializeXMLTooling(xmlToolingConfigs);
    
    initializeArtifactBuilderFactories();

    initializeGlobalSecurityConfiguration();

    initializeParserPool();
  }
}
