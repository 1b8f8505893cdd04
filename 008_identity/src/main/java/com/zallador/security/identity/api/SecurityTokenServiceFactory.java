package com.zallador.security.identity.api;

import com.zallador.security.identity.impl.SecurityTokenServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for {@link SecurityTokenService}
 * It allows for creation of SecurityTokenService instances programatically; the factory itself is a singleton
 */
public class SecurityTokenServiceFactory {
  
  private static final Logger LOG = LoggerFactory.getLogger(SecurityTokenServiceFactory.class);
  private static SecurityTokenServiceFactory singletonInstance = null;
  private static Object instanceLock = new Object();

  private SecurityTokenServiceFactory() {
  }
  
  /**
   * The unlocked check skips the lock once the instance exists; the check inside the lock stops
   * two threads that both saw null from each creating one.
   */
  public static SecurityTokenServiceFactory getInstance() {
    if(singletonInstance==null) {
      synchronized(instanceLock) {
        if (singletonInstance==null) {
          singletonInstance = new SecurityTokenServiceFactory();
          LOG.debug("SecurityTokenServiceFactory instance created");
        }
      }
    }
    return singletonInstance;
  }
  
  /**
   * Create and configure a SecurityTokenServiceImpl instance
   * @param idpConfiguration: Identity Provider configuration needed for the library to function
   * @param relyingPartyConfigurationProvider: Relying party configuration provider used by the library to provide metadata on each relying part (e.g. signature verification keys)
   * @return SecurityTokenService
   */
  public SecurityTokenService createSecurityTokenService(IDPConfiguration idpConfiguration,
      RelyingPartyConfigurationProvider relyingPartyConfigurationProvider){
    // Every call builds a new service; only the factory is a singleton, so callers that want one
    // shared service keep it themselves.
    return new SecurityTokenServiceImpl(idpConfiguration, relyingPartyConfigurationProvider);
  }

}
