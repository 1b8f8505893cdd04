/*
 * Answers user and group queries for one configured LDAP server, turning that server's search and
 * lookup results into principal objects tagged with a domain. Every method first checks the
 * principal type, then the domain, and only then calls the shared ConfiguredServer, passing the
 * stored bind identity and credentials with each call. Listing methods return light principals
 * that carry only a name, a domain and a "dn" property. getUserPrincipal and getGroupPrincipal
 * resolve a name to a DN and then copy all attributes into full principals. getPrincipalsOfGroup
 * builds on getUsersOfGroup and getUserPrincipal, so the domain rules of both apply to it.
 */
package com.zallador.security.sin.is.ldap;

import com.zallador.security.jaas.interfaces.IUserRepositoryManager;
import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.RepositoryManagerUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class UserRepositoryManager implements IUserRepositoryManager {

	private static final Logger LOG = LogMgr.getInstance().getLogger(UserRepositoryManager.class);
	private static final String CLOSE_BRACKET = ")";
	private static final String OPEN_BRACKET = "(";
    /**
     * Server that runs every search and DN lookup here; it also supplies the object class and id
     * attribute names used to build filters.
     */
    private ConfiguredServer cs;
    /**
     * Domain stamped on every returned principal; when it is null, requests from any domain are
     * accepted and the caller's domain is used instead.
     */
    private String domain;

    /**
     * Bind principal and credential array, handed unchanged to each ConfiguredServer call, so
     * every query runs under this one identity.
     */
    private String prin;

    private char[] cred;
	/**
	 * Passed through to user searches and to each LUser built here, so binary attribute handling
	 * and its length limit follow one setting.
	 */
	private boolean createUserBinaryProps = false;
	private int maxBinaryPropLength = 0;
    
    public UserRepositoryManager(ConfiguredServer cs, String domain, String prin, char[] cred, boolean createUserBinaryProps, int maxBinaryPropLength)
    {
	super();
	this.cs = cs;
	this.domain = domain;
	this.prin = prin;
	this.cred = cred;
	this.createUserBinaryProps = createUserBinaryProps;
	this.maxBinaryPropLength = maxBinaryPropLength;
    }

    public List getAllUsers(String aFilter) throws SagGeneralSecurityException
    {
    	LOG.debug("getAllUsers: filter: " + aFilter);
		List<LightWeightPrincipal> users = new ArrayList<LightWeightPrincipal>();
		// For example, with person class "person" and a filter of null, the object class part
		// alone becomes "(&(objectClass=person))".
		String resultFilter = prepareUserGroupFilter(aFilter, cs.gUIDProperty, "&" + OPEN_BRACKET + "objectClass=" + cs.gPersonObjectClass + CLOSE_BRACKET);
		LOG.debug("getAllUsers: prepared filter: " + resultFilter);
		List<LUser> lusers = cs.searchUsersLDAPFilter(resultFilter, prin,
				cred, createUserBinaryProps, maxBinaryPropLength);
		LOG.debug("getAllUsers: found " + lusers.size() + " users");
		for (LUser luser : lusers) {
			Properties props = new Properties();
			props.put("dn", luser.getDN());
			LightWeightPrincipal currentUserPrincipal = new LightWeightPrincipal(
					"USER_TYPE", props);
			currentUserPrincipal.setName(luser.getName());
			currentUserPrincipal.setDomain(domain);
			users.add(currentUserPrincipal);
        }
        return users;
    }

    public List getAllGroups(String aFilter) throws SagGeneralSecurityException
    {
    	LOG.debug("getAllGroups: filter: " + aFilter);
		List<LightWeightPrincipal> groups = new ArrayList<LightWeightPrincipal>();
		// Same filter scheme as getAllUsers, but it matches the group object class and the group
		// id attribute.
		String resultFilter = prepareUserGroupFilter(aFilter, cs.gGIDProperty, "&" + OPEN_BRACKET + "objectClass=" + cs.gGroupObjectClass + CLOSE_BRACKET);
		LOG.debug("getAllGroups: prepared filter: " + resultFilter);
		List<LGroup> lgroups = cs.searchGroupsLDAPFilter(resultFilter, prin, cred);
		LOG.debug("getAllGroups: found " + lgroups.size() + " groups");
		for (LGroup lgroup : lgroups) {
			Properties props = new Properties();
			props.put("dn", lgroup.getDN());
			LightWeightPrincipal currentGroupPrincipal = new LightWeightPrincipal(
					"GROUP_TYPE", props);
			currentGroupPrincipal.setName(lgroup.getName());
			currentGroupPrincipal.setDomain(domain);
			groups.add(currentGroupPrincipal);
        }
        return groups;
    }

    public List getUsersOfGroup(SagPrincipal aGroupPrincipal) throws SagGeneralSecurityException
    {
		// A principal of the wrong type throws here, while isUser and isGroup return false for the
		// same case.
		if (!RepositoryManagerUtils.isGroupPrincipal(aGroupPrincipal)) {
			LOG.error("SINLDE0062", new Object[]{aGroupPrincipal, "GROUP_TYPE"});
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, "This principal "
					+ aGroupPrincipal + " is with wrong type. ");
		}
    	LOG.debug("getUsersOfGroup: principal " + aGroupPrincipal);
	// Both domains must be non-null to reject, and the compare ignores case, so "CORP" and "corp"
	// match and a principal with no domain always passes.
	if (this.domain != null && aGroupPrincipal != null && aGroupPrincipal.getDomain() != null
		&& !this.domain.equalsIgnoreCase(aGroupPrincipal.getDomain())) {
	    LOG.debug("getUsersOfGroup: Wrong domain group requested! RM domain " + this.domain + " != requested group domain "
		    + aGroupPrincipal.getDomain() + " returning null");
	    return null;
	}
	List<LightWeightPrincipal> users = new ArrayList<LightWeightPrincipal>();
	// The group name is first resolved to its DN, and membership is then read through an LGroup
	// built from the name and that DN.
	String groupdn = cs.getDNFromGid(aGroupPrincipal.getName(), this.prin, this.cred);
	Set<LUser> lusers = cs.listMembers(new LGroup(aGroupPrincipal.getName(), groupdn), this.prin, this.cred, createUserBinaryProps, maxBinaryPropLength);
	LOG.debug("getUsersOfGroup: found " + lusers.size() + " users");
	for (LUser luser : lusers) {
	    Properties props = new Properties();
	    props.put("dn", luser.getDN());
	    LightWeightPrincipal currentUserPrincipal = new LightWeightPrincipal("USER_TYPE", props);
	    currentUserPrincipal.setName(luser.getName());
	    // Falls back to the group's own domain only when this manager has no domain set.
	    currentUserPrincipal.setDomain((this.domain != null ? this.domain : aGroupPrincipal.getDomain()));
	    LOG.debug("getUsersOfGroup: adding user " + currentUserPrincipal.getQualifiedName());
	    users.add(currentUserPrincipal);
	}
	return users;
    }
    
    public List getPrincipalsOfGroup(SagPrincipal aGroupPrincipal) throws SagGeneralSecurityException
    {
		if (!RepositoryManagerUtils.isGroupPrincipal(aGroupPrincipal)) {
			LOG.error("SINLDE0062", new Object[]{aGroupPrincipal, "GROUP_TYPE"});
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, "This principal "
					+ aGroupPrincipal + " is with wrong type. ");
		}
    	LOG.debug("getPrincipalsOfGroup: principal " + aGroupPrincipal);
	if (this.domain != null && aGroupPrincipal != null && aGroupPrincipal.getDomain() != null
		&& !this.domain.equalsIgnoreCase(aGroupPrincipal.getDomain())) {
	    LOG.debug("getPrincipalsOfGroup: Wrong domain group requested! RM domain " + this.domain + " != requested group domain "
		    + aGroupPrincipal.getDomain() + " returning null");
	    return null;
	}
	List<SagPrincipal> users = new ArrayList<SagPrincipal>();
	// Reuses the member list and then loads the full attribute set of each member through a
	// separate getUserPrincipal call per user, so the cost grows with group size.
	List<LightWeightPrincipal> tempList = getUsersOfGroup(aGroupPrincipal);
	LOG.debug("getPrincipalsOfGroup: found " + tempList.size() + " principals");
	for (LightWeightPrincipal princ : tempList) {
	    users.add(getUserPrincipal(princ));
	}
	return users;
    }

    public List getGroupsOfUser(SagPrincipal aUser) throws SagGeneralSecurityException
    {
		if (!RepositoryManagerUtils.isUserPrincipal(aUser)) {
			LOG.error("SINLDE0062", new Object[]{aUser, "USER_TYPE"});
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, "This principal "
					+ aUser + " is with wrong type. ");
		}
    	LOG.debug("getGroupsOfUser: principal " + aUser);
			if (this.domain != null && aUser != null && aUser.getDomain() != null
							&& !this.domain.equalsIgnoreCase(aUser.getDomain())) {
				LOG.debug("getGroupsOfUser: Wrong domain group requested! RM domain " + this.domain + " != requested user domain "
								+ aUser.getDomain() + " returning null");
				return null;
			}
		String uid = aUser.getName();
		List<LightWeightPrincipal> groups = new ArrayList<LightWeightPrincipal>();
		String dn = cs.getDNFromUid(uid, this.prin, this.cred);
		LOG.debug("getGroupsOfUser: uid " + uid + " dn "  + dn);
		// An unknown uid gives an empty list here, whereas getUserPrincipal returns null for the
		// same case.
		if (dn == null) {
			return groups;
		}
		// The null argument and the binary settings match getUserPrincipal, so membership lookup
		// sees the user the same way.
		LUser user = new LUser(uid, dn, cs, null, createUserBinaryProps, maxBinaryPropLength);
		Set<LGroup> lgroups = cs.listMembership(user, this.prin, this.cred);
		LOG.debug("getGroupsOfUser: found " + lgroups.size() + " groups");
		for (LGroup lgroup : lgroups) {
			Properties props = new Properties();
			props.put("dn", lgroup.getDN());
			LightWeightPrincipal currentGroupPrincipal = new LightWeightPrincipal("GROUP_TYPE",
							props);
			currentGroupPrincipal.setName(lgroup.getName());
			currentGroupPrincipal.setDomain((this.domain != null ? this.domain : aUser.getDomain()));
			LOG.debug("getGroupsOfUser: adding group " + currentGroupPrincipal.getQualifiedName());
			groups.add(currentGroupPrincipal);
		}
		return groups;
    }

    public boolean isUser(SagPrincipal aUser) throws SagGeneralSecurityException
    {
    	// Wrong type or foreign domain gives false rather than an exception, so callers can probe
    	// any principal.
    	if(!RepositoryManagerUtils.isUserPrincipal(aUser))
    		return false;
    	if (this.domain != null && aUser != null && aUser.getDomain() != null
		&& !this.domain.equalsIgnoreCase(aUser.getDomain())) {
	    LOG.debug("isUser: Wrong domain group requested! RM domain " + this.domain + " != requested user domain "
		    + aUser.getDomain() + " returning null");
	    return false;
	}
	String uid = aUser.getName();
	String dn = cs.getDNFromUid(uid, this.prin, this.cred);
	LOG.debug("isUser: uid " + uid + " dn "  + dn);
	// Existence means only that the uid resolves to a DN; no attributes are read.
	return dn != null; 
    }

    public boolean isGroup(SagPrincipal aGroup) throws SagGeneralSecurityException
    {
    	if(!RepositoryManagerUtils.isGroupPrincipal(aGroup)) {
    		return false;
    	}
		if (this.domain != null && aGroup != null && aGroup.getDomain() != null
				&& !this.domain.equalsIgnoreCase(aGroup.getDomain())) {
	    LOG.debug("isGroup: Wrong domain group requested! RM domain " + this.domain + " != requested group domain "
		    + aGroup.getDomain() + " returning null");
	    return false;
	}
		// As in isUser, a group exists only when its gid resolves to a DN.
		String dn = cs.getDNFromGid(aGroup.getName(), this.prin, this.cred);
		if (dn != null) {
				LOG.debug("isGroup: principal group found " + aGroup);
				return true;
		} else {
				LOG.debug("isGroup: principal group not found " + aGroup);
				return false;
		}
    }

    public SagUserPrincipal getUserPrincipal(LightWeightPrincipal aPrinc) throws SagGeneralSecurityException
    {
    	if(!RepositoryManagerUtils.isUserPrincipal(aPrinc)) {
    		LOG.error("SINLDE0062 ", new Object[]{aPrinc, "USER_TYPE"});
			// Uses the WRONG_PRINCIPAL_TYPE code, unlike the group methods, which throw
			// USER_REPOSITORY_ERROR for the same check.
			throw new SagGeneralSecurityException(SagGeneralSecurityException.WRONG_PRINCIPAL_TYPE, "This" + aPrinc
					+ "has wrong type");
    	}
		if (domain != null && aPrinc != null && aPrinc.getDomain() != null
						&& !domain.equalsIgnoreCase(aPrinc.getDomain())) {
			LOG.debug("getUserPrincipal: Wrong domain group requested! RM domain " + domain + " != requested user domain "
							+ aPrinc.getDomain() + " returning null");
			return null;
		}
		String uid = aPrinc.getName();
		String dn = cs.getDNFromUid(uid, prin, cred);
		LOG.debug("getUserPrincipal: uid " + uid + " dn "  + dn);
		// An unresolved uid yields null rather than an exception.
		if (dn == null) {
			return null;
		}
		LUser user = new LUser(uid, dn, cs, null, createUserBinaryProps, maxBinaryPropLength);
		SagUserPrincipal userPrincipal = null;
		if (user != null) {
			// Attributes come back as name to value set; each set is flattened by stripping
			// brackets from its string form, so a set holding "a" and "b" is stored as "a, b".
			Map<String, Set<String>> theMap = cs.getUserProperties(user, prin, cred);
			userPrincipal = new SagUserPrincipal();
			userPrincipal.setName(aPrinc.getName());
			userPrincipal.setDomain((domain != null ? domain : aPrinc.getDomain()));
			for (String attrName : theMap.keySet()) {
				userPrincipal.setProperty(attrName, theMap.get(attrName).toString().replace("[", "").replace("]", ""));
			}
			// These three are set after the LDAP attributes, so they replace any attribute of the
			// same name.
			userPrincipal.setProperty("serverAlias", cs.getAlias());
			userPrincipal.setProperty("authType", "LDAP");
			userPrincipal.setProperty("dn", user.getDN());
			// Links the principal back to this manager so later lookups made through it return to
			// the same server and identity.
			userPrincipal.setRepositoryManager(this);
		}
		return userPrincipal;
    }

    public SagGroupPrincipal getGroupPrincipal(LightWeightPrincipal aPrinc)
	    throws SagGeneralSecurityException {
		if (!RepositoryManagerUtils.isGroupPrincipal(aPrinc)) {
			LOG.error("SINLDE0062", new Object[]{aPrinc, "GROUP_TYPE"});
			throw new SagGeneralSecurityException(SagGeneralSecurityException.USER_REPOSITORY_ERROR, "This principal "
					+ aPrinc + " is with wrong type. ");
		}
		if (domain != null && aPrinc != null && aPrinc.getDomain() != null
						&& !domain.equalsIgnoreCase(aPrinc.getDomain())) {
			LOG.debug("getGroupPrincipal: Wrong domain group requested! RM domain " + domain + " != requested group domain "
							+ aPrinc.getDomain() + " returning null");
			return null;
	    }
		SagGroupPrincipal groupPrincipal = null;
		// No DN means no group, and null is returned without an error.
		String groupDN = cs.getDNFromGid(aPrinc.getName(), prin, cred);
		if (groupDN != null) {
			LGroup lGroup = new LGroup(aPrinc.getName(), groupDN);
			LOG.debug("getGroupPrincipal: principal " + aPrinc + " groups found " + lGroup);
			groupPrincipal = new SagGroupPrincipal();
			groupPrincipal.setName(aPrinc.getName());
			groupPrincipal.setDomain((domain != null ? domain : aPrinc.getDomain()));
			// Group attributes are flattened the same way as user attributes, and the same three
			// fixed properties are then written over them.
			Map<String, Set<String>> theMap = cs.getGroupProperties(lGroup, prin, cred);
			for (String attrName : theMap.keySet()) {
				groupPrincipal.setProperty(attrName, theMap.get(attrName).toString().replace("[", "").replace("]", ""));
			}
			groupPrincipal.setProperty("serverAlias", cs.getAlias());
			groupPrincipal.setProperty("authType", "LDAP");
			groupPrincipal.setProperty("dn", lGroup.getDN());
		}
		return groupPrincipal;
    }


    public String getRepositoryType() throws SagGeneralSecurityException
    {
    	LOG.debug("getRepositoryType: return LDAP");
    	return "LDAP";
    }

    public void setPageSize(int pageSize) throws SagGeneralSecurityException
    {
	// NOT SUPPORTED
    	LOG.error("SINLDE0052");
    }
    
    /**
     * Used to prepare filter for searching users or groups.
     */
    private String prepareUserGroupFilter(String filter, String id,
			String objectClassFilter) throws SagGeneralSecurityException {
		// Builds "(&" + object class part + optional ldap part + optional name part + ")". The
		// filter must contain "name:" or "ldap:", matched without regard to case, and each value
		// runs up to the next ';' or to the end of the string.
		StringBuilder createdFilter = new StringBuilder(50);
		String ldapFilterSpecifier = "ldap:";
		String ldapFilterNameSpecifier = "name:";
		// The callers pass "&(objectClass=X)", which does not start with "(", so it is wrapped to
		// "(&(objectClass=X))".
		if (objectClassFilter.startsWith(OPEN_BRACKET)
				&& objectClassFilter.endsWith(CLOSE_BRACKET)) {
			createdFilter.append(objectClassFilter);
		} else {
			createdFilter.append(OPEN_BRACKET);
			createdFilter.append(objectClassFilter);
			createdFilter.append(CLOSE_BRACKET);
		}
		// A null filter returns only the object class part, which lists all entries of that class.
		if (filter != null) {
			// Both prefixes are searched in a lowercased copy, but the values are cut from the
			// original string, so their case is kept.
			int ldapNameStart = filter.toLowerCase().indexOf(
					ldapFilterNameSpecifier);
			int ldapIndexStart = filter.toLowerCase().indexOf(
					ldapFilterSpecifier);
			if (ldapIndexStart == -1 && ldapNameStart == -1) {
				// neither "name:" nor "ldap:" is specified
				throw new SagGeneralSecurityException(
						SagGeneralSecurityException.USER_REPOSITORY_ERROR, "Invalid LDAP filter: " + filter);
			}
			String nameFilter = null;
			String ldapFilter = null;

			int ldapNameEnd = -1;
			if (ldapNameStart > -1) {
				// The value stops at the first ';' after "name:", so a name value cannot itself
				// contain ';'.
				ldapNameEnd = filter.indexOf(';', ldapNameStart);
				if (ldapNameEnd == -1) {
					ldapNameEnd = filter.length();
				}
				nameFilter = filter.substring(ldapNameStart
						+ ldapFilterNameSpecifier.length(), ldapNameEnd);
				// Trace: "name:jo*" with id "uid" gives "jo*" here, and then "uid=jo*". An empty
				// value such as "name:;" throws.
				if (nameFilter == null || nameFilter.isEmpty()) {
					throw new SagGeneralSecurityException(
							SagGeneralSecurityException.USER_REPOSITORY_ERROR, "Invalid searching filter.");
				}
				if (nameFilter != null) {
					nameFilter = id + "=" + nameFilter;
				}
			}
			int ldapIndexEnd = -1;
			if (ldapIndexStart > -1) {
				// The raw ldap filter also ends at ';', so a semicolon inside it cuts the filter
				// short.
				ldapIndexEnd = filter.indexOf(';', ldapIndexStart);
				if (ldapIndexEnd == -1) {
					ldapIndexEnd = filter.length();
				}
				ldapFilter = filter.substring(ldapIndexStart
						+ ldapFilterSpecifier.length(), ldapIndexEnd);
				if (ldapFilter == null || ldapFilter.isEmpty()) {
					throw new SagGeneralSecurityException(
							SagGeneralSecurityException.USER_REPOSITORY_ERROR, "Invalid searching filter.");
				}
			}
			// insert -> "&" and filter
			createdFilter.insert(0, OPEN_BRACKET);
			// The prefix is inserted after the object class part has been built, so
			// "(&(&(objectClass=X))" is followed by the optional parts and then the final ")".
			createdFilter.insert(1, '&');
			if (ldapFilter != null) {
				// A value already in brackets, such as "(cn=a*)", is used as given; "cn=a*" is
				// wrapped to "(cn=a*)".
				if (ldapFilter.startsWith(OPEN_BRACKET)
						&& ldapFilter.endsWith(CLOSE_BRACKET)) {
					createdFilter.append(ldapFilter);
				} else {
					createdFilter.append(OPEN_BRACKET);
					createdFilter.append(ldapFilter);
					createdFilter.append(CLOSE_BRACKET);
				}
			}
			// Trace: "name:jo*" with class X and id "uid" ends as
			// "(&(&(objectClass=X))(uid=jo*))".
			if (nameFilter != null) {
				createdFilter.append(OPEN_BRACKET);
				createdFilter.append(nameFilter);
				createdFilter.append(CLOSE_BRACKET);
			}
			createdFilter.append(CLOSE_BRACKET);
		}
		return createdFilter.toString();
	}    
}
