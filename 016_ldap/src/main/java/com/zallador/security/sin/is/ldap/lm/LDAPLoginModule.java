/*
 * Authenticates a user name and password against an LDAP directory as a JAAS login module, then
 * fills the subject with one user principal and, optionally, group principals. initConfiguration
 * reads the options once: without "url" it looks up a server registered under "configAlias" or
 * "alias", and with "url" it builds a ConfiguredServer through configureServerFromOptions, which
 * also registers key and trust stores. authenticate may rebuild that server per call when
 * "options_url" is set, finds the user in the cache or by DN lookup, checks the password and keeps
 * the user and credentials in fields. commit needs those fields from a successful authenticate,
 * while abort and logout clear them. A static manager set through setLdapOSGiServerManager is
 * shared by all instances and replaces each instance's own manager in initConfiguration.
 */
package com.zallador.security.sin.is.ldap.lm;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.login.helper.LoginModuleConfigInitializer;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.sin.is.ldap.Config;
import com.zallador.security.sin.is.ldap.ConfiguredServer;
import com.zallador.security.sin.is.ldap.LDAPServerManagerImpl;
import com.zallador.security.sin.is.ldap.LGroup;
import com.zallador.security.sin.is.ldap.LUser;
import com.zallador.security.sin.is.ldap.SecureSocketFactory;
import com.zallador.security.sin.is.ldap.UserRepositoryManager;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 * LoginModule for authentication using LDAP directory service.
 *
 * The server is either taken from a configured server alias ("configAlias" or "alias")
 * or built from the "url" and related options of the JAAS configuration.
 */
@SuppressWarnings("rawtypes")
public class LDAPLoginModule extends SagAbstractLoginModule {

	private static Logger logger = LogMgr.getInstance().getLogger(
			LDAPLoginModule.class);
	
	/**
	 * Shared manager installed by setLdapOSGiServerManager and guarded by the class lock; while it
	 * is null each instance keeps the manager it created itself.
	 */
	private static LDAPServerManagerImpl ldapOSGiServerManager = null;

	/**
	 * Set to null when initConfiguration throws, after which every authenticate call throws
	 * LoginException.
	 */
	private LDAPServerManagerImpl ldapServerManager = new LDAPServerManagerImpl();

	/**
	 * Credentials of the last successful authenticate; commit takes the principal's name and
	 * domain from them.
	 */
	private SagCredentials userCreds;
	
	/**
	 * Null means no successful authenticate, and commit then returns false without adding
	 * principals.
	 */
	private LUser user;
	

	/**
	 * When null, authenticate asks the manager for the user with a null alias instead of a named
	 * server.
	 */
	private ConfiguredServer configuredServer;
	
	/**
	 * Keys of properties that commit writes on the user principal.
	 */
	public static final String SERVER_ALIAS_PROPERTY = "serverAlias";	
	public static final String AUTH_TYPE_PROPERTY = "authType";
	public static final String DN_PROPERTY = "dn";
	public static final String TYPE_LDAP = "LDAP";

	/**
	 * Boolean.valueOf yields true only for "true" in any case, so setting "CreateGroups" to any
	 * other text turns off group principals.
	 */
	private boolean createGroups = true;
	private boolean createGroupProps = false;
	private boolean createUserProps = false;
	private boolean createUserBinaryProps = false;
	/**
	 * Passed unchanged to getUser and LUser; Integer.valueOf throws NumberFormatException on
	 * non-numeric text, which initConfiguration's catch turns into a disabled module.
	 */
	private int maxUserBinaryPropLength = 0;

	
	/**
	 * The domain option is copied to the user principal, while applyDomain decides whether
	 * UserRepositoryManager gets it and whether group principals take the user's domain.
	 */
	private String domain;
	private boolean applyDomain = false;
	
	private boolean ignorePasswordCheck = false;
	/**
	 * When true, the credentials' qualified name rather than the plain user name is the second
	 * argument of every lookup.
	 */
	private boolean useFQDNForAuth = false;
	
	/**
	 * Returns false when credentials are null, the alias names no registered server, or the domain
	 * differs, but throws LoginException when the manager is null, no user is found or the
	 * password check fails.
	 */
	protected boolean authenticate(SagCredentials creds) throws LoginException {		
		logger.debug("LDAPLoginModule: enter authenticate(SagCredentials). SagCredentials: " + creds);
		// Cleared first so that a failed attempt never leaves an earlier user for commit to use.
		user = null;
		if (creds == null) {
			logger.debug("LDAPLoginModule: authenticate: SagCredentials is empty. The LoginModule returns FALSE.");
			return false;
		}
		if (ldapServerManager == null) {
			logger.debug("LDAPLoginModule: authenticate: LDAP server manager is not initialized.");
			throw new LoginException("Authentication failed.");
		}
		
		// With "options_url", properties are derived from the options and these credentials on
		// every call, and configureServerFromOptions replaces configuredServer and the flags
		// before the lookup.
		if (options.get("options_url") != null) {
			LoginModuleConfigInitializer configInit = new LoginModuleConfigInitializer();
			configInit.initConfiguration(options);
			Map configProps = configInit.initProperties(creds);
			configureServerFromOptions(configProps);
		}
		logger.debug("LDAPLoginModule: final options on authenticate " + options.keySet());	
		String alias = null;
		
		// "configAlias" wins over "alias" when both are set.
		alias = (String) options.get("configAlias");
		if (alias == null) {
			alias = (String) options.get("alias");
		}
		
		// Only used when no "url" is configured; an unregistered alias ends the attempt with false
		// rather than an exception.
		if (options.get("url") == null && alias != null) {
			configuredServer = ldapServerManager.getConfiguredServer(alias);
			
			if (configuredServer == null) {
				logger.debug("Configuration is missing url and is pointing to server alias "+ alias + " that is missing. returning false, because can not continue.");
				return false;
			}
		} 
		
		// Case-insensitive match, so option "CORP" accepts credential domain "corp" but not
		// "other"; a null credential domain also fails the match and returns false.
		if ((options.get("domain") != null) && (!((String) options.get("domain")).equalsIgnoreCase(creds.getDomainName()))) {
				logger.debug("LDAPLoginModule: authenticate() Required domain is NOT equal to requested as part of user credentials - "+ 
						options.get("domain") + "!=" + creds.getDomainName());
				logger.debug("Authentication in that login module is stopped and the module returns false.");
				return false;
		}

		// The thread's context class loader points at the loader of SecureSocketFactory during the
		// lookups, and the finally block restores the caller's loader even if a lookup throws.
		ClassLoader tccl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(SecureSocketFactory.class.getClassLoader());
		try {
			if (configuredServer != null) {
				logger.debug("Configured server found "+ configuredServer.getAlias());
				
				// Registers a server built from options so later lookups by its alias, including
				// the one in commit, find it; an alias that is already registered keeps its
				// earlier entry.
				if (ldapServerManager.getConfiguredServer(configuredServer.getAlias()) == null) {
				    ldapServerManager.addConfiguredServer(configuredServer);
				}
				
				logger.debug("Try to get cached user");
				// A cache lookup first, passing a copy of the password as a String, or null when
				// the credentials carry no password.
				user = ldapServerManager.getUser(creds.getUserName(),
						useFQDNForAuth ? creds.getQualifiedName() : creds.getUserName(), configuredServer.getAlias(),
						creds.getPassword() != null ? new String(SINUtils.clone(creds.getPassword())) : null, 
						this.createUserBinaryProps, this.maxUserBinaryPropLength);
				
				if (user == null) {
					logger.debug("No cached user. Get it from server.");
					// Cache miss: the user's DN is resolved on the server, and a null DN leaves
					// user null so the check below throws.
					String dn = configuredServer.getDNFromUid(creds.getUserName(),
							useFQDNForAuth ? creds.getQualifiedName() : creds.getUserName(),
							SINUtils.clone(creds.getPassword()));
					
					if (dn != null) {
						user = new LUser(creds.getUserName(), dn, configuredServer,
								SINUtils.clone(creds.getPassword()), this.createUserBinaryProps,
								this.maxUserBinaryPropLength);
					}
				}
			} else {
				// No configured server, so the manager is queried with a null alias.
				user = ldapServerManager.getUser(creds.getUserName(),
						useFQDNForAuth ? creds.getQualifiedName() : creds.getUserName(), null,
						creds.getPassword() != null ? String.copyValueOf(creds.getPassword()) : null,
						this.createUserBinaryProps, this.maxUserBinaryPropLength);
			}
		} finally {
			Thread.currentThread().setContextClassLoader(tccl);
		}
		
		if (user == null) {
			logger.debug("LDAPLoginModule: authenticate() user not found.");
			logger.error("SINLDE0048");
			throw new LoginException("Authentication failed.");
		}

		// With ignorePasswordCheck, finding the user is enough to succeed.
		if(ignorePasswordCheck){
			logger.debug("LDAPLoginModule: ignorePasswordCheck option is set to TRUE. If supplied, password will be ignored");
			
		}else if (!user.checkPassword(creds.getPassword())) {
			logger.error("SINLDE0048");
			throw new LoginException("Authentication failed.");
		}

		// Kept only after every check passed, since commit reads it.
		userCreds = creds;
		logger.debug("LDAPLoginModule: leave authenticate(SagCredentials) returns TRUE");
		return true;
	}

	/**
	 * Calls the base commit first and returns false when authenticate left no user; otherwise it
	 * replaces all SagUserPrincipals on the subject but leaves existing group principals in place.
	 */
	public boolean commit() throws LoginException {
		logger.debug("LDAPLoginModule: entering commit()");
		super.commit();
		if (user != null) {
			if (!subject.getPrincipals(SagUserPrincipal.class).isEmpty()) {
				subject.getPrincipals().removeAll(subject.getPrincipals(SagUserPrincipal.class));
					if (logger.isDebugEnabled()){	
					logger.debug(
							"All existing SagUserPrincipals are removed");
				}	
			}
			
			// Looked up by the user's alias and may be null when no server is registered under it;
			// it serves the repository manager and the property reads below.
			ConfiguredServer cs = ldapServerManager.getConfiguredServer(user.getConfiguredServerAlias());
			
			SagUserPrincipal userPrincipal = new SagUserPrincipal();
			userPrincipal.setAuthenticated(true);
			userPrincipal.setName(userCreds.getUserName());
			userPrincipal.setDomain(userCreds.getDomainName());
			userPrincipal.setProperty(SERVER_ALIAS_PROPERTY,
					user.getConfiguredServerAlias());
			userPrincipal.setProperty(AUTH_TYPE_PROPERTY,
					TYPE_LDAP);
			userPrincipal.setProperty("authenticationLoginModule", getClass()
					.getName());
			userPrincipal.setProperty("alias",
					user.getConfiguredServerAlias());
			// Added only when the user has a credential handle, converted from its characters to a
			// String.
			if (user.getCredHandle() != null)
				userPrincipal.setProperty("credhandle",
						new String(user.getCredHandle()));
			
			 
			if (domain != null) {
				userPrincipal.setProperty("domain", domain);
			}
			// Receives the domain only when applyDomain is true, otherwise null.
			userPrincipal.setRepositoryManager(new UserRepositoryManager(cs,
					applyDomain ? domain : null, user.getName(), user
							.getCredHandle(), user.getCreateUserBinaryProps(),
							user.getMaxBinaryPropLength()));

			logger.debug("LDAPLoginModule: createUserProps is "
					+ createUserProps);
			// Each user attribute becomes one property: a single value as is, several values
			// joined by commas in set iteration order, so {"a","b"} may become "a,b"; attributes
			// with empty sets are skipped. Without this flag only the DN is stored.
			if (createUserProps) {
				Map<String, Set<String>> props = cs.getUserProperties(user, user.getName(),
						user.getCredHandle());
				for (String prop : props.keySet()) {
					Set<String> value = props.get(prop);
					if (!value.isEmpty()) {
						if (value.size() == 1) {
							userPrincipal.setProperty(prop, value.iterator()
									.next());
						} else {
							Iterator<String> it = value.iterator();
							StringBuilder val = new StringBuilder(it.next());
							while (it.hasNext()) {
								val.append(",");
								val.append(it.next());
							}
							userPrincipal.setProperty(prop, val.toString());
						}
					}
				}
			} else {
				userPrincipal.setProperty(DN_PROPERTY, user.getDN());
			}
			Set principals = subject.getPrincipals();
			principals.add(userPrincipal);

			//
			// Set groups
			//
			logger.debug("LDAPLoginModule: createGroups is " + this.createGroups);
			// One SagGroupPrincipal is added per group returned by listMembership.
			if (this.createGroups) {
				Set<LGroup> groups = user.listMembership();
				for (LGroup group : groups) {
					SagGroupPrincipal groupPrincipal = new SagGroupPrincipal();
					// The group domain comes from the user principal, whose domain came from the
					// credentials, not from the domain option.
					if (this.applyDomain) {
						logger.debug("LDAPLoginModule: use User Domain for group is true. Setting group domain to " + userPrincipal.getDomain());
						groupPrincipal.setDomain(userPrincipal.getDomain());
					}
					groupPrincipal.setName(group.getName());
					
					logger.debug("LDAPLoginModule: createGroupProps is "+ createGroupProps);
					// Group attributes follow the same rule as user attributes: empty sets
					// skipped, several values joined by commas; otherwise only the group DN is
					// stored.
					if (createGroupProps) {
						Map<String, Set<String>> props = cs.getGroupProperties(group, user.getName(), user.getCredHandle());
						for (String prop : props.keySet()) {
							Set<String> value = props.get(prop);
							if (!value.isEmpty()) {
								if (value.size() == 1) {
									groupPrincipal.setProperty(prop, value.iterator().next());
								} else {
									Iterator<String> it = value.iterator();
									StringBuilder val = new StringBuilder(it.next());
									while (it.hasNext()) {
										val.append(",");
										val.append(it.next());
									}
									groupPrincipal.setProperty(prop, val.toString());
								}
							}
						}
					} else {
						groupPrincipal.setProperty("dn", group.getDN());
					}
					principals.add(groupPrincipal);
				}
			}

			logger.debug("LDAPLoginModule: leave commit() returns TRUE");
			return true;
		}

		logger.debug("LDAPLoginModule: leave commit() returns FALSE");
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.security.jaas.login.SagAbstractLoginModule#abort()
	 */
	public boolean abort() throws LoginException {
		logger.debug("LDAPLoginModule: entering abort()");
		// Drops the stored credentials; the manager stays for a later login(). It always returns
		// true.
		this.userCreds = null;
		this.user = null;
		logger.debug("LDAPLoginModule: exiting abort()");
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.security.jaas.login.SagAbstractLoginModule#logout()
	 */
	public boolean logout() throws LoginException {
		logger.debug("LDAPLoginModule: entering logout()");
		// Removes every SagUserPrincipal and SagGroupPrincipal from the subject, including any
		// added by other modules, and returns true.
		subject.getPrincipals().removeAll(subject.getPrincipals(SagUserPrincipal.class));
		subject.getPrincipals().removeAll(subject.getPrincipals(SagGroupPrincipal.class));
		this.userCreds = null;
		this.user = null;
		logger.debug("LDAPLoginModule: exiting logout()");
		return true;
	}
	
	/**
	 * This method initialized the configuration.
	 */
	protected void initConfiguration() {
		logger.debug("LDAPLoginModule: entering initConfiguration().");
		// Reads the shared manager under the class lock, the same lock the static synchronized
		// setter and getter hold.
		synchronized (LDAPLoginModule.class) {
			if (ldapOSGiServerManager!= null) {
				logger.debug("Switching to OSGi LDAP server manager.");
				this.ldapServerManager = ldapOSGiServerManager;
			}
		}
		String alias = null;
			try {
				// Without "url" the flags are read here; "createUserBinaryProps" and
				// "maxUserBinaryPropLength" are read only in configureServerFromOptions, so this
				// branch keeps their defaults unless "options_url" triggers that method in
				// authenticate.
				if ((options.get("url") == null)) {
					logger.debug("LDAP url is not found in jaas configuration.");
					alias = (String) options.get("configAlias");
					
					if (alias == null) {
						alias = (String) options.get("alias");
					}
					
					if (alias != null) {
						logger.debug("LDAP alias is specified. Using it for connections.");
						// May stay null for an unregistered alias; authenticate looks the alias up
						// again on each call.
						this.configuredServer = ldapServerManager.getConfiguredServer(alias);
					} 
					
					if (options.get("options_url") != null) {
						logger.debug("LDAP options_url is specified. Using it for connections. Initialization will come later when we have credentials.");

					}
					if(options.get("CreateGroups") != null){
						this.createGroups = Boolean.valueOf((String) options.get("CreateGroups"));
					}
					if(options.get("CreateGroupProperties") != null){
						this.createGroupProps = Boolean.valueOf((String) options.get("CreateGroupProperties"));
					}
					if(options.get("CreateUserProperties") != null){
						this.createUserProps = Boolean.valueOf((String) options.get("CreateUserProperties"));
					}
					if (options.get("domain") != null) {
						this.domain = (String) options.get("domain");
					}
					if (options.get("applyDomain") != null) {
						this.applyDomain = Boolean.valueOf((String) options.get("applyDomain"));
					}
					if (options.get("ignorePasswordCheck") != null) {
						this.ignorePasswordCheck = Boolean.valueOf((String) options.get("ignorePasswordCheck"));
					}
					if (options.get("useFQDNForAuth") != null) {
						this.useFQDNForAuth = Boolean.valueOf((String) options.get("useFQDNForAuth"));
					}					
				} else {
					logger.debug("LDAP url is found in jaas configuration. Adding new configured server.");
					configureServerFromOptions(options);
				}
				
			} catch (Exception exc) {
				logger.error("SINLDE0003", exc);
					ldapServerManager = null;
					configuredServer = null;
			}
			logger.debug("Login intialized with config: " + options.keySet());
			logger.debug("LDAPLoginModule: exiting initConfiguration().");

	}



	/**
	 * Builds a new ConfiguredServer from the given map and also overwrites the instance flags, so
	 * values from "options_url" properties replace those read at initialization. Only non-null
	 * options are copied into the Hashtable, and an empty "cred" is treated as absent.
	 */
	private void configureServerFromOptions(Map options) {
		configuredServer = new ConfiguredServer();
		Dictionary<String, Object> data = new Hashtable<String, Object>();
		
		if (options.get("alias") != null)
			data.put("alias", (String) options.get("alias"));
		if (options.get("url") != null)
			data.put("url", (String) options.get("url"));
		if (options.get("credhandle") != null)
			data.put("credhandle", (String) options.get("credhandle"));
		if (options.get("prin") != null)
			data.put("prin", (String) options.get("prin"));
		if (options.get("cred") != null
				&& "".compareTo((String) options.get("cred")) != 0)
			data.put("cred", (String) options.get("cred"));
		if (options.get("timeout") != null)
			data.put("timeout", (String) options.get("timeout"));
		if (options.get("poolmin") != null)
			data.put("poolmin", (String) options.get("poolmin"));
		if (options.get("poolmax") != null)
			data.put("poolmax", (String) options.get("poolmax"));
		if (options.get("useaf") != null)
			data.put("useaf", (String) options.get("useaf"));
		if (options.get("dnprefix") != null)
			data.put("dnprefix", (String) options.get("dnprefix"));
		if (options.get("dnsuffix") != null)
			data.put("dnsuffix", (String) options.get("dnsuffix"));
		if (options.get("uidprop") != null)
			data.put("uidprop", (String) options.get("uidprop"));
		if (options.get("userrootdn") != null)
			data.put("userrootdn", (String) options.get("userrootdn"));
		if (options.get("usecaching") != null)
			data.put("usecaching", (String) options.get("usecaching"));
		if (options.get("group") != null)
			data.put("group", (String) options.get("group"));
		if (options.get("mattr") != null)
			data.put("mattr", (String) options.get("mattr"));
		if (options.get("gidprop") != null)
			data.put("gidprop", (String) options.get("gidprop"));
		if (options.get("grouprootdn") != null)
			data.put("grouprootdn", (String) options.get("grouprootdn"));
		if (options.get("personobjclass") != null)
			data.put("personobjclass", (String) options.get("personobjclass"));
		if (options.get("groupobjclass") != null)
			data.put("groupobjclass", (String) options.get("groupobjclass"));
		if (options.get("memberinfoingroups") != null)
			data.put("memberinfoingroups", (String) options.get("memberinfoingroups"));
		if (options.get("noPrinIsAnonymous") != null)
			data.put("noPrinIsAnonymous", (String) options.get("noPrinIsAnonymous"));
		if (options.get("domain") != null)
			domain = (String) options.get("domain");
		if (options.get("applyDomain") != null)
			applyDomain = Boolean.valueOf((String) options.get("applyDomain"));
		
		if (options.get("recursiveSearchDepth") != null) {
			data.put("recursiveSearchDepth", (String) options.get("recursiveSearchDepth"));
		}
		if (options.get("ignorePasswordCheck") != null)
			ignorePasswordCheck = Boolean.valueOf((String) options.get("ignorePasswordCheck"));
		
		if(options.get("CreateGroups") != null){
			this.createGroups = Boolean.valueOf((String)options.get("CreateGroups"));
		}
		
		if(options.get("CreateGroupProperties") != null){
			this.createGroupProps = Boolean.valueOf((String)options.get("CreateGroupProperties"));
		}
		
		if(options.get("CreateUserProperties") != null){
			this.createUserProps = Boolean.valueOf((String)options.get("CreateUserProperties"));
		}

		if(options.get("createUserBinaryProps") != null){
			this.createUserBinaryProps = Boolean.valueOf((String)options.get("createUserBinaryProps"));
		}
				
		if(options.get("maxUserBinaryPropLength") != null){
			this.maxUserBinaryPropLength = Integer.valueOf((String)options.get("maxUserBinaryPropLength"));
		}
		if (options.get("useFQDNForAuth") != null) {
			this.useFQDNForAuth = Boolean.valueOf((String) options.get("useFQDNForAuth"));
		}		

		// The server is configured before the stores; a key store failure then nulls it and
		// returns early, skipping the trust store and the "watt." copying.
		configuredServer.setFromData(data);
		
		
		//processing TLS/SSL key store and trust store properties
		URL storeUrl = null;
		String storePassword = null;
		String storeType = null;
		String keyPassword = null;
		String keyAlias = null;
		
		// Empty key store password, key password and key alias are treated as if absent and passed
		// as null.
		if (options.get("keystorePassword") != null
				&& "".compareTo((String) options.get("keystorePassword")) != 0) {
			logger.debug("Credential for keystore got from jaas configuration.");
			storePassword = (String) options.get("keystorePassword");
		}

		if (options.get("keystoreType") != null) {
			storeType = (String) options.get("keystoreType");
		}

		if (options.get("keyPassword") != null
				&& "".compareTo((String) options.get("keyPassword")) != 0) {
			logger.debug("Credential for key got from jaas configuration.");
			keyPassword = (String) options.get("keyPassword");
		}
		
		if (options.get("keyAlias") != null
				&& "".compareTo((String) options.get("keyAlias")) != 0) {
			logger.debug("Alias for key got from jaas configuration.");
			keyAlias = (String) options.get("keyAlias");
		}
		
		if (options.get("keystoreUrl") != null) {
			try {
				storeUrl = new URL((String) options.get("keystoreUrl"));
				// Stores are registered under the "url" option value, linking them to that server
				// address.
				SecureSocketFactory.addKeyStore(
						(String) options.get("url"), storeUrl,
						storePassword, storeType, keyAlias, keyPassword);
			} catch (Exception exc) {
				logger.error("SINLDE0001", exc);
				configuredServer = null;
				return;
			}
		}

		// Reset so the trust store never inherits the key store's password or type.
		storeUrl = null;
		storePassword = null;
		storeType = null;

		if (options.get("truststorePassword") != null
				&& "".compareTo((String) options.get("truststorePassword")) != 0) {
			storePassword = (String) options.get("truststorePassword");
		}

		if (options.get("truststoreType") != null) {
			storeType = (String) options.get("truststoreType");
		}

		if (options.get("truststoreUrl") != null) {
			try {
				storeUrl = new URL((String) options.get("truststoreUrl"));
				SecureSocketFactory.addTrustStore((String) options.get("url"),
						storeUrl, storePassword, storeType);
			} catch (Exception exc) {
				// Unlike a key store failure, a trust store failure is only logged and the
				// configured server is kept.
				exc.printStackTrace();
				logger.error("SINLDE0002", exc);
			}
		}
		
		// copy "watt." options into Config unless already set there
		for (Object keyObject : options.keySet()) {
			String key = keyObject.toString();
			if (key.startsWith("watt.")) {
				if (Config.getProperty(key) == null) {
					Config.setProperty(key, options.get(key));
				}
			}
		}


	}
	
	/**
	 * @return the ldapServerManager
	 */
	public static synchronized LDAPServerManagerImpl getLdapServerManager() {
		// Returns the shared manager, which is null until setLdapOSGiServerManager is called.
		return ldapOSGiServerManager;
	}

	/**
	 * @param ldapOSGiServerManager the ldapServerManager to set
	 */
	public static synchronized void setLdapOSGiServerManager(LDAPServerManagerImpl ldapOSGiServerManager) {
		// Instances pick up the new manager only at their next initConfiguration, and passing null
		// never resets one an instance already switched to.
		LDAPLoginModule.ldapOSGiServerManager = ldapOSGiServerManager;
	}
}
