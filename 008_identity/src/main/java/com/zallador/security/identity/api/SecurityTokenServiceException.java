/*
 * Checked exception for SAML token service failures, optionally wrapping the underlying cause.
 */
package com.zallador.security.identity.api;

public class SecurityTokenServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public SecurityTokenServiceException(String message) {
    super(message);
  }
  
  public SecurityTokenServiceException(String message, Throwable cause) {
    super(message, cause);
  }
  
}
