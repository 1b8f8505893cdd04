/*
 * Signals JAAS configuration failures; both constructors tag them with the inherited
 * JAAS_CONFIGURATION_ERROR code.
 */
package com.zallador.security.sin.jaas.util;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;

/**
 * Thrown when a Jaas configuration operation encounter an error
 */
public class JaasConfigException  extends SagGeneralSecurityException {


    public JaasConfigException(String message) {
        super(JAAS_CONFIGURATION_ERROR, message);
    }

    public JaasConfigException(String message, Throwable cause) {
        // The cause must not be null, because its toString text is appended to the message.
        super(JAAS_CONFIGURATION_ERROR, message + " " + cause.toString(), cause);
    }
}
