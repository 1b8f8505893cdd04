/*
 * Adds authorization data from a configurable store to a subject whose user and group principals
 * were put there by other login modules. initConfiguration reads the provider_class and
 * storage_location options. authenticate uses them to build a property map and to initialize and
 * load an AuthzStore, turning load failures and provider class errors into LoginException. commit
 * reads that loaded store, merges user and group permissions into a comma-separated property on
 * one user principal, and adds a role principal for each distinct role name. logout strips the
 * role principals again.
 */
package com.zallador.security.authz.store.jaas.login;

import com.zallador.security.authz.store.AuthzStore;
import com.zallador.security.authz.store.DefaultImpl.FileBasedAuthzStoreImpl;
import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

public class RoleLoginModule extends SagAbstractLoginModule {

    private static Logger logger = LogMgr.getInstance().getLogger(RoleLoginModule.class);

    protected static final String PROVIDER = "provider_class";

    protected static final String STORAGE_LOCATION = "storage_location";

    /**
     * Resolved by constructing one FileBasedAuthzStoreImpl when the class loads and taking its
     * class name.
     */
    protected static final String DEFAULT_PROVIDER = new FileBasedAuthzStoreImpl().getClass().getName();

    private String providerName = null;
    private String storageLocation = null;
    /**
     * Created and loaded in authenticate; commit reads it without a null check, so it relies on
     * authenticate having run first in the same login.
     */
    private AuthzStore engine = null;

    @Override
    public boolean abort() throws LoginException {
        logger.debug("Aborting login");
        // Only logs; engine and any principals already added stay as they are.
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        logger.debug("Logging out");
        // Removes every SagRolePrincipal on the subject, including any added by other modules, but
        // leaves the permissions property on the user principal.
        subject.getPrincipals().removeAll(subject.getPrincipals(SagRolePrincipal.class));
        return true;
    }

    @Override
    protected void initConfiguration() {

        logger.debug("enter initConfiguration()");
        providerName = (String) options.get(PROVIDER);

        // A missing or empty provider is only logged; authenticate then leaves authzProvider out
        // of the store properties.
        if (providerName == null || providerName.isEmpty()) {
            logger.debug("Provider class option is null or empty");
        }

        storageLocation = (String) options.get(STORAGE_LOCATION);

        logger.debug("Login intialized with options: " + options);
    }

    @Override
    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        // Credentials are not checked here; only the authorization store is loaded
        logger.debug("enter authenticate(): Credentials - " + userCreds);
        Map<String, String> props = new Hashtable<String, String>();
        if (providerName != null) {
            props.put("authzProvider", providerName);
        }
        // Hashtable rejects null values, so storage_location is left out when not configured; the
        // default store then reports it and fails to load, which ends the login below.
        if (storageLocation != null) {
            props.put(FileBasedAuthzStoreImpl.STORAGE_LOCATION_PROP_NAME, storageLocation);
        }

        engine = new AuthzStore();
        try {
            engine.init(props);
            // The same map is passed to init and load; a false result from load ends the login
            // with a LoginException.
            if (!engine.load(props)) {
                logger.error("SINLME0191", new Object[]{options});
                throw new LoginException("Authentication failed. Storage is not loaded properly.");
            }

        } catch (ClassNotFoundException e) {
            logger.error("SINLME0192", e);
            throw new LoginException("Authentication failed. Provider class can not be found: " + e.getMessage());

        } catch (InstantiationException e) {
            logger.error("SINLME0193", e);
            throw new LoginException("Authentication failed. Provider class can not be instantiated: " + e.getMessage());

        } catch (IllegalAccessException e) {
            logger.error("SINLME0194", e);
            throw new LoginException("Authentication failed. Provider class is not accessible " + e.getMessage());
        }

        logger.debug("exit authenticate(): true");
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        logger.debug("enter commit()");
        Set<SagUserPrincipal> userPrincipals = subject.getPrincipals(SagUserPrincipal.class);
        SagUserPrincipal userPrincipal = null;

        if (!userPrincipals.isEmpty()) {
            // Permissions and roles go to the first principal the set's iterator returns, so with
            // several user principals the choice follows set iteration order.
            userPrincipal = userPrincipals.iterator().next();
        }

        for (SagUserPrincipal currentPrincipal : userPrincipals) {

            // Only principals without the property are tagged, so a value set by an earlier module
            // is kept.
            if (currentPrincipal.getPropertyAttribute("authenticationLoginModule") == null)
                currentPrincipal.setProperty("authenticationLoginModule", "RoleLoginModule");
        }

        if (userPrincipal != null) {

            if (!userPrincipal.isAuthenticated()) {
                // do nothing... if the user is not authenticated
                logger.debug("exit commit(): SagUserPrincipal is not authenticated. Return false");
                return false;
            }

            // User lookups use the qualified name, while the group lookups below use the plain
            // group name.
            String[] permissions = engine.getUserPermissions(userPrincipal.getQualifiedName());

            /*
             * Permissions
             */
            Set<SagGroupPrincipal> groupPrincipals = subject.getPrincipals(SagGroupPrincipal.class);
            Set<String> roles = new HashSet<String>();
            Set<String> perm = new HashSet<String>();
            for (SagGroupPrincipal sagGroupPrinc : groupPrincipals) {

                String[] tmpPerm = engine.getGroupPermissions(sagGroupPrinc.getName());
                if (tmpPerm != null) {
                    // Merging into a set drops duplicates. For example, a group granting read and
                    // write plus a user grant of write gives the set {read, write}.
                    perm.addAll(new HashSet<String>(Arrays.asList(tmpPerm)));
                }
                String[] tmpRoles = engine.getGroupRoles(sagGroupPrinc.getName());
                if (tmpRoles != null) {
                    roles.addAll(new HashSet<String>(Arrays.asList(tmpRoles)));
                }
            }

            if (permissions != null) {
                Set<String> userPermissions = new HashSet<String>(Arrays.asList(permissions));
                perm.addAll(userPermissions);
            }

            StringBuilder sb = new StringBuilder();
            if (!perm.isEmpty()) {
                for (String str : perm) {
                    sb.append(str);
                    sb.append(",");

                }
                // The trailing comma is cut, so "read,write," becomes "read,write"; the order
                // follows HashSet iteration, not the store. The non-empty guard keeps the
                // substring end from going negative.
                userPrincipal.setProperty("permissions", sb.toString().substring(0, sb.toString().length() - 1));
                // Every user principal is removed and only the chosen one is added back, so any
                // other user principals leave the subject whenever permissions were found.
                subject.getPrincipals().removeAll(userPrincipals);
                subject.getPrincipals().add(userPrincipal);
            } else if (logger.isDebugEnabled()) {
                logger.debug("No permissions found for user " + userPrincipal.getQualifiedName());
            }

            String[] strArrRoles = engine.getUserRoles(userPrincipal.getQualifiedName());
            if (strArrRoles != null) {
                Set<String> userRoles = new HashSet<String>(Arrays.asList(strArrRoles));
                roles.addAll(userRoles);
            }

            if (!roles.isEmpty()) {
                for (String str : roles) {
                    // Each distinct role name from the groups or the user becomes its own new
                    // principal.
                    SagRolePrincipal role = new SagRolePrincipal();
                    role.setName(str);
                    subject.getPrincipals().add(role);
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("No roles created for user " + userPrincipal.getQualifiedName());
            }

            logger.debug("exit commit(): true");
            return true;
        }

        logger.debug("exit commit(): SagUserPrincipal is not available. Return false");
        // Returning false tells the login context to ignore this module when no user principal is
        // present.
        return false;
    }

}
