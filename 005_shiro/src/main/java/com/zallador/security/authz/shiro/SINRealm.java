/*
 * Shiro realm that hands authentication to a JAAS LoginRealm service, found in the OSGi service
 * registry by its realm property, and builds authorization from the principals that the JAAS login
 * placed on the subject. doGetAuthenticationInfo turns the token into SagCredentials and a realm
 * name, then waits up to one minute for the matching LoginRealm. It runs a LoginContext login and
 * returns that LoginContext as the Shiro principal. doGetAuthorizationInfo later reads those
 * LoginContext principals back, collecting role names from SagRolePrincipal and comma-separated
 * permission strings from the permissions property of each SagUserPrincipal.
 */
package com.zallador.security.authz.shiro;

import com.zallador.platform.jaas.LoginRealm;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SINRealm extends AuthorizingRealm {

    protected static final Logger LOG = LoggerFactory.getLogger(SINRealm.class);

    /** Timeout for waiting for the LoginRealm service to be registered. */
    private static final long SERVICE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    /**
     * Realm name used for every token that is not a SINAuthenticationToken, such as a plain
     * UsernamePasswordToken; it is set only through setDefaultRealm.
     */
    protected String defaultRealm;

    /** Delimiter for permissions property value. */
    private static final String DELIMITER = ",";

    /*
     * Name of property in user principal containing all permissions in form comma separated strings.
     */
    private static final String PERMISSIONS_PROPERTY = "permissions";

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token)
            throws org.apache.shiro.authc.AuthenticationException {

        String realm;
        SagCredentials creds;
        // A SINAuthenticationToken carries its own realm and SagCredentials. The only other
        // supported token, UsernamePasswordToken, must have a String principal and char[]
        // credentials, and these are copied into new SagCredentials for the default realm.
        if (token instanceof SINAuthenticationToken) {
            realm = ((SINAuthenticationToken) token).getRealm();
            creds = (SagCredentials) token.getCredentials();
        } else {
            realm = defaultRealm;
            creds = new SagCredentials();
            creds.setUserName((String) token.getPrincipal());
            creds.setPassword((char[]) token.getCredentials());
        }

        // The handler is built from the resolved credentials and passed to createLoginContext
        // below, so the JAAS login gets the user name and password through it.
        final SagCallbackHandler handler = new SagCallbackHandler(creds);

        // A new tracker is opened for each call and closed in the finally block, so no registry
        // listener outlives one authentication attempt.
        ServiceTracker<LoginRealm, LoginRealm> tracker = createRealmTracker(realm);
        tracker.open();

        try {
            LoginRealm loginRealm = null;
            try {
                LOG.debug("Obtain LoginRealm {}", realm);
                // Blocks for up to SERVICE_TIMEOUT (60000 ms) until a LoginRealm with the matching
                // realm property is registered, and returns at once if one already is.
                loginRealm = tracker.waitForService(SERVICE_TIMEOUT);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before failing; the outer catch then wraps this
                // exception again as a login failure that names user and realm, with this one as
                // its cause.
                Thread.currentThread().interrupt();
                throw new AuthenticationException(
                        "Interrupted while waiting for LoginRealm service " + realm, ex);
            }

            // Null when the wait timed out.
            if (loginRealm == null) {
                String msg = "LoginRealm service " + realm + " is not available";
                LOG.error(msg);
                // Also caught by the outer catch below, so the caller sees the generic login
                // failure message, with this one as its cause.
                throw new org.apache.shiro.authc.AuthenticationException(msg);
            }

            LOG.debug("Create LoginContext {}", realm);
            // No subject is passed in; the subject that doGetAuthorizationInfo later reads through
            // getSubject comes from this context.
            final LoginContext ctx = loginRealm.createLoginContext(null, handler);

            LOG.debug("Login {}", creds.getUserName());
            // A failed JAAS login throws LoginException; the catch below turns any exception in
            // this block into a Shiro AuthenticationException naming user and realm, with the
            // original as its cause.
            ctx.login();

            // The LoginContext itself becomes the principal, and doGetAuthorizationInfo and
            // AuthorizationServiceImpl cast principals back to LoginContext. Handing back the
            // token's own credentials lets Shiro's credentials matching compare the token with
            // itself, which leaves the real password check to the JAAS login above.
            return new SimpleAuthenticationInfo(ctx, token.getCredentials(), realm);

        } catch (Exception e) {
            String msg = "Login failed for user " + creds.getUserName() + " in realm " + realm;
            LOG.debug(msg + ". Throwing AuthenticationException.");
            throw new org.apache.shiro.authc.AuthenticationException(msg, e);
        } finally {
            tracker.close();
        }
    }

    /**
     * Builds a tracker for LoginRealm services whose realm service property equals name. A filter
     * syntax error is rethrown unchecked.
     */
    private ServiceTracker<LoginRealm, LoginRealm> createRealmTracker(String name) {
        try {
            // Uses the bundle context of the bundle that loaded this class.
            BundleContext bc = FrameworkUtil.getBundle(getClass()).getBundleContext();
            // For realm name "a" the filter is
            // (&(objectClass=com.zallador.platform.jaas.LoginRealm)(realm=a)).
            return new ServiceTracker<> (bc, bc.createFilter(
                    "(&(objectClass=" + LoginRealm.class.getName() + ")(" + "realm" + "=" + name + "))"),
                    null);
        } catch (InvalidSyntaxException e) {
            throw new RuntimeException("Unexpected", e);
        }
    }

    /**
     * Merges roles and permissions across every LoginContext principal, whatever realm it came
     * from. Both sets remove duplicates, so a role granted by two contexts appears once.
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Set<String> roles = new HashSet<>();
        Set<String> permissions = new HashSet<String>();

        // Every principal here is expected to be a LoginContext, as produced by
        // doGetAuthenticationInfo and by AuthorizationServiceImpl's bind and execute methods.
        final Set<LoginContext> contexts = principals.asSet();
        LOG.debug("Found {} contexts", contexts.size());

        for (LoginContext context : contexts) {
            final Set<SagRolePrincipal> rolePrincipals = context.getSubject().getPrincipals(SagRolePrincipal.class);
            LOG.debug("Found {} roles", rolePrincipals.size());
            for (SagRolePrincipal rolePrincipal : rolePrincipals) {
                roles.add(rolePrincipal.getName());
            }

            final Set<SagUserPrincipal> userPrincipals = context.getSubject().getPrincipals(SagUserPrincipal.class);
            LOG.debug("Found {} users", userPrincipals.size());
            for (SagUserPrincipal userPrincipal : userPrincipals) {

                String stringPermissions = userPrincipal.getPropertyAttribute(PERMISSIONS_PROPERTY);
                if (stringPermissions != null) {
                    // Pieces are split on DELIMITER and not trimmed, so "read, write" gives "read"
                    // and " write"; String.split drops trailing empty pieces, so "a,b," gives just
                    // a and b.
                    final String[] arrayPermissions = stringPermissions.split(DELIMITER);
                    if (arrayPermissions != null && arrayPermissions.length > 0) {
                        permissions.addAll(Arrays.asList(arrayPermissions));
                    }
                }
            }
            // The count covers all contexts processed so far, not just this one.
            LOG.debug("Found {} permissions", permissions.size());
        }

        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roles);
        info.setStringPermissions(permissions);
        return info;
    }

    /**
     * Only these two token types reach doGetAuthenticationInfo; Shiro skips this realm for any
     * other token.
     */
    public boolean supports(AuthenticationToken token) {
        return (token instanceof SINAuthenticationToken) || (token instanceof UsernamePasswordToken);
    }

    public String getDefaultRealm() {
        return defaultRealm;
    }

    public void setDefaultRealm(String defaultRealm) {
        this.defaultRealm = defaultRealm;
    }
}
