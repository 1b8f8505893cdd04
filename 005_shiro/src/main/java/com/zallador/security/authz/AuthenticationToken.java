package com.zallador.security.authz;

import com.zallador.security.jaas.login.SagCredentials;

/**
 * The credentials of a user and the name of the realm to log in against.
 */
public class AuthenticationToken {

    private final SagCredentials credentials;
    private final String realm;

    public AuthenticationToken(SagCredentials credentials, String realm) {
        this.credentials = credentials;
        this.realm = realm;
    }

    public SagCredentials getCredentials() {
        return credentials;
    }

    public String getRealm() {
        return realm;
    }
}
