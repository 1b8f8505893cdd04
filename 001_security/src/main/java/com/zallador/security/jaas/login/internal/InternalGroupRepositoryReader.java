package com.zallador.security.jaas.login.internal;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads and processes group file.
 *
 */
public class InternalGroupRepositoryReader {

    private static Logger logger = LogMgr.getInstance().getLogger(InternalRepositoryReader.class);

    private static final String VERSION_MARKER = "version:";
    /**
     * A version longer than this is only logged, not rejected.
     */
    private static int MAX_VERSION_LEN = 16;
    private static final String COMMENT_MARKER = "*";
    private String internalGroupRepositoryPath = null;
    private Set<Integer> groupIdSet = null;
    /**
     * The constructor.
     *
     * @param internalGroupRepositoryPath
     *            The path to the group repository file.
     */
    public InternalGroupRepositoryReader(String internalGroupRepositoryPath) {
        this.internalGroupRepositoryPath = internalGroupRepositoryPath;
    }
    /**
     * Returns the set of group id numbers
     *
     * @return the set of group id numbers
     */
    public Set<Integer> getGroupIdSet() throws SagGeneralSecurityException {
        // Null until a read has run. After a read that fails partway, it may hold the ids from the
        // lines read before the failure.
        return groupIdSet;
    }
    /**
     * sets the group number set in the group repository reader
     *
     * @param groupNumberSet
     *            the group number set
     */
    private void setGroupIdSet(Set<Integer> groupNumberSet) {
        this.groupIdSet = groupNumberSet;

    }

    /**
     * Load the internal group repository
     *
     * @return A map containing group name as the key and a string array of user
     *         names as values.
     */
    public Map<String, String[]> loadInternalRepository()
            throws SagGeneralSecurityException {
        // A null group name means every group in the file is returned.
        return this.readInternalRepositoryGroupData(null);

    }

    /**
     * loads group name (key) of internal group repository and loads all users (string array elements)
     *
     * @return group name and list of users contained in the group, null if no
     *         search criteria was found in internal repository
     */
    public Map<String, String[]> getGroup(String groupName) throws SagGeneralSecurityException {
        Map<String, String[]> groupUserMap = readInternalRepositoryGroupData(groupName);
        // Returns null when the file has no groups, or when the named group is missing and the
        // read therefore fell back to returning all groups.
        if (groupUserMap.isEmpty() || (groupName != null && !groupUserMap.containsKey(groupName))) {
            return null;
        }
        return groupUserMap;
    }

    /**
     * Read the internal group repository version
     *
     * @param fileLine
     *            The current line in the file.
     */
    private String readRepositoryVersion(String fileLine) {
        int versionIndex = fileLine.indexOf(VERSION_MARKER);
        // The text after the first "version:" is returned untrimmed; "version: 3.0" yields " 3.0".
        // Only the length check trims it.
        String repoVersion = fileLine.substring(versionIndex + VERSION_MARKER.length());

        if (repoVersion.trim().length() > MAX_VERSION_LEN) {
            logger.error("SINRME0011");
        }
        return repoVersion;
    }

    /**
     * Returns true if the repository version is compatible with the version on
     * the current machine, false otherwise.
     *
     * @param version
     *            The version number of the internal group repository.
     */
    private boolean isVersionCompatible(String version) {
        // We are using existing code for this
        return InternalRepositoryReader.isVersionCompatible(version);
    }

    /**
     * Internal method used to read and load the file.
     *
     * @param groupName
     *            the group name
     * @return Map of group and their users
     */
    private Map<String, String[]> readInternalRepositoryGroupData(final String groupName)
            throws SagGeneralSecurityException {
        if (logger.isDebugEnabled()) {
            logger.debug("Load internal group repository");
        }

        Map<String, String[]> groups = new HashMap<String, String[]>();
        // A null path is an error, not an empty repository.
        if (this.internalGroupRepositoryPath != null) {
            //check if group repository exists at the given path.
            File internalGroupRepoFile = new File(internalGroupRepositoryPath);
            if (!internalGroupRepoFile.exists()) {
                String errorMessage = "Cannot open repository file " + internalGroupRepositoryPath;
                logger.error("SINRME0012", new Object[]{internalGroupRepositoryPath});
                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
                                                      errorMessage);
            }
            //check if repository is readable
            if (!internalGroupRepoFile.canRead()) {
                String errorMessage = internalGroupRepositoryPath + " is not readable!";
                logger.error("SINRME0013", new Object[]{internalGroupRepositoryPath});
                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
                                                      errorMessage);
            }


            try (BufferedReader fileReader =
                        new BufferedReader(new FileReader(internalGroupRepoFile))) {
                String fileLine;
                String repoVersion = null;
                Set<Integer> groupNumberSet = new HashSet<Integer>();

                while ((fileLine = fileReader.readLine()) != null) {
                    // The comment test uses the raw line, so " *x" is not a comment. Blank-line
                    // and version tests use the trimmed line.
                    if (fileLine.startsWith(COMMENT_MARKER)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Line begins with *. Skipping it. ");
                        }
                        // skip comments
                    } else if (fileLine.trim().length() == 0) {
                        // skip empty lines
                        if (logger.isDebugEnabled()) {
                            logger.debug("Line is empty. Skipping it. ");
                        }
                    } else if (fileLine.trim().startsWith(VERSION_MARKER)) {
                        // if found more than one version
                        if (repoVersion != null) {
                            String errorMessage =
                                    "Invalid entry in repository file. " + "Multiple version occurance.";
                            logger.error("SINRME0014");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);

                        }

                        repoVersion = readRepositoryVersion(fileLine);
                        // check if version is compatible with the version on
                        // this machine
                        if (!isVersionCompatible(repoVersion)) {
                            String errorMessage =
                                    this.internalGroupRepositoryPath + " not successfully " +
                                    "parsed/version\n " +
                                    "Current version in file is " + repoVersion +
                                             " Possible version is " +
                                    "3.0";
                            logger.error("SINRME0015",
                                         new Object[]{internalGroupRepositoryPath, repoVersion,
                                                      "3.0"});
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                        }
                    } else {
                        String[] tokens = null;
                        String[] tokenUsers = null;
                        // Accepted forms are "name:id:u1,u2" and "name:id:" for an empty group.
                        // split(":") drops trailing empty strings, so "name:id:" gives two tokens.
                        tokens = fileLine.split(":");
                        if (tokens.length == 3) {
                            // split users separated with comma
                            tokenUsers = tokens[2].split(",");
                            //the same group should not be in the file twice
                            if (groups.containsKey(tokens[0])) {
                                String errorMessage = "Duplicates in group name.";
                                logger.error("SINRME0016");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);

                            } 
                            groups.put(tokens[0],tokenUsers);
                        } else if (tokens.length == 2) {
                           //group with zero users
                            if (logger.isDebugEnabled()) {
                                String debugMessage = "Empty group: " + tokens[0];
                                logger.debug(debugMessage);
                            }
                            //a string followed by a colon defines a group with zero users
                            if (fileLine.endsWith(":")) {
                                if (groups.containsKey(tokens[0])) {
                                    String errorMessage = "Duplicates in group name.";
                                    logger.error("SINRME0017");
                                    throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);

                                } 
                                // An empty group maps to null, not an empty array, so callers must
                                // handle null user lists.
                                groups.put(tokens[0],null);
                            } else {
                                String errorMessage = "Wrong format in file.";
                                logger.error("SINRME0018");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            }
                        } else if(tokens.length < 2 || tokens.length > 3){
                           //not 2 or 3 elements
                            String errorMessage = "Wrong format in file.";
                            logger.error("SINRME0018");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                        }
                        //group name should not be whiteSpace
                        if (tokens[0].trim().isEmpty()){
                            String errorMessage = "Wrong format in file. Group name is empty.";
                            logger.error("SINRME0019");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                        }
                        //this should be a number, but we generate a error if it is an empty whiteSpace area.
                        if (tokens[1].trim().isEmpty()){
                            String errorMessage = "Wrong format in file. Second argument is empty.";
                            logger.error("SINRME0020");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                        }
                        //check the uniqueness of groupNumbers
                        try{
                            // The id is parsed untrimmed, so " 5" fails as a wrong id. Ids must be
                            // unique across all groups in the file.
                            Integer idNumber = new Integer(tokens[1]);
                            
                            if(!groupNumberSet.add(idNumber)){
                               //the group number is not added because it is a duplicate
                                 String errorMessage = 
                                    "Duplicates in group number.";
                                logger.error("SINRME0021");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            }
                        }catch(NumberFormatException e){
                            String errorMessage = "Wrong group identification number.";
                            logger.error("SINRME0022");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                        }
                    }
                    // The same set instance is stored after every line, so the final state holds
                    // every id in the file.
                    setGroupIdSet(groupNumberSet);
                }
  
                // For a named lookup, only that group is returned. A missing name falls through to
                // the full map, which getGroup() then turns into null.
                if((groupName != null) && (groups.containsKey(groupName))){
                    Map<String, String[]> groupFound = new HashMap<String, String[]>();
                    String[] users = groups.get(groupName);
                    groupFound.put(groupName,users);
                    return groupFound;
                }

            } catch (FileNotFoundException e) {
                String errorMessage = this.internalGroupRepositoryPath + " not found";
                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
            } catch (IOException e) {
                String errorMessage = "IOException";
                throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
            }
            
        } else {
            String errorMessage = "Repository file not specified.";
            logger.error("SINRME0023");
            throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
                                                  errorMessage);

        }

        return groups;
    }
}
