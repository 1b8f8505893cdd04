/*
 * Checks a group search filter of the form "Name:<pattern>" or "CaseInsensitiveName:<pattern>" and
 * selects the matching keys of a group map. A caller builds the parser with the filter text and
 * calls parseInternalFilter, which validates the syntax and stores the name part and the case
 * mode. The caller then passes getFilter() and the map to groupsInFilter. The case mode set by
 * parsing is shared state read by groupsInFilter, so an unparsed instance matches ignoring case.
 * In the name part, each "*" stands for a run of non-whitespace characters.
 */
package com.zallador.security.jaas.login.internal.repository;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InternalFilterGroupParser {

	/**
	 * Logs under the InternalRepositoryManager category, so messages from this parser appear with
	 * the manager's.
	 */
	private static Logger logger = LogMgr.getInstance().getLogger(
			InternalRepositoryManager.class);
	private static final String CASE_INSENSITIVE_NAME_MARKER = "CaseInsensitiveName:";
	private static final String DOMAIN_MARKER = "Domain:";
	private static final String NAME_MARKER = "Name:";
	private static final String ASTERISK_MARKER = "*";

	private String internalGroupFilter;
	/**
	 * Stays false until parseInternalFilter sees a "Name:" prefix, and both matching branches of
	 * groupsInFilter read it.
	 */
	private boolean isCaseSensitive = false;
	private String filterName = "";

	public InternalFilterGroupParser(String filter) {
		internalGroupFilter = filter;
	}

	/**
	 * Rejection order: a "Domain:" prefix with non-blank text before the first ";" logs
	 * SINRME0000, anything not starting with a name marker logs SINRME0001, and a filter carrying
	 * both markers logs SINRME0002.
	 */
	private boolean validateGroupsFilter() {
		int semicolonIndex = internalGroupFilter.indexOf(";");
		if (internalGroupFilter.startsWith(DOMAIN_MARKER)
				&& semicolonIndex != -1
				&& internalGroupFilter.substring(DOMAIN_MARKER.length(),
						semicolonIndex).trim().length() != 0) {
			logger.error("SINRME0000");
			return false;
		}

		if (!internalGroupFilter.startsWith(NAME_MARKER)
				&& !internalGroupFilter.startsWith(CASE_INSENSITIVE_NAME_MARKER)) {
			logger.error("SINRME0001");
			return false;
		}

		// The second search starts after the "CaseInsensitiveName:" prefix because that prefix
		// itself ends in "Name:", which would otherwise always be found.
		if ((internalGroupFilter.startsWith(NAME_MARKER) && internalGroupFilter
				.contains(CASE_INSENSITIVE_NAME_MARKER))
				|| (internalGroupFilter.startsWith(CASE_INSENSITIVE_NAME_MARKER) && internalGroupFilter
						.indexOf(NAME_MARKER, CASE_INSENSITIVE_NAME_MARKER
								.length()) >= 0 )) {
			logger.error("SINRME0002");
			return false;
		}

		return true;
	}

	public boolean parseInternalFilter() {
		String name = null;

		if (!validateGroupsFilter())
			return false;

		// The two prefixes differ in their first character and validation requires one of them, so
		// exactly one branch below sets name and it is never null at the contains check.
		if (internalGroupFilter.startsWith(NAME_MARKER)) {
			isCaseSensitive = true;
			name = internalGroupFilter.substring(NAME_MARKER.length());
		}

		if (internalGroupFilter.startsWith(CASE_INSENSITIVE_NAME_MARKER)) {
			name = internalGroupFilter.substring(
					CASE_INSENSITIVE_NAME_MARKER.length()).toLowerCase();
		}

		// Only logged here; wildcards are interpreted later in groupsInFilter.
		if (name.contains("*")) {
			if (logger.isDebugEnabled()) {
				logger.debug("* is found in the filter name.");
			}

		}
		filterName = name;

		if (logger.isDebugEnabled()) {
			logger.debug("name in filter =" + filterName);
		}

		return true;

	}

	public String getFilter() {
		if (filterName != null) {
			return filterName;
		} else {
			return "";
		}
	}

	/**
	 * Returns the keys of usrsGroupsMap that match filter, in the map's key iteration order; a
	 * null or blank filter returns every key.
	 */
	public ArrayList<String> groupsInFilter(String filter,
			Map<String, String[]> usrsGroupsMap) {

		String updatedFilter = filter;
		ArrayList<String> groupsList = new ArrayList<String>();
		ArrayList<String> groupsFound = new ArrayList<String>();
		for (Iterator<String> it = usrsGroupsMap.keySet().iterator(); it
				.hasNext();) {
			String key = it.next();
			groupsList.add(key);
		}

		if ((filter != null) && !filter.trim().equals("")) {
			if (filter.contains(ASTERISK_MARKER)) {
				/**
				 * Name:subadmin5* Name:subadm*
				 */
				updatedFilter = Pattern.quote(filter).replace(ASTERISK_MARKER, "\\E[\\S]*\\Q");
				Pattern patternFilter = Pattern.compile(updatedFilter, isCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
				for (int i = 0; i < groupsList.size(); i++) {
					if (logger.isDebugEnabled()) {
						// The logged value is a whole-string, case-sensitive test, so it can
						// differ from the decision made below.
						logger.debug(Pattern.matches(updatedFilter,
								groupsList.get(i)) + " " + i);
					}
					Matcher match = patternFilter.matcher(groupsList.get(i));
					while (match.find()) {
						// Only a match starting at index 0 counts, so the pattern is anchored at
						// the start but not the end: "sub*5" accepts "sub15x" because find matches
						// "sub15" at 0. Later finds begin past that match, so a group is added at
						// most once.
						if (match.start() == 0) {
							if (logger.isDebugEnabled()) {
								logger.debug("group: " + match.group()
										+ " matched pattern");
							}
							groupsFound.add(groupsList.get(i));

						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("group: " + groupsList.get(i)
										+ " did not match pattern");
							}
						}
					}
				}
			} else {
				// asteriks does not found
				if (logger.isDebugEnabled()) {
					logger.debug("Asteriks not found in filter: " + filter);
				}
				for (int i = 0; i < groupsList.size(); i++) {

					// Without "*", the whole name must equal the group key, exactly for "Name:" or
					// ignoring case otherwise.
					if (isCaseSensitive ? groupsList.get(i).equals(filter) : groupsList.get(i).equalsIgnoreCase(filter)) {
						groupsFound.add(groupsList.get(i));
						if (logger.isDebugEnabled()) {
							logger.debug("group: " + groupsList.get(i));
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("group: " + groupsList.get(i)
									+ " did not match pattern");
						}
					}

				}

			}

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("No filter found. Returning all groups");
			}
			for (int i = 0; i < groupsList.size(); i++) {

				groupsFound.add(groupsList.get(i));
			}
		}

		return groupsFound;

	}

}
