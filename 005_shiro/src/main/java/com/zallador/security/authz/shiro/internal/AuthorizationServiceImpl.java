/*
 * Implements AuthorizationService on Shiro. Activation builds a Shiro SecurityManager from an ini
 * URL given in the component configuration and installs it globally through SecurityUtils;
 * deactivation clears it. Every method goes through getSubject, which refuses to work once the
 * manager is gone and drops a subject whose principal can no longer be read. login authenticates
 * through SINRealm, while bind and execute attach an existing JAAS Subject or LoginContext,
 * wrapped so that a LoginContext is the Shiro principal. The check and has methods then ask the
 * calling thread's Shiro subject, and bind, unbind, login and logout all act on Shiro's
 * ThreadContext for the calling thread.
 */
package com.zallador.security.authz.shiro.internal;

import com.zallador.security.authz.AuthenticationException;
import com.zallador.security.authz.AuthenticationToken;
import com.zallador.security.authz.AuthorizationException;
import com.zallador.security.authz.AuthorizationService;
import com.zallador.security.authz.shiro.SINAuthenticationToken;
import com.zallador.security.authz.shiro.SINRealm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;
import org.apache.shiro.util.ThreadContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of AuthorizationService with shiro as a backend.
 *
 */
@Component(
        configurationPid = "com.zallador.security.authz.pid",
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        property = {"com.zallador.security.authz.backend=shiro"},
        immediate = true)
public class AuthorizationServiceImpl implements AuthorizationService {

    private static final Logger LOG = LoggerFactory.getLogger(AuthorizationServiceImpl.class);

    /** Configuration property to specify shiro configuration file. */
    public static final String PROP_SHIRO_URL = "shiro";
    /** Configuration property to specify relogin policy. */
    public static final String PROP_LOGIN_AFTER_LOGIN_CHANGES_USER = "loginAfterLoginChangesUser";

    // When true, which is also the default if the property is absent, login on a thread with an
    // authenticated user logs that user out and authenticates the new credentials. When false,
    // login returns the existing user's JAAS subject and ignores the new credentials.
    private boolean allowRelogin;

    @Activate
    public void activate(Map<String, Object> config) {
        // With ConfigurationPolicy.REQUIRE the component activates only once a configuration
        // exists; if the shiro property is missing, activation fails with a NullPointerException.
        final String url = (String) config.get(PROP_SHIRO_URL);
        Objects.requireNonNull(url, PROP_SHIRO_URL + " is missing in configuration");
        LOG.debug("Configured {} to {}", PROP_SHIRO_URL, url);

        final String allowReloginStr = (String) config.get(PROP_LOGIN_AFTER_LOGIN_CHANGES_USER);
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value that
        // is present, such as "yes", turns relogin off.
        allowRelogin = allowReloginStr != null ? Boolean.valueOf(allowReloginStr) : true;
        LOG.debug("Configured {} to {}", PROP_LOGIN_AFTER_LOGIN_CHANGES_USER, allowRelogin);

        LOG.debug("Properties for authorization are read from {} file.", url);
        URL iniUrl = null;
        try {
            // Only the URL syntax is checked here; the file itself is read by the factory below.
            iniUrl = new URL(url);
        } catch (MalformedURLException e) {
            LOG.error("shiro configuration url is invalid {}", url, e);
            throw new IllegalArgumentException("Shiro configuration url is invalid: " + url);
        }

        org.apache.shiro.mgt.SecurityManager sm = null;
        // Build the security manager with this bundle's class loader as the thread context class loader
        final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        // The ini factory loads the classes named in the ini through the thread context class
        // loader. Switching to this bundle's loader lets it find this bundle's classes, and the
        // finally block restores the caller's loader even when creation throws.
        Thread.currentThread().setContextClassLoader(SINRealm.class.getClassLoader());
        try {
            Factory<org.apache.shiro.mgt.SecurityManager> factory = new IniSecurityManagerFactory(iniUrl.toString());
            sm = factory.getInstance();
        } finally {
            // Restore the original context class loader
            Thread.currentThread().setContextClassLoader(tccl);
        }

        if (sm == null) {
            LOG.error("Unable to instantiate shiro security manager from {}", iniUrl);
            throw new IllegalStateException("Unable to instantiate shiro security manager from " + iniUrl);
        }

        // Locking on SecurityUtils.class pairs with deactivate and getSubject, so getSubject never
        // sees the manager swapped between its null check and its use.
        synchronized(SecurityUtils.class) {
            SecurityUtils.setSecurityManager(sm);
        }
    }

    @Deactivate
    public void deactivate() {
        LOG.debug("Shiro authorization service shutdown");
        synchronized(SecurityUtils.class) {
            SecurityUtils.setSecurityManager(null);
        }
    }

    // Returns the thread's Shiro subject, or fails with AuthenticationException once the service
    // is deactivated. Reading the principal can throw, for example when the session has expired.
    // If it does, the subject is logged out and unbound from the thread. A SessionException is
    // swallowed and the now logged-out subject is returned, so callers see no user; any other
    // exception is rethrown.
    private static Subject getSubject() throws AuthenticationException {
        final Subject subj;
        synchronized(SecurityUtils.class) {
            if (SecurityUtils.getSecurityManager() == null) {
                LOG.error("Authorization service is already shut down. Attempt to use it after stop.");
                throw new AuthenticationException("Authorization service is already shut down");
            }
            subj = SecurityUtils.getSubject();
            try {
                // Called only to see whether reading the principal throws; the value is not used.
                subj.getPrincipal();
            } catch (Exception e) {
                if (e instanceof SessionException) {
                    LOG.debug("Session of current user has expired. "
                                + "Logout the subject and unbind it from the thread.", e);
                } else {
                    LOG.debug("Exception when getting subject principal. "
                                + "Logout the subject and unbind it from the thread.", e);
                }

                try {
                    subj.logout();
                } catch (Exception e2) {
                    // We just try to logout, for cleanup, this may or may have not happened
                    // and do not want to expose failure to the caller, just log it.
                    LOG.debug("Logout the subject threw exception, but this is fine.", e2);
                }

                // After unbinding, the next SecurityUtils.getSubject on this thread builds a fresh
                // subject.
                ThreadContext.unbindSubject();
                if (!(e instanceof SessionException)) {
                    // Do not expose SessionException, it is shiro specific.
                    throw e;
                }
            }
        }
        return subj;
    }

    // A missing login and a Shiro denial are both turned into this service's own exception types,
    // so callers never see Shiro exceptions; only the Shiro message is kept, not the Shiro
    // exception itself.
    @Override
    public void checkPermission(String permission) throws AuthorizationException, AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser.getPrincipal() == null) {
            LOG.error("No user logged in.");
            throw new AuthenticationException("No user logged in.");
        } else {
            try {
                currentUser.checkPermission(permission);
            } catch (org.apache.shiro.authz.AuthorizationException e) {
                LOG.error("checkPermission {} error", permission, e);
                throw new AuthorizationException(e.getMessage());
            }
        }
    }

    @Override
    public boolean hasPermission(String permission) throws AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser.getPrincipal() == null) {
            LOG.error("No user logged in.");
            throw new AuthenticationException("No user logged in.");
        } else {
            return currentUser.isPermitted(permission);
        }
    }

    @Override
    public void checkRole(String role) throws AuthorizationException, AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser.getPrincipal() == null) {
            LOG.error("No user logged in.");
            throw new AuthenticationException("No user logged in.");
        } else {
            try {
                // Passes the single role to Shiro's varargs checkRoles, which fails in the same
                // case as checking that one role.
                currentUser.checkRoles(role);
            } catch (org.apache.shiro.authz.AuthorizationException e) {
                LOG.error("checkRoles {} error", role, e);
                throw new AuthorizationException(e.getMessage());
            }
        }
    }

    @Override
    public boolean hasRole(String role) throws AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser.getPrincipal() == null) {
            LOG.error("No user logged in.");
            throw new AuthenticationException("No user logged in.");
        } else {
            return currentUser.hasRole(role);
        }
    }

    // Every permission must be granted; Shiro throws on the first one that is missing.
    @Override
    public void checkPermissions(String... permissions) throws AuthorizationException, AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser.getPrincipal() == null) {
            LOG.error("No user logged in.");
            throw new AuthenticationException("No user logged in.");
        } else {
            try {
                currentUser.checkPermissions(permissions);
            } catch (org.apache.shiro.authz.AuthorizationException e) {
                // The cast makes the array a single log argument instead of spreading it over the
                // varargs placeholders.
                LOG.error("checkPermissions {} error", (Object) permissions, e);
                throw new AuthorizationException(e.getMessage());
            }
        }
    }

    // Every role must be held; a missing login and a denial are mapped as in checkPermission.
    @Override
    public void checkRoles(String... roles) throws AuthorizationException, AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser.getPrincipal() == null) {
            LOG.error("No user logged in.");
            throw new AuthenticationException("No user logged in.");
        } else {
            try {
                currentUser.checkRoles(roles);
            } catch (org.apache.shiro.authz.AuthorizationException e) {
                LOG.error("checkRoles {} error", (Object) roles, e);
                throw new AuthorizationException(e.getMessage());
            }
        }
    }

    // Binds only when context is non-null and the thread has no authenticated user. Otherwise it
    // only logs and returns, leaving any existing binding in place. The new subject is built from
    // the LoginContext without calling any realm.
    @Override
    public void bind(LoginContext context, String realm) throws AuthenticationException {
        Subject currentUser = getSubject();

        if ((currentUser != null && currentUser.getPrincipal() != null) || context == null) {
            if (context != null) {
                LOG.debug("Trying to bind to already authenticated thread {} {} {}", currentUser,
                    ((LoginContext) currentUser.getPrincipal()).getSubject(), context.getSubject());
            } else {
                if (currentUser == null || currentUser.getPrincipal() == null) {
                    LOG.debug("Null subject supplied to bind current user");
                } else {
                    LOG.debug("Null subject supplied to bind current user {} principal {}", currentUser,
                        ((LoginContext) currentUser.getPrincipal()).getSubject());
                }
            }
        } else {

            // The LoginContext is the single principal, stored under the given realm name;
            // SINRealm's authorization later reads roles and permissions from its subject.
            PrincipalCollection pc = new SimplePrincipalCollection(context, realm);

            currentUser = new Subject.Builder(SecurityUtils.getSecurityManager()).principals(pc).buildSubject();

            LOG.debug("Binding context {}", currentUser.getPrincipal());
            ThreadContext.bind(currentUser);
        }
    }

    // Uses the same guard as the LoginContext variant. Here the JAAS Subject is wrapped in a new
    // LoginContext for the realm's JAAS configuration entry; this constructor does not log in, and
    // throws LoginException when no configuration entry applies.
    @Override
    public void bind(javax.security.auth.Subject subject, String realm) throws AuthenticationException {
        Subject currentUser = getSubject();

        if ((currentUser != null && currentUser.getPrincipal() != null) || subject == null) {
            if (subject != null) {
                LOG.debug("Trying to bind to already authenticated thread {} {} {}", currentUser,
                    ((LoginContext) currentUser.getPrincipal()).getSubject(), subject);
            } else {
                if (currentUser == null || currentUser.getPrincipal() == null) {
                    LOG.debug("Null subject supplied to bind current user");
                } else {
                    LOG.debug("Null subject supplied to bind current user {} principal {}", currentUser,
                        ((LoginContext) currentUser.getPrincipal()).getSubject());
                }
            }
        } else {

            LoginContext context = null;
            try {
                context = new LoginContext(realm, subject);

            } catch (LoginException e) {
                LOG.error("Error creating context for bind", e);
                throw new AuthenticationException("Error creating context for bind");
            }

            PrincipalCollection pc = new SimplePrincipalCollection(context, realm);

            currentUser = new Subject.Builder(SecurityUtils.getSecurityManager()).principals(pc).buildSubject();

            LOG.debug("Binding context {}", currentUser.getPrincipal());
            ThreadContext.bind(currentUser);
            // Retrieve it again as it will become authenticated now
            currentUser = getSubject();

            // getSession(false) does not create a session; if none exists, the call fails, but the
            // subject bound above stays on the thread.
            final Session session = currentUser.getSession(false);
            if (session == null) {
                LOG.error("Session is invalid");
                throw new AuthenticationException("Session is invalid");
            }
        }
    }

    // Removes whatever subject is on this thread and logs which kind it was. An
    // AuthenticationException from getSubject after deactivation is ignored, so the unbind still
    // happens. This method neither ends the JAAS login nor logs out the Shiro subject.
    @Override
    public void unbind() {
        Subject currentUser = null;
        try {
            currentUser = getSubject();
        } catch (AuthenticationException e1) {

        }
        if (currentUser != null && currentUser.getPrincipal() != null) {
            LOG.debug("Unbinding context {}", currentUser.getPrincipal());
        } else {
            if (currentUser != null) {
                LOG.debug("Unbinding not authenticated subject thread {}", Thread.currentThread().getName());
            } else {
                LOG.debug("Unbinding null");
            }

        }
        ThreadContext.unbindSubject();
    }

    // Returns the JAAS Subject held by the bound LoginContext, or null when no user is logged in
    // on this thread.
    @Override
    public javax.security.auth.Subject getCurrentUser() throws AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser == null) {
            return null;
        }
        if (currentUser.getPrincipal() == null) {
            return null;
        }
        return ((LoginContext) currentUser.getPrincipal()).getSubject();
    }

    // Returns the principal as a LoginContext, or null when no user is logged in.
    public LoginContext getCurrentContext() throws AuthenticationException {
        final Subject currentUser = getSubject();
        if (currentUser == null) {
            return null;
        }
        return  (LoginContext) currentUser.getPrincipal();
    }

    // Authenticates the token's SagCredentials through SINRealm against the token's realm and
    // returns the resulting JAAS subject.
    public javax.security.auth.Subject login(AuthenticationToken token) throws AuthenticationException {
        // Get the current user
        Subject currentUser = getSubject();

        Thread currentThread = Thread.currentThread();

        // check to see if they are already logged in
        if (currentUser.getPrincipal() != null) {
            LOG.debug("Login attempt with already authenticated user thread {} curUser {} subject {}",
                    currentThread.getName(),
                    System.identityHashCode(currentUser),
                    System.identityHashCode(((LoginContext)currentUser.getPrincipal()).getSubject()));
            if (!allowRelogin) {
                return ((LoginContext) currentUser.getPrincipal()).getSubject();
            } else {
                // If relogin is allowed, we first logoff the current
                // user and drop the subject.
                try {
                    ((LoginContext) currentUser.getPrincipal()).logout();
                } catch (LoginException e) {
                    // Log only
                    LOG.debug("Error logout user", e);
                }
                // JAAS logout above, Shiro logout here, then unbind; the replacement subject
                // starts with no principal and is bound to the thread, as login does not bind it.
                currentUser.logout();
                ThreadContext.unbindSubject();
                currentUser = new Subject.Builder(SecurityUtils.getSecurityManager()).buildSubject();
                ThreadContext.bind(currentUser);
            }
        }

        // Repackages the service's token as the Shiro token type that SINRealm reads the realm and
        // SagCredentials from.
        SINAuthenticationToken newToken = new SINAuthenticationToken(token.getCredentials(),
                                                                     token.getRealm());

        LOG.debug("authenticate {} against {}", token.getCredentials().getUserName(),
            token.getRealm());

        try {

            // Shiro passes the token to the configured realms and, on success, updates currentUser
            // in place, so its principal afterwards is the LoginContext that SINRealm returned.
            currentUser.login(newToken);

        } catch (org.apache.shiro.authc.AuthenticationException aue) {

            // SINRealm attaches the underlying failure as cause, and its message is surfaced to
            // the caller; a Shiro failure without a cause (no realm could authenticate) gives its own.
            final String reason = aue.getCause() != null ? aue.getCause().getMessage() : aue.getMessage();
            final AuthenticationException e = new AuthenticationException("Authentication failed - Login error: " + reason, aue);
            LOG.debug(" Authentication failed - Login error: " + reason
                    + " Cause: " + aue.getCause());
            throw e;
        }

        // The guard skips computing identity hash codes when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Login [{}] curUser {} subject {}",
                    currentThread.getName(), System.identityHashCode(currentUser),
                    System.identityHashCode(((LoginContext)currentUser.getPrincipal()).getSubject()));

            LOG.debug("authenticated {} against {}", token.getCredentials().getUserName(),
                    token.getRealm());
        }

        return ((LoginContext) currentUser.getPrincipal()).getSubject();
    }

    @Override
    public synchronized void logout() {
        Subject currentUser = null;
        try {
            currentUser = getSubject();
        } catch (AuthenticationException e) {

        }
        if (currentUser == null) {
            // Service already shut down, nothing to log out
            ThreadContext.unbindSubject();
            return;
        }
        Thread currentThread = Thread.currentThread();
        if (currentUser.getPrincipal() == null) {
            LOG.debug("Logout attempt with no user authenticated. thread {} curUser {}", currentThread.getName(),
                System.identityHashCode(currentUser));
        } else {
            if (LOG.isDebugEnabled()) {
                    LOG.debug("Logout [{}] curUser {} subject {}",
                            currentThread.getName(), System.identityHashCode(currentUser),
                            System.identityHashCode(((LoginContext)currentUser.getPrincipal()).getSubject()));
            }

            try {
                ((LoginContext) currentUser.getPrincipal()).logout();
            } catch (LoginException e) {
                // Log only
                LOG.debug("Error logout user", e);
            }
        }
        // Shiro logout runs even when there is no principal, so any session held by an anonymous
        // subject is ended as well.
        currentUser.logout();
        ThreadContext.unbindSubject();
    }

    // If the thread has no authenticated user, the task runs as a subject built from the given
    // JAAS Subject, which Shiro attaches to the thread only while the task runs. If a user is
    // already logged in, the given subject is ignored and the task runs as that user.
    @Override
    public void execute(javax.security.auth.Subject subject, Runnable runnable, String realm)
            throws AuthenticationException {

        Subject currentUser = getSubject();
        if (currentUser != null && currentUser.getPrincipal() == null) {

            LoginContext context = null;
            try {
                context = new LoginContext(realm, subject);

            } catch (LoginException e) {
                LOG.error("Error creating context for bind", e);
                throw new AuthenticationException("Error creating context for bind");
            }

            PrincipalCollection pc = new SimplePrincipalCollection(context, realm);

            currentUser = new Subject.Builder(SecurityUtils.getSecurityManager()).principals(pc).buildSubject();
        }
        currentUser.execute(runnable);
    }

    // Chooses the subject as the Runnable variant does and returns the callable's result; an
    // exception from the callable reaches the caller wrapped in Shiro's ExecutionException.
    @Override
    public <V> V execute(javax.security.auth.Subject subject, Callable<V> callable, String realm) throws Exception {

        Subject currentUser = getSubject();

        if (currentUser != null && currentUser.getPrincipal() == null) {
            LoginContext context = null;
            try {
                context = new LoginContext(realm, subject);

            } catch (LoginException e) {
                LOG.error("Error creating context for bind", e);
                throw new AuthenticationException("Error creating context for bind");
            }

            PrincipalCollection pc = new SimplePrincipalCollection(context, realm);

            currentUser = new Subject.Builder(SecurityUtils.getSecurityManager()).principals(pc).buildSubject();
        }

        return currentUser.execute(callable);

    }
}
