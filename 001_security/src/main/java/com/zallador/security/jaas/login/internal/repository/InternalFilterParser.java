/*
 * Validates a user search filter "Name:<pattern>" or "CaseInsensitiveName:<pattern>" and tests
 * user names against it. parseInternalFilter must succeed before checkName is called. It splits
 * the name at its single allowed "*" into a prefix and a suffix and records the case mode.
 * checkName compares each name against those two parts. With no "*", the whole name is kept as the
 * prefix and must match exactly.
 */
package com.zallador.security.jaas.login.internal.repository;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

class InternalFilterParser {
	public static final String rcsId = "$Id: $";

	private static Logger logger = LogMgr.getInstance().getLogger(
			InternalRepositoryManager.class);
	private static final String CASE_INSENSITIVE_NAME_MARKER = "CaseInsensitiveName:";
	private static final String NAME_MARKER = "Name:";
	private static final String ASTERISK_MARKER = "*";

	private String internalFilter;
	private boolean isCaseSensitive = false;
	private String filterNamePrefix = "";
	private String filterNameSuffix = "";

	public InternalFilterParser(String filer) {
		internalFilter = filer;
	}

	/**
	 * Unlike the group parser, this keeps the name in its original case and leaves case folding to
	 * checkName.
	 */
	public boolean parseInternalFilter() {
		if (!validateFilter()) {
			return false;
		}
		String name = null;

		if (internalFilter.startsWith(NAME_MARKER)) {
			isCaseSensitive = true;
			name = internalFilter.substring(NAME_MARKER.length());
		}
		if (internalFilter.startsWith(CASE_INSENSITIVE_NAME_MARKER)) {
			name = internalFilter.substring(CASE_INSENSITIVE_NAME_MARKER
					.length());
		}
		if (name.contains(ASTERISK_MARKER)) {
			if (logger.isDebugEnabled()) {
				logger.debug("* is found in the filter name.");
			}
			// Examples of the three splits: "*adm" gives suffix "adm", "adm*" gives prefix "adm",
			// and "ad*m5" gives prefix "ad" and suffix "m5". A lone "*" gives an empty suffix and
			// so accepts every name. Validation allows one asterisk and the first two branches
			// take the end positions, so the split below always yields two non-empty parts.
			if (name.startsWith(ASTERISK_MARKER)) {
				filterNameSuffix = name.substring(1);
				if (logger.isDebugEnabled()) {
					logger.debug("filterNameSuffix=" + filterNameSuffix);
				}
			} else if (name.endsWith(ASTERISK_MARKER)) {
				filterNamePrefix = name.substring(0, name.length() - 1);
				if (logger.isDebugEnabled()) {
					logger.debug("filterNamePrefix=" + filterNamePrefix);
				}
			} else {
				String[] prefsuf = name.split("\\*");
				filterNamePrefix = prefsuf[0];
				filterNameSuffix = prefsuf[1];
				if (logger.isDebugEnabled()) {
					logger.debug("filterNamePrefix=" + filterNamePrefix
							+ " filterNameSuffix=" + filterNameSuffix);
				}
			}

		} else {
			filterNamePrefix = name;
			if (logger.isDebugEnabled()) {
				logger.debug("full name in filter =" + filterNamePrefix);
			}
		}
		return true;

	}

	/**
	 * Relies on the prefix, suffix and case mode left by a successful parseInternalFilter.
	 */
	public boolean checkName(String userName) {
		boolean isFound = false;
		if (internalFilter.contains(ASTERISK_MARKER)) {
			if (isCaseSensitive) {
				// The length check stops prefix and suffix from overlapping: for "ab*ba", the name
				// "aba" starts with "ab" and ends with "ba", but it is shorter than 4, so it is
				// rejected.
				isFound = userName.length() >= filterNamePrefix.length()
						+ filterNameSuffix.length()
						&& userName.startsWith(filterNamePrefix)
						&& userName.endsWith(filterNameSuffix);
			} else {
				// Both sides are lowercased, since the stored prefix and suffix keep the filter's
				// original case.
				String userNameLower = userName.toLowerCase();
				isFound = userNameLower.length() >= filterNamePrefix
						.toLowerCase().length()
						+ filterNameSuffix.toLowerCase().length()
						&& userNameLower.startsWith(filterNamePrefix
						.toLowerCase())
						&& userNameLower.endsWith(filterNameSuffix
								.toLowerCase());
			}

		} else {
			if (isCaseSensitive) {
				isFound = userName.equals(filterNamePrefix);
			} else {
				isFound = userName.equalsIgnoreCase(filterNamePrefix);
			}
		}
		return isFound;
	}

	private boolean validateFilter() {
		if (!internalFilter.startsWith(NAME_MARKER)
				&& !internalFilter.startsWith(CASE_INSENSITIVE_NAME_MARKER)) {
			logger.error("SINRME0003");
			return false;
		}
		if ((internalFilter.startsWith(NAME_MARKER)
				&& internalFilter.contains(CASE_INSENSITIVE_NAME_MARKER))
				|| (internalFilter.startsWith(CASE_INSENSITIVE_NAME_MARKER) && internalFilter
						.indexOf(NAME_MARKER,
								CASE_INSENSITIVE_NAME_MARKER.length()) >= 0)) {
			logger.error("SINRME0004");
			return false;
		}
		// Different first and last positions mean two or more asterisks, which the prefix/suffix
		// split cannot represent.
		if (internalFilter.indexOf('*') != internalFilter.lastIndexOf('*')) {
			logger.error("SINRME0005");
			return false;
		}
		return true;

	}
	
	public static void main (String[]args) {
		String text ="test";
		System.out.println(text.startsWith(""));
	}

}
