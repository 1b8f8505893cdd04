/*
 * Abstract checked base for SAML SSO errors; each constructor hands its message, cause or both to
 * Exception, and SamlSsoConfigException builds on it.
 */
package com.zallador.security.saml2;

/**
 * Base abstract exception related to SAML SSO.
 *
 */
public abstract class SamlSsoException extends Exception {

    private static final long serialVersionUID = 2629152248679087235L;

    public SamlSsoException(String message) {
        super(message);
    }

    public SamlSsoException(Throwable cause) {
        super(cause);
    }

    public SamlSsoException(String message, Throwable cause) {
        super(message, cause);
    }

}
