/*
 * Holds the SagCredentials and the target realm name for a Shiro login: the principal is the
 * credentials' user name, and getCredentials returns the whole SagCredentials object, which
 * SINRealm reads back along with getRealm.
 */
package com.zallador.security.authz.shiro;

import com.zallador.security.jaas.login.SagCredentials;

import org.apache.shiro.authc.AuthenticationToken;

public class SINAuthenticationToken implements AuthenticationToken {

    private static final long serialVersionUID = 1L;

    private SagCredentials creds;
    private String realm;
    
    public SINAuthenticationToken(SagCredentials creds, String realm) {
        this.creds = creds;
        this.realm = realm;
    }
    
    @Override
    public Object getCredentials() {
        return creds;
    }

    @Override
    public Object getPrincipal() {
        return creds.getUserName();
    }

    public String getRealm() {
        return realm;
    }
}
