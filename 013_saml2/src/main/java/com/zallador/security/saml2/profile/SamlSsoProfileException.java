/*
 * Exception for failures in SSO profile handling; each constructor passes its message, cause or
 * both straight to SamlSsoException, so callers catching that supertype also catch this one.
 */
package com.zallador.security.saml2.profile;

import com.zallador.security.saml2.SamlSsoException;

public class SamlSsoProfileException extends SamlSsoException {

    private static final long serialVersionUID = -4309460409282852891L;

    public SamlSsoProfileException(String message) {
        super(message);
    }

    public SamlSsoProfileException(Throwable cause) {
        super(cause);
    }

    public SamlSsoProfileException(String message, Throwable cause) {
        super(message, cause);
    }

}
