/*
 * Stand-in for the maker's platform JAAS realm service type, which cannot be had: one service per
 * JAAS realm, registered with the property realm=<name>.
 */
package com.zallador.platform.jaas;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public interface LoginRealm {

    LoginContext createLoginContext(Subject subject, CallbackHandler handler) throws LoginException;
}
