package com.zallador.security.jaas.util;

import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

/**
 * RepositoryManagerUtils class provides utility functions for the use of
 * repository manager
 * 
 * 
 */
final public class RepositoryManagerUtils {
	public static final String rcsId = "$Id: RepositoryManagerUtils.java,v 1.1 2009/05/26 07:15:59 jdoe Exp $";

	/**
	 * Logger for the class com.zallador.security.jaas.util.RepositoryManagerUtils
	 */
	private static Logger logger = LogMgr.getInstance().getLogger(RepositoryManagerUtils.class);

	/**
	 * Domain delimiter
	 */
	private static final String DOMAIN_DELIM = "Domain:";

	/**
	 * Semicolon delimiter
	 */
	private static final char SEMICOLON_DELIM = ';';

	/**
	 * Colon delimiter
	 */
	private static final char COLON_DELIM = ':';

	/**
	 * Identifies if the principal is a user.
	 * 
	 * @param aUser
	 *            The user to check.
	 * @return a boolean true if user, false otherwise.
	 * @throws SagGeneralSecurityException
	 */
	public static boolean isUserPrincipal(SagPrincipal aUser) throws SagGeneralSecurityException {
		// Null is rejected with error 1028 instead of returning false, so callers must handle the
		// exception.
		if (aUser == null) {
			logger.error("SINRME0110");
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.USER_REPOSITORY_ERROR,
					"Can't ckeck isUserPrincipal. aUser is NULL");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("isUserPrincipal with principal " + aUser);
		}

		boolean isUserPrinc = false;

		// A SagUserPrincipal counts as a user whatever getType returns. A LightWeightPrincipal
		// counts only if its type is exactly "USER_TYPE", case-sensitive. Any other class gives
		// false.
		if (aUser instanceof SagUserPrincipal) {
			isUserPrinc = true;
		} else if (aUser instanceof LightWeightPrincipal) {
			String princType = aUser.getType();
			if (princType.equals("USER_TYPE") == true) {
				isUserPrinc = true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("This principal " + aUser
							+ "is LightWeightPrincipal with wrong type");
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("This principal "
						+ aUser
						+ " is neither an instance of SagUserPrincipal, not an instance of LightWeightPrincipal");
			}
		}

		return isUserPrinc;
	}

	/**
	 * Identifies if the principal is a group.
	 * 
	 * @param aGroup
	 *            The group to check.
	 * @return a boolean true if group, false otherwise.
	 * @throws SagGeneralSecurityException
	 */
	public static boolean isGroupPrincipal(SagPrincipal aGroup) throws SagGeneralSecurityException {
		if (aGroup == null) {
			logger.error("SINRME0111");
			throw new SagGeneralSecurityException(
					SagGeneralSecurityException.USER_REPOSITORY_ERROR,
					"Can't ckeck isGroupPrincipal aGroup is NULL");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("isGroup with principal " + aGroup);
		}

		boolean isGroupPrinc = false;
		// Mirrors isUserPrincipal: SagGroupPrincipal always qualifies, and a LightWeightPrincipal
		// qualifies only with type exactly "GROUP_TYPE".
		if (aGroup instanceof SagGroupPrincipal) {
			isGroupPrinc = true;
		} else if (aGroup instanceof LightWeightPrincipal) {
			String princType = aGroup.getType();
			if (princType.equals("GROUP_TYPE") == true) {
				isGroupPrinc = true;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("This principal " + aGroup
							+ "is LightWeightPrincipal with wrong type");
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger
						.debug("This principal "
								+ aGroup
								+ " is neither an instance of SagGroupPrincipal, not an instance of LightWeightPrincipal");
			}
		}

		return isGroupPrinc;
	}

	/**
	 * Separates the domain information from filter string.
	 * 
	 * @param filter
	 *            the string passed as filter.
	 * @return array of string that the firs component represent the clean
	 *         substring after the parsing, the second is the domain name. null
	 *         si no domain is specified.
	 * @throws SagGeneralSecurityException
	 *             if the filter is malformed.
	 */
	public static String[] filterParser(String filter) throws SagGeneralSecurityException {
		final String[] result = new String[] { null, null };
		if (filter == null) {
			// array of 2 null
			return result;
		}
		String domainName = null;
		String tmpFilter = filter;
		StringBuffer realFilter = new StringBuffer();

		tmpFilter = tmpFilter.trim();
		// Example: "cn=a*;Domain:corp;x" finds the delimiter at 6, its colon at 12 and the next
		// semicolon at 17. That gives domain "corp" and filter "cn=a*;x".
		int indexDelim = tmpFilter.indexOf(DOMAIN_DELIM);
		int domainStartIndex = indexDelim;
		int domainEndIndex = indexDelim;

		if (indexDelim >= 0) {
			// a colon
			domainStartIndex = tmpFilter.indexOf(COLON_DELIM, indexDelim);
			if (domainStartIndex < 0) {
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.USER_REPOSITORY_ERROR,
						"Not valid domain filter");
			}

			// a semicolon
			domainEndIndex = tmpFilter.indexOf(SEMICOLON_DELIM, domainStartIndex);
			// With no terminating semicolon, the domain runs to the end of the trimmed filter.
			if (domainEndIndex < 0) {
				domainEndIndex = tmpFilter.length();
			}
			domainName = tmpFilter.substring(domainStartIndex + 1, domainEndIndex);
			realFilter.append(tmpFilter.substring(0, indexDelim));
			// The semicolon ending the domain is dropped, and any text after it is joined straight
			// onto the text before "Domain:".
			if (domainEndIndex < tmpFilter.length()) {
				realFilter.append(tmpFilter.substring(domainEndIndex + 1, tmpFilter.length()));
			} else if (realFilter.length() > 0 && realFilter.charAt(realFilter.length() - 1) == SEMICOLON_DELIM) {
				// A domain part at the end takes the semicolon before it: "Name:a;Domain:corp" gives "Name:a".
				realFilter.setLength(realFilter.length() - 1);
			}
			// If only the domain part was given, as in "Domain:corp", result[0] stays null and the
			// result is {null, "corp"}.
			if (!"".equals(realFilter.toString())) {
				result[0] = realFilter.toString();
			}

			result[1] = domainName;
		} else {
			// Without a domain the trimmed filter is returned with a null domain. An empty or
			// blank input gives "" here, not null.
			result[0] = tmpFilter;

		}

		return result;

	}

	/**
	 * Returns and array containing the name and the domain name Contained in
	 * the principal
	 * 
	 * @param princ
	 *            The principal to get infos.
	 * @return a String array containing the name in first element and the
	 *         domain second.
	 */
	public static String[] getNameAndDomain(SagPrincipal princ) {
		// A null principal or a null name returns null rather than a two-element array.
		if ((princ == null) || (princ.getName() == null)) {
			return null;
		}
		final String groupDomainName = princ.getName();
		final String[] separatedDomainName = separateDomainName(groupDomainName);
		// A domain embedded in the name as "DOM\\name" takes precedence. getDomain is only the
		// fallback.
		if (separatedDomainName[1] == null) {
			separatedDomainName[1] = princ.getDomain();
		}
		return separatedDomainName;
	}

	/**
	 * Separates the domain Name from the real name
	 * 
	 * @param name
	 *            the entire name.
	 * @return array of string in which the first value is the real name and the
	 *         second is the domain name, null if not included.
	 */
	public static String[] separateDomainName(String name) {
		final String[] result = new String[2];
		String domainName = null;
		String realName = null;

		// Check if the domain name is present
		int index = name.indexOf('\\');
		// Splits on the first backslash only: "A\\B\\c" gives domain "A" and name "B\\c". A
		// leading backslash gives domain "", not null. A null name throws NullPointerException.
		if (index >= 0) {
			// Extract domain and real group name
			domainName = name.substring(0, index);
			realName = name.substring(index + 1);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No domain name found in " + name);
			}
			realName = name;
		}
		result[0] = realName;
		result[1] = domainName;
		return result;
	}
}
