/*
 * Serves authorization data from one file as a read-only store provider. load takes the file path
 * from the storageLocation property and builds a StorageReader, which parses the file into role,
 * user and group maps. The query methods then look names up in those maps and answer null for
 * unknown names. load must succeed before any query, since the reader stays null until then and
 * again after destroy.
 */
package com.zallador.security.authz.store.DefaultImpl;

import com.zallador.security.authz.store.AuthzStore;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A subclass of {@link AuthzStore} providing read access to authorization data for runtime access.
 * It exclusively works with a file based implementation, the file is read during load. Update operations are not
 * supported and return false.
 */
public class FileBasedAuthzStoreImpl extends AuthzStore {

    /**
     * The logger for this class.
     */
    private static Logger logger = LogMgr.getInstance().getLogger(FileBasedAuthzStoreImpl.class);

    /**
     * The name of the property storing the name of the file.
     */
    public static String STORAGE_LOCATION_PROP_NAME = "storageLocation";

    /**
     * Reader object for the file.
     */
    private StorageReader theReader = null;

    @Override
    public boolean load(Map props) {
        // Without a storageLocation entry nothing is read; the missing key is logged as SINAZE0001
        // and load reports false.
        if (props.get(STORAGE_LOCATION_PROP_NAME) != null) {

            try {
                theReader = new StorageReader((String) props.get(STORAGE_LOCATION_PROP_NAME));
            } catch (SagGeneralSecurityException sgse) {
                logger.error("SINAZE0000", sgse);
                return false;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("FileBasedAuthzStoreImpl: Storage location (" +
                                     props.get(STORAGE_LOCATION_PROP_NAME) + " is loaded.");
            }
            return true;
        }
        logger.error("SINAZE0001", new Object[]{props.get(STORAGE_LOCATION_PROP_NAME)});
        return false;
    }

    @Override
    public boolean destroy() {
        // Once the reader is dropped, the read methods below cannot run until load succeeds again.
        theReader = null;
        return true;
    }




    /**
     * Every update method in this class returns false without touching the reader, so the file
     * cannot be changed through this provider.
     */
    public boolean addUser(String aUser) {
        return false;
    }

    public boolean deleteUser(String aUser) {
        return false;
    }

    public boolean addPermissionToRole(String aPermission, String aRole) {
        return false;
    }

    public String[] getRolePermissions(String aRole) {
        Map<String, Set<String>> roles = theReader.getStorageContent_Roles();
        // An unknown role gives null and a known role with no permissions gives an empty array; a
        // role defined with '*' returns the whole permission list.
        if (roles.containsKey(aRole)) {
            Set<String> set = roles.get(aRole);
            return set.toArray(new String[0]);
        } else {
            return null;
        }
    }

    public boolean deletePermissionFromRole(String aPermission, String aRole) {
        return false;
    }

    public boolean addRole(String aRole) {
        return false;
    }

    public String[] getRoles() {
        // The order of the returned names follows the Hashtable and is not guaranteed.
        Map<String, Set<String>> roles = theReader.getStorageContent_Roles();
        return roles.keySet().toArray(new String[0]);
    }

    public boolean deleteRole(String aRole) {
        return false;
    }

    public boolean grantPermissionToUser(String aPermission, String aUser) {
        return false;
    }

    public String[] getUserPermissions(String aUser) {
        Map<String, Set<String>> users = theReader.getStorageContent_Users();
        Map<String, Set<String>> roles = theReader.getStorageContent_Roles();
        // Keys are user names that were trimmed and stripped of double quotes at parse time. Role
        // names with no role entry are skipped, and an empty union gives null: user
        // alice=admin,ghost with role admin=read,write yields {read, write}.
        if (users.containsKey(aUser)) {
            Set<String> roleSet = users.get(aUser);
            Set<String> permSet = new HashSet<String>();

            for (String key : roleSet) {
                if (roles.containsKey(key)) {
                    permSet.addAll(roles.get(key));
                }
            }

            if (!permSet.isEmpty()) {
                return permSet.toArray(new String[0]);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean revokePermissionFromUser(String aPermission, String aUser) {
        return false;
    }

    public boolean addRoleToUser(String aRole, String aUser) {
        return false;
    }

    public String[] getUserRoles(String aUser) {
        Map<String, Set<String>> users = theReader.getStorageContent_Users();
        // Returns the role names as written in the file, whether or not a role entry exists for
        // them.
        if (users.containsKey(aUser)) {
            Set<String> set = users.get(aUser);
            return set.toArray(new String[0]);
        } else {
            return null;
        }
    }

    public boolean deleteRoleFromUser(String aRole, String aUser) {
        return false;
    }

    public String[] getGroupPermissions(String aGroup) {
        Map<String, Set<String>> groups = theReader.getStorageContent_Groups();
        Map<String, Set<String>> roles = theReader.getStorageContent_Roles();
        // Resolves the same way as getUserPermissions, over the group map: null for an unknown
        // group or when none of its roles grants anything.
        if (groups.containsKey(aGroup)) {
            Set<String> roleSet = groups.get(aGroup);
            Set<String> permSet = new HashSet<String>();

            for (String key : roleSet) {
                if (roles.containsKey(key)) {
                    permSet.addAll(roles.get(key));
                }
            }

            if (!permSet.isEmpty()) {
                return permSet.toArray(new String[0]);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String[] getGroupRoles(String aGroup) {
        Map<String, Set<String>> groups = theReader.getStorageContent_Groups();
        if (groups.containsKey(aGroup)) {
            Set<String> set = groups.get(aGroup);
            return set.toArray(new String[0]);
        } else {
            return null;
        }
    }
}
