package com.zallador.security.jaas.principals;

import java.security.GeneralSecurityException;
import java.util.HashMap;

/**
 * This exception represents errors which may occur while handling the SAG principals. It contains an error number
 * providing more information about the exact error. This exception is thrown by the various principals. It can be
 * checked, which error occurred, thanks to the error code.
 * <p>
 * The original message and the cause instance are preserved and the message of an exception created with a cause
 * contains the cause toString message as well.
 */
public class SagGeneralSecurityException extends GeneralSecurityException {

	private static final long serialVersionUID = 3161363924016629598L;

	/**
    * Global error codes for SAG JAAS.
    */
	public static final int WRONG_PRINCIPAL_TYPE = 1024; //0x00000400
	/**
	 * Every new code needs an entry in errorMap as well, or both constructors reject it. 1032 has
	 * no constant, so it is rejected.
	 */
	public static final int ROLE_NOT_EXISTING = 1025;
	public static final int USER_NOT_EXISTING = 1026;
	public static final int GROUP_NOT_EXISTING = 1027;
	public static final int USER_REPOSITORY_ERROR = 1028;
	public static final int ROLE_REPOSITORY_ERROR = 1029;
	public static final int ROLE_HANDLING_ERROR = 1030;

	public static final int CERTIFICATE_VALIDATION_ERROR = 1031;
	public static final int SIGNATURE_ERROR = 1033;
	public static final int USER_MAPPING_ERROR = 1034;
	public static final int LDAP_ERROR = 1035;
	public static final int AUTHENTICATION_ERROR = 1036;
	public static final int TOKEN_MANAGER_ERROR = 1037;
	public static final int IAF_REPO_ERROR = 1038;
	public static final int IAF_AUTH_ERROR = 1039;
	public static final int SAML_ERROR = 1040;
	public static final int IDP_ERROR = 1041;
	public static final int SAML_ISSUE_ERROR = 1042;
	public static final int AUTHZ_ERROR = 1043;
   public static final int HASH_ERROR = 1044; //0x00000414
   public static final int JAAS_CONFIGURATION_ERROR = 1045; //0x00000415
   public static final int KERBEROS_ERROR = 1046; //0x00000416


	//////////////
	// Variables
	//////////////

	/** The eSec Authentication global error number. */
	private int errorNumber = -1;


	/** Hash map to store all possible error codes. */
	private final static HashMap errorMap;
	
	
	///////////////////////////
	// Constructors / Methods
	///////////////////////////

	/**
	 * Builds the error code correspondence map.
	 */
	static {
		errorMap = new HashMap();
	      // int keys are autoboxed to Integer, which is the same key type the constructors and
	      // getErrorName look up.
	      errorMap.put(WRONG_PRINCIPAL_TYPE, "WRONG_PRINCIPAL_TYPE");
	      errorMap.put(ROLE_NOT_EXISTING, "ROLE_NOT_EXISTING");
	      errorMap.put(USER_NOT_EXISTING, "USER_NOT_EXISTING");
	      errorMap.put(GROUP_NOT_EXISTING, "GROUP_NOT_EXISTING");
	      errorMap.put(USER_REPOSITORY_ERROR, "USER_REPOSITORY_ERROR");
	      errorMap.put(ROLE_REPOSITORY_ERROR, "ROLE_REPOSITORY_ERROR");
	      errorMap.put(ROLE_HANDLING_ERROR, "ROLE_HANDLING_ERROR");
	      errorMap.put(CERTIFICATE_VALIDATION_ERROR, "CERTIFICATE_VALIDATION_ERROR");
	      errorMap.put(SIGNATURE_ERROR, "SIGNATURE_ERROR");
	      errorMap.put(USER_MAPPING_ERROR, "USER_MAPPING_ERROR");
	      errorMap.put(LDAP_ERROR, "LDAP_ERROR");
	      errorMap.put(AUTHENTICATION_ERROR, "AUTHENTICATION_ERROR");
	      errorMap.put(TOKEN_MANAGER_ERROR, "TOKEN_MANAGER_ERROR");
	      errorMap.put(IAF_REPO_ERROR, "IAF_REPO_ERROR");
	      errorMap.put(IAF_AUTH_ERROR, "IAF_AUTH_ERROR");
	      errorMap.put(SAML_ERROR, "SAML_ERROR");
	      // The stored symbol differs from the constant name here and for AUTHZ_ERROR below.
	      errorMap.put(IDP_ERROR, "IDENTITY_PROVIDER_ERROR");
	      errorMap.put(SAML_ISSUE_ERROR, "SAML_ISSUE_ERROR");
	      errorMap.put(AUTHZ_ERROR, "AUTHORIZATION_ERROR");
	      errorMap.put(HASH_ERROR, "HASH_ERROR");
		errorMap.put(JAAS_CONFIGURATION_ERROR, "JAAS_CONFIGURATION_ERROR");
	      errorMap.put(KERBEROS_ERROR, "KERBEROS_ERROR");
	}


	/**
	 * Constructor for the SagGeneralSecurityException. Creates a new security exception with a more detailed error code
	 * and a message.
	 *
	 * @param errorNumber The error code as defined in the pre defined error codes
	 * @param aMessage The error message
	 */
	public SagGeneralSecurityException(int errorNumber, String aMessage) {
		super(aMessage);

		//check errorNumber in errorMap
		Integer theErr = Integer.valueOf(errorNumber);
		// An unknown code throws IllegalArgumentException instead of producing this exception, so
		// callers must pass one of the constants.
		if (!errorMap.containsKey(theErr)) {
			throw new IllegalArgumentException("Illegal error number: " + errorNumber);
		}

		this.errorNumber = errorNumber;
	}


	/**
	 * Constructor to create an exception with a cause. Basically creates a security exception with a more detailed
	 * error code and a cause.
	 *
	 * @param errorNumber error number as defined in the pre defined error codes
	 * @param aMessage error string to be associated to the exception
	 * @param cause the cause of the exception
	 */
	public SagGeneralSecurityException(int errorNumber, String aMessage, Throwable cause) {
		// cause must not be null, since its toString is used. Example: message "Lookup failed"
		// with an IOException("timeout") cause gives "Lookup failed java.io.IOException: timeout".
		super(aMessage + ' ' + cause.toString(), cause);

		//check errorNumber in errorMap
		Integer theErr = Integer.valueOf(errorNumber);
		if (!errorMap.containsKey(theErr)) {
			throw new IllegalArgumentException("Illegal error number: " + errorNumber);
		}

		this.errorNumber = errorNumber;
	}


	/**
	 * Returns the current error number.
	 *
	 * @return int current error number
	 */
	public int getErrorNumber() {
		// Never -1 on a constructed instance, because both constructors either set a valid code or
		// throw.
		return errorNumber;
	}


	/**
	 * Returns the error symbol (or error name) associated with the error number passed in parameter.
	 *
	 * @param anError Error number as defined in the pre defined error codes
	 * @return java.lang.String error symbol
	 */
	public String getErrorName(int anError) {
		// Does not use this instance's code. An unknown number gives null.
		return (String) errorMap.get(anError);
	}

}
