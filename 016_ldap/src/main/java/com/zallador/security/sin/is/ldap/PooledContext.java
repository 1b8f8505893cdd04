/*
 * Wraps one pooled LDAP connection: poolInit opens it and getContext binds it with a principal and
 * password before handing it out. A plain URL connects directly, an "ldaptls" URL is upgraded with
 * StartTLS, and an "ldaps" URL connects and binds on a helper thread that the caller waits on for
 * at most the timeout. A failed bind returns null, or an internal marker when the failure may be
 * transient. On that marker getContext clears the connection, calls poolInit again and retries,
 * using a retry count and wait read from configuration. gContext, tls and connectError are shared
 * by these paths, and getContext returns null until poolInit has produced a connection.
 */
package com.zallador.security.sin.is.ldap;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implements a LDAP context that can be pooled (ie: used in an ObjectPool)
 */
public class PooledContext
		extends PooledObject {

	/**
	 * JNDI property name: getCtxWithTransientFailures sets it for non-ldaps URLs, while poolInit
	 * reads it from the extended properties as the ldaps wait limit and then removes it.
	 */
	final static String LDAP_CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
	/**
	 * Configuration key whose value holds semicolon-separated key=value pairs;
	 * addExtendedProperties copies them into the JNDI environment.
	 */
	final static String LDAP_EXTENDED_PROP = "watt.server.ldap.extendedProps";
	/**
	 * Read by getContext; if the value is not an integer it stays 0 and no retry is made.
	 */
	final static String LDAP_RETRY_COUNT = "watt.server.ldap.retryCount";
	/**
	 * Milliseconds slept before each retry; if the value is not an integer it stays 0 and retries
	 * follow without a pause.
	 */
	final static String LDAP_RETRY_WAIT = "watt.server.ldap.retryWait";

  /**
   * The greedy leading ".*" makes this take the last whitespace followed by three or four
   * lowercase hex digits, e.g. "... 775, x" yields group "775".
   */
  private static final Pattern SUB_ERROR_CODE = Pattern.compile(".*\\s([0-9a-f]{3,4}).*");

  // Sub error codes reported in authentication failure messages.
  static final int USERNAME_NOT_FOUND = 0x525; // 1317
  static final int INVALID_PASSWORD = 0x52E; // 1326
  static final int NOT_PERMITTED = 0x530; // 1328
  static final int PASSWORD_EXPIRED = 0x532; // 1330
  static final int ACCOUNT_DISABLED = 0x533; // 1331
  static final int ACCOUNT_EXPIRED = 0x701; // 1793
  static final int PASSWORD_NEEDS_RESET = 0x773; // 1907
  static final int ACCOUNT_LOCKED = 0x775; // 1909

  /**
   * Null means not connected: poolInit connects only while this is null, and closeContext resets
   * it.
   */
  private LdapContext gContext = null;
	private ConfiguredServer gPool = null;
	private String gPrin = null;
	/**
	 * Holds the array reference given to setCred, which is not copied.
	 */
	private char[] gCred = null;
	private StartTlsResponse tls;
	/**
	 * Last sub-error code parsed from an authentication failure; a later success does not clear
	 * it, only poolFree resets it to 0.
	 */
	private int connectError = 0;

	public PooledContext(ConfiguredServer pool) {
		super(pool);
		gPool = pool;
		LDAPUserManagerV2.debug("PooledContext create: " + pool);
	}

	/**
	 * Sentinel compared by identity: it tells a retryable failure apart from null, which means a
	 * failure that is not retried.
	 */
	private static final Object TRANSIENT_FAILURE = new Object();
	
	/**
	 * Get a ldap context
	 * 
	 * @param prin The user to attempt the connection as
	 * @param cred The user's password
	 * @return Configured context to the LDAP server
	 */
	public LdapContext getContext(String prin, char[] cred) {
		// First attempt; any result other than the sentinel, null included, is returned without
		// retrying.
		Object ret = getCtxWithTransientFailures(prin, cred);
		if (ret != TRANSIENT_FAILURE) {
			return (LdapContext) ret;
		}
		
		String temp = Config.getProperty("0", LDAP_RETRY_COUNT);
		int retries = 0;
		try {
			retries = Integer.parseInt(temp);
		} catch (NumberFormatException ignore) {}
		temp = Config.getProperty("0", LDAP_RETRY_WAIT);
		long retryWait = 0;
		try {
			retryWait = Integer.parseInt(temp);
		} catch (NumberFormatException ignore) {}

		// Example: count 2 and wait 500 give at most three attempts in all, with a 500 ms sleep
		// before each of the two retries.
		for (int i = 0; i < retries; i++) {
			if (retryWait > 0)
			try {
				Thread.sleep(retryWait);
			} catch(InterruptedException e) {
				// Restores the interrupt flag and gives up, returning null.
				Thread.currentThread().interrupt();
				return null;
			}
			
			// Cleared so that poolInit, which does nothing while a context exists, builds a new
			// connection.
			gContext = null;
			poolInit();
		  ret = getCtxWithTransientFailures(prin, cred);
			if(ret != TRANSIENT_FAILURE)
				return (LdapContext)ret;
		}
		return null;
	}

	/**
	 * Binds the pooled context with the given credentials.
	 * 
	 * @param prin The user to attempt the connection as
	 * @param cred The user's password
	 * @return the context, null on failure, or TRANSIENT_FAILURE when a retry may succeed
	 */
	protected Object getCtxWithTransientFailures(String prin, char[] cred) {
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (db)
			LDAPUserManagerV2.debug("PooledContext.getContext: prin=" + prin + ", cred" + (cred == null?"=null":".length=" + cred.length) + ", gContext=" + gContext + ", this=" + this);
		// poolInit has not produced a connection, so there is nothing to bind.
		if (gContext == null)
			return null;
		try {
			// Makes JNDI return the tokenGroups attribute as a byte array instead of a string.
			gContext.addToEnvironment("java.naming.ldap.attributes.binary", "tokenGroups");
			// ldaps URLs get no connect timeout here, because the helper thread's join bounds
			// their wait.
			if (!gPool.getURL().startsWith("ldaps"))
				gContext.addToEnvironment(LDAP_CONNECT_TIMEOUT, String.valueOf(gPool.getTimeout()));

        // Allow anonymous binds
			if ((prin == null) || (prin.length() <= 0)) {
				if (db)
					LDAPUserManagerV2.debug("Set LDAP authentication to none");
				gContext.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
				gContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "none");
			} else {
					gContext.addToEnvironment(Context.SECURITY_PRINCIPAL, prin);
					// A missing or empty password fails with null before any bind is tried, so it
					// is never retried.
					if ((cred == null) || (cred.length <= 0)) {
						if (db)
							LDAPUserManagerV2.debug(
								"PooledContext.getContext: Can't specify a zero length or null password for DN=" + prin);
						return null;
					}
					gContext.addToEnvironment(Context.SECURITY_CREDENTIALS, cred);
					gContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");	
			}
			// For ldaps the bind runs on the helper thread, and its result may be a context, null
			// or the sentinel.
			boolean ldaps = gPool.getURL().startsWith("ldaps");
			if (ldaps) {
				ldapsConnector.setTimeout(gPool.getTimeout());
				return ldapsConnector.getLdapsContext(prin);
			}
			// reconnect reopens the connection with the updated environment, so the bind uses the
			// principal and password set above.
			gContext.reconnect(null);
			return gContext;
		} catch (AuthenticationException ae) {
			// Authentication failures are not retried: the code is recorded and the method falls
			// through to return null.
			String expl = ae.getExplanation();
      if (expl!=null && LDAPUtil.extendedMessages())
        LDAPUserManagerV2.debug(
          "Bad authentication url:" + gPool.getURL() + " prin:" + prin + " expl:" + expl);
      else
        LDAPUserManagerV2.debug("Bad authentication url:" + gPool.getURL() + " prin:" + prin);

      String msg = ae.getMessage();
      if (msg != null) {
        Matcher m = SUB_ERROR_CODE.matcher(msg);
        if (m.matches()) {
          // Example: "52e" parses to 0x52E = 1326, which matches INVALID_PASSWORD.
          connectError = Integer.parseInt(m.group(1), 16);
          if (connectError > 0) {
            switch (connectError) {
              case USERNAME_NOT_FOUND:
                LDAPUserManagerV2.debug("Username \'" + prin + "' not found");
                break;
              case INVALID_PASSWORD:
                LDAPUserManagerV2.debug("Invalid password for user \'" + prin + "'");
                break;
              case NOT_PERMITTED:
                LDAPUserManagerV2.debug("User \'" + prin + "' not permitted");
                break;
              case PASSWORD_EXPIRED:
                LDAPUserManagerV2.debug("Password of user \'" + prin + "' expired");
                break;
              case ACCOUNT_DISABLED:
                LDAPUserManagerV2.debug("User \'" + prin + "' disabled");
                break;
              case ACCOUNT_EXPIRED:
                LDAPUserManagerV2.debug("Account of user \'" + prin + "' expired");
                break;
              case PASSWORD_NEEDS_RESET:
                LDAPUserManagerV2.debug("Password for user \'" + prin + "' needs reset");
                break;
              case ACCOUNT_LOCKED:
                LDAPUserManagerV2.debug("User \'" + prin + "' locked");
                break;
              default:
                LDAPUserManagerV2.debug("Unknown error code " + connectError + " when trying to authenticate user \'" + prin + "'");
                break;
            }
          }
        }
      }
    } catch (CommunicationException ce) {
			if (db)
				LDAPUserManagerV2.debug("PooledContext.getContext: CommunicationException: " + ce.getMessage() + ", therefore closing the context in this pool for reinitialization.");
			// The context is closed and nulled so that the retry in getContext reconnects from
			// scratch.
			closeContext();
			if (db)
				LDAPUserManagerV2.debug("Communication exception:" + ce.getLocalizedMessage());
			if (db)
				LDAPUserManagerV2.debug(ce);
			return TRANSIENT_FAILURE;
		} catch (ServiceUnavailableException se) {
			if (db)
				LDAPUserManagerV2.debug("PooledContext.getContext: ServiceUnavailableException: " + se.getMessage() + ", therefore closing the context in this pool for reinitialization.");
			if (db)
				LDAPUserManagerV2.debug(se);
			closeContext();
			return TRANSIENT_FAILURE;
		} catch (NamingException e) {
			if (db)
				LDAPUserManagerV2.debug(e);
		} catch (NullPointerException npe) {
			LDAPUserManagerV2.debug("PooledContext.getContext: NullPointerException: " + npe.getMessage() + ", therefore closing the context in this pool for reinitialization.");
			if (db)
				LDAPUserManagerV2.debug(npe);
			closeContext();
			return TRANSIENT_FAILURE;
		} // end catch NullPointerException
		return null;
	}

	/**
	 * Get a ldap context
	 * 
	 * @return Configured context to the LDAP server
	 */
	public LdapContext getContext() {
		boolean db = LDAPUserManagerV2.debugEnabled();
		// A principal stored through setPrin takes precedence over the server's configured
		// account, and it is paired with gCred even if that is null, which makes the bind fail.
		if (gPrin != null) {
			if (db)
				LDAPUserManagerV2.debug("PooledContext.getContext: Using supplied credentials. " + "gContext=" + gContext + ", this=" + this + ", gPrin=" + gPrin);
			return getContext(gPrin, gCred);
		}
		// This only logs; both branches bind with the server's configured principal and
		// credentials.
		if (!gPool.isNoPrinIsAnonimous() && db)
			LDAPUserManagerV2.debug("PooledContext.getContext: There are no supplied credentials, but connection is marked as not anonymous (using real user binding). " + "gContext=" + gContext + ", this=" + this + ", gPrin=" + gPrin);
		return getContext(gPool.getPrincipal(), gPool.getCredentials());
	}

	public String getPrin() {
		return gPrin;
	}

	public void setPrin(String gPrin) {
		this.gPrin = gPrin;
	}

	public char[] getCred() {
		return gCred;
	}

	public void setCred(char[] gCred) {
		this.gCred = gCred;
	}
	
	public int getConnectError() {
		return connectError;
	}

	/**
	 * poolInit - As defined in PooledObject - Called by ObjectPool when object
	 * is returned to pool
	 */
	@Override
  public synchronized void poolInit() {
		boolean db = LDAPUserManagerV2.debugEnabled();
		if (db)
			LDAPUserManagerV2.debug("PooledContext.poolInit: gContext=" + gContext + ", this=" + this);
		// poolInit has no effect while a context exists, so calling it again is harmless.
		if (gContext == null) {
			try {
				String url = gPool.getURL();
				Hashtable<String, String> env = new Hashtable<String, String>();
				// Extended properties go in first, so the factory and URL put below replace any
				// entries with the same keys.
				addExtendedProperties(env);
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.PROVIDER_URL, LDAPUtil.fixLdapUrl(url));
				if (url.startsWith("ldaps")) {
					env.put(Context.SECURITY_PROTOCOL, "ssl");
					env.put("java.naming.ldap.factory.socket", SecureSocketFactory.class.getName());
					// The wait limit comes from the extended properties if they set one, and
					// otherwise from the server timeout.
					long timeout = env.containsKey(LDAP_CONNECT_TIMEOUT) ? Long.parseLong(env.get(LDAP_CONNECT_TIMEOUT)) : gPool.getTimeout();
					// Removed before the environment is handed to the connector, so the limit is
					// applied only through join.
					env.remove("com.sun.jndi.ldap.connect.timeout");
					ldapsConnector = new LdapsConnector(env, timeout);
				}
				if (db)
					LDAPUserManagerV2.debug("PooledContext.poolInit: connect: " + url);
				if (url.startsWith("ldaps")) {
						// May be null if creation failed or timed out; the return skips the
						// StartTLS step, which is only for ldaptls.
						gContext = (LdapContext) ldapsConnector.getLdapsContext();
					return;
				}
				gContext = new InitialLdapContext(env, null);
				if (url.startsWith("ldaptls")) {
					try {
						tls = (StartTlsResponse) gContext.extendedOperation(new StartTlsRequest());
					} catch (NamingException e) {
						// The half-open context is closed and nulled so that a later poolInit
						// tries again.
						LDAPUserManagerV2.error("SINLDE0101", url);
						LDAPUserManagerV2.debug(e);
						try {
							gContext.close();
						} catch (NamingException ignore) {}
						gContext = null;
						return;
					}

					// No custom hostname verifier: the server's host name is checked against its certificate
					try {
						// Runs the TLS handshake with the default SecureSocketFactory; if it
						// fails, both the context and tls are cleared.
						tls.negotiate((SSLSocketFactory) SecureSocketFactory.getDefault());
					} catch(IOException e) {
						LDAPUserManagerV2.error("SINLDE0102", url);
						LDAPUserManagerV2.debug(e);
						try {
							gContext.close();
						} catch (NamingException ignore) {}
						gContext = null;
						tls = null;
					}
				}
			} catch (NamingException e) {
				if (db)
					LDAPUserManagerV2.debug(e);
			}
		} // if (gContext == null)
	}

	/**
	 * Example: "a=1;b;=x;c=" adds a→"1" and c→""; "b" has no '=', and "=x" has an empty key. Keys
	 * are not trimmed, so " a=1" is stored under " a".
	 */
	private void addExtendedProperties(Hashtable<String, String> env) {
		boolean db = LDAPUserManagerV2.debugEnabled();
		String eProp = Config.getProperty(LDAP_EXTENDED_PROP);
		if (eProp == null || eProp.trim().length() == 0)
			return;
		String[] props = eProp.split(";");
		for (int i = 0; i < props.length; i++) {
			int idx = props[i].indexOf('=');
			if (idx < 0)
				continue;
			String key = props[i].substring(0, idx);
			String val = props[i].substring(idx + 1);
			if (key != null && key.length() != 0) {
				env.put(key, val);
				if (db)
					LDAPUserManagerV2.debug("PooledContext.addExtendedProperties: " + key + "='" + val + "'");
			}
		}
	}

	/**
	 * poolFree - As defined in PooledObject - Called by ObjectPool when object
	 * is being expunged
	 */
	@Override
	public void poolFree() {
		// The pool reference and error code are also cleared, so this object cannot reconnect
		// after being freed.
		closeContext();
		gContext = null;
		gPool = null;
		connectError = 0;
	}

	private void closeContext() {
		try {
			// TLS is closed before the context; the finally block clears both fields even if a
			// close throws.
			if (tls != null)
				tls.close();
			if (gContext != null)
			gContext.close();
			if (gPool != null)
				SecureSocketFactory.deleteSSLContext(gPool.getURL());
		} catch (NamingException | IOException e) {
			if (LDAPUserManagerV2.debugEnabled())
				LDAPUserManagerV2.debug(e);
		} finally {
			gContext = null;
			tls = null;
		}
	}
	
	private LdapsConnector ldapsConnector;
	/**
	 * Runs ldaps context creation or rebinding on a separate thread, so the caller waits at most
	 * the timeout even if the server hangs.
	 */
	private class LdapsConnector {
		/**
		 * Result that the worker thread passes to the caller: a context, null or the sentinel.
		 */
		private Object state;
		private boolean db = LDAPUserManagerV2.debugEnabled();
		private Hashtable<String, String> env =  null;
		private long timeout = 0;
		/**
		 * Guards the timedout flag against publishing the result, so a result that arrives after
		 * the caller gives up is closed instead of returned.
		 */
		private Object lock = new Object();

		LdapsConnector(Hashtable<String, String> env, long timeout) {
			this.env = env;
			this.timeout = timeout;
		}
			
		void setTimeout(long timeout) {
			this.timeout = timeout;
		}
		
		Object getLdapsContext() {
			return getLdapsContext(null);
		}
		
		Object getLdapsContext(final String prin) {
			// Reset on each call so that a previous call's result cannot be returned.
			state = null;
			class Connector extends Thread {
				volatile boolean timedout = false;
				Object localState = null;
						
				@Override
				public void run() {
					// Without a context (the poolInit path) a new one is created; with a context
					// (the getContext path) it is rebound.
					if (gContext == null) {
						try {
							localState = new InitialLdapContext(env, null);
							synchronized (lock) {
								// The caller has stopped waiting, so the new context is closed
								// rather than published.
								if(timedout) {
									try {
										((LdapContext)localState).close();
										localState = null;
									} catch(Exception e) {
									}
								} else {
									synchronized(lock) {
										state = localState;
									}
								}
							}
						} catch (Exception e) {
							if (db)
								LDAPUserManagerV2.debug(e);
						}
					} else // gContext != null
					{
						LdapContext cntx = null;
						try {
							// Set before the blocking reconnect so that, if join times out while
							// reconnect is still running, the caller gets the sentinel and
							// retries.
							state = TRANSIENT_FAILURE;
							cntx = gContext;
							gContext.reconnect(null);
							synchronized(lock) {
							if(timedout) {
								try {
									cntx.close();
									cntx = null;
								} catch(Exception e) {
								}
							} else {
								state = cntx;
							}
							}
						} catch (AuthenticationException ae) {
							// A rejected bind yields null, which is not retried.
							state = null;
							if(!timedout) {
								String expl = ae.getExplanation();
								if (expl != null && LDAPUtil.extendedMessages())
									LDAPUserManagerV2.debug("Bad authentication url:" + gPool.getURL()
											+ " prin:" + prin + " expl:" + expl);
								else
									LDAPUserManagerV2.debug("Bad authentication url:" + gPool.getURL()
											+ " prin:" + prin);
								String msg = ae.getMessage();
								if (msg != null) {
									Matcher m = SUB_ERROR_CODE.matcher(msg);
									if (m.matches()) {
										connectError = Integer.parseInt(m.group(1), 16);
										if (connectError > 0) {
											switch (connectError) {
											case USERNAME_NOT_FOUND:
												LDAPUserManagerV2.debug("Username \'" + prin + "' not found");
												break;
											case INVALID_PASSWORD:
												LDAPUserManagerV2.debug("Invalid password for user \'" + prin + "'");
												break;
											case NOT_PERMITTED:
												LDAPUserManagerV2.debug("User \'" + prin + "' not permitted");
												break;
											case PASSWORD_EXPIRED:
												LDAPUserManagerV2.debug("Password of user \'" + prin + "' expired");
												break;
											case ACCOUNT_DISABLED:
												LDAPUserManagerV2.debug("User \'" + prin + "' disabled");
												break;
											case ACCOUNT_EXPIRED:
												LDAPUserManagerV2.debug("Account of user \'" + prin + "' expired");
												break;
											case PASSWORD_NEEDS_RESET:
												LDAPUserManagerV2.debug("Password for user \'" + prin + "' needs reset");
												break;
											case ACCOUNT_LOCKED:
												LDAPUserManagerV2.debug("User \'" + prin + "' locked");
												break;
											default:
												LDAPUserManagerV2.debug(
														"Unknown error code " + connectError + " when trying to authenticate user \'" + prin + "'");
												break;
											}
										} // if (connectError > 0)
									}
								}
							}
						} catch (CommunicationException ce) {
							if (db)
								LDAPUserManagerV2.debug(
										"PooledContext.getContext: CommunicationException: " + ce.getMessage() + ", therefore closing the context in this pool for reinitialization.");
							// After a timeout the context is neither closed nor marked transient
							// by this thread.
							if(!timedout) {
								if (db)
									LDAPUserManagerV2.debug(ce);
								closeContext();
								state = TRANSIENT_FAILURE;
							}
						} catch (ServiceUnavailableException se) {
							if (db)
								LDAPUserManagerV2.debug("PooledContext.getContext: ServiceUnavailableException: " + se.getMessage() + ", therefore closing the context in this pool for reinitialization.");
							if(!timedout) {
								if (db)
									LDAPUserManagerV2.debug(se);
								closeContext();
								state = TRANSIENT_FAILURE;
							}
						} catch (NamingException e) {
							state = null;
							if (!timedout && db)
								LDAPUserManagerV2.debug(e);
						} catch (NullPointerException npe) {
							LDAPUserManagerV2.debug("PooledContext.getContext: NullPointerException: " + npe.getMessage() + ", therefore closing the context in this pool for reinitialization.");
							if(!timedout) {
								if (db)
									LDAPUserManagerV2.debug(npe);
								closeContext();
								state = TRANSIENT_FAILURE;
							}
						} // end catch NullPointerException
					}
				}
			}
			Connector t = new Connector();
			t.start();
			try{ 
				// A timeout of 0 makes join wait until the thread ends.
				t.join(timeout);
				synchronized(lock) {
					// Set even when the thread has already finished, so nothing it might still
					// publish after this point is used.
					t.timedout = true;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Holds whatever the thread published before the timeout, or the value it had when the
			// timeout hit.
			return state;
		}
	}
}
