package com.zallador.security.identity.api;

import java.net.URL;
import java.security.cert.X509Certificate;

/**
 * Configuration for relying party (SP) that will be included in each SAML request
 */
public interface RelyingPartyConfiguration {
 
  /**
   * Per-relying-party settings, obtained by entity id through RelyingPartyConfigurationProvider.
   */
  X509Certificate[] getSignatureVerificationCertificates();
  
  String getSignatureAlgorithm();

  URL getAssertionConsumerServiceURL();
    
}
