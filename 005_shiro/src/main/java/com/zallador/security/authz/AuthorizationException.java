package com.zallador.security.authz;

/**
 * The logged-in user lacks a role or permission that was checked.
 */
public class AuthorizationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
