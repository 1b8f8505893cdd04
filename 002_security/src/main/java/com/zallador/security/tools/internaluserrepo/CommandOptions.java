/*
 * Turns a command-line String array into flags, a user id, a repository path and a password for
 * the internal user repository tool. The static parse copies the arguments into a list, queries it
 * with hasOption, valueOf and valueOfUserId, and records the results through private setters, so
 * callers only read the getters. Parsing stops early for help, list-users, existing and delete, so
 * later options such as a password are not read in those modes. A bad base64 password surfaces as
 * an IllegalArgumentException whose message carries a numeric exit code.
 */
package com.zallador.security.tools.internaluserrepo;

import java.io.Console;
import java.util.ArrayList;
import java.util.Base64;

public class CommandOptions {
	
    private String userRepoPath;
	/**
	 * Null when no password was given, when -p has no following value, or when passwordPrompt
	 * finds no console.
	 */
	private char[] password;
    private String userId;
	private boolean helpFlag = false;
	private boolean fileFlag = false;
	private boolean createFileFlag = false;
	private boolean deleteFlag = false;
	private boolean checkExistingFlag = false;
	private boolean passwordFlag = false;
	private boolean listUsersFlag = false;
	
	/**
	 * Null until parseArguments runs, and size, hasOption, valueOf and valueOfUserId all read it,
	 * so parse must call parseArguments first.
	 */
	protected ArrayList<String> arguments;

	public boolean getHelpFlag() {
		return helpFlag;
	}
	
	private void setHelpFlag(boolean helpFlag) {
		this.helpFlag = helpFlag;
	}

    public boolean getDeleteFlag() {
		return deleteFlag;
	}
	
	private void setDeleteFlag(boolean deleteFlag) {
		this.deleteFlag = deleteFlag;
	}
	
    public boolean getCheckExistingFlag() {
		return checkExistingFlag;
	}
	
	private void setCheckExistingFlag(boolean checkExistingFlag) {
		this.checkExistingFlag = checkExistingFlag;
	}

	public boolean getFileFlag() {
		return fileFlag;
	}
	
	private void setFileFlag(boolean fileFlag) {
		this.fileFlag = fileFlag;
	}
	
    public boolean getCreateFileFlag() {
		return createFileFlag;
	}
	
	private void setCreateFileFlag(boolean createFileFlag) {
		this.createFileFlag = createFileFlag;
	}
	
	public String getUserRepoPath() {
		return userRepoPath;
	}
	
	private void setUserRepoPath(String userRepoPath) {
		this.userRepoPath = userRepoPath;
	}
	
	public boolean getPasswordFlag() {
		return passwordFlag;
	}
	
	private void setPasswordFlag(boolean passwordFlag) {
		this.passwordFlag = passwordFlag;
	}
	
	public boolean getListUsersFlag() {
		return listUsersFlag;
	}
	
	private void setListUsersFlag(boolean listUsersFlag) {
		this.listUsersFlag = listUsersFlag;
	}
	
	public String getUserId() {
		return userId;
	}
	
	private void setUserId(String userId) {
		this.userId = userId;
	}
	
	public char[] getUserPassword() {
		return password;
	}
	
	private void setUserPassword(char[] password) {
		this.password = password;
	}
	
	private void setBase64UserPassword(char[] password) {
		// Invalid base64 makes decode throw IllegalArgumentException, which parse turns into exit
		// code 4; the decoded bytes become text with the platform default charset.
		byte[] passDecoded	= Base64.getDecoder().decode(new String(password));  
		this.password		= new String(passDecoded).toCharArray();
	}
	
	public void passwordPrompt() {
		Console c = System.console();
		
		System.out.println("Enter password: ");
		// System.console() is null when no interactive terminal is attached, for example when
		// input is piped, and the password is then left null.
		char[] password = (c == null) ? null : c.readPassword();
		
		setUserPassword(password);
	}

	public void parseArguments( String args[])
	{
		arguments = new ArrayList<String>();
		
		for (int i=0; i<args.length; i++) {
			arguments.add(args[i]);
		}
	} 


	private boolean hasOption (String option) {
		for (int i=0; i<arguments.size();i++) {
		// Exact, case-insensitive match against every token, values included, so -F and -f both
		// count.
		if ( arguments.get(i).equalsIgnoreCase(option) ) {
			return true;
		}
	}

	return false;
	} 
	
	private String valueOf ( String[] options) {
		
		// Stops one short of the end so get(i+1) stays in range, and a following token that starts
		// with - is not taken as a value. Example: [-f, repo.txt, bob] with {-file, -f} returns
		// repo.txt, while [-f, -c, bob] returns null.
		for (int i=0; i<arguments.size()-1;i++) {
			for (int j=0; j<options.length;j++) {
				if ( ( arguments.get(i).equalsIgnoreCase(options[j] ) )  && (!(arguments.get(i+1).startsWith("-"))) ) {
					return (arguments.get(i+1));
				}
			}
			
		}
		return null;
	}
	
	public int size() {
		return arguments.size();
	}
	
	/**
	 * The user id is the last token unless it starts with -, so [-c, bob] gives bob and [bob, -c]
	 * gives null.
	 */
	private String valueOfUserId () {
		String value = null;
		int size = arguments.size();
		
		if ( size > 0) {
			if ( !(arguments.get(size-1).startsWith("-")) ) {
				value = arguments.get(size-1);
			}
		}
		return value;
	}
	
	public static CommandOptions parse(String[] args)
	        throws IllegalArgumentException {
	    
		
		CommandOptions options = new CommandOptions();
		
		options.parseArguments(args);
		
		if ( (options.size()==0)
				|| (options.hasOption("-help") )
				|| (options.hasOption("-h")) ) {
			
			options.setHelpFlag(true);
			return options;
		}
		
		//mandatory UserId
		options.setUserId(options.valueOfUserId() );	
		
		//check optional options / flags
		
		//user repository file
		if (options.hasOption("-file") || options.hasOption("-f") ) {
			options.setFileFlag(true);
			options.setUserRepoPath(options.valueOf( new String[] {"-file", "-f"} ) );
		}
		
		if (options.hasOption("-create") || options.hasOption("-c") ) {
			options.setCreateFileFlag(true);
		}

		if (options.hasOption("-listUsers") || options.hasOption("-lu") ) {
			options.setListUsersFlag(true);
			return options;
		}
		
		if (options.hasOption("-existing") || options.hasOption("-e") ) {
			options.setCheckExistingFlag(true);
		    return options;
		}
		
		//delete existing user
		if (options.hasOption("-delete") || options.hasOption("-d") ) {
			options.setDeleteFlag(true);
			return options;
		}
		

		if (options.hasOption("-password") || options.hasOption("-p") ) {
			options.setPasswordFlag(true);
			String passwordValue = options.valueOf( new String[] {"-password", "-p"} );
			// A -p with no following value leaves the password null with passwordFlag set, which
			// the tool reports as no password instead of prompting.
			options.setUserPassword(passwordValue == null ? null : passwordValue.toCharArray() );
		}
		
		if (options.hasOption("-base64password") || options.hasOption("-b") )  {
			options.setPasswordFlag(true);
			try
			{
				// A missing value makes valueOf return null and toCharArray throw, which the catch
				// maps to the same exit code as bad base64.
				options.setBase64UserPassword(options.valueOf( new String[] {"-base64password", "-b"} ).toCharArray() );
			}
			catch ( Exception e)
		    {
				// run strips the Exit code: prefix and parses 4, which is ERROR_INVALID_PASS.
				throw new IllegalArgumentException("Exit code: 4");
			}
			
			
		}
		
		return options;
	}

}
