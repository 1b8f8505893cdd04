/*
 * Runs one command-line operation against an internal user repository file and turns the outcome
 * into a process exit code. run parses arguments with CommandOptions.parse, calls resolveRepo to
 * build the repository object and loadUserRepositoryFile to read it, and then calls one of
 * listUsers, deleteUser, checkExistingUser, addUser or changeUserPassword. The repository object
 * is held in the internalRepo field, so resolveRepo has to run before any other instance method.
 * Repository failures arrive as SagGeneralSecurityException and are mapped to codes by searching
 * their messages for known texts.
 */
package com.zallador.security.tools.internaluserrepo;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.utils.internal.repository.impl.InternalUserRepositoryImpl;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class InternalUsersRepoTool {

	//Exit codes and messages
	public static final String EXIT_CODE = "Exit code: ";

	//Options used to run Internal User Repository
	public static final String USER_REPO_OPT			= "-file";
	public static final String USER_REPO_OPT_SHORT		= "-f";
	public static final String CREATE_REPO_OPT			= "-create";
	public static final String CREATE_REPO_OPT_SHORT	= "-c";
	public static final String EXISTING_USER_OPT		= "-existing";
	public static final String EXISTING_USER_OPT_SHORT	= "-e";
	public static final String DELETE_USER_OPT			= "-delete";
	public static final String DELETE_USER_OPT_SHORT	= "-d";
	public static final String USER_PASSWORD_OPT		= "-password";
	public static final String USER_PASSWORD_OPT_SHORT	= "-p";
	public static final String USER_BASE64_PASSWORD_OPT
	= "-base64password";
	public static final String USER_BASE64_PASSWORD_OPT_SHORT	= "-b";
	public static final String LIST_USERS_OPT	= "-listUsers";
	public static final String LIST_USERS_OPT_SHORT	= "-lu";
	public static final String HELP_OPT					= "-help";
	public static final String HELP_OPT_SHORT			= "-h";
	public static final String HELP_MESSAGE
	= "usage: internaluserrepo.bat/sh [-f filename] [-c] [-p password] [-d|-e] UserId \n"
			+ HELP_OPT + ", " + HELP_OPT_SHORT + " print this message \n"
			+ USER_REPO_OPT + ", " + USER_REPO_OPT_SHORT + " user repository file \n"
			+ CREATE_REPO_OPT + ", " + CREATE_REPO_OPT_SHORT + " create this user repository file \n"
			+ USER_PASSWORD_OPT + ", " + USER_PASSWORD_OPT_SHORT + " user password \n"
			+ USER_BASE64_PASSWORD_OPT + ", " + USER_BASE64_PASSWORD_OPT_SHORT +" base64 encoded user password \n"
			+ DELETE_USER_OPT + ", " + DELETE_USER_OPT_SHORT + " delete from user repository file \n"
			+ EXISTING_USER_OPT + ", " + EXISTING_USER_OPT_SHORT + " check if UserId exists in the user repository file \n"
			+ LIST_USERS_OPT	+ ", " + LIST_USERS_OPT_SHORT + " show list with all users \n"
			+ "UserId user to be added or deleted in user repository file \n";
	/**
	 * Compared with String.length() for the user id and with the char array length for the
	 * password, so both limits count UTF-16 chars.
	 */
	public static final int MAX_USERNAME_PASSWORD_LENGTH	= 128;

	//Return codes
	public static final int ERROR_USER_DOES_NOT_EXIST = -1;
	public static final int NO_ERROR = 0;

	//Exit codes
	public static final int ERROR_INVALID_REPOSITORY = 0;
	public static final int ERROR_NO_PASSWORD = 1;
	public static final int ERROR_USERNAME_TOO_LONG = 2;
	public static final int ERROR_INVALID_USERNAME = 3;
	public static final int ERROR_INVALID_PASS = 4;
	public static final int ERROR_PASSWORD_TOO_LONG = 5;
	public static final int ERROR_MULTIPLE_VER = 6;
	public static final int ERROR_INVALID_VER = 7;
	public static final int ERROR_NO_VER = 8;
	public static final int ERROR_UNKNOWN = 9;
	public static final int ERROR_NO_USERNAME = 10;
	public static final int ERROR_INVALID_PARAMETERS = 11;
	
	//Error messages
	public static final String ERROR_INVALID_USER = "UserId contains invalid characters.";
	public static final String ERROR_INVALID_PASSWORD = "Password contains invalid characters.";
	public static final String ERROR_MULTIPLE_VERSIONS = "Multiple version occurance"; 
	public static final String ERROR_INVALID_VERSION = "not successfully parsed/version";
	public static final String ERROR_NO_VERSION = "Repository version not specified.";
	public static final String ERROR_NOT_VALID_URI = "User repository file is not specified with valid URI";
	
	/**
	 * Set by resolveRepo; every other instance method dereferences it.
	 */
	private InternalUserRepositoryImpl internalRepo;
	
	public int help (CommandOptions options) {

		if (options.getHelpFlag()) {
			System.out.println(HELP_MESSAGE);
			return NO_ERROR;    
	}
	// run calls help only when the help flag is set, so run never gets this code.
	return ERROR_INVALID_PARAMETERS;
	}

	public int addUser (CommandOptions options) throws SagGeneralSecurityException {
		if (options.getUserId()==null) return ERROR_NO_USERNAME;
		if (options.getUserId().length() > MAX_USERNAME_PASSWORD_LENGTH) return ERROR_USERNAME_TOO_LONG;
		// An explicit -p with no value fails here instead of falling through to the prompt.
		if (options.getPasswordFlag() && options.getUserPassword()==null) return ERROR_NO_PASSWORD;
		
		//ask for password if it was not provided in the command line
		if (!options.getPasswordFlag() && options.getUserPassword()==null) passwordPrompt(options);
		
		// Still null after the prompt when no console was available.
		if (options.getUserPassword()==null) return ERROR_NO_PASSWORD;
		if (options.getUserPassword().length > MAX_USERNAME_PASSWORD_LENGTH ) return ERROR_PASSWORD_TOO_LONG;
		// The file is written only after the in-memory add succeeds; a false result returns before
		// saveUserRepositoryFile.
		if (!internalRepo.addUser(options.getUserId(), options.getUserPassword() )) return ERROR_INVALID_PARAMETERS;
		
		internalRepo.saveUserRepositoryFile();
		return NO_ERROR;
	}

	public int deleteUser (CommandOptions options) throws SagGeneralSecurityException{
		if (options.getUserId()==null) return ERROR_INVALID_PARAMETERS;
		if (!internalRepo.deleteUser(options.getUserId() )) return ERROR_INVALID_PARAMETERS;
		
		internalRepo.saveUserRepositoryFile();
		return NO_ERROR;
	}

	public Set<String> listUsers (CommandOptions options) throws SagGeneralSecurityException {
			return internalRepo.listUsers();
	}
	
	
    public int checkExistingUser (CommandOptions options) {
    	if (options.getUserId() == null) return ERROR_INVALID_PARAMETERS;
    	if (!(internalRepo.userExists(options.getUserId()) )  ) return ERROR_USER_DOES_NOT_EXIST;
    	return NO_ERROR;
    }
    
    
    /**
     * Runs the same user id and password checks as addUser before changing the password and
     * saving.
     */
    public int changeUserPassword (CommandOptions options) throws SagGeneralSecurityException {
    	if (options.getUserId()==null) return ERROR_NO_USERNAME;
    	if (options.getUserId().length() > MAX_USERNAME_PASSWORD_LENGTH) return ERROR_USERNAME_TOO_LONG;
    	if (options.getPasswordFlag() && options.getUserPassword()==null) return ERROR_NO_PASSWORD;
    	//ask for password if it was not provided in the command line
		if (!options.getPasswordFlag() && options.getUserPassword()==null) passwordPrompt(options);
		
		if (options.getUserPassword()==null) return ERROR_NO_PASSWORD;
		if (options.getUserPassword().length > MAX_USERNAME_PASSWORD_LENGTH ) return ERROR_PASSWORD_TOO_LONG;
		if (!internalRepo.changePassword(options.getUserId(), options.getUserPassword() )) return ERROR_INVALID_PARAMETERS;
		
		internalRepo.saveUserRepositoryFile();
		return NO_ERROR;
    }
    
    public void passwordPrompt (CommandOptions options) {
    	options.passwordPrompt();
    }
    
    public void loadUserRepositoryFile() throws SagGeneralSecurityException {
    	internalRepo.loadUserRepositoryFile();
    }
    
    public int resolveRepo(CommandOptions options) {
		String	repoPath	= null;
		
		// A -f with no following value leaves the path null, so the default below is used.
		if ( options.getFileFlag() && (options.getUserRepoPath() != null) ) {
			repoPath = options.getUserRepoPath();
		}
		
		if (repoPath ==null) {
			// The default is users.txt in the current working directory, written as a file URI
			// string.
			repoPath= new File(".").toURI().toString()+"/users.txt";
		}
		
		
		if (options.getCreateFileFlag()) {
			// With -c the repository is constructed without a path and createUserRepositoryFile is
			// given the path; without -c the path goes to the constructor and the file is read
			// later by loadUserRepositoryFile.
			internalRepo	=	new InternalUserRepositoryImpl(null);
			try
			{
				internalRepo.createUserRepositoryFile(repoPath);
			}
			catch ( SagGeneralSecurityException e)
	        {
				// Only the invalid URI message is told apart; any other creation failure becomes
				// ERROR_UNKNOWN.
				if (e.getMessage().contains(ERROR_NOT_VALID_URI)) {
					return ERROR_INVALID_PARAMETERS;
				}
				return ERROR_UNKNOWN;
			}
			
		}
		else {
			internalRepo = new InternalUserRepositoryImpl(repoPath);
		}
		
		return NO_ERROR;
    }
    
	public static void main (String[] args) {

		int exit = run(args);
		
		// A successful run prints nothing extra; any other status, including -1 from -e on a
		// missing user, is printed and used as the exit status.
		if (exit != NO_ERROR) {
			System.out.println(EXIT_CODE + exit);
		}
		System.exit(exit);
	}

	public static int run (String[] args) {

		InternalUsersRepoTool modifyRepo = new InternalUsersRepoTool();

		if (args.length >7 ) {
			return ERROR_INVALID_PARAMETERS;
		}

		//parse command options
		CommandOptions options = null;
		try {
			options = CommandOptions.parse(args);
		} catch (Exception e) {
			
			// The message of parse's IllegalArgumentException has the form Exit code: N; the
			// prefix is cut off and N parsed, so Exit code: 4 yields 4.
			return Integer.valueOf(e.getMessage().substring(EXIT_CODE.length()));
		}
		
		if (options.getHelpFlag()) {
			return modifyRepo.help(options);
		}
		else {	
			
			int status = modifyRepo.resolveRepo(options);
			
			if ( status!=NO_ERROR  ) {
				return status;
			}
			
			try {
				modifyRepo.loadUserRepositoryFile();
				
			} catch (SagGeneralSecurityException e) {
				// The known message fragments are tested in order and the first match picks the
				// exit code; a message matching none of them gives ERROR_UNKNOWN.
				if (e.getMessage().contains(ERROR_INVALID_USER)) return ERROR_INVALID_USERNAME;
				if (e.getMessage().contains(ERROR_INVALID_PASSWORD)) return ERROR_INVALID_PASS;
				if (e.getMessage().contains(ERROR_MULTIPLE_VERSIONS)) return ERROR_MULTIPLE_VER;
				if (e.getMessage().contains(ERROR_INVALID_VERSION)) return ERROR_INVALID_VER;
				if (e.getMessage().contains(ERROR_NO_VERSION)) return ERROR_NO_VER;
				if (e.getMessage().contains(ERROR_NOT_VALID_URI) ) return ERROR_INVALID_PARAMETERS;
				return ERROR_UNKNOWN;
			}
			//check for list users
			if ( options.getListUsersFlag()) {
				try {
				   Set<String> result = modifyRepo.listUsers(options);
				   
				   if (result.isEmpty()) {
					   System.out.println("No users!");
				   }
				   else {
					   Iterator<String> it = result.iterator();
					   
					   while (it.hasNext()) {
						   System.out.println("User: " + it.next());
					   }
				   }
				} catch (SagGeneralSecurityException e)
				{
					System.out.println(e.getMessage());	
					return ERROR_UNKNOWN;
				}
				return NO_ERROR;
			}
			// Every remaining mode needs a user id, which CommandOptions takes from the last
			// argument.
			if (options.getUserId()==null) {
				return ERROR_NO_USERNAME;
			}

			int existStatus;
			try {

				// parse returns as soon as it sets the existing or delete flag, and it checks
				// existing first, so at most one of these two flags is set here.
				if (options.getDeleteFlag()) {
					return modifyRepo.deleteUser(options);
				}
				if (options.getCheckExistingFlag()) {
					return modifyRepo.checkExistingUser(options);
				}

				// Without -d or -e the command adds a missing user or gives an existing user a new
				// password.
				existStatus = modifyRepo.checkExistingUser(options);

				if (existStatus == ERROR_USER_DOES_NOT_EXIST) {
					return modifyRepo.addUser(options);
				}
				else {	
					return modifyRepo.changeUserPassword(options);
				}
			} catch (SagGeneralSecurityException e) {
				if (e.getMessage().contains(ERROR_INVALID_USER)) {
					return ERROR_INVALID_USERNAME;
				}
				if (e.getMessage().contains(ERROR_INVALID_PASSWORD)) {
					return ERROR_INVALID_PASS;
				}
				if (e.getMessage().contains(ERROR_MULTIPLE_VERSIONS)) {
					return ERROR_MULTIPLE_VER;
				}
				if (e.getMessage().contains(ERROR_INVALID_VERSION)) {
					return ERROR_INVALID_VER;
				}
				if (e.getMessage().contains(ERROR_NO_VERSION)) {
					return ERROR_NO_VER;
				}
				if (e.getMessage().contains(ERROR_NOT_VALID_URI) ) {
					return ERROR_INVALID_PARAMETERS;
				}
			}
			// Every path in the try returns, so this line is reached only when the catch above
			// finds no known message.
			return ERROR_UNKNOWN;
		}
	}
}
