/*
 * Keeps a plain-text file of user names and password hashes, loads it into memory, lets callers
 * add, change, delete and list users, and writes it back. loadUserRepositoryFile resolves the
 * configured path, reads the file line by line and sorts each line into comments, the version line
 * or user entries, which fill commentVersionArray and userPasswordMap. saveUserRepositoryFile
 * rewrites the comment and version lines, then one line per user, and afterwards clears all
 * in-memory state, so callers must load again before further edits or lookups. New and changed
 * passwords are stored as "$6a$" followed by the Base64 SHA-512 digest of the user-name bytes and
 * then the password bytes. createUserRepositoryFile can create a file with a version 3.0 header
 * and points the instance at it.
 */
package com.zallador.security.utils.internal.repository.impl;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.utils.internal.repository.api.IInternalUserRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InternalUserRepositoryImpl implements IInternalUserRepository {
	
	/**
	 * Static, so saveUserRepositoryFile serialises saves across all instances, while
	 * loadUserRepositoryFile synchronises on the instance itself, which is a different monitor.
	 */
	private static final Object lock = new Object();
	private final static String VERSION_MARKER = "version:";
	/**
	 * readRepositoryVersion only logs an error when the trimmed version text is longer than this;
	 * the text is still returned and checked for compatibility.
	 */
	private static int MAX_VERSION_LEN = 16;
	/**
	 * A file is accepted when its version, parsed as a double, is above
	 * INCOMPATIBLE_REPOSITORY_VERSION and at most this value: "2.5" and "3.0" pass, while "1.0"
	 * and "3.1" fail.
	 */
	final static String USER_REPOSITORY_VERSION = "3.0";
	final static String INCOMPATIBLE_REPOSITORY_VERSION = "1.0"; 
	private static final String COMMENT_MARKER = "*";
	private static final String USER_MARKER = "user:";
	/**
	 * Loading accepts a stored hash with either prefix, but addUser and changePassword always
	 * write the "$6a$" form.
	 */
	private String sha512_salt_prefix = "$6a$";
	private String sha512_salt_prefix_old = "$6$";
	
	/**
	 * A user name may use only these characters; ':' is not among them, so a name can never add a
	 * field to the colon-separated user line.
	 */
	private String meaningfulSymbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!()-.?[]_~@";
	/**
	 * Maps each user name to its stored prefixed hash, or to null for a "user:name:" line with no
	 * password; as a HashMap it does not keep file or insertion order when saved.
	 */
	private Map<String, String> userPasswordMap = new HashMap<String, String>();
	/**
	 * Holds comment lines and the version line in file order, so saveUserRepositoryFile can write
	 * the header back before the user lines.
	 */
	private ArrayList<String> commentVersionArray = new ArrayList<String>();
	private String versionString = null;
	private String internalUserRepositoryPath = null;
	private File internalUserRepository = null;
	
	/**
	 * On load, the "*" lines become comments and the "version:3.0" line sets the version, so a
	 * freshly created file passes every check in loadUserRepositoryFile.
	 */
	private static String header = "*\n"
			+ "* Default test repository for INTERNAL based authentication\n"
			+ "* Use the internaluserrepo command to add new users\n"
			+ "*\n"
			+ "version:" + USER_REPOSITORY_VERSION + "\n"
			+ "*\n"
			+ "*\n";	
	private static Logger logger = LogMgr.getInstance().getLogger(InternalUserRepositoryImpl.class);
	
	/**
	 * The path is only stored here; it is resolved on each load or save and may be a "file:" URI
	 * or a plain file path.
	 */
	public InternalUserRepositoryImpl(String internalUserRepositoryPath) {
		this.internalUserRepositoryPath = internalUserRepositoryPath;
	}
	
	private void addComment(String commentLine) {
		commentVersionArray.add(commentLine);
	}
	
	/**
	 * Returns the live list, which also contains the version line; it is emptied by
	 * saveUserRepositoryFile.
	 */
	public ArrayList<String> getComments(){
		return this.commentVersionArray;
	}
	
	private void setVersion(String versionString) {
		this.versionString = versionString;
	}

	public String getVersion(){
		return this.versionString;
	}

	/**
	 * Rejects an empty name and any character missing from meaningfulSymbols; a null name throws
	 * NullPointerException at isEmpty.
	 */
	private boolean isValidName(String userName){
		if (userName.isEmpty()) {
			return false;
		}
		char[] userNameChArr = userName.toCharArray();
		for(int curChr=0; curChr < userNameChArr.length; curChr++){
			if (meaningfulSymbols.indexOf(userNameChArr[curChr]) < 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Allows printable ASCII from space (32) to '~' (126), so a tab or any non-ASCII character
	 * fails; an empty password passes because the loop never runs.
	 */
	private boolean isValidPassword(String password){
		if (null == password){
			return false;
		}
		char[] passwordChArr = password.toCharArray();
		for(int curChr=0; curChr < passwordChArr.length; curChr++){
			//check if character is printable ASCII (between ' ' and '~')
			if ((passwordChArr[curChr] < ' ' || passwordChArr[curChr] > '~')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes everything after the first "version:" without trimming, so "version: 3.0 " yields "
	 * 3.0 "; Double.parseDouble in isVersionCompatible ignores that surrounding whitespace.
	 */
	private String readRepositoryVersion(String fileLine) {	
		int versionIndex = fileLine.indexOf(VERSION_MARKER);
		String repoVersion = fileLine.substring(versionIndex + VERSION_MARKER.length());
		if (repoVersion.trim().length() > MAX_VERSION_LEN) {
			logger.error("SINRME0126");
		}
		return repoVersion;
	}
	
	/**
	 * Any text that does not parse as a number, such as "3.0a", returns false through the
	 * NumberFormatException branch.
	 */
	private boolean isVersionCompatible(String version) {
		try{
			Double valid_version  = Double.parseDouble(USER_REPOSITORY_VERSION);
			Double invalid_version = Double.parseDouble(INCOMPATIBLE_REPOSITORY_VERSION);
			Double real_version = Double.parseDouble(version);
			if (real_version > invalid_version && real_version <= valid_version) {
				return true;
			}
		} catch (NumberFormatException e) {
			// not valid version
			return false;
		}
		return false;
	}
	
	
	/**
	 * Tries the path first as a URI and then as a file path; it returns the canonical file even
	 * when it does not exist, so callers check existence themselves.
	 */
	private File resolveFile() throws SagGeneralSecurityException {
		if (this.internalUserRepositoryPath == null) {
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "User repository file is not specified. Use createUserRepositoryFile operation");
		}
		File userRepositoryFile = null;

		// try to read it as URI
		try {
			// A relative path such as "users.txt" is not an absolute file URI, so the File
			// constructor throws and the catch below falls through to the file-path attempt.
			userRepositoryFile = new File(new URI(this.internalUserRepositoryPath));
			if (userRepositoryFile.exists()) {
				return userRepositoryFile;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("User repository file specified by the URI was not found.");
				}
			}
		} catch (Exception e) {
			// URI format is not correct
			logger.debug("User repository file is not specified with valid URI: \"" +this.internalUserRepositoryPath + "\": " + e.getMessage());
		}

		// try to read it as file path
		try {
			// Reaching the catch below takes an exception from getCanonicalFile; both branches
			// there throw the same authentication error.
			userRepositoryFile = new File(this.internalUserRepositoryPath).getCanonicalFile();
			if (!userRepositoryFile.exists() && logger.isDebugEnabled()) {
				logger.debug("User repository" + userRepositoryFile.getPath() + " was not found.");
			}
			return userRepositoryFile;
		} catch (Exception e) {
			// file path could not be resolved
			logger.debug("User repository file is not specified with file path: " + e.getMessage());
			if (this.internalUserRepositoryPath.startsWith("file:")) {
				throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "Can't find user repository file.");
			} else {
				throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, "Can't find user repository file.");
			}
		}
	}


	/**
	 * A null path throws NullPointerException at startsWith, before any exception handling
	 * applies.
	 */
	public void createUserRepositoryFile(String userRepositoryPath) throws SagGeneralSecurityException {

		try {
			File internalrepo = null;			
			// Only text starting with "file:" is parsed as a URI, for example
			// "file:/opt/users.txt"; anything else is used as a plain path.
			if (userRepositoryPath.startsWith("file:")) {
				internalrepo = new File(new URI(userRepositoryPath));
			}else{
				internalrepo = new File(userRepositoryPath);
			}
			
			// An existing file is adopted without reading or changing its contents. A new file is
			// adopted and given the header, but if createNewFile returns false only a debug line
			// is logged and the instance keeps its previous path.
			if (!internalrepo.exists()) {
				boolean result = internalrepo.createNewFile();
	
				if (result) {
					internalUserRepository = internalrepo;
					internalUserRepositoryPath = userRepositoryPath;
					
					try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(internalrepo))) {
						fileWriter.write(header);
						fileWriter.newLine();
						fileWriter.flush();
					} catch (IOException e) {
						String errorMessage = "IOException";
						throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
					}
					// if in debug mode
					if (logger.isDebugEnabled()) {
						logger.debug("Internal repository file was created.");
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Internal repository file could not be created.");
					}
				}
			} else {
				// the repository does exist.
				internalUserRepository = internalrepo;
				internalUserRepositoryPath = userRepositoryPath;
				if (logger.isDebugEnabled()) {
					logger.debug("Internal repository file will be updated.");
				}
			}
	
		} catch (IOException e) {
			logger.error("SINRME0127", new Object[] { e.getMessage() });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, "Cannot create repository file " + userRepositoryPath);
		} catch (URISyntaxException e) {
			logger.error("SINRME0128", new Object[] { e.getMessage() });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, "Cannot create repository file " + userRepositoryPath);
		}
		
	}
	

	/**
	 * versionString and the comment list are reset only by saveUserRepositoryFile, so a second
	 * load without a save in between meets the version check on the file's version line and
	 * throws.
	 */
	@Override
	public synchronized void loadUserRepositoryFile() throws SagGeneralSecurityException {
		//resolve the internalUserRepositoryPath and check if it exists
		this.internalUserRepository = resolveFile();
		if (this.internalUserRepository == null) {
			// file is not found, there is no need to continue loading
			String errorMessage = "Valid repository file is not specified.";
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
		}
				
		if (!this.internalUserRepository.exists()) {
			String errorMessage = "Cannot open repository file " + this.internalUserRepositoryPath;
			logger.error("SINRME0129", new Object[] { this.internalUserRepositoryPath });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
		}

		if (!this.internalUserRepository.canRead()) {
			String errorMessage = this.internalUserRepositoryPath + " is not readable!";
			logger.error("SINRME0130", new Object[] { this.internalUserRepositoryPath });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
		}

		BufferedReader fileReader = null;
	
		try {
			fileReader = new BufferedReader(new FileReader(internalUserRepository));
			String fileLine = null;
			String repoVersion = null;
			
			// Order of tests matters: a comment must start with "*" in the first column, a blank
			// line is skipped, the version marker is found after trimming, and a user line must
			// start with "user:" in the first column; any other line throws.
			while ((fileLine = fileReader.readLine()) != null) {
				//collect comment lines
				if (fileLine.startsWith(COMMENT_MARKER)) {
					this.addComment(fileLine);
					if (logger.isDebugEnabled()) {
						logger.debug("Line begins with *. Adding it to comments list.");
					}
					continue;
				}				
				
				if (fileLine.trim().isEmpty()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Line is empty. Skipping it.");
					}
					continue;
				}
				//read the version of the repository
				if (fileLine.trim().startsWith(VERSION_MARKER)) {
					// A version already set means this is the file's second version line.
					if (versionString != null){
						String errorMessage = "Invalid entry in repository file. Multiple version occurance.";
						logger.error("SINRME0131");									
						throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
					}
					
					repoVersion = this.readRepositoryVersion(fileLine);
					
					//determine if it is compatible with the version we understand. For now, version1.0 is not compatible
					if (!this.isVersionCompatible(repoVersion)) {
						String errorMessage = this.internalUserRepositoryPath +
										" not successfully parsed/version\n Current version in file is " + repoVersion +
										" Possible version is " + USER_REPOSITORY_VERSION;
						logger.error("SINRME0132", new Object[] { this.internalUserRepositoryPath, repoVersion, USER_REPOSITORY_VERSION });								
						throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
					}
					this.setVersion(repoVersion);
					//add version as comment also. It will be used when the file is saved
					addComment(fileLine);
					continue;
				}

				if (fileLine.startsWith(USER_MARKER)) {
					String[] tokens = null;

					// "user:alice:$6a$abc" gives three tokens; "user:bob:" gives two because split
					// drops trailing empty strings, which stores bob with a null password; "user:"
					// gives one and "user:a:b:c" four, both reaching the format error.
					tokens = fileLine.split(":");
					// Base64 output has no ':', so a stored hash never adds tokens to the split.
					if (tokens.length == 3) {
						if (!userPasswordMap.containsKey(tokens[1])) {
							//User name cannot be empty
							if (tokens[1].length() == 0) {
								String errorMessage = "Username is not specified.";
								logger.error("SINRME0133");								
								throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
							}
							// if password does not start with $6a$, then it might            
                            // have been generated by the old sha512 algorithm and start with $6$
                            if (!tokens[2].startsWith(sha512_salt_prefix) && !tokens[2].startsWith(sha512_salt_prefix_old)) {								
								String errorMessage = "Wrong password format.";
								logger.error("SINRME0139");		
								throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
                            }
							userPasswordMap.put(tokens[1], tokens[2]);
						} else {
							String errorMessage = "Duplicates in user name.";
							logger.error("SINRME0140");		
							throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
						}
					} else if (tokens.length == 2) {
						if (logger.isDebugEnabled()) {
							logger.debug("Empty password for user: " + tokens[1]);
						}
						// The two-token case applies the same duplicate rule but not the
						// empty-name check.
						if (!userPasswordMap.containsKey(tokens[1])) {
							userPasswordMap.put(tokens[1], null);
						} else {
							String errorMessage = "Duplicates in user name.";
							logger.error("SINRME0141");		
							throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
						}
					}else if (tokens.length >= 2 && tokens.length <= 3) {
						//do nothing, these lengths are already handled above
					} else {
						String errorMessage = "Wrong format in file.";
						logger.error("SINRME0134");		
						throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
					}
				}else{
					// not meaningfull data				
					String errorMessage = "Not meaningfull data.";					
					throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
				}
					
			}

			fileReader.close();
			//At the end of load, check if there is a value in version and in case if it is not comment
			if (this.getVersion() == null) {
				String errorMessage = "Repository version not specified.";					
				throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
			}
		} catch (FileNotFoundException e) {
			String errorMessage = this.internalUserRepositoryPath + " not found" ;					
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
		} catch (IOException e) {
			String errorMessage = "cannot open " + this.internalUserRepositoryPath;					
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					// nothing more can be done here
				}
			}
		}
	}

	/**
	 * When the resolved file is missing it is created with the header and then loaded, so the
	 * header's comments and version are in memory before writing.
	 */
	@Override
	public void saveUserRepositoryFile() throws SagGeneralSecurityException {
		synchronized(lock){
			// resolve the repository file for saving
			this.internalUserRepository = resolveFile();
			if (this.internalUserRepository == null) {
				// file is not found, there is no need to continue saving
				String errorMessage = "Valid repository file is not specified.";
				throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
			}
			
			if (!this.internalUserRepository.exists()) {
				//the repository file does not exist yet
				if (logger.isDebugEnabled()) {
					logger.debug("Repository " + this.internalUserRepository.getPath() + " does not exist. Creating it.");
				}
				//call creating it
				this.createUserRepositoryFile(this.internalUserRepository.getPath());

				//reload the repository file to its version
				this.loadUserRepositoryFile();
			}
			
			// FileWriter truncates the file, so the output is exactly the comment and version
			// lines followed by one "user:name:hash" line per user, or "user:name:" for a null
			// password.
			try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(this.internalUserRepository))) {
				//write comments and version
				for (String fileLine : commentVersionArray){
					fileWriter.write(fileLine);
					fileWriter.newLine();
				}
				fileWriter.flush();
				Set<String> userNames = userPasswordMap.keySet();
				for (String userName : userNames){
					String password = userPasswordMap.get(userName);
					String fileLine = USER_MARKER+userName+":"+(password == null ? "" : password);
					fileWriter.write(fileLine);
					fileWriter.newLine();
					fileWriter.flush();
				}
			} catch (IOException e) {
				String errorMessage = "IOException";
				throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
			}
			
			// After a successful save the object holds no users, comments or version until
			// loadUserRepositoryFile runs again; an IOException above skips this clearing.
			this.commentVersionArray.clear();
			this.userPasswordMap.clear();
			this.versionString = null;
		}
		
	}


	/**
	 * Changes only the in-memory map; nothing reaches the file until saveUserRepositoryFile.
	 */
	@Override
	public boolean addUser(String userName, char[] password) throws SagGeneralSecurityException {
		//check if userName are valid
		boolean isValidUser = isValidName(userName);
		boolean isValidPass = isValidPassword(new String(password));
		if (isValidUser && isValidPass){
			// An existing name returns false and leaves its stored hash unchanged.
			if (!userPasswordMap.containsKey(userName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Adding user: " + userName);
				}
				try {
					String hash = createPassHash(userName, password);
					String hashWithPrefix = "";
                    
                    // Convert to sha512
                    hashWithPrefix = sha512_salt_prefix + hash;
					userPasswordMap.put(userName, hashWithPrefix);
				} catch (NoSuchAlgorithmException e) {
					String errorMessage = "Could not update user." ;
					throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
				}
				
				return true;
			}
			else{
				if (logger.isDebugEnabled()) {
					logger.debug("User already exists.");
				}
				return false;
			}
			
		}
		
		// If both the name and the password are invalid, the user-name error is the one thrown.
		if (!isValidUser){
			String errorMessage = "Invalid entry in repository file. UserId contains invalid characters." ;					
			logger.error("SINRME0135");									
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);	
		}else {
			String errorMessage = "Invalid entry in repository file. Password contains invalid characters." ;					
			logger.error("SINRME0136");									
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);	
		}
	}

	/**
	 * The user name is not validated here; an unknown name returns false.
	 */
	@Override
	public boolean changePassword(String userName, char[] newPassword) throws SagGeneralSecurityException {
		boolean isValidPass = isValidPassword(new String(newPassword));
		if (isValidPass) {
			if (userPasswordMap.containsKey(userName)) {

				if (logger.isDebugEnabled()) {
					logger.debug("Updating user: " + userName);
				}

				try {

                    // create the new hash with current format version
                    String newHash = createPassHash(userName, newPassword);
                  
                    // The new hash always gets the "$6a$" prefix, so a user stored with "$6$" is
                    // rewritten in the newer form.
                    String newHashWithPrefix = sha512_salt_prefix + newHash;
                    userPasswordMap.put(userName, newHashWithPrefix);
                } catch (NoSuchAlgorithmException e) {
					String errorMessage = "Could not update user." ;
					throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, errorMessage);
				}

				return true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Cannot update user " + userName + ". User does not exist.");
				}
				return false;
			}
		} else {
			String errorMessage = "Invalid entry in repository file. Password contain invalid characters.";
			logger.error("SINRME0137");
			throw new SagGeneralSecurityException(SagGeneralSecurityException.AUTHENTICATION_ERROR, errorMessage);
		}
	}

	/**
	 * Removes the user from memory only; the file changes on the next save.
	 */
	@Override
	public boolean deleteUser(String userName){
		if (userPasswordMap.containsKey(userName)){
			if (logger.isDebugEnabled()) {
				logger.debug("Removing user " + userName);
			}
			userPasswordMap.remove(userName);
			
			return true;
		}
		else{
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot delete user "+userName+". User does not exist.");
			}
			return false;
		}
	}

	/**
	 * Returns the map's live key-set view, so removing a name from it removes the user, and it
	 * becomes empty after a save.
	 */
	@Override
	public Set<String> listUsers() {
		// return only list of users
		return userPasswordMap.keySet();
	}
	
	/**
	 * Hashes the user-name bytes followed by the password bytes; for name "bob" and password "pw"
	 * the input is the bytes of "bobpw". The 64-byte digest becomes an 88-character Base64 string.
	 */
	private String createPassHash(String userName, char[] password) throws NoSuchAlgorithmException {
		MessageDigest md = null;
		md = MessageDigest.getInstance("SHA-512");
		
		// getBytes uses the platform default charset, so a name with characters outside ASCII
		// could hash differently on another platform; names checked by isValidName are plain
		// ASCII.
		byte[] userNameByteArray = userName.getBytes();
		byte[] passByteArray = SINUtils.toByteArray(password);
		byte[] passArray = new byte[userNameByteArray.length + passByteArray.length];
		
		System.arraycopy(userNameByteArray, 0, passArray, 0, userNameByteArray.length);
		System.arraycopy(passByteArray, 0, passArray, userNameByteArray.length, passByteArray.length);
		
		byte[] digestedResult = md.digest(passArray);
		// Because the name is part of the digest input, the same password gives different hashes
		// for different users, and a stored hash only matches under its own name.
		return Base64.getEncoder().encodeToString(digestedResult);
	}

	/**
	 * Looks only at the in-memory map, so it reports false for every user after a save until the
	 * file is loaded again.
	 */
	public boolean userExists(String userId) {
		if (userPasswordMap.containsKey(userId)) {
			return true;
		}
		return false;
	}
	
}
