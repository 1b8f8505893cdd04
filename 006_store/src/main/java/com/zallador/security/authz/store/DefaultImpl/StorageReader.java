package com.zallador.security.authz.store.DefaultImpl;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class reads properties file to create maps with corresponding internal logical dependences.
 *
 */
public class StorageReader {

    /**
     * The logger for this instance.
     */
    private static Logger logger = LogMgr.getInstance().getLogger(StorageReader.class);

    /**
     * Name of the users marker. This is the key for the map stored per user: Only following users.
     */
    private static final String USER_MARKER = "user:";

    /**
     * Name of the groups marker. This is the key for the map stored per group: Only following groups.
     */
    private static final String GROUP_MARKER = "group:";

    /**
     * Name of the roles marker. This is the key for the map stored per role: Only following roles.
     */
    private static final String ROLE_MARKER = "role:";

    /**
     * Name of the permissions marker. Only following permissions. This marker is a static string and also
     * represents the used delimiter string.
     */
    private static final String PERMISSION_MARKER = "permission:allow=";

    /**
     * A helper for the used delimiter strings.
     */
    private static final String EQUAL_SIGN = "=";

    /**
     * Static permissions identifier. This entry is stored as a comment string within the storage itself.
     */
    private static final String PERMISSION_COMMENT = "[permissions]";

    /**
     * Static roles identifier. This entry is stored as a comment string within the storage itself.
     */
    private static final String ROLE_COMMENT = "[roles]";

    /**
     * Static users identifier. This entry is stored as a comment string within the storage itself.
     */
    private static final String USER_COMMENT = "[users]";

    /**
     * Static groups identifier. This entry is stored as a comment string within the storage itself.
     */
    private static final String GROUP_COMMENT = "[groups]";

    /**
     * This file contains the location of the external authorization information storage. It may be usual prperties file
     * or any.
     */
    private String storagePath = null;

    /**
     * This map holds all permissions.
     */
    private Map<String, Set<String>> storageContent_Permissions = new Hashtable<String, Set<String>>();

    /**
     * This map holds all roles.
     */
    private Map<String, Set<String>> storageContent_Roles = new Hashtable<String, Set<String>>();

    /**
     * This map holds all users with their roles.
     */
    private Map<String, Set<String>> storageContent_Users = new Hashtable<String, Set<String>>();

    /**
     * This map holds all groups with their roles.
     */
    private Map<String, Set<String>> storageContent_Groups = new Hashtable<String, Set<String>>();

    /**
     * Use this place to store any test data.
     */
    private Map<String, Set<String>> storageContent_Test = new Hashtable<String, Set<String>>();

    /**
     * Constructor. This instance needs to know about the storage location used.
     * @param storagePath The file is given using an absolute path plus name string.
     * @throws SagGeneralSecurityException An IOException is wrapped into a SagGeneralSecurityException.
     */
    public StorageReader(String storagePath) throws SagGeneralSecurityException {
        // The file is read here, and again after each write.
        this.storagePath = storagePath;
        readStorageData();
    }

  /**
     * Read the storage data from file into the object maps.
     * @throws SagGeneralSecurityException The file is missing, not readable, contains an invalid line, or an
     * IOException occurred.
     */
    private void readStorageData() throws SagGeneralSecurityException {

        if (logger.isDebugEnabled()) {
            logger.debug("Load storage from file.");
        }

        File internalRepoFile = new File(storagePath);
        // A missing file, an unreadable file and a malformed line are all reported with code 1036.
        if (!internalRepoFile.exists()) {
            String errorMessage = "Cannot open storage file " + storagePath;
            logger.error("SINAZE0002", new Object[]{storagePath});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        if (!internalRepoFile.canRead()) {
            String errorMessage = storagePath + " is not readable!";
            logger.error("SINAZE0003", new Object[]{storagePath});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        BufferedReader buffReader = null;
        try {

            // FileReader decodes the file with the platform default charset.
            buffReader = new BufferedReader(new FileReader(internalRepoFile));
            String fileLine;
            try {
                // Markers are matched case-insensitively, and keys and values are cut, on the
                // trimmed line, so an indented line reads like one starting in the first column.
                while ((fileLine = buffReader.readLine()) != null) {
                    String tmpLine = fileLine.trim();
                    if (tmpLine.toLowerCase().trim().startsWith(PERMISSION_MARKER)) {
                        // Every permission line, in any case, is stored under the single key
                        // "permission:allow", the marker without its '='. Several lines
                        // therefore merge into one set: "permission:allow=read,write" followed by
                        // "permission:allow=exec" gives {read, write, exec}.
                        String key = PERMISSION_MARKER.substring(0, PERMISSION_MARKER.length() - 1);
                        String value = tmpLine.substring(PERMISSION_MARKER.length());

                        // Values are trimmed and empty ones dropped: "a, b,,c," gives {"a", "b", "c"}.
                        // Later lookups compare these strings exactly.
                        Set<String> set = split(value);
                        if (storageContent_Permissions.containsKey(key)) {
                            HashSet<String> tmpset = (HashSet<String>) storageContent_Permissions.get(key);
                            tmpset.addAll(set);
                            storageContent_Permissions.put(key, tmpset);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Permissions list is found and permissions concatenated - " +
                                                     key + "=" + storageContent_Permissions.get(key));
                            }
                        } else {
                            storageContent_Permissions.put(key, set);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Permissions list is found - " + set);
                            }
                        }
                    } else if (tmpLine.toLowerCase().trim().startsWith(ROLE_MARKER)) {
                        // The role name runs from after "role:" to the last '=', so a name may
                        // contain '=' but a value may not. A line without '=' makes substring
                        // throw an unchecked exception that is not wrapped. Unlike user and group
                        // names, role names are trimmed but not unquoted.
                        String key = tmpLine.substring(ROLE_MARKER.length(),
                                                       tmpLine.lastIndexOf(EQUAL_SIGN)).trim();
                        String value = tmpLine.substring(tmpLine.lastIndexOf(EQUAL_SIGN) + 1);

                        Set<String> set = split(value);
                        // A wildcard role gets the whole permission list.
                        if (set.contains("*")) {
                            // A '*' anywhere in the list replaces the whole list with the set
                            // collected from the permission lines. This is the same object, not a
                            // copy, so permission lines read later and addPermission also show up
                            // in the role. At least one permission line must come before such a
                            // role line; otherwise the lookup is null and Hashtable rejects a null
                            // value with NullPointerException.
                            set = storageContent_Permissions.get(
                                    PERMISSION_MARKER.substring(0, PERMISSION_MARKER.length() - 1));
                        }

                        // A repeated role line adds its values, a '*' expanded, to a copy, so the
                        // permission set a '*' role shares is left as it is.
                        if (storageContent_Roles.containsKey(key)) {
                            HashSet<String> tmpset = new HashSet<String>(storageContent_Roles.get(key));
                            tmpset.addAll(set);
                            storageContent_Roles.put(key, tmpset);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Role is found and permissions concatenated - " +
                                                     key + "=" + storageContent_Roles.get(key));
                            }
                        } else {
                            storageContent_Roles.put(key, set);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Role is found - " + key + "=" + set);
                            }
                        }
                    } else if (tmpLine.toLowerCase().trim().startsWith(USER_MARKER)) {
                        // Quotes and outer blanks are stripped, so 'user:"jdoe"=admin' and
                        // 'user:jdoe=admin' both give the key "jdoe". writeStorageData writes the
                        // quoted form.
                        String key = tmpLine.substring(USER_MARKER.length(),
                                                       tmpLine.lastIndexOf(EQUAL_SIGN)).trim().replaceAll("\"", "");
                        String value = tmpLine.substring(tmpLine.lastIndexOf(EQUAL_SIGN) + 1);

                        Set<String> set = split(value);
                        if (storageContent_Users.containsKey(key)) {
                            HashSet<String> tmpset = (HashSet<String>) storageContent_Users.get(key);
                            tmpset.addAll(set);
                            storageContent_Users.put(key, tmpset);
                            if (logger.isDebugEnabled()) {
                                logger.debug("User is found and roles concatenated - " +
                                                     key + "=" + storageContent_Users.get(key));
                            }
                        } else {
                            storageContent_Users.put(key, set);
                            if (logger.isDebugEnabled()) {
                                logger.debug("User is found - " + key + "=" + set);
                            }
                        }
                    } else if (tmpLine.toLowerCase().trim().startsWith(GROUP_MARKER)) {
                        String key = tmpLine.substring(GROUP_MARKER.length(),
                                                       tmpLine.lastIndexOf(EQUAL_SIGN)).trim().replaceAll("\"", "");
                        String value = tmpLine.substring(tmpLine.lastIndexOf(EQUAL_SIGN) + 1);

                        Set<String> set = split(value);
                        if (storageContent_Groups.containsKey(key)) {
                            HashSet<String> tmpset = (HashSet<String>) storageContent_Groups.get(key);
                            tmpset.addAll(set);
                            storageContent_Groups.put(key, tmpset);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Group is found and roles concatenated - " +
                                                     key + "=" + storageContent_Groups.get(key));
                            }
                        } else {
                            storageContent_Groups.put(key, set);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Group is found - " + key + "=" + set);
                            }
                        }
                    } else if (fileLine.trim().startsWith("*") || fileLine.trim().equals("") || fileLine.trim().startsWith("[")) {
                        // Comments, empty lines and section headers are skipped.
                    } else {
                        String errorMessage = "Invalid entry in storage file. " +
                                "Invalid line in the storage file";
                        logger.error("SINAZE0004");
                        // This exception is not an IOException, so it passes the handler below
                        // unchanged, and the finally block still closes the reader.
                        throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
                    }
                }
            } finally {
                buffReader.close();
            }
        } catch (IOException ioe) {
            String errorMessage = "cannot open " + storagePath;
            logger.error("SINAZE0005", new Object[]{storagePath});
            // The IOException is appended to the message only as text.
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR,
                                                  errorMessage + ioe);
        }
    }

    /**
     * Split a comma separated value into its trimmed, non-empty parts.
     */
    private static Set<String> split(String value) {
        Set<String> parts = new HashSet<String>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /**
     * Save current data objects in file, overwriting its content, and reload the in-memory maps from it afterwards. */
    public synchronized void writeStorageData() throws SagGeneralSecurityException {

        if (logger.isDebugEnabled()) {
            logger.debug("Write storage to file: " + storagePath);
        }

        // The file must already exist and be writable, because it is never created here.
        // FileWriter truncates it before anything is written.
        File internalRepoFile = new File(storagePath);
        if (!internalRepoFile.exists()) {
            String errorMessage = "Cannot write to storge file " + storagePath + " File does not exist.";
            logger.error("SINAZE0006", new Object[]{storagePath});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        if (!internalRepoFile.canWrite()) {
            String errorMessage = storagePath + " is not writable!";
            logger.error("SINAZE0007", new Object[]{storagePath});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        BufferedWriter fileWriter = null;
        try {
            fileWriter = new BufferedWriter(new FileWriter(internalRepoFile));

            // Do the permissions
            fileWriter.write(PERMISSION_COMMENT);
            // Section headers start with '[' and are skipped on reading, so the written file
            // parses back.
            fileWriter.newLine();

            // Only the values are written, not the map key, because reading stores all permission
            // lines under the single marker key anyway.
            for (String perm : storageContent_Permissions.keySet()) {

                Set perms = storageContent_Permissions.get(perm);

                StringBuilder permissionsLine = new StringBuilder();
                for (Iterator it = perms.iterator(); it.hasNext();) {
                    String value = (String) it.next();
                    permissionsLine.append(value).append(',');
                }
                // Drops the trailing comma. An empty set leaves the builder empty, and the line
                // reads "permission:allow=".
                if (permissionsLine.length() >= 2) {
                    permissionsLine.delete(permissionsLine.length() - 1, permissionsLine.length());
                }

                String fileLine = PERMISSION_MARKER + permissionsLine;
                fileWriter.write(fileLine);
                fileWriter.newLine();
            }
            fileWriter.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("Permissions updated.");
            }

            // Do the roles
            fileWriter.newLine();
            fileWriter.write(ROLE_COMMENT);
            fileWriter.newLine();

            for (String role : storageContent_Roles.keySet()) {

                Set roles = storageContent_Roles.get(role);

                StringBuilder rolesLine = new StringBuilder();
                for (Iterator it = roles.iterator(); it.hasNext();) {
                    String value = (String) it.next();
                    rolesLine.append(value).append(',');
                }
                // The trailing comma is dropped only when the line is longer than two characters.
                // A single one-character value is written as "a,", and split removes the empty
                // tail again on reading.
                if (rolesLine.length() > 2) {
                    rolesLine.delete(rolesLine.length() - 1, rolesLine.length());
                }

                String fileLine = ROLE_MARKER + role + EQUAL_SIGN + rolesLine;
                fileWriter.write(fileLine);
                fileWriter.newLine();
            }
            fileWriter.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("Roles updated.");
            }

            // Do the users
            fileWriter.newLine();
            fileWriter.write(USER_COMMENT);
            fileWriter.newLine();

            for (String userName : storageContent_Users.keySet()) {

                Set userRoles = storageContent_Users.get(userName);
                StringBuilder userRolesLine = new StringBuilder();

                for (Iterator it = userRoles.iterator(); it.hasNext();) {
                    String value = (String) it.next();
                    userRolesLine.append(value).append(',');
                }
                if (userRolesLine.length() > 2) {
                    userRolesLine.delete(userRolesLine.length() - 1, userRolesLine.length());
                }

                // Names are quoted here and unquoted on reading, while role names are written
                // bare.
                String fileLine = USER_MARKER + "\"" + userName + "\"" + EQUAL_SIGN + 
                        userRolesLine;
                fileWriter.write(fileLine);
                fileWriter.newLine();
            }
            fileWriter.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("Users with roles updated.");
            }

            // Do the groups
            fileWriter.newLine();
            fileWriter.write(GROUP_COMMENT);
            fileWriter.newLine();

            for (String groupName : storageContent_Groups.keySet()) {

                Set groupRoles = storageContent_Groups.get(groupName);
                StringBuilder groupRolesLine = new StringBuilder();

                for (Iterator it = groupRoles.iterator(); it.hasNext();) {
                    String value = (String) it.next();
                    groupRolesLine.append(value).append(',');
                }
                if (groupRolesLine.length() > 2) {
                    groupRolesLine.delete(groupRolesLine.length() - 1, groupRolesLine.length());
                }

                String fileLine = GROUP_MARKER + "\"" + groupName + "\"" + EQUAL_SIGN + 
                        groupRolesLine;
                fileWriter.write(fileLine);
                fileWriter.newLine();
            }
            fileWriter.flush();
            if (logger.isDebugEnabled()) {
                logger.debug("Groups with roles updated.");
            }

            // If an IOException occurs, the maps are kept, because the exception leaves before
            // the clear below.
            fileWriter.close();
        } catch (IOException e) {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ignored) {
                    // The original exception is reported below.
                }
            }
            String errorMessage = "IOException";
            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
        }

        // After a successful write the maps are emptied and read again from the written file.
        storageContent_Permissions.clear();
        storageContent_Roles.clear();
        storageContent_Users.clear();
        storageContent_Groups.clear();
        readStorageData();
    }

    /**
     * Getter for attribute "storageContent_Permissions".
     * @return the map holding all permission entries.
     */
    public Map getStorageContent_Permissions() {
        // The getters return the live maps, not copies, so changes made through them affect this
        // reader and any later writeStorageData.
        return storageContent_Permissions;
    }

    /**
     * Getter for attribute "storageContent_Roles".
     * @return the map holding all role entries with their assigned permissions.
     */
    public Map getStorageContent_Roles() {
        return storageContent_Roles;
    }

    /**
     * Getter for attribute "storageContent_Users".
     * @return the map holding all user entries with their assigned roles.
     */
    public Map getStorageContent_Users() {
        return storageContent_Users;
    }

    /**
     * Getter for attribute "storageContent_Groups".
     * @return the map holding all group entries with their assigned roles.
     */
    public Map getStorageContent_Groups() {
        return storageContent_Groups;
    }

    /**
     * Add a new permission to every permission list in storage. The returned boolean value is restricted to the
     * result of the last set access.
     *
     * @param newPermission transferred in submitted String.
     * @return true if the permission was added to the last permission list.
     */
    public boolean addPermission(String newPermission) {
        boolean result = false;

        if (newPermission != null) {
            // Every permission set receives the value, but the result reflects only the last set
            // visited, and Hashtable iteration order is unspecified. With no permission sets at
            // all the result is false. Roles loaded with '*' hold the same set, so they gain the
            // permission too.
            for (String perm : storageContent_Permissions.keySet()) {
                Set<String> perms = storageContent_Permissions.get(perm);
                result = perms.add(newPermission);
            }
        }

        return result;
    }

    /**
     * Add a role into storage. An existing role of the same name is replaced. The returned boolean value is true only
     * if a new role name was added.
     *
     * @param roleName   transferred as String.
     * @param roleValues The list of permissions granted to this role.
     * @return true if a new role was added.
     */
    public boolean addRole(String roleName, Set<String> roleValues) {
        boolean result = false;

        if ((roleName != null) && (roleValues != null)) {
            int initialSize = storageContent_Roles.size();
            // The given set is stored as is, so later changes by the caller show up here. The
            // result is true only when the name was new; replacing an existing role returns false.
            storageContent_Roles.put(roleName, roleValues);
            if (storageContent_Roles.size() > initialSize) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Add a user with assigned roles into storage. If the user entry exists already, its roles are replaced. The
     * returned boolean value is true if the entry was added or updated.
     *
     * @param userName    transferred as String.
     * @param rolesForUser A list of all roles assigned to this user.
     * @return true if the entry was written.
     */
    public boolean addUserWithRoles(String userName, Set<String> rolesForUser) {
        boolean result = false;

        if ((userName != null) && (rolesForUser != null)) {
            int initialSize = storageContent_Users.size();
            if (storageContent_Users.containsKey(userName)) {
                // Replace roles
                if (logger.isDebugEnabled()) {
                    logger.debug("Username exists. Roles will be updated.");
                }
                // Hashtable never holds null values, so put returns the old set and a replacement
                // always yields true.
                Object obj = storageContent_Users.put(userName, rolesForUser);
                if (obj != null) {
                    result = true;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("User will be added.");
                }
                storageContent_Users.put(userName, rolesForUser);
                if (storageContent_Users.size() > initialSize) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Add a group with assigned roles into storage. If the group entry exists already, its roles are replaced. The
     * returned boolean value is true if the entry was added or updated.
     *
     * @param groupName    transferred as String.
     * @param rolesForGroup A list of all roles assigned to this group.
     * @return true if the entry was written.
     */
    public boolean addGroupWithRoles(String groupName, Set<String> rolesForGroup) {
        boolean result = false;

        if ((groupName != null) && (rolesForGroup != null)) {
            int initialSize = storageContent_Groups.size();
            if (storageContent_Groups.containsKey(groupName)) {
                // Replace roles
                if (logger.isDebugEnabled()) {
                    logger.debug("Group exists. Roles will be updated.");
                }
                Object obj = storageContent_Groups.put(groupName, rolesForGroup);
                if (obj != null) {
                    result = true;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Group will be added.");
                }
                storageContent_Groups.put(groupName, rolesForGroup);
                if (storageContent_Groups.size() > initialSize) {
                    result = true;
                }
            }
        }

        return result;
    }
}
