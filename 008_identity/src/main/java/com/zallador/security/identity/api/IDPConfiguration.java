/*
 * Immutable holder of identity provider settings handed to SecurityTokenServiceFactory: the
 * identity URL, a token timeout and the KeyProvider for signing. The constructor sets each final
 * field once and does not check any value.
 */
package com.zallador.security.identity.api;

import java.net.URL;

/**
 * Contains the IDP configuration.
 */
public class IDPConfiguration {
  
  private final URL identityURL; 
  private final long tokenTimeout; 
  private final KeyProvider keyProvider; 
  
  
  public IDPConfiguration(URL identityURL, long tokenTimeout, KeyProvider keyProvider) {
    this.identityURL = identityURL;
    this.tokenTimeout = tokenTimeout;
    this.keyProvider = keyProvider;
  }

  public URL getIdentityURL() {
    return identityURL;
  }

  public long getTokenTimeout() {
    return tokenTimeout;
  }

  public KeyProvider getKeyProvider() {
    return keyProvider;
  }
  
}
