package com.zallador.security.authz.store;

import com.zallador.security.authz.store.DefaultImpl.FileBasedAuthzStoreImpl;

import java.util.Map;

/**
 * An implementation of the {@link AuthzStoreProvider} interface based on a delegation to a different
 * authorization storage implementation.
 * The class implements a load mechanism reading the selected/configured implementation class, and instantiation
 * of this implementation.
 * <p>
 * The choice of an implementation is based on a name/value pair read from a configuration entry or a configuration
 * properties file or similar.
 */
public class AuthzStore implements AuthzStoreProvider {

    /**
     This is the constant defining the properties value parameter.
     */
    public static final String PROPS_VALUE = "authzProvider";

    /**
    This is the private attribute representing the selected authorization store provider implementation.
    */
    private AuthzStoreProvider provider;


    /**
     * This method is used during the process of reading the configuration values to initialize and load the
     * authorization provider class instance: During this initialization step, the implementation of the authorization
     * storage to be used by this provider will be loaded.
     * @param props
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public void init(Map<String, String> props) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // init only picks and creates the provider and never calls load, so a caller must follow
        // it with load(props) before any query. Without that, the default file store has no
        // reader. Only a non-null "authzProvider" entry selects a class; an absent key falls back
        // to FileBasedAuthzStoreImpl.
        if (props.get(PROPS_VALUE) != null) {
            // Class.forName with one argument resolves the name through the class loader of
            // AuthzStore.
            Class theClass = Class.forName(props.get(PROPS_VALUE));
            // The named class needs an accessible no-argument constructor, otherwise newInstance
            // throws InstantiationException or IllegalAccessException. A class that does not
            // implement AuthzStoreProvider fails here with ClassCastException, which is unchecked
            // and not among the declared exceptions.
            provider = (AuthzStoreProvider)theClass.newInstance();
        }
        else {
            // The default if no explicit provider value is provided.
            provider = new FileBasedAuthzStoreImpl();
        }
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aUser The user's name to be added.
     * @return true if the operation succeeded.
     */
    public boolean addUser(String aUser) {
        // Every delegating method dereferences provider, so calling any of them before init throws
        // NullPointerException. Results, including null arrays from the provider, are passed back
        // unchanged.
        return provider.addUser(aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aUser The user's name to be deleted.
     * @return true if the operation succeeded.
     */
    public boolean deleteUser(String aUser) {
        return provider.deleteUser(aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aPermission The permission that is to be added to the role.
     * @param aRole The role name that is to get a/another permission.
     * @return true if the operation succeeded.
     */
    public boolean addPermissionToRole(String aPermission, String aRole) {
        return provider.addPermissionToRole(aPermission, aRole);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aRole The role name.
     * @return Array of permission string entries representing all permissions assigned to the role.
     */
    public String[] getRolePermissions(String aRole) {
        return provider.getRolePermissions(aRole);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aPermission The permission that is to be removed from the role.
     * @param aRole The role name that is have one permission less than before.
     * @return true if the operation succeeded.
     */
    public boolean deletePermissionFromRole(String aPermission, String aRole) {
        return provider.deletePermissionFromRole(aPermission, aRole);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aRole The role name to be added.
     * @return true if the operation succeeded.
     */
    public boolean addRole(String aRole) {
        return provider.addRole(aRole);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @return Array of name strings representing all roles.
     */
    public String[] getRoles() {
        return provider.getRoles();
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aRole The role name to be deleted.
     * @return true if the operation succeeded.
     */
    public boolean deleteRole(String aRole) {
        return provider.deleteRole(aRole);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aPermission The permission that is to be granted to the user.
     * @param aUser The user's name.
     * @return true if the operation succeeded.
     */
    public boolean grantPermissionToUser(String aPermission, String aUser) {
        return provider.grantPermissionToUser(aPermission, aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aUser The user's name.
     * @return Array of permission string entries representing all permissions assigned to the user.
     */
    public String[] getUserPermissions(String aUser) {
        return provider.getUserPermissions(aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aGroup The group's name.
     * @return Array of permission string entries representing all permissions assigned to the group.
     */
    public String[] getGroupPermissions(String aGroup) {
        return provider.getGroupPermissions(aGroup);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aPermission The permission that is to be revoked from the user.
     * @param aUser The user's name.
     * @return true if the operation succeeded.
     */
    public boolean revokePermissionFromUser(String aPermission, String aUser) {
        return provider.revokePermissionFromUser(aPermission, aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aRole The role that is to be added to users's roles.
     * @param aUser The user's name.
     * @return true if the operation succeeded.
     */
    public boolean addRoleToUser(String aRole, String aUser) {
        return provider.addRoleToUser(aRole, aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aUser The user's name.
     * @return Array of role string entries representing all roles assigned to the user.
     */
    public String[] getUserRoles(String aUser) {
        return provider.getUserRoles(aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aGroup The group's name.
     * @return Array of role string entries representing all roles assigned to the group.
     */
    public String[] getGroupRoles(String aGroup) {
        return provider.getGroupRoles(aGroup);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param aRole The role that is to be deleted from users's roles.
     * @param aUser The user's name.
     * @return true if the operation succeeded.
     */
    public boolean deleteRoleFromUser(String aRole, String aUser) {
        return provider.deleteRoleFromUser(aRole, aUser);
    }

    /**
     * Delegates execution status to the implementation instance.
     * @return true if the operation succeeded.
     */
    public boolean destroy() {
        // The provider stays assigned after destroy. Whether it still answers depends on the
        // implementation: the file-based one drops its reader, so its queries fail afterwards.
        return provider.destroy();
    }

    /**
     * Delegates execution status to the implementation instance.
     * @param props A property map this instance may use for setup issues.
     * @return true if the operation succeeded.
     */
    public boolean load(Map props) {
        // This call, not init, hands the provider its configuration, for example the
        // "storageLocation" file path that the default store requires.
        return provider.load(props);
    }
}
