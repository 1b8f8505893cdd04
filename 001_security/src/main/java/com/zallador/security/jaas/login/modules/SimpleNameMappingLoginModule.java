package com.zallador.security.jaas.login.modules;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * This LoginModule transforms the username of a user who has been already
 * authenticated by another LoginModule into another username using a file with
 * options. The file may contain user name/user password tuples, for example:
 * <br>
 * <code>zaphod=ford<br>
 * zaphod.password=mysecret<br>
 * new_user=zaphod<br>
 * joe=user<br>
 * joe.password=pass<br>
 * </code>
 * <p>
 * then if user <code>zaphod</code> is authenticated, he/she will appear as
 * <code>user</code> after this is done (probably with a different
 * prinicpal). The LoginModule also replaces the <code>password</code> entry in
 * the incoming credentials.
 * </p>
 * <p>
 * Additionally it may transform a name - it applies a REGEX expression on an
 * username and returns the selected matching group.
 * </p>
 * <p>
 * <b>NOTICE:</b> This LoginModule stores "authenticationLoginModule" property
 * into a SagGUserPrincipal objects.
 * </p>
 * <p>
 * <B>NOTICE:</B> this LoginModule should follow the LoginModule which performs
 * the actual authentication. This LoginModule does not perform any declared
 * authentication activities (at least in the current implementation).
 * </p>
 */

// options:
/**
 * user_mapping_url - obligatory, if "user_mapping_regex" is absent - URL of
 * the properties file which defines the user map
 * user_mapping_regex - obligatory, if "user_mapping_url" is absent (takes
 * precedence over "user_mapping_url") - it defines a regular expression, which
 * will be used to extract the name from the username obtained from the
 * credentilas
 * user_mapping_matchgroup - optional, used with "user_mapping_regex" - it
 * defines which group of the regex expression will be extracted (default 1)
 * user_mapping_context - optional - passed to the name mapping, currently not
 * used
 */

public class SimpleNameMappingLoginModule extends SagAbstractLoginModule {
	/**
	 * Options names.
	 */
	private static final String USER_MAPPING_URL = "user_mapping_url";
	private static final String USER_MAPPING_REGEX = "user_mapping_regex";
	private static final String USER_MAPPING_MATCHGROUP = "user_mapping_matchgroup";
	private static final String USER_MAPPING_CONTEXT = "user_mapping_context";

	// RCS ID
	public static final String rcsId = "$Id: SimpleNameMappingLoginModule.java,v 1.17 2009/05/05 15:53:03 dir Exp $";

	/*
	 * Logging
	 */

	private static Logger logger = LogMgr.getInstance().getLogger(
			SimpleNameMappingLoginModule.class);

	/**
	 * This map will hold assignments username -> new username + new password
	 * (@see option user_mapping_url)
	 */
	private Properties userProperties;

	/**
	 * Regular expression for gathering the username
	 */
	private String nameExtractionExp;

	/**
	 * Number of group which will be used to get the name from the regular
	 * expression
	 */
	private int matchGroup = 1;

	/**
	 * Number of match group - set as an option
	 */
	private String theMatchGroup;

	/**
	 * This method has to be implemented to provide the following functionality:
	 * <li>gather the data from the properties</li>
	 * <li>apply correct values for all data structures used for further
	 * processing</li> Configuration errors are logged. All daata used by
	 * the LoginModule has to be constructed during the initialization process.
	 */
	protected void initConfiguration() {

		if (logger.isDebugEnabled()) {
			logger.debug("Entering initConfiguration()");
		}
		String theUserPropURL = (String) options.get(USER_MAPPING_URL);
		String theUserRegex = (String) options.get(USER_MAPPING_REGEX);
		// The regex option wins over the URL option. When both are set the properties file is
		// never read and userProperties stays null, so mapName takes the regex branch.
		if (theUserRegex != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("RegEx found in the configuration " + theUserRegex);
			}
			nameExtractionExp = theUserRegex;
		} else if (theUserPropURL != null) {
			try {
				// A malformed URL throws before userProperties is assigned, so it stays null. A
				// failure while opening or loading leaves it set but empty or partly filled, and
				// mapName then finds no mapping instead of throwing.
				URL theURL = new URL(theUserPropURL);
				userProperties = new Properties();
				if (logger.isDebugEnabled()) {
					logger
							.debug("trying to read properties from URL: "
									+ theUserPropURL);
				}
				InputStream theIS = theURL.openStream();
				try {
					userProperties.load(theIS);
				} finally {
					// Should omitting IOException during the close operation cause
					// LoginException to be thrown?
					theIS.close();
				}

			} catch (IOException ioe) {
				logger.error("SINLME0008", new Object[] { theUserPropURL, ioe });
			}
		} else {
			// With neither option set only an error is logged here. The login itself fails later,
			// when mapName throws error 1034.
			logger.error("SINLME0009", new Object[] { USER_MAPPING_REGEX,
					USER_MAPPING_URL });
		}
		// This is here for the clearness of option parsing - when any
		// exceptions occurs - it would be hard to track which option was
		// wrong
		theMatchGroup = (String) options.get(USER_MAPPING_MATCHGROUP);
	}

	/**
	 * This method takes the user credentials and previously set configuration
	 * parameters and apply the mapping to the user credentials.
	 * 
	 * @param context String - reserved for future use
	 * @param userCredentials SagCredentials non-null
	 *            instance of the credentials, SagCredentials instance should be
	 *            passed to the SagUserPrincipal constructor.
	 * @param options Map
	 * @throws SagGeneralSecurityException
	 */
	protected void mapName(String context, SagCredentials userCredentials,
			Map options) throws SagGeneralSecurityException {
		if (logger.isDebugEnabled()) {
			logger.debug("mapName called with parameters: " + "context: "
					+ context + " credentials: " + userCredentials.toString()
					+ " options " + options.toString());
		}
		String inputName = userCredentials.getUserName();
		String mappedName = null, mappedPassword = null;
		// A non-null properties object decides the branch even if it holds no entries. Names
		// absent from the file are left unchanged.
		if (null != userProperties) {
			// if there is anything in the properties file for this user then
			// replace the value
			mappedName = userProperties.getProperty(inputName);

			// The password key is the input name plus ".password". For "joe" the lookup is
			// "joe.password", which in the class example yields "pass".
			mappedPassword = userProperties.getProperty(inputName + ".password");
		} else { // check if the regular expresion is specified
			// An empty regex counts as not configured and leads to the 1034 error below.
			if ((null != nameExtractionExp)
					&& (!"".equals(nameExtractionExp))) {

				try {
					if (theMatchGroup != null) {
						// A non-numeric group number throws NumberFormatException, which is caught
						// below and reported as a configuration error. The parsed value stays in
						// the field for later calls.
						matchGroup = Integer.parseInt(theMatchGroup);
					}
					// let's parse the name
					Pattern nameExtractionPattern = Pattern
							.compile(nameExtractionExp);
					Matcher matcher = nameExtractionPattern.matcher(inputName);
					// use the configured group only on a full match
					if (matcher.matches()) {
						// Only a full match is used: a regex such as (\w+)@.* with group 1 maps
						// "joe@host" to "joe". A group that took no part in the match yields null
						// and leaves the name unchanged. A group number above the pattern's group
						// count throws and ends in error 1034.
						mappedName = matcher.group(matchGroup);
					}
				} catch (Exception exc) {
					// Catch any exception that may be thrown
					// during regex parsing
					logger.error("SINLME0010", new Object[] { exc.toString() });
					throw new SagGeneralSecurityException(
							SagGeneralSecurityException.USER_MAPPING_ERROR,
							"Configuration error - wrong regex expresion or unexpected/notexisting group number.");
				}
			}
			// this is the case when both type of properties are unavailable
			else {
				logger.error("SINLME0011");
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.USER_MAPPING_ERROR,
						"Neither user properties file nor regex specified");
			}

		}
		// apply the mapped values, if any
		if (null != mappedName && (!"".equals(mappedName))) {
			// An empty mapped value counts as no mapping, so an entry cannot set the name to an
			// empty string.
			userCredentials.setUserName(mappedName);
		}
		// The password is replaced only when the file holds a non-empty "name.password" entry; the
		// regex branch never changes it.
		if (null != mappedPassword && (!"".equals(mappedPassword))) {
			userCredentials.setPassword(mappedPassword.toCharArray());
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Credentials after user mapping: " + userCredentials);
		}
	}

	/**
	 * authenticate method extends the original SagAbstractLoginModule class
	 * method to include the mapName function invocation
	 * 
	 * @param userCreds SagCredentials
	 * @throws LoginException
	 * @return boolean
	 */
	protected boolean authenticate(SagCredentials userCreds)
			throws LoginException {
		if (logger.isDebugEnabled()) {
			logger.debug("authenticate called - credentials: " + userCreds);
		}
		// Without a user name there is nothing to map, so the module returns false instead of
		// failing. mapName relies on this, because it uses the name as a lookup key and as the
		// regex input.
		if ((userCreds.getUserName() == null)
				|| ("".equalsIgnoreCase(userCreds.getUserName()))) {
			if (logger.isDebugEnabled()) {
				logger.debug("No user name found in SagCredentials.");
			}
			return false;
		} else {
			try {
				String theContext = null;
				if (options.containsKey(USER_MAPPING_CONTEXT)) {
					/*
					 * Extract context using reserved option
					 * user_mapping_context - (not used)
					 */
					theContext = (String) options.get(USER_MAPPING_CONTEXT);
				}
				// authenticate is a protected method of parent class
				// SagAbstractLoginModule, mapName is a protected
				// method of this class
				mapName(theContext, userCreds, options);
				return true;
			} catch (SagGeneralSecurityException sgse) {
				// Only the message is carried over; the 1034 code is not part of the
				// LoginException.
				throw new LoginException(sgse.getMessage());
			}
		}
	}

	// -----------------------------------------------------------------------
	// Implement abstract methods
	// -----------------------------------------------------------------------

	/**
	 * Implements commit phase of the LoginModule under SIN. Labels all
	 * SagUserPrincipals provided by the subject as authenticated by
	 * "SimpleNameMappingLoginModule"
	 * 
	 * @return boolean
	 * @throws LoginException
	 */
	@Override
	public boolean commit() throws LoginException {
		if (logger.isDebugEnabled()) {
			logger.debug("commit called.");
		}
		super.commit();
		// Label all SagUserPrincipals with "SimpleNameMappingLoginModule"
		// attribute with authenticationLoginModule key
		SagUserPrincipal[] theUserPrincipals = SINUtils
				.getSagUserPrincipals(subject);
		for (SagUserPrincipal currentPrincipal : theUserPrincipals) {
			// Only principals without an authenticationLoginModule property are labelled, so a
			// label already present is kept.
			if (currentPrincipal
					.getPropertyAttribute("authenticationLoginModule") == null) {

				currentPrincipal.setProperty("authenticationLoginModule",
						"SimpleNameMappingLoginModule");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("commit leaved.");
		}
		return true;
	}

	/**
	 * Implements the abort phase of the LoginModule on SIN. This LoginModule
	 * does not have to act here.
	 * 
	 * @return boolean
	 * @throws LoginException
	 */
	public boolean abort() throws LoginException {
		if (logger.isDebugEnabled()) {
			logger.debug("abort called.");
		}
		// Nothing to undo: the mapping changed the credentials in place and this class keeps no
		// per-login fields.
		return true;
	}

	/**
	 * Implements the logout phase of the LoginModule on SIN. This LoginModule
	 * does not have to act here.
	 * 
	 * @return boolean
	 * @throws LoginException
	 */
	public boolean logout() throws LoginException {
		if (logger.isDebugEnabled()) {
			logger.debug("logout called.");
		}
		return true;
	}
}
