package com.zallador.security.identity.api;

/**
 * Provides the relying party configuration information based on the entityId of the relying party.
 * Any caching of data should be done by the implementation of this interface.
 */
public interface RelyingPartyConfigurationProvider {
  
  /**
   * What an unknown entity id yields is up to the implementation.
   */
  RelyingPartyConfiguration getConfiguration(String entityId);
  
}
