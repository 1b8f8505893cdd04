/*
 * Serves user and group lookups from a user file, read as a list of SagCredentials, and an
 * optional group file, read as a map from group name to member names. Every query builds a new
 * reader and reloads its file, so nothing is cached between calls. With a domain configured, a
 * request naming another domain, compared ignoring case, gets null or false. Returned principals
 * take the configured domain, or else the request's domain. Search filters are split by
 * RepositoryManagerUtils.filterParser, then checked by InternalFilterParser for users or
 * InternalFilterGroupParser for groups.
 */
package com.zallador.security.jaas.login.internal.repository;

import com.zallador.security.jaas.interfaces.IUserRepositoryManager;
import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.login.internal.InternalGroupRepositoryReader;
import com.zallador.security.jaas.login.internal.InternalRepositoryReader;
import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.RepositoryManagerUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InternalRepositoryManager implements IUserRepositoryManager {

	public static final String rcsId = "$Id: $";
	private static Logger logger = LogMgr.getInstance().getLogger(
			InternalRepositoryManager.class);
	private String internalRepositoryPath = null;
	/**
	 * When null, group listing and membership queries return empty lists and isGroup throws.
	 */
	private String internalGroupRepositoryPath = null;
	/**
	 * When null, every domain check below is skipped.
	 */
	private String domain = null;

	/**
	 * Leaves the group path and the domain null.
	 */
	public InternalRepositoryManager(String repostiroyFile) {
		setPaths(repostiroyFile, null);
	}

	public InternalRepositoryManager(String repostiroyFile,
			String repositoryGroupsFile) {
		setPaths(repostiroyFile, repositoryGroupsFile);
	}

	public InternalRepositoryManager(String repostiroyFile,
			String repositoryGroupsFile, String domain) {
		setPaths(repostiroyFile, repositoryGroupsFile);
		this.domain = domain;
	}

	private void setPaths(String repostiroyFile, String repositoryGroupsFile) {
		internalRepositoryPath = repostiroyFile;
		internalGroupRepositoryPath = repositoryGroupsFile;
	}

	/**
	 * getAllUsers return list of principals
	 * 
	 * @return List list of users
	 */
	public List getAllUsers(String aFilter) throws SagGeneralSecurityException {
		if (logger.isDebugEnabled()) {
			logger.error("SINRME0006", new Object[] { aFilter});
		}
		String domainName = null;
		String filter = null;
		String[] filterResult = null;

		InternalFilterParser ifp = null;

		// parse
		filterResult = RepositoryManagerUtils.filterParser(aFilter);

		// Index 0 of the parser result is the name filter and index 1 is the requested domain; the
		// checks below allow either to be null.
		filter = filterResult[0];
		domainName = filterResult[1];

		if (logger.isDebugEnabled()) {
			logger.debug("getAllGroups: filter: " + filter + " domain: "
					+ domainName);
		}

		// A mismatched domain returns null rather than an empty list, so callers must tell the two
		// apart. The check is skipped when either side is null.
		if (domain != null && domainName != null
				&& !domain.equalsIgnoreCase(domainName)) {
			logger.debug("getAllUsers: Wrong domain requested! RM domain "
					+ domain + " != requested domain " + domainName
					+ " returning null");
			return null;
		}

		// A null or empty filter leaves ifp null and every user is returned, while an unparseable
		// filter throws instead of returning nothing.
		if ((filter != null) && !filter.equals("")) {
			ifp = new InternalFilterParser(filter);
			if (!ifp.parseInternalFilter()) {
				throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
						"Invalid searching filter.");
			}
		}

		InternalRepositoryReader internalRepoReader = new InternalRepositoryReader(
				internalRepositoryPath);
		List<SagCredentials> usersList = internalRepoReader
				.loadInternalRepository();
		List<LightWeightPrincipal> userPrincipalList = new ArrayList<LightWeightPrincipal>();

		if (usersList != null && !usersList.isEmpty()) {
			Iterator<SagCredentials> iterator = usersList.iterator();
			while (iterator.hasNext()) {
				SagCredentials curCreds = iterator.next();
				LightWeightPrincipal currentUserPrincipal = new LightWeightPrincipal(
						"USER_TYPE", null);
				// Defaults to true so that, with no parser, every user passes.
				boolean isFound = true;

				String userName = curCreds.getUserName();
				if (ifp != null) {
					isFound = ifp.checkName(userName);
				}
				if (isFound) {
					currentUserPrincipal.setName(userName);
					// The configured domain is set even when it is null; user names come from the
					// file unchanged.
					currentUserPrincipal.setDomain(domain);
					userPrincipalList.add(currentUserPrincipal);
				}
			}
		}

		return userPrincipalList;
	}

	/**
	 * getAllGroups return list of group names
	 * 
	 * @return List list of group names
	 */
	public List getAllGroups(String aFilter) throws SagGeneralSecurityException {

		if (logger.isDebugEnabled()) {
			logger.debug("getAllGroups with filter " + aFilter);
		}

		List<LightWeightPrincipal> groups = new ArrayList<LightWeightPrincipal>();

		// Without a group file, the result is an empty list and the filter is not parsed at all.
		if (internalGroupRepositoryPath != null) {
			InternalGroupRepositoryReader internalGroupRepoReader = new InternalGroupRepositoryReader(
					internalGroupRepositoryPath);
			Map<String, String[]> groupsUsersMap = internalGroupRepoReader
					.loadInternalRepository();
			if (groupsUsersMap.size() == 0) {
				internalGroupRepoReader.getGroup(aFilter);
			}

			InternalFilterGroupParser ifilterGroupParser = null;

			// parse
			String filter;
			String domainName;
			String[] filterResult = RepositoryManagerUtils
					.filterParser(aFilter);

			filter = filterResult[0];
			domainName = filterResult[1];

			// The group parser gets the filter part without its "Domain:" part.
			ifilterGroupParser = new InternalFilterGroupParser(filter);

			if (logger.isDebugEnabled()) {
				logger.debug("getAllGroups: filter: " + filter + " domain: "
						+ domainName);
			}

			// This domain check runs after the group file is loaded, so a mismatched request still
			// reads the file before returning null.
			if (domain != null && domainName != null
					&& !domain.equalsIgnoreCase(domainName)) {
				logger.debug("getAllGroups: Wrong domain requested! RM domain "
						+ domain + " != requested domain " + domainName
						+ " returning null");
				return null;
			}

			// Unlike getAllUsers, an empty filter is an error here. A null filter skips parsing,
			// after which getFilter returns "" and groupsInFilter returns every group.
			if (filter != null && (filter.isEmpty()
					|| !ifilterGroupParser.parseInternalFilter())) {
				throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
						"Invalid searching filter.");
			}

			// Matching uses the name stored by parsing, which is lowercased for
			// "CaseInsensitiveName:" filters.
			List<String> matchGroups = ifilterGroupParser
					.groupsInFilter(ifilterGroupParser.getFilter(),
							groupsUsersMap);

			for (int i = 0; i < matchGroups.size(); i++) {
				LightWeightPrincipal group = new LightWeightPrincipal(
						"GROUP_TYPE", null);
				group.setName(matchGroups.get(i));
				group.setDomain(domain);
				groups.add(group);
			}
		}

		return groups;

	}

	/**
	 * getUsersOfGroup returns list of users
	 * 
	 * @return List list of users in a group
	 */
	public List getUsersOfGroup(SagPrincipal aGroupPrincipal)
			throws SagGeneralSecurityException {

		// This check runs before anything else, so a group from a foreign domain gets null even
		// when no group file is configured.
		if (domain != null && aGroupPrincipal != null
				&& aGroupPrincipal.getDomain() != null
				&& !domain.equalsIgnoreCase(aGroupPrincipal.getDomain())) {

			logger.debug("getUsersOfGroup: Wrong domain group requested! RM domain "
					+ domain
					+ " != requested group domain "
					+ aGroupPrincipal.getDomain() + " returning null");
			return null;
		}

		List<LightWeightPrincipal> usersOfGroup = new ArrayList<LightWeightPrincipal>();

		if (internalGroupRepositoryPath != null) {

			if (aGroupPrincipal != null) {
				String searchKey = aGroupPrincipal.getName();

				InternalGroupRepositoryReader internalGroupRepoReader = new InternalGroupRepositoryReader(
						internalGroupRepositoryPath);
				Map<String, String[]> groupsUsersMap = internalGroupRepoReader
						.loadInternalRepository();

				if (groupsUsersMap.size() == 0) {
					internalGroupRepoReader.getGroup(searchKey);
				}

				// The lookup is by exact group name, and an unknown group yields an empty list.
				String[] allUsers = groupsUsersMap.get(searchKey);
				if (allUsers != null) {
					for (int j = 0; j < allUsers.length; j++) {
						LightWeightPrincipal userPrincipal = new LightWeightPrincipal(
								"USER_TYPE", null);
						userPrincipal.setName(allUsers[j]);
						// Member principals take the configured domain, or the group's own domain
						// when none is configured.
						userPrincipal.setDomain(domain != null ? domain
								: aGroupPrincipal.getDomain());
						usersOfGroup.add(userPrincipal);
					}
				}
			} else {

				if (logger.isDebugEnabled()) {
					logger.debug("SagPrincipal is null.");
				}
			}

		}
		return usersOfGroup;
	}

	public List getPrincipalsOfGroup(SagPrincipal aGroupPrincipal)
			throws SagGeneralSecurityException {
		// Returns exactly what getUsersOfGroup returns.
		return getUsersOfGroup(aGroupPrincipal);
	}

	/**
	 * getGroupsOfUser returns list of group names
	 * 
	 * @return List list of group names to which the user belongs
	 */
	public List getGroupsOfUser(SagPrincipal aUser)
			throws SagGeneralSecurityException {

		if (domain != null && aUser != null && aUser.getDomain() != null
				&& !domain.equalsIgnoreCase(aUser.getDomain())) {

			logger.debug("getGroupsOfUser: Wrong domain group requested! RM domain "
					+ domain
					+ " != requested user domain "
					+ aUser.getDomain() + " returning null");
			return null;
		}

		List<LightWeightPrincipal> groupsOfUser = new ArrayList<LightWeightPrincipal>();

		if (internalGroupRepositoryPath != null) {
			if (aUser != null) {
				String searchUser = aUser.getName();
				InternalGroupRepositoryReader internalGroupRepoReader = new InternalGroupRepositoryReader(
						internalGroupRepositoryPath);
				Map<String, String[]> groupsUsersMap = internalGroupRepoReader
						.loadInternalRepository();

				if (groupsUsersMap.size() == 0) {
					internalGroupRepoReader.getGroup(searchUser);
				}
				List<String> groupsList = new ArrayList<String>();
				// Scans every group's member list with a case-sensitive comparison; a user listed
				// twice in one group adds that group twice.
				Iterator<Map.Entry<String, String[]>> it = groupsUsersMap
						.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry<String, String[]> mEntry = it.next();
					String[] values = mEntry.getValue();

					if (values != null) {
						for (int j = 0; j < values.length; j++) {
							if (values[j].equals(searchUser)) {
								groupsList.add(mEntry.getKey());
							}
						}
					}
				}

				if (groupsList != null) {
					for (int j = 0; j < groupsList.size(); j++) {
						LightWeightPrincipal groupPrincipal = new LightWeightPrincipal(
								"GROUP_TYPE", null);
						groupPrincipal.setName(groupsList.get(j));
						groupPrincipal.setDomain(domain != null ? domain
								: aUser.getDomain());
						groupsOfUser.add(groupPrincipal);
					}
				}
			} else {

				if (logger.isDebugEnabled()) {
					logger.debug("SagPrincipal is null. ");
				}
			}

		}

		return groupsOfUser;
	}

	/**
	 * isUser
	 * 
	 * @return boolean true if the principal is a user, false otherwise.
	 */
	public boolean isUser(SagPrincipal aUser) throws SagGeneralSecurityException {

		// The type check comes first, so a principal of the wrong kind gives false without reading
		// any file.
		if (!RepositoryManagerUtils.isUserPrincipal(aUser))
			return false;

		if (domain != null && aUser != null && aUser.getDomain() != null
				&& !domain.equalsIgnoreCase(aUser.getDomain())) {

			logger.debug("isUser: Wrong domain group requested! RM domain "
					+ domain
					+ " != requested user domain "
					+ aUser.getDomain() + " returning null");
			return false;
		}

		InternalRepositoryReader internalRepoReader = new InternalRepositoryReader(
				internalRepositoryPath);
		// Reloads the user file and looks for an exact, case-sensitive name match.
		ArrayList<SagCredentials> usersList = internalRepoReader
				.loadInternalRepository();

		if (usersList != null && !usersList.isEmpty()) {
			Iterator<SagCredentials> iterator = usersList.iterator();
			while (iterator.hasNext()) {
				SagCredentials curCreds = iterator.next();

				if (aUser != null && curCreds.getUserName().equals(aUser.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 
	 * @return boolean true if the principal is a group, false otherwise.
	 * @throws SagGeneralSecurityException
	 */
	public boolean isGroup(SagPrincipal aGroup)
			throws SagGeneralSecurityException {

		if (!RepositoryManagerUtils.isGroupPrincipal(aGroup))
			return false;

		if (domain != null && aGroup != null && aGroup.getDomain() != null
				&& !domain.equalsIgnoreCase(aGroup.getDomain())) {

			logger.debug("isGroup: Wrong domain group requested! RM domain "
					+ domain
					+ " != requested group domain "
					+ aGroup.getDomain() + " returning null");
			return false;
		}

		// Unlike the listing methods, which return empty lists without a group file, isGroup
		// throws in that case.
		if (internalGroupRepositoryPath != null) {
			InternalGroupRepositoryReader internalGroupRepoReader = new InternalGroupRepositoryReader(
					internalGroupRepositoryPath);
			Map<String, String[]> groupRepo = internalGroupRepoReader
					.loadInternalRepository();
			if (groupRepo != null && !groupRepo.isEmpty()
					&& groupRepo.containsKey(aGroup.getName())) {
				return true;
			}
			return false;
		} else {
			logger.error("SINRME0007");
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
					"Unsupported method for Internal repository.");
		}
	}

	/**
	 * Creates a SagUserPrincipal from a lightweight principal
	 * 
	 * @return A SagUserPrincipal
	 */
	public SagUserPrincipal getUserPrincipal(LightWeightPrincipal aPrinc)
			throws SagGeneralSecurityException {

		// A type mismatch throws here, whereas isUser returns false for the same input.
		if (!RepositoryManagerUtils.isUserPrincipal(aPrinc)) {
			logger.error("SINRME0008", new Object[] { aPrinc });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.WRONG_PRINCIPAL_TYPE,
					"This" + aPrinc + "has wrong type");

		}
		// check domain
		if (domain != null && aPrinc != null && aPrinc.getDomain() != null
				&& !domain.equalsIgnoreCase(aPrinc.getDomain())) {

			logger.debug("getUserPrincipal: Wrong domain group requested! RM domain "
					+ domain
					+ " != requested user domain "
					+ aPrinc.getDomain() + " returning null");
			return null;
		}

		// Builds the principal from the given name without reading the repository, so a name
		// absent from the file still yields a principal.
		SagUserPrincipal sup = new SagUserPrincipal();
		sup.setName(aPrinc.getName());
		sup.setDomain(domain != null ? domain : aPrinc.getDomain());

		return sup;
	}

	public SagGroupPrincipal getGroupPrincipal(LightWeightPrincipal aPrinc)
			throws SagGeneralSecurityException {

		if (!RepositoryManagerUtils.isGroupPrincipal(aPrinc)) {
			logger.error("SINRME0009", new Object[] { aPrinc });
			throw new SagGeneralSecurityException(SagGeneralSecurityException.WRONG_PRINCIPAL_TYPE,
					"This" + aPrinc + "has wrong type");
		}
		// check domain!
		if (domain != null && aPrinc != null && aPrinc.getDomain() != null
				&& !domain.equalsIgnoreCase(aPrinc.getDomain())) {

			logger.debug("getGroupPrincipal: Wrong domain group requested! RM domain "
					+ domain
					+ " != requested group domain "
					+ aPrinc.getDomain() + " returning null");
			return null;
		}

		// Built the same way as getUserPrincipal: the name is copied and the domain is the
		// configured one, or else the principal's own.
		SagGroupPrincipal sagGroupPrincipal = new SagGroupPrincipal();
		sagGroupPrincipal.setName(aPrinc.getName());
		sagGroupPrincipal.setDomain(domain != null ? domain : aPrinc
				.getDomain());

		return sagGroupPrincipal;
	}

	public String getRepositoryType() throws SagGeneralSecurityException {
		return "Internal";
	}

	/**
	 * Paging is not supported; every call logs SINRME0010 and throws.
	 */
	public void setPageSize(int pageSize) throws SagGeneralSecurityException {
		logger.error("SINRME0010");
		throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR,
				"Unsupported method for Internal repository.");
	}

}
