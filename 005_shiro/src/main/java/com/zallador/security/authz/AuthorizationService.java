/*
 * Declares how a caller reaches the current thread's user. Either login or one of the bind forms
 * attaches a Subject for a realm, and unbind or logout detaches it. A check method reports a
 * missing role or permission by throwing AuthorizationException, while the matching has method
 * returns a boolean instead. Both kinds of method declare AuthenticationException, for when no
 * user is present.
 */
package com.zallador.security.authz;

import java.util.concurrent.Callable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Authorization service: logs a user in on the calling thread and checks the roles and
 * permissions of the thread's user.
 */
public interface AuthorizationService {

    Subject login(AuthenticationToken token) throws AuthenticationException;

    void logout();

    Subject getCurrentUser() throws AuthenticationException;

    /**
     * One bind form takes a LoginContext, the other a ready Subject; both name the realm.
     */
    void bind(LoginContext context, String realm) throws AuthenticationException;

    void bind(Subject subject, String realm) throws AuthenticationException;

    void unbind();

    void checkPermission(String permission) throws AuthorizationException, AuthenticationException;

    boolean hasPermission(String permission) throws AuthenticationException;

    void checkPermissions(String... permissions) throws AuthorizationException, AuthenticationException;

    void checkRole(String role) throws AuthorizationException, AuthenticationException;

    boolean hasRole(String role) throws AuthenticationException;

    void checkRoles(String... roles) throws AuthorizationException, AuthenticationException;

    /**
     * The Callable form declares Exception, so the callable's own checked exceptions can pass
     * through to the caller.
     */
    void execute(Subject subject, Runnable runnable, String realm) throws AuthenticationException;

    <V> V execute(Subject subject, Callable<V> callable, String realm) throws Exception;
}
