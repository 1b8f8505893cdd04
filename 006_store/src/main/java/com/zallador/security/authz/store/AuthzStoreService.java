package com.zallador.security.authz.store;

/**
 * This interface is to be implemented by provider specific needs to manage authorization information in a different
 * way. The notion of a provider being a non-abstract implementation
 * to be selected by configuration to support authorization data management needs to follow two principles:
 * <ul>
 *     <li>- Any provider must be able to interact with the authorization binding of the runtime.</li>
 *     <li>- An administrator must (via 'normal' tools like configuration pages and wizards, commands or CLI-tools)
 *     have the possibility to manage authorization data needs, usually to manage roles, rights, entitlements and
 *     users.</li>
 * </ul>
 * To solve these aspects in an elegant way, there is an <code>Authorization</code> class defined to implement the needs
 * of an authorization binding (implementing interface
 * <code>com.zallador.security.web.spi.auth.Authorization</code>). And there is a second implementation needed
 * containing the setup specific needs to save, read, create or manage in any other way authorization data. There is
 * an <code>AuthzStore</code> class defined to implement these needs via an empty wrapping implementation and
 * delegating all calls to an actual (empty) provider implementation. Then any technology specific and/or logic needs
 * will have to be tailored into an <code>AuthzProvider</code>.
 * <p>
 * To define the methods of an authorization provider implementation we usually have to find a "common set of calls"
 * that can be implemented and made available in any technology or storage mechanism. And this has to be compared to
 * the needs of the authorization binding.
 */
public interface AuthzStoreService {

    /**
     * Create a new user.
     *
     * @param aUser The user's name to be added.
     * @return true if the operation succeeded.
     */
    public boolean addUser(String aUser);

    /**
     * Delete a user.
     *
     * @param aUser The user's name to be deleted.
     * @return true if the operation succeeded.
     */
    public boolean deleteUser(String aUser);

    /**
     * Add a permission to a role.
     *
     * @param aPermission The permission that is to be added to the role.
     * @param aRole       The role name that is to get a/another permission.
     * @return true if the operation succeeded.
     */
    public boolean addPermissionToRole(String aPermission, String aRole);

    /**
     * Get all permissions for a role. Returns all 'explicit' permissions. Does not return any permissions that are
     * inherited from roles included indirectly!
     *
     * @param aRole The role name.
     * @return Array of permission string entries representing all permissions assigned to the role.
     */
    public String[] getRolePermissions(String aRole);

    /**
     * Remove a single permission from a role.
     *
     * @param aPermission The permission that is to be removed from the role.
     * @param aRole       The role name that is have one permission less than before.
     * @return true if the operation succeeded.
     */
    public boolean deletePermissionFromRole(String aPermission, String aRole);

    /**
     * Create a new role.
     *
     * @param aRole The role name to be added.
     * @return true if the operation succeeded.
     */
    public boolean addRole(String aRole);

    /**
     * Get all roles.
     *
     * @return Array of name strings representing all roles.
     */
    public String[] getRoles();

    /**
     * Delete a role.
     *
     * @param aRole The role name to be deleted.
     * @return true if the operation succeeded.
     */
    public boolean deleteRole(String aRole);

    /**
     * Grant a direct permission to a user.
     *
     * @param aPermission The permission that is to be granted to the user.
     * @param aUser       The user's name.
     * @return true if the operation succeeded.
     */
    public boolean grantPermissionToUser(String aPermission, String aUser);

    /**
     * Get all permissions from a user. This will include all 'explicit' user permissions and any permission granted
     * via roles (also roles that are wrapped into roles and so on ...).
     *
     * @param aUser The user's name.
     * @return Array of permission string entries representing all permissions assigned to the user.
     */
    public String[] getUserPermissions(String aUser);

    /**
     * Get all permissions from a group. This will include all permissions granted via roles.
     *
     * @param aGroup The group's name.
     * @return Array of permission string entries representing all permissions assigned to the group.
     */
    public String[] getGroupPermissions(String aGroup);

    /**
     * Revoke a direct permission from a user.
     *
     * @param aPermission The permission that is to be revoked from the user.
     * @param aUser       The user's name.
     * @return true if the operation succeeded.
     */
    public boolean revokePermissionFromUser(String aPermission, String aUser);

    /**
     * Add a role to a user.
     *
     * @param aRole The role that is to be added to users's roles.
     * @param aUser The user's name.
     * @return true if the operation succeeded.
     */
    public boolean addRoleToUser(String aRole, String aUser);

    /**
     * Get all (direct) roles from a user.
     *
     * @param aUser The user's name.
     * @return Array of role string entries representing all roles assigned to the user.
     */
    public String[] getUserRoles(String aUser);

    /**
     * Get all (direct) roles from a group.
     *
     * @param aGroup The group's name.
     * @return Array of role string entries representing all roles assigned to the group.
     */
    public String[] getGroupRoles(String aGroup);

    /**
     * Delete a role from a user.
     *
     * @param aRole The role that is to be deleted from users's roles.
     * @param aUser The user's name.
     * @return true if the operation succeeded.
     */
    public boolean deleteRoleFromUser(String aRole, String aUser);
}
