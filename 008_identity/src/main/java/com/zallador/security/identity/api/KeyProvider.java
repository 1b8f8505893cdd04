package com.zallador.security.identity.api;

import java.net.URL;
import java.security.KeyStore;

/**
 * Contains fields for a key provider used to sign documents.
 */
public class KeyProvider {

  private final URL keyStoreLocation;  //Keystore that contains the signing keys
  private final char[] keyStorePass;   //Keystore password
  private final String keyStoreType;
  private final String signingKeyAlias; //Alias of the signing key. This is used to sign outgoing messages.
  private final char[] signingKeyPass;  //Password of the signing key. This is used to sign outgoing messages.
  
  /**
   * Password arrays are stored and returned as the same references, not copies, so clearing an
   * array the caller holds also clears it here.
   */
  public KeyProvider(URL keyStoreLocation, char[] keyStorePass, String keyStoreType, String signingKeyAlias, char[] signingKeyPass) {
    this.keyStoreLocation = keyStoreLocation;
    this.keyStorePass = keyStorePass;
    // A null type falls back to KeyStore.getDefaultType(), which reads the keystore.type security
    // property.
    this.keyStoreType =  keyStoreType != null ? keyStoreType : KeyStore.getDefaultType();
    this.signingKeyAlias = signingKeyAlias;
    this.signingKeyPass = signingKeyPass;
  }
  
  public URL getKeyStoreLocation() {
    return keyStoreLocation;
  }
  
  public char[] getKeyStorePass() {
    return keyStorePass;
  }

  public String getKeyStoreType() {
    return keyStoreType;
  }
  
  public String getSigningKeyAlias() {
    return signingKeyAlias;
  }
  
  public char[] getSigningKeyPass() {
    return signingKeyPass;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder("Key Provider fields:");
    buffer.append("\n").append("Key Store Location: ").append(keyStoreLocation);
    // Passwords print as [hidden] when set and as null when absent, so the output shows only
    // whether one exists.
    buffer.append("\n").append("Key Store Pass: ").append(keyStorePass == null ? null : "[hidden]");
    buffer.append("\n").append("Key Store Type: ").append(keyStoreType);
    buffer.append("\n").append("Signing Key Alias: ").append(signingKeyAlias);
    buffer.append("\n").append("Signing Key Pass: ").append(signingKeyPass == null ? null : "[hidden]");

    return buffer.toString();
  }
  
}
