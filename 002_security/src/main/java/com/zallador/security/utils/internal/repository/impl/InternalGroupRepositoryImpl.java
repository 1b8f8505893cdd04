/*
 * Holds a group repository file in memory as three linked collections (group name to user array,
 * group name to numeric id, and the set of ids in use), plus the comment and version lines read
 * from the file. loadGroupRepositoryFile resolves the path, first as a file URI and then as a
 * plain path, and parses each entry of the form name:id: or name:id:user1,user2. It rejects
 * malformed lines, duplicate names or ids, and versions outside (1.0, 3.0]. The create, delete,
 * reset and user add/remove methods change only the in-memory collections, and nothing reaches
 * disk until saveGroupRepositoryFile rewrites the whole file and then clears all in-memory state,
 * so each round of edits needs a fresh load. Load locks on the instance and save on a lock object
 * shared by all instances, while the edit and list methods take no lock.
 */
package com.zallador.security.utils.internal.repository.impl;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.utils.internal.repository.api.IInternalGroupRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class implements the IInternalGroupRepository Service interface which is responsible for managing
 * an internal group repository.
 */
public class InternalGroupRepositoryImpl implements IInternalGroupRepository {

    /**
     * Static, so one lock object is shared by every instance of this class; only
     * saveGroupRepositoryFile synchronizes on it.
     */
    private static final Object lock = new Object();
    /**
     * Matched against the raw line, so only a line whose very first character is this marker
     * counts as a comment; such lines are kept verbatim and written back on save.
     */
    private final static String COMMENT_MARKER = "*";
    /**
     * Matched after the line is trimmed; whatever follows the marker is taken as the version text.
     */
    private final static String VERSION_MARKER = "version:";
    /**
     * A trimmed version text longer than this is only logged as an error; it is still returned and
     * checked for compatibility.
     */
    private static int MAX_VERSION_LEN = 16;
    /**
     * Ids currently in use, kept equal to the values of groupGroupIdMap; it rejects duplicate ids
     * and is the input to generateId.
     */
    private Set<Integer> idSet = new HashSet<Integer>();
    /**
     * Holds the same group names as groupUsersMap; each name maps to the id written as the middle
     * field of its file line.
     */
    private Map<String, Integer> groupGroupIdMap = new HashMap<String, Integer>();
    /**
     * A null value marks a group with no users; the HashMap iteration order of these keys decides
     * the order of group lines on save.
     */
    private Map<String, String[]> groupUsersMap = new HashMap<String, String[]>();
    /**
     * Comment lines and the accepted version line in the order they were read; on save all of them
     * are written before any group line.
     */
    private ArrayList<String> commentVersionArray = new ArrayList<String>();
    /**
     * Null until a compatible version line is loaded; while set, a second version line fails the
     * load, and save resets it to null.
     */
    private String versionString = null;
    /**
     * May be a file URI or a plain file system path; resolveFile tries both interpretations in
     * that order.
     */
    private String internalGroupRepositoryPath = null;
    private static Logger logger = LogMgr.getInstance().getLogger(InternalGroupRepositoryImpl.class);


    /**
     * Constructs internal group repository instance
     *
     * @param internalGroupRepositoryPath Full path with the name of the group repository file to be used to create
     *                                    internal group repository instance.
     */
    public InternalGroupRepositoryImpl(String internalGroupRepositoryPath) {
        // Only stores the path; the file is first touched by load or save.
        this.internalGroupRepositoryPath = internalGroupRepositoryPath;
    }

    /**
     * This function adds the parameter to the comment array.
     *
     * @param commentLine string to be added to the comments array.
     */
    private void addComment(String commentLine) {
        commentVersionArray.add(commentLine);
    }

    /**
     * This method returns the comment array.
     *
     * @return the comment array
     */
    public ArrayList<String> getComments() {
        // Returns the field itself, so changes a caller makes to this list change what the next
        // save writes.
        return commentVersionArray;
    }

    /**
     * This function sets the version attribute.
     */
    private void setVersion(String versionString) {
        this.versionString = versionString;
    }

    /**
     * This function returns the version attribute.
     *
     * @return the version string.
     */
    public String getVersion() {
        // Null before a load, when the file has no version line, and after each save.
        return versionString;
    }

    /**
     * This function reads the version of the repository.
     *
     * @param line
     * @return the version string.
     */
    private String readRepositoryVersion(String line) {
        int versionIndex;
        String repoVersion = "";
        // The caller has already checked that the trimmed line starts with the marker, so the
        // index is never negative here.
        versionIndex = line.indexOf(VERSION_MARKER);
        // The text after the first marker is returned untrimmed, e.g. "  version: 2.0" gives "
        // 2.0"; Double.parseDouble later ignores the surrounding whitespace.
        repoVersion = line.substring(versionIndex + VERSION_MARKER.length());
        // Only a warning in the log; the over-long value is still returned.
        if (repoVersion.trim().length() > MAX_VERSION_LEN) {
            logger.error("SINRME0112");
        }
        return repoVersion;
    }

    /**
     * This function checks the compatibility of the current repository file.
     * The version must be greater than 1.0 and at most 3.0.
     *
     * @param version
     * @return boolean value
     */
    private boolean isVersionCompatible(String version) {
        try {
            Double valid_version = Double.parseDouble("3.0");
            Double invalid_version = Double.parseDouble("1.0");
            Double real_version = Double.parseDouble(version);
            // Lower bound exclusive, upper bound inclusive: "1.0" gives false, "1.5" and "3.0"
            // give true, "3.01" gives false.
            if (real_version > invalid_version && real_version <= valid_version) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            // Non-numeric text such as "abc", or an empty string, counts as incompatible, so the
            // load that read it fails.
            return false;
        }
    }

    /**
     * Resolves repository file which given as URI or file path.
     *
     * @return resolved repository file
     * @throws SagGeneralSecurityException
     */
    private File resolveFile() throws SagGeneralSecurityException {
        File userRepositoryFile = null;

        // Try to load user repository file as URI
        try {
            // A value like "file:/data/groups.txt" resolves here; a plain path has no scheme, so
            // File(URI) throws IllegalArgumentException, and bad URI syntax throws
            // URISyntaxException, both caught below to fall through to the path attempt.
            userRepositoryFile = new File(new URI(internalGroupRepositoryPath));
            if (userRepositoryFile != null && userRepositoryFile.exists()) {
                return userRepositoryFile;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Group repository file specified by the URI was not found.");
                }
            }
        } catch (Exception e) {
            logger.debug("Group repository file is not specified with valid URI: \"" + internalGroupRepositoryPath + "\": " + e.getMessage());
        }

        // Try to load user repository file as file path
        try {
            // The canonical form resolves a relative path against the working directory and
            // removes "." and ".." parts; getCanonicalFile can throw IOException, which the catch
            // below logs.
            userRepositoryFile = new File(internalGroupRepositoryPath).getCanonicalFile();
            if (userRepositoryFile != null && userRepositoryFile.exists()) {
                return userRepositoryFile;
            } else {
                if (logger.isDebugEnabled()) logger.debug("Group repository" + userRepositoryFile.getPath() + " was not found.");
            }
        } catch (Exception e) {
            logger.debug("Group repository file is not specified with file path: " + e.getMessage());
        }


        // Reached only when neither interpretation names an existing file; whether or not the path
        // has a file: scheme, an AUTHENTICATION_ERROR exception is thrown.
        if (internalGroupRepositoryPath.startsWith("file:")) {
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "Can't find user repository file.");
        } else {
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "Can't find user repository file.");
        }

    }

    /**
     * This function loads the group repository file into memory.
     *
     * @throws SagGeneralSecurityException
     */
    @Override
    synchronized public void loadGroupRepositoryFile() throws SagGeneralSecurityException {

        String fileLine;
        BufferedReader fileReader = null;
        String repoVersion = null;

        // resolveFile throws unless the file exists, so the check below mainly guards against the
        // file vanishing in between; the readability check gives its own error message.
        File internalRepoFile = resolveFile();
        String errorMessage;

        if (!internalRepoFile.exists()) {
            errorMessage = "Cannot open repository file " + internalGroupRepositoryPath;
            logger.error("SINRME0113", new Object[]{internalGroupRepositoryPath});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        } else if (!internalRepoFile.canRead()) {
            errorMessage = internalGroupRepositoryPath + " is not readable!";
            logger.error("SINRME0114", new Object[]{internalGroupRepositoryPath});
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        try {
            fileReader = new BufferedReader(new FileReader(internalRepoFile));
            String[] tokens = null;
            String[] tokenUsers = null;
            // Each line is classified in this order: comment, blank, version, then group entry;
            // any line that fits none of the group formats aborts the whole load.
            while ((fileLine = fileReader.readLine()) != null) {
                // With a leading space, " * note" is not a comment and falls through to group
                // parsing, where its lack of colons makes it a format error.
                if (fileLine.startsWith(COMMENT_MARKER)) {
                    this.addComment(fileLine);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Line begins with *. Adding it to comments list.");
                    }
                } else if (fileLine.trim().isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Line is empty. Skipping it.");
                    }
                } else if (fileLine.trim().startsWith(VERSION_MARKER)) {
                    // Part of the call order: state is not cleared here, so this method must run
                    // on empty state, right after construction or after a save; otherwise a
                    // version line, or any group name already loaded, makes it fail.
                    if (this.versionString != null) {
                        errorMessage = "Invalid entry in repository file. Multiple version occurance.";
                        logger.error("SINRME0115");
                        throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                    } else {
                        repoVersion = this.readRepositoryVersion(fileLine);
                        if (isVersionCompatible(repoVersion)) {
                            this.setVersion(repoVersion);
                            // The version line is stored among the comments so that save writes it
                            // back at the same position relative to them.
                            this.addComment(fileLine);
                        } else {
                            errorMessage = internalGroupRepositoryPath + " not successfully parsed/version" + "\n Current version in file is " + repoVersion
                                    + " Possible version is " + "3.0";
                            logger.error("SINRME0116", new Object[]{internalGroupRepositoryPath, repoVersion, "3.0"});
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                        }
                    }
                } else {
                    // String.split drops trailing empty strings: "admins:5:" gives 2 tokens,
                    // "admins:5:a,b" gives 3, "admins:5" gives 2, and "a:5:b:c" gives 4 and is
                    // rejected.
                    tokens = fileLine.split(":");
                    if (tokens.length >= 2 && tokens.length <= 3) {
                        if (tokens.length == 2) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Empty group: " + tokens[0]);
                            }
                            // Tells "admins:5:" (an empty group, accepted) apart from "admins:5",
                            // which also splits into 2 tokens but is rejected below.
                            if (fileLine.endsWith(":")) {
                                if (!groupUsersMap.containsKey(tokens[0]) && !groupGroupIdMap.containsKey(tokens[0])) {
                                    try {
                                        // Parses a plain signed decimal with no surrounding
                                        // spaces: "-3" is accepted, while "admins: 5:" throws
                                        // NumberFormatException and becomes the error below.
                                        Integer idNumber = new Integer(tokens[1]);
                                        // Ids must be unique across the whole file, not just
                                        // within one kind of line.
                                        if (idSet.contains(idNumber)) {
                                            errorMessage = "Duplicate identification number.";
                                            System.out.println(errorMessage);
                                            logger.error("SINRME0118");
                                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                                        } else {
                                            idSet.add(idNumber);
                                            // A null user array is the in-memory form of a group
                                            // without users; addUsersToGroup, deleteUsersFromGroup
                                            // and listUsersFromGroup treat it as empty.
                                            groupUsersMap.put(tokens[0], null);
                                            groupGroupIdMap.put(tokens[0], idNumber);
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Adding group " + tokens[0]);
                                            }
                                        }
                                    } catch (NumberFormatException e) {
                                        errorMessage = "Wrong group identification number.";
                                        logger.error("SINRME0119");
                                        throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                                    }
                                } else if (groupUsersMap.containsKey(tokens[0]) || groupGroupIdMap.containsKey(tokens[0])) {
                                    // A repeated group name aborts the load instead of merging the
                                    // two lines.
                                    errorMessage = "Duplicates in group name.";
                                    logger.error("SINRME0120");
                                    throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                                }
                            } else {
                                errorMessage = "Wrong format of file. Empty group should end with ':'.";
                                logger.error("SINRME0121");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            }
                        } else {
                            // With three tokens, an empty name or id is rejected by name, e.g.
                            // "admins::a" fails because the middle token is "".
                            if (tokens[0].trim().isEmpty()) {
                                errorMessage = "Wrong format in file. Group name is empty.";
                                logger.error("SINRME0122");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            } else if (tokens[1].trim().isEmpty()) {
                                errorMessage = "Wrong format in file. GroupId argument is empty.";
                                logger.error("SINRME0123");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            }
                            // User names are split on commas and not trimmed: "a, b" gives "a" and
                            // " b", "a,,b" keeps an empty name, and trailing commas are dropped,
                            // so "a,b," gives two users.
                            tokenUsers = tokens[2].split(",");
                            if (!groupUsersMap.containsKey(tokens[0]) && !groupGroupIdMap.containsKey(tokens[0])) {
                                try {
                                    Integer idNumber = new Integer(tokens[1]);
                                    if (idSet.contains(idNumber)) {
                                        errorMessage = "Duplicate identification number.";
                                        System.out.println(errorMessage);
                                        logger.error("SINRME0118");
                                        throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                                    } else {
                                        idSet.add(idNumber);
                                        groupUsersMap.put(tokens[0], tokenUsers);
                                        groupGroupIdMap.put(tokens[0], idNumber);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Adding group " + tokens[0]);
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    errorMessage = "Wrong group identification number.";
                                    logger.error("SINRME0124");
                                    throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                                }
                            } else if (groupUsersMap.containsKey(tokens[0]) || groupGroupIdMap.containsKey(tokens[0])) {
                                errorMessage = "Duplicates in group name.";
                                logger.error("SINRME0125");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            }
                        }
                    } else {
                        // Covers a line with no colon at all, or one with more than two
                        // separators, such as a user name containing a colon.
                        errorMessage = "Wrong format in file.";
                        logger.error("SINRME0117");
                        throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                    }
                }
            }
            // The finally block closes the reader again, which covers the paths that throw before
            // this line; closing a BufferedReader that is already closed has no effect.
            fileReader.close();
        } catch (FileNotFoundException e) {
            // FileReader throws this when the file cannot be opened despite the earlier checks.
            errorMessage = internalGroupRepositoryPath + " not found.";
            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
        } catch (IOException e) {
            errorMessage = "Operation could not be performed.";
            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
        } finally {
            // The reader is still null only when FileReader itself failed.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    // already closed or not closable; nothing more to release
                }
            }
        }
    }

    /**
     * This function saves the group file from memory.
     *
     * @throws SagGeneralSecurityException
     */
    @Override
    public void saveGroupRepositoryFile() throws SagGeneralSecurityException {
        // Saves from any instances are serialized on the shared static lock, but load synchronizes
        // on the instance, so the two locks do not exclude each other.
        synchronized (lock) {
            // The file is resolved again and must still exist; save never creates a missing
            // repository file.
            File repo = resolveFile();
            String fileLine;
            if (repo.exists()) {
                // FileWriter truncates the existing file before writing; try-with-resources closes
                // the writer on both success and failure.
                try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(repo))) {
                    // Comment and version lines come first, in read order, followed by all group
                    // lines.
                    for (String line : commentVersionArray) {
                        fileWriter.write(line);
                        fileWriter.newLine();
                    }
                    fileWriter.flush();
                    // Group lines follow in HashMap iteration order, which need not match the
                    // order they had in the file.
                    Set<String> groupNames = groupUsersMap.keySet();
                    Integer groupId;
                    String[] users;
                    String groupName = null;
                    StringBuilder usersLine;
                    Iterator<String> iterGroups = groupNames.iterator();
                    while (iterGroups.hasNext()) {
                        groupName = iterGroups.next();
                        groupId = groupGroupIdMap.get(groupName);
                        users = groupUsersMap.get(groupName);
                        usersLine = new StringBuilder();
                        // Joins users with commas: ["a","b","c"] gives "a,b,c", ["a"] gives "a",
                        // and an empty or null array gives "", producing "admins:5:", which load
                        // reads back as an empty group.
                        if (users != null) {
                            if ((users.length - 1) > 0) {
                                for (int i = 0; i < (users.length - 1); i++) {
                                    // Null entries before the last are skipped when joining.
                                    if (users[i] != null) {
                                        usersLine.append(users[i]).append(",");
                                    }
                                }
                                usersLine.append(users[users.length - 1]);
                            } else if ((users.length - 1) == 0) {
                                usersLine.append(users[users.length - 1]);
                            }
                        }
                        // Writes the same name:id:users layout that loadGroupRepositoryFile
                        // parses.
                        fileLine = groupName + ":" + groupId.toString() + ":" + usersLine;
                        fileWriter.write(fileLine);
                        fileWriter.newLine();
                        fileWriter.flush();
                    }
                } catch (IOException e) {
                    String errorMessage = "IOException";
                    throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                }
                // Reached only after a successful write, because the IOException catch throws
                // first, so a failed save keeps the in-memory state for a retry. After this, every
                // list is empty until the next load.
                commentVersionArray.clear();
                groupGroupIdMap.clear();
                groupUsersMap.clear();
                idSet.clear();
                this.versionString = null;
            } else {
                String errorMessage = "Error. Repository file does not exist.";
                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
            }
        }
    }

    /**
     * This function returns the highest id in use plus one.
     *
     * @return integer value.
     */
    private int generateId(Set<Integer> groupIdSet) {
        // The next id is the largest id in use plus one, e.g. {3, 7} gives 8; an empty set gives 1.
        // If the largest id is Integer.MAX_VALUE, the sum wraps to Integer.MIN_VALUE.
        Integer[] integerArray = groupIdSet.toArray(new Integer[groupIdSet.size()]);
        Arrays.sort(integerArray);
        return (integerArray.length == 0 ? 0 : integerArray[integerArray.length - 1]) + 1;
    }

    /**
     * This function add a new group and its id to the maps.
     *
     * @return boolean.
     * @param groupName
     * @param groupId
     */
    private boolean addToGroupGroupIdMap(String groupName, Integer groupId) {
        boolean addedGroupId;
        // Set.add returns false when the id is already present; this is the duplicate-id check,
        // made before the name is checked.
        addedGroupId = idSet.add(groupId);
        if (addedGroupId) {
            if (!groupGroupIdMap.containsKey(groupName)) {
                // Adds only the name-to-id mapping; the caller puts the user array into
                // groupUsersMap.
                groupGroupIdMap.put(groupName, groupId);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Group already exists.");
                }
                return false;
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Group with this id already exists.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function removes a group from the map.
     *
     * @return true if the group was removed, false otherwise.
     * @param groupName
     */
    private boolean removeFromGroupGroupIdMap(String groupName) {
        boolean removedGroup;
        // Returns true only when the name was mapped and its id was found in idSet; both entries
        // are removed.
        if (groupGroupIdMap.containsKey(groupName)) {
            Integer idToRemove;
            idToRemove = groupGroupIdMap.remove(groupName);
            removedGroup = idSet.remove(idToRemove);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No such group exists.");
            }
            return false;
        }
        if (removedGroup) {
            if (logger.isDebugEnabled()) {
                logger.debug("Group: " + groupName + " removed.");
            }
            return true;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No such group exists.");
        }
        return false;
    }

    /**
     * This function creates a new group taking the group name and a generated id into account.
     *
     * @return true if the operation was successful, false otherwise
     * @param groupName
     */
    @Override
    public boolean createGroup(String groupName) {
        // An existing group is left unchanged and false is returned; to change its users, use
        // resetGroup or addUsersToGroup instead.
        if (groupUsersMap.containsKey(groupName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Choose update operation. Group already exists.");
            }
            return false;
        }
        int generatedId = generateId(idSet);
        boolean addedId;
        addedId = addToGroupGroupIdMap(groupName, generatedId);
        if (addedId) {
            // Stored as null, so the group is saved as "name:id:" with an empty user part.
            groupUsersMap.put(groupName, null);
            if (logger.isDebugEnabled()) {
                logger.debug("Group created.");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Group could not be added.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function creates a new group taking the group name and users into account.
     *
     * @return true if the operation was successful, false otherwise
     * @param groupName
     * @param users
     */
    @Override
    public boolean createGroup(String groupName, String[] users) {
        if (groupUsersMap.containsKey(groupName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Choose update operation. Group already exists.");
            }
            return false;
        }
        int generatedId = generateId(idSet);
        boolean addedId;
        addedId = addToGroupGroupIdMap(groupName, generatedId);
        if (addedId) {
            // The caller's array is stored as given, so later changes to it show up in the
            // repository; a null array gives an empty group.
            groupUsersMap.put(groupName, users);
            if (logger.isDebugEnabled()) {
                logger.debug("Group created.");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Group could not be added.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function creates a new group taking the group name, group id and users into account.
     *
     * @return true if the operation was successful, false if the group already exists or the
     * the id is already used.
     * @param groupName
     * @param groupId
     * @param users
     */
    @Override
    public boolean createGroup(String groupName, Integer groupId, String[] users) {
        // The caller chooses the id here instead of generateId.
        if (groupUsersMap.containsKey(groupName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Choose update operation. Group already exists.");
            }
            return false;
        }
        boolean addedId;
        // Fails when the id is already in use, e.g. with ids {3, 7} a groupId of 7 returns false
        // and nothing is put into groupUsersMap.
        addedId = addToGroupGroupIdMap(groupName, groupId);
        if (addedId) {
            groupUsersMap.put(groupName, users);
            if (logger.isDebugEnabled()) {
                logger.debug("Group created.");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Group could not be added.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function deletes a group from the group file if it exists.
     *
     * @return true if the operation was successful, false otherwise
     * @param groupName
     */
    @Override
    public boolean deleteGroup(String groupName) {
        boolean removedGroup;
        // The name-to-id mapping and its id are removed before groupUsersMap is checked.
        removedGroup = removeFromGroupGroupIdMap(groupName);
        // True only when both the id mapping and the user entry existed; then the group is gone
        // from all three collections.
        if (groupUsersMap.containsKey(groupName) && removedGroup) {
            if (logger.isDebugEnabled()) {
                logger.debug("Group will be deleted.");
            }
            groupUsersMap.remove(groupName);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Group could not be deleted. Does not exist.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function first verifies the existence of the group. If it exists it will be set again to
     * the users given as parameter
     *
     * @return true if the operation was successful, false otherwise
     * @param groupName, users
     */
    @Override
    public boolean resetGroup(String groupName, String[] users) {
        // Only an existing group is changed; its id stays the same and its user array is replaced
        // wholesale, with null giving an empty group.
        if (groupUsersMap.containsKey(groupName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Group will be updated. Old contents will be deleted.");
            }
            groupUsersMap.put(groupName, users);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Choose add operation. Group does not exist.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function add users to the specified group if they do not exist.
     *
     * @param groupName
     * @param usersToAdd
     * @return true if the operation was successful, false otherwise
     */
    @Override
    public boolean addUsersToGroup(String groupName, String[] usersToAdd) {
        String[] updatedUsers = null;
        String[] existingUsers = null;
        List<String> usersToAddList;
        List<String> existingUsersList;
        // False when the group is unknown or usersToAdd is null; an empty array returns true and
        // turns a null entry into an empty array.
        if (groupUsersMap.containsKey(groupName) && usersToAdd != null) {
            existingUsers = groupUsersMap.get(groupName);
            // A group without users is stored with a null user array
            if (existingUsers == null) {
                existingUsers = new String[0];
            }
            usersToAddList = Arrays.asList(usersToAdd);
            existingUsersList = Arrays.asList(existingUsers);
            List<String> updatedUsersList = new ArrayList<String>();
            updatedUsersList.addAll(existingUsersList);
            // Checked against the growing list, so duplicates within usersToAdd are added once and
            // order is kept: existing [a, b] plus [b, c, c] gives [a, b, c].
            for (int k = 0; k < usersToAddList.size(); k++) {
                if (updatedUsersList.contains(usersToAddList.get(k))) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User " + usersToAddList.get(k) + " already exists.");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User " + usersToAddList.get(k) + " will be added.");
                    }
                    updatedUsersList.add(usersToAddList.get(k));
                }
            }
            // A new array is stored; the previous array is not modified.
            updatedUsers = updatedUsersList.toArray(new String[updatedUsersList.size()]);
            groupUsersMap.put(groupName, updatedUsers);
        } else {
            if (usersToAdd == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No users to be added");
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Group does not exist.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function deletes users to a specified group. Verify if the users exists in the group.
     *
     * @param groupName
     * @param usersToDelete
     * @return true if the operation was successful, false otherwise.
     */
    @Override
    public boolean deleteUsersFromGroup(String groupName, String[] usersToDelete) {
        String[] updatedUsers = null;
        String[] existingUsers = null;
        List<String> usersToDelList;
        List<String> existingUsersList;
        // Same preconditions as addUsersToGroup: both a known group and a non-null array are
        // needed.
        if (groupUsersMap.containsKey(groupName) && usersToDelete != null) {
            existingUsers = groupUsersMap.get(groupName);
            // A group without users is stored with a null user array
            if (existingUsers == null) {
                existingUsers = new String[0];
            }
            usersToDelList = Arrays.asList(usersToDelete);
            existingUsersList = Arrays.asList(existingUsers);
            List<String> updatedUsersList = new ArrayList<String>();
            // This first pass only logs names that are not in the group; it changes nothing.
            for (int k = 0; k < usersToDelList.size(); k++) {
                if (!existingUsersList.contains(usersToDelList.get(k))) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User " + usersToDelList.get(k) + " does not exist.");
                    }
                }
            }
            // Keeps each existing user not listed for deletion, in original order: [a, b, c] minus
            // [b, x] gives [a, c]; the result is true even when nothing matched.
            for (int k = 0; k < existingUsersList.size(); k++) {
                if (usersToDelList.contains(existingUsersList.get(k))) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User " + existingUsersList.get(k) + " will be deleted.");
                    }
                } else {
                    updatedUsersList.add(existingUsersList.get(k));
                }
            }
            updatedUsers = updatedUsersList.toArray(new String[updatedUsersList.size()]);
            groupUsersMap.put(groupName, updatedUsers);
        } else {
            if (usersToDelete == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No users to be added");
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("Group does not exist.");
            }
            return false;
        }
        return true;
    }

    /**
     * This function returns the existing groups.
     *
     * @return set of strings containing the group names.
     */
    @Override
    public Set<String> listGroups() {
        // A live view backed by groupUsersMap, not a copy: it reflects later creates and deletes
        // and becomes empty after a save.
        return groupUsersMap.keySet();
    }

    /**
     * This function returns the users from a given group.
     *
     * @param groupName
     * @return A string array with the users.
     */
    @Override
    public String[] listUsersFromGroup(String groupName) {
        String[] existingUsers = null;
        // An unknown group and a group without users both yield an empty array; otherwise the
        // stored array itself is returned, so changing it changes the repository.
        existingUsers = groupUsersMap.get(groupName);
        if (existingUsers == null) {
            existingUsers = new String[0];
        }
        return existingUsers;
    }

}
