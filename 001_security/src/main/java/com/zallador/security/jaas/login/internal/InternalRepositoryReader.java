/*
 * Reads the flat user repository file and turns its user lines into SagCredentials holding the
 * user name and the stored hash text. getUser and loadInternalRepository both call
 * readInternalRepositoryData, which reopens and rereads the whole file on every call. Version
 * lines go to readRepositoryVersion and isVersionCompatible, and user lines go to readUserNamePass
 * and isValidUserName. The only state is the file path, so a reader can be reused. Any malformed
 * line, a second version line, or a user line before the version line stops the read with
 * SagGeneralSecurityException instead of skipping that line.
 */
package com.zallador.security.jaas.login.internal;

import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Internal repository reader is responsible to read the user entries from the flat file based Internal repository.
 * 
 */
public class InternalRepositoryReader
{
    public static final String rcsId = "$Id: $";

    private static Logger logger = LogMgr.getInstance().getLogger(InternalRepositoryReader.class);

    private static final String VERSION_MARKER = "version:";

    /**
     * Length limit for the trimmed version text. Going over it only logs an error; the value is
     * still returned and then tested by isVersionCompatible.
     */
    private static int MAX_VERSION_LEN = 16;

    private static final String USER_MARKER = "user:";
    
    /**
     * Upper bound, inclusive, of the readable version range; isVersionCompatible parses it as a
     * double.
     */
    static final String REPOSITORY_VERSION = "3.0";
    
    /**
     * Exclusive lower bound: a file at exactly this version, or below it, is rejected.
     */
    static final String INCOMPATIBLE_REPOSITORY_VERSION = "1.0";

    private String internalRepositoryPath = null;

    /**
     * Entries must start with this prefix to be accepted. It is stripped, so only the text after
     * it is stored as the password and later compared with the Base64 SHA-512 hash built in
     * InternalLoginModule.
     */
    private String sha512_salt_prefix = "$6a$";

    /**
     * Entries with this prefix are skipped and never cause an error, so such a user can never be
     * found.
     */
    private String sha512_salt_prefix_old = "$6$";
    
    /**
     * Every character of a user name must appear here. A space, a colon or any other character
     * makes the whole read fail, not only that entry.
     */
    private String meaningfulSymbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!()-.?[]_~@";

    /**
     * Constructor. In that moment the constructor just stores the value of the internal repository path.
     * @param internalRepositoryPath the path of the flat file based Internal repository
     */
    public InternalRepositoryReader(String internalRepositoryPath)
    {
        // The path is not checked here; existence and readability are tested on each read.
        this.internalRepositoryPath = internalRepositoryPath;
    }

    /**
     * Load Internal repository data in list of user names & passwords
     * @return list of repository data of type {@code SagCredentials}
     * @throws SagGeneralSecurityException - if repository value can't be read with expected format
     */
    public ArrayList<SagCredentials> loadInternalRepository() throws SagGeneralSecurityException
    {
        // A null name filter makes readInternalRepositoryData collect every accepted user entry.
        return readInternalRepositoryData(null);
    }

    /**
     * Get the user from the Internal Repository
     * @param userName - user name of the requested for search user credentials
     * @return found user credentials
     * @throws SagGeneralSecurityException - anything can go wrong with the repo file
     */
    public SagCredentials getUser(String userName) throws SagGeneralSecurityException
    {
        // Entries are kept in file order, so for a name listed twice the first accepted line wins.
        // Null is returned when no line matches or when only old-style entries match.
        ArrayList<SagCredentials> user = readInternalRepositoryData(userName);
        if (user.isEmpty())
        {
            return null;
        }
        else
        {
            //in case we we have multiple definitions
            return user.get(0);
        }
    }

    /**
     * Reads the repository file and collects the user entries.
     * @param userName the user to look for, or null to collect all users
     * @return the found user credentials
     */
    private ArrayList<SagCredentials> readInternalRepositoryData(String userName) throws SagGeneralSecurityException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Load internal repository");
        }

        // Stays null only if an exception is thrown; a normal return always gives a list, which
        // may be empty.
        ArrayList<SagCredentials> credList = null;

        File internalRepoFile = new File(internalRepositoryPath);
        // Missing and unreadable files are reported with separate messages and log codes before
        // any open is tried.
        if (!internalRepoFile.exists())
        {
            String errorMessage = "Cannot open repository file " + internalRepositoryPath;
            logger.error("SINRME0024", new Object[]
            { internalRepositoryPath });
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }

        if (!internalRepoFile.canRead())
        {
            String errorMessage = internalRepositoryPath + " is not readable!";
            logger.error("SINRME0025", new Object[]
            { internalRepositoryPath });
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }
        
        try
        {
            // FileReader decodes with the platform default charset.
            BufferedReader buffReader = new BufferedReader(new FileReader(internalRepoFile));
            String fileLine;
            String repoVersion = null;
            try
            {
                credList = new ArrayList<SagCredentials>();
                while ((fileLine = buffReader.readLine()) != null)
                {
                    // Markers are matched after trimming, so indented lines are accepted.
                    if (fileLine.trim().startsWith(VERSION_MARKER))
                    {
                        // A repeated version line is rejected even if it carries the same value.
                        if (repoVersion != null)
                        {
                            String errorMessage = "Invalid entry in repository file. Multiple version occurance.";
                            logger.error("SINRME0026");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR,
                                    errorMessage);
                        }
                        // Surrounding whitespace is kept here, but Double.parseDouble ignores it,
                        // so "version: 3.0" still parses.
                        repoVersion = readRepositoryVersion(fileLine);

                        // check for version compatibility
                        if (!isVersionCompatible(repoVersion))
                        {
                            String errorMessage = new StringBuilder().append(internalRepositoryPath)
                            .append("not successfully parsed/version\n Current version in file is ")
                            .append(repoVersion)
                            .append(" Possible version is ")
                            .append(REPOSITORY_VERSION)
                            .toString();
                            logger.error("SINRME0027", new Object[]
                            { internalRepositoryPath, repoVersion, REPOSITORY_VERSION });
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
                        }
                    }
                    else
                    {
                        if (fileLine.trim().startsWith(USER_MARKER))
                        {
                            // The version must come before the first user line. A file with only
                            // comments and no version returns an empty list.
                            if (repoVersion == null)
                            {
                                String errorMessage = "Invalid entry in repository file. Version is not specified in"
                                + " the begining of the file.";
                                logger.error("SINRME0028");
                                throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR,
                                        errorMessage);
                            } //if
                              // Compatible line
                            SagCredentials curCreds = readUserNamePass(fileLine);
                            // The name match is exact and case sensitive. A null result, meaning
                            // an old-style entry, is dropped.
                            if (curCreds != null && (userName == null || userName.equals(curCreds.getUserName())))
                            {
                                credList.add(curCreds);
                            }
                        }
                        else if (fileLine.trim().startsWith("*") || fileLine.trim().equals(""))
                        {// comment or empty line, just skip it
                         // Do nothing here
                        }
                        else
                        {// an invalid markup
                            // Any line that is not a version, user, comment or blank line aborts
                            // the entire read.
                            String errorMessage = "Invalid entry in repository file. Invalid line in the repository file";
                            logger.error("SINRME0029");
                            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR,
                                    errorMessage);
                        } //else
                    } //else
                } //while . . .
            } //try
            finally
            { //finally
                // The reader is closed even when a SagGeneralSecurityException leaves the loop
                // early.
                buffReader.close();
            }
        } //try
        catch (IOException ioe)
        {
            // Covers a failed open as well as a read error; the exception text is added to the
            // message.
            String errorMessage = "cannot open " + internalRepositoryPath;
            logger.error("SINRME0030", new Object[]
            { internalRepositoryPath });
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage
                    + ioe);

        } //catch

        return credList;
    } //readInternalRepositoryData

    private String readRepositoryVersion(String fileLine)
    {
        // For example, "version:3.0" gives an index of 0, and the substring from 8 yields "3.0".
        int versionIndex = fileLine.indexOf(VERSION_MARKER);
        String repoVersion = fileLine.substring(versionIndex + VERSION_MARKER.length());
        if (repoVersion.trim().length() > MAX_VERSION_LEN)
        {
            logger.error("SINRME0031");
        }

        return repoVersion;
    } //readRepositoryVersion

    private SagCredentials readUserNamePass(String fileLine) throws SagGeneralSecurityException
    {
        SagCredentials curCreds = null;
        //checks if it is allowed to split the fileLine in name, password and group(s)
        String[] userElements = fileLine.split(":");
        // split drops trailing empty strings, so "user:alice:" yields two elements and is
        // rejected. Fields after the third are ignored. For example, "user:alice:$6a$abc" gives
        // ["user","alice","$6a$abc"].
        if (userElements.length < 3)
        {
            String errorMessage = "Invalid entry in repository file. Invalid user entry fomrat.";
            logger.error("SINRME0032");
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        } //if
        // The name is not trimmed, so surrounding spaces fail isValidUserName.
        String userName = userElements[1];
        String hashedPass = userElements[2];
        // Blank names are caught here, before isValidUserName, which would accept an empty name.
        if ("".equals(userName.trim()) || "".equals(hashedPass.trim()) || !isValidUserName(userName))
        {
            String errorMessage = "Invalid entry in repository file. Either userId or password does not exist.";
            logger.error("SINRME0033");
            throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
        }
        else
        { //continue reading the content.
            if (hashedPass.startsWith(sha512_salt_prefix))
            {
                // For example, "$6a$Qm9v" is stored as the password characters "Qm9v".
                hashedPass = hashedPass.substring(sha512_salt_prefix.length());
                curCreds = new SagCredentials();
                curCreds.setUserName(userName);
                curCreds.setPassword(hashedPass.toCharArray());
            }
            else if(hashedPass.startsWith(sha512_salt_prefix_old))
            {
                logger.debug("Old style hash.");
                // Returning null rather than throwing lets the caller skip this line and keep
                // reading.
                return null;
            }
            else {
                String errorMessage =
                    "Invalid entry in repository file. Salt prefix is incorrect.";
                logger.error("SINRME0034");
                throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR,
                        errorMessage);
            }

        } //else
        return curCreds;
    } //readUserNamePass

    private boolean isValidUserName(String userName)
    {
        char[] userNameChArr = userName.toCharArray();
        for (int curChr = 0; curChr < userNameChArr.length; curChr++)
        {
            if (meaningfulSymbols.indexOf(userNameChArr[curChr]) < 0)
            {
                return false;
            }
        }
        return true;
    } //isValidUserName

    /**
     * The check is numeric, so "3" and "3.00" count as 3.0. Example: "2.5" gives true, "1.0" and
     * "3.1" give false.
     */
    static boolean isVersionCompatible(String version)
    {
        try
        {
            Double valid_version = Double.parseDouble(REPOSITORY_VERSION);
            Double invalid_version = Double.parseDouble(INCOMPATIBLE_REPOSITORY_VERSION);

            // Text that is not a number, such as "3.0.1", throws NumberFormatException and is
            // treated as incompatible.
            Double real_version = Double.parseDouble(version);

            if ((real_version > invalid_version) && (real_version <= valid_version))
            {
                return true;
            }
            return false;
        }
        catch (NumberFormatException e)
        {
            //Version isn't a number
            return false;
        }
    }
}
