/*
 * Pulls login evidence out of an HTTP servlet request or, when there is none, out of a
 * header-field map held in SagCredentials, and copies what it finds into those credentials.
 * initConfiguration reads the header names and the require_auth option from the JAAS options, and
 * authenticate depends on those fields. authenticate checks sources in a fixed order: servlet
 * principal, X.509 chain, SAML artifact, SiteMinder header, custom user header, Basic
 * Authorization. Without require_auth every source found is stored; with it only the named source
 * counts, and it returns true on the first hit or throws LoginException when that source is
 * missing. commit marks the subject's principals, while abort and logout hold no state of their
 * own.
 */
package com.zallador.security.jaas.login.modules;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * The 'ServletHeaderLoginModule' class implements a simple login module. That
 * looks into HTTP headers for credential information: X.509 Certificate,
 * SAMLArtifact or Netegrity SiteMinder.
 * 
 */
public class ServletHeaderLoginModule extends SagAbstractLoginModule
{
	private static Logger logger = LogMgr.getInstance().getLogger(ServletHeaderLoginModule.class);

	// the configuration parameters for the header field names  
	private static String SAML_ART_PROP_NAME = "saml_artifact_prop_name";
	/**
	 * JAAS option keys; initConfiguration copies an option's value over the matching default below
	 * only when the option is present.
	 */
	private static String NETEGRITY_SITEMINDER_PROP_NAME = "netegrity_siteminder_prop_name";
	private static String HTTPHEADERUSER_PROP_NAME = "httpheaderuser_prop_name";
	private static String USE_AS_USER_NAME = "use_as_user_name";
	private static String REQUIRE_AUTH = "require_auth";
	
	// default values for parameters of the header field names
	private String samlArtPropName = "SAMLArt";
	/**
	 * The SAML artifact name and this SiteMinder name have non-null defaults, so those two sources
	 * are checked even with no options set.
	 */
	private String netegritySiteMinderPropName = "SM_USER";
	/**
	 * Null switches the custom user header off; with require_auth=Custom_Header and no name
	 * configured, authenticate throws LoginException.
	 */
	private String httpheaderUserPropName = null;
	/**
	 * Decides whether a SiteMinder or custom header value also replaces the user name in the
	 * credentials.
	 */
	private boolean useAsUserName = false;
	/**
	 * Replaced only when the require_auth value matches an entry of authHeaders ignoring case,
	 * keeping the option's own spelling; later comparisons also ignore case. An unknown value such
	 * as "Kerberos" leaves "Custom_Header" here while isRequireAuth still becomes true.
	 */
	private String requireAuth = "Custom_Header";
	/**
	 * True whenever require_auth is present at all, whatever its value.
	 */
	private boolean isRequireAuth = false;
	
	/**
	 * The values require_auth accepts; initConfiguration checks the option against this list.
	 */
	protected List<String> authHeaders = new ArrayList<String>(
			Arrays.asList("SAMLArt", "SM_USER", "X509_Cert", "Principal", "Custom_Header", "Basic_Authentication"));
	
	/**
	 * Reads the configuration options.
	 */
	protected void initConfiguration() 
	{
		if(logger.isDebugEnabled())
			logger.debug("enter initialize()");
	
		// get the configuration parameters
		String tmpOptionValue = (String) options.get(SAML_ART_PROP_NAME);
		// A missing option keeps the default; no option can set one of these names back to null.
		if(tmpOptionValue != null)
			samlArtPropName = tmpOptionValue;

		tmpOptionValue = (String) options.get(NETEGRITY_SITEMINDER_PROP_NAME);
		if(tmpOptionValue != null)
			netegritySiteMinderPropName = tmpOptionValue;

		tmpOptionValue = (String) options.get(HTTPHEADERUSER_PROP_NAME);
		if(tmpOptionValue != null)
			httpheaderUserPropName = tmpOptionValue;

		tmpOptionValue = (String) options.get(USE_AS_USER_NAME);
		// Only "true", ignoring case, turns this on; any other value leaves the field as it is.
		if(tmpOptionValue != null && tmpOptionValue.equalsIgnoreCase("true"))
			useAsUserName = true;
			
		tmpOptionValue = (String) options.get(REQUIRE_AUTH);
		if(tmpOptionValue != null) {
			// Require mode is turned on before the value is checked, so a value that fits no list
			// entry still makes authenticate strict.
			isRequireAuth = true;
			for(String authHeader: authHeaders) {
				if(tmpOptionValue.equalsIgnoreCase(authHeader))
					requireAuth = tmpOptionValue;
			}			
		}
			
		if(logger.isDebugEnabled()) 
			logger.debug("leave initialize()");
	}

	/**
	 * Marks the subject's user principals with this login module as authentication login module.
	 * @see javax.security.auth.login.LoginModule#commit()
	 * @return	commit result
	 * @throws javax.security.auth.login.LoginException
	 *			At commit error. 
	 */
	public boolean commit() throws LoginException
    {
		if(logger.isDebugEnabled()) 
			logger.debug("enter commit()");
	
		// loginSucceeded is inherited state; a failed login phase makes commit return false
		// without touching any principal.
		if (!loginSucceeded)
			return false;
		// The inherited commit runs first, so the marking loop sees the subject as the base class
		// leaves it; its return value is not checked here.
		super.commit();
		
        SagUserPrincipal[] theUserPrincipals = SINUtils.getSagUserPrincipals(subject);
        for(SagUserPrincipal currentPrincipal : theUserPrincipals)
        {
            // Only put value if it is currently null
            if (currentPrincipal.getPropertyAttribute("authenticationLoginModule") == null)
            {
                currentPrincipal.setProperty("authenticationLoginModule", "ServletHeaderLoginModule");
            }
        }

        if(logger.isDebugEnabled()) 
        	logger.debug("leave commit()");
        return true;
    }

	/**
	 * Performs a abort.
	 * @return	abort result
	 * @throws javax.security.auth.login.LoginException
	 *			At abort error. 
	 */
	public boolean  abort() throws LoginException {
		if(logger.isDebugEnabled()) 
			logger.debug("enter abort()");

		if(logger.isDebugEnabled()) 
			logger.debug("leave abort()");
		// No per-login state is kept in this class, so abort has nothing to clear and returns
		// true.
		return true;
	}    
    
    /**
	 * Performs a logout.
	 * @return	logout result
	 * @throws javax.security.auth.login.LoginException
	 *			At logout error. 
	 */
	public boolean  logout() throws LoginException 
	{
		if(logger.isDebugEnabled()) 
			logger.debug("enter logout()");

		if(logger.isDebugEnabled()) 
			logger.debug("leave logout()");

		// As with abort, nothing is held here to remove, so logout returns true.
		return true;
	}

	/**
	 * Performs the authentication based on the header authentication information. <br>
	 * 
	 * @param 	userCreds	SagCredential with information of the current login, especially username and password
	 * @return	authentication result
	 * @throws javax.security.auth.login.LoginException
	 * 			At authentication error. 
	 */
	protected boolean authenticate(SagCredentials userCreds) throws LoginException
	{
		// Becomes true only in non-require mode once a source is stored. Because sources are
		// checked in order, later ones overwrite the user name: with a principal "alice" and Basic
		// credentials for "bob", the credentials end with "bob".
		boolean success = false;

		if(logger.isDebugEnabled())
			logger.debug("enter authenticate(SagCredentials)");

		// check for servlet/HTTP request information
		HttpServletRequest req = null;
		Map<String, Object> headerMap = null;

		// A real HttpServletRequest takes precedence; the header-field map is consulted only when
		// there is none.
		if( userCreds.getServletRequest() instanceof HttpServletRequest )
		{
			req =  (HttpServletRequest) userCreds.getServletRequest();
		}
		else
		{
			if( userCreds.getHeaderFields() != null )
			{
				// An empty map counts as no evidence: it returns false, or throws in require mode.
				if( userCreds.getHeaderFields().isEmpty() )
				{
					if(logger.isDebugEnabled())
						logger.debug("SINLMI0202");
					
					if(isRequireAuth) {
						logger.error("SINLME0239");
						throw new LoginException("require_auth is set, but the header fields are empty.");		
					}

					return success;
				}
				else
				{
					headerMap = userCreds.getHeaderFields();
				}
			}
			else
			{
				if(logger.isDebugEnabled())
					logger.debug("No servlet request found in SagCredentials.");

				// Neither a request nor a header map is present, so no source can be checked.
				if(isRequireAuth) {
					logger.error("SINLME0240");
					throw new LoginException("require_auth is set, but the servlet request is missing.");		
				}
				
				return success;
			}

		}
	
		if( req != null )
		{
			// Get the servlet principal
			Principal thePrinc = req.getUserPrincipal();

			if (thePrinc != null) 
			{
				String principalName = thePrinc.getName();
				if (principalName != null && principalName.length() > 0)
				{
					if(logger.isDebugEnabled())
						logger.debug("Principal name is: "+principalName);
					
					// In require mode the principal is used only when "Principal" is the required
					// source; otherwise it is ignored and the later checks run.
					if(isRequireAuth) {
						if(requireAuth.equalsIgnoreCase("Principal")) {
							userCreds.setUserName( principalName );
							return true;
						}
					} else {
						userCreds.setUserName( principalName );
						success = true;
					}

				}
			} else {
		    	 // Only a missing principal object fails here; a principal with a null or empty
		    	 // name falls through without an error and without success.
		    	 if(isRequireAuth && requireAuth.equalsIgnoreCase("Principal")) {
					logger.error("SINLME0204");
					throw new LoginException("Principal is not available in the servlet request but is required.");		
		    	 }
			}
			
			// The standard servlet attribute under which the container exposes the client
			// certificate chain.
			X509Certificate[] certs = (X509Certificate[]) req
					.getAttribute("javax.servlet.request.X509Certificate");

			if (certs != null) 
			{
				if(logger.isDebugEnabled())
					logger.debug("Found credential chain of length: " + certs.length + ", first cert: \n" + certs[0]);
				// The credentials get their own array, so they do not share the container's
				// attribute array.
				X509Certificate[] certCopy = new X509Certificate[certs.length];
				System.arraycopy(certs, 0, certCopy, 0, certs.length);
				
				if(isRequireAuth) {
					 if(requireAuth.equalsIgnoreCase("X509_Cert"))  {
						 userCreds.setX509CertChain( certCopy );
						 return true;
					 }
				} else {
					userCreds.setX509CertChain( certCopy );
					success = true;
				}

			} else 
			{
				if(isRequireAuth && requireAuth.equalsIgnoreCase("X509_Cert")) {
					logger.error("SINLME0205");
					throw new LoginException("X509Certificate Chain is not available in the servlet request but is required.");		
				}
			}
			
			
			if (samlArtPropName != null) 
			{
				// can be request parameter
				String samlArtString = req.getParameter(samlArtPropName);
				
				// or header field
				if( samlArtString == null )
					samlArtString = req.getHeader(samlArtPropName);
				
				if (samlArtString != null) 
				{
					if(logger.isDebugEnabled())
						logger.debug("Found SAML Artifacts.");
					byte[] samlArt = new byte[samlArtString.length()];
					System.arraycopy(samlArtString.getBytes(), 0, samlArt, 0,
							samlArtString.length());
					
					// The same require pattern repeats for each source: the required one returns
					// true at once, any other is skipped, and only the non-require branch stores
					// it and goes on.
					if(isRequireAuth) {
						 if(requireAuth.equalsIgnoreCase("SAMLArt"))  {
							 userCreds.setSamlArtifact(samlArt);
							 return true;
						 }
					} else {
						 userCreds.setSamlArtifact(samlArt);
						 success = true;
					}
			
				} else 
				{
					if(isRequireAuth && requireAuth.equalsIgnoreCase("SAMLArt")) {
						logger.error("SINLME0206");
						throw new LoginException("SAML Artifact is not available in the servlet request but is required.");		
			    }
				}
			} else
			{
				if(isRequireAuth && requireAuth.equalsIgnoreCase("SAMLArt")) {
					logger.error("SINLME0207");
					throw new LoginException("SAML Artifact header field name is not set as JAAS configuration option but is required.");		
		    	}
			}

			if (netegritySiteMinderPropName != null) 
			{
				// only from header field
				String nsmString = req.getHeader(netegritySiteMinderPropName);
				
				if ( nsmString != null ) 
				{
					if(logger.isDebugEnabled())
						logger.debug("Found Netegrity SiteMinder value: " + nsmString);
					byte[] smName = new byte[nsmString.length()];
					System.arraycopy(nsmString.getBytes(), 0, smName, 0,
							nsmString.length());
					
					if(isRequireAuth) {
						 if(requireAuth.equalsIgnoreCase("SM_USER"))  {
							 if( useAsUserName )
									userCreds.setUserName(nsmString );
								// The SiteMinder value is stored as bytes through setSiteMinder,
								// whether or not it also became the user name.
								userCreds.setSiteMinder(smName);
								
							 return true;
						 }
					} else {
						 
						if( useAsUserName )
							userCreds.setUserName(nsmString );
						userCreds.setSiteMinder(smName);
						success = true;
					}
				} else 
				{
					if(isRequireAuth && requireAuth.equalsIgnoreCase("SM_USER")) {
						logger.error("SINLME0208");
						throw new LoginException("Netegrity SiteMinder is not available in the servlet request but is required.");		
			    }
				}

			} else
			{
				if(isRequireAuth && requireAuth.equalsIgnoreCase("SM_USER")) {
					logger.error("SINLME0209");
					throw new LoginException("Netegrity SiteMinder header field name is not set as JAAS configuration option but is required.");		
		    	}
			}

			if (httpheaderUserPropName != null) 
			{
				// only from header field
				String nsmString = req.getHeader(httpheaderUserPropName);
				
				if ( nsmString != null ) 
				{
					if(logger.isDebugEnabled())
						logger.debug("Found HTTP header names " +httpheaderUserPropName+ " value: " + nsmString);
				
					byte[] smName = new byte[nsmString.length()];
					System.arraycopy(nsmString.getBytes(), 0, smName, 0,
							nsmString.length());
					
					if(isRequireAuth) {
						 if(requireAuth.equalsIgnoreCase("Custom_Header"))  {
							 if( useAsUserName )
									userCreds.setUserName(nsmString );
								// The custom header value goes into the same setSiteMinder slot,
								// so in non-require mode a custom header found later overwrites a
								// SiteMinder value stored just before.
								userCreds.setSiteMinder(smName);
						
							 return true;
						 }
					} else {
						if( useAsUserName )
							userCreds.setUserName(nsmString );
						userCreds.setSiteMinder(smName);
						success = true;
					}

				} else 
				{ 
					if(isRequireAuth && requireAuth.equalsIgnoreCase("Custom_Header")) {
						logger.error("SINLME0210", new Object[]{httpheaderUserPropName});
						throw new LoginException("'"+httpheaderUserPropName+"' custom header is not available in the servlet request but is required."); 
		    		}           
				}

			} else
			{ 
				if(isRequireAuth && requireAuth.equalsIgnoreCase("Custom_Header")) {
					logger.error("SINLME0211");
					throw new LoginException("Custom header name custom property name is not set as JAAS configuration option but is required."); 
				}
			}

			// Basic credentials are taken only from the servlet request; the header-map branch
			// below has no counterpart.
			String theAuthHeader = req.getHeader("Authorization");
			
			if( theAuthHeader != null )
			{
				if(logger.isDebugEnabled())
					logger.debug("Found authorization header.");
				
				// Splits on whitespace and takes the token right after the first "Basic" that has
				// a following token; "Bearer x" yields nothing and lands in the else branch below.
				StringTokenizer theST = new StringTokenizer(theAuthHeader);
				String theB64UsersPass = null;
				while( theST.hasMoreTokens())
				{
					String theScheme = theST.nextToken();
					if( theScheme.equalsIgnoreCase("Basic") && theST.hasMoreTokens() )
					{
						theB64UsersPass = theST.nextToken();
						break;
					}
				}
				
				if( theB64UsersPass != null )
				{
					String theUserPass = new String(Base64.getDecoder().decode(theB64UsersPass));
					// Splits at the first colon, so a password may itself contain colons; the user
					// name is trimmed but the password is not.
					int theIndex = theUserPass.indexOf(':');
					// A decoded value with no colon, or starting with one (empty user name), is
					// skipped silently, with no exception even when Basic is required.
					if( theIndex > 0)
					{
						String theUsername = theUserPass.substring(0, theIndex).trim();
						String thePassword = theUserPass.substring(theIndex + 1 );
						if(logger.isDebugEnabled())
							logger.debug("Found basic authentication for user: " + theUsername);
						
						if(isRequireAuth) {
							 if(requireAuth.equalsIgnoreCase("Basic_Authentication"))  {
								 userCreds.setUserName(theUsername);
								 userCreds.setPassword(thePassword.toCharArray());	
								 return true;
								}
						} else {
							userCreds.setUserName(theUsername);
							userCreds.setPassword(thePassword.toCharArray());	 
							success = true;
						}
					}
				} else
				{
					if(logger.isDebugEnabled())
						logger.debug("No Basic authentication information found.");
					
					if(isRequireAuth && requireAuth.equalsIgnoreCase("Basic_Authentication")) {
						logger.error("SINLME0220");
						throw new LoginException("Basic authentication information is not available in the servlet request but is required.");		
			    	}
				}
			} else
			{
				if(isRequireAuth && requireAuth.equalsIgnoreCase("Basic_Authentication")) {
					logger.error("SINLME0221");
					throw new LoginException("The Authorization header required for Basic authentication is not available in the servlet request but is required.");		
		    	}
				
			}
			
		} else
		if( headerMap != null )
		{
			// The map branch checks only SAML, SiteMinder and custom header; a required
			// "Principal", "X509_Cert" or "Basic_Authentication" cannot be met here and the method
			// ends returning false.
			if (samlArtPropName != null) 
			{
				String samlArtString = null;
				
				// A key whose value is not a String is treated the same as a missing key.
				if( headerMap.containsKey(samlArtPropName) && headerMap.get(samlArtPropName) instanceof String)
				{
					samlArtString = (String) headerMap.get(samlArtPropName);
				}
				else
				{
					if(logger.isDebugEnabled())
						logger.debug("SAML Artifact is not properly set in the HTTP header map.");
				}
				
				// From here on the map branch uses the same store and require rules as the servlet
				// branch above.
				if (samlArtString != null) 
				{
					if(logger.isDebugEnabled())
						logger.debug("Found SAML Artifacts.");
					byte[] samlArt = new byte[samlArtString.length()];
					System.arraycopy(samlArtString.getBytes(), 0, samlArt, 0,
							samlArtString.length());
					
					if(isRequireAuth) {
						 if(requireAuth.equalsIgnoreCase("SAMLArt"))  {
							 userCreds.setSamlArtifact(samlArt);
							 return true;
						 }
					} else {
						 userCreds.setSamlArtifact(samlArt);
						success = true;
					}
				} else 
				{
					if(isRequireAuth && requireAuth.equalsIgnoreCase("SAMLArt")) {
						logger.error("SINLME0206");
						throw new LoginException("SAML Artifact is not available in the header fields map but is required.");		
			    	}
				}
			} else
			{
				if(isRequireAuth && requireAuth.equalsIgnoreCase("SAMLArt")) {
					logger.error("SINLME0207");
					throw new LoginException("SAML Artifact header field name is not set as JAAS configuration option but is required.");		
		    	}
			}

			if (netegritySiteMinderPropName != null) 
			{
				String nsmString = null;
				
				if( headerMap.containsKey(netegritySiteMinderPropName) && headerMap.get(netegritySiteMinderPropName) instanceof String)
				{
					nsmString = (String) headerMap.get(netegritySiteMinderPropName);
				}
				else
				{
					if(logger.isDebugEnabled())
						logger.debug("Netegrity SiteMinder is not properly set in the HTTP header map.");
				}
				
				if ( nsmString != null ) 
				{
					if(logger.isDebugEnabled())
						logger.debug("Found Netegrity SiteMinder value: " + nsmString);
					byte[] smName = new byte[nsmString.length()];
					System.arraycopy(nsmString.getBytes(), 0, smName, 0,
							nsmString.length());
					
					if(isRequireAuth) {
						 if(requireAuth.equalsIgnoreCase("SM_USER"))  {
							 if( useAsUserName )
									userCreds.setUserName(nsmString );
								userCreds.setSiteMinder(smName);
								
							 return true;
						 }
					} else {
						 
						if( useAsUserName )
							userCreds.setUserName(nsmString );
						userCreds.setSiteMinder(smName);
						success = true;
					}
				} else 
				{
					if(isRequireAuth && requireAuth.equalsIgnoreCase("SM_USER")) {
						logger.error("SINLME0208");
						throw new LoginException("Netegrity SiteMinder is not available in the header fields map but is required.");		
			    }
				}

			} else
			{
				if(isRequireAuth && requireAuth.equalsIgnoreCase("SM_USER")) {
					logger.error("SINLME0209");
					throw new LoginException("Netegrity SiteMinder header field name is not set as JAAS configuration option but is required.");		
		    	}
			}

			if (httpheaderUserPropName != null) 
			{
				String nsmString = null;
				
				if( headerMap.containsKey(httpheaderUserPropName) && headerMap.get(httpheaderUserPropName) instanceof String)
				{
					nsmString = (String) headerMap.get(httpheaderUserPropName);
				}
				else
				{
					if(logger.isDebugEnabled())
						logger.debug("HTTP header named " +httpheaderUserPropName+ " is not properly set in the HTTP header map.");
				}
				
				if( nsmString != null ) 
				{
					if(logger.isDebugEnabled())
						logger.debug("Found HTTP header names " +httpheaderUserPropName+ " value: " + nsmString);
				
					byte[] smName = new byte[nsmString.length()];
					System.arraycopy(nsmString.getBytes(), 0, smName, 0,
							nsmString.length());
					
					if(isRequireAuth) {
						 if(requireAuth.equalsIgnoreCase("Custom_Header"))  {
							 if( useAsUserName )
									userCreds.setUserName(nsmString );
								userCreds.setSiteMinder(smName);
						
							 return true;
						 }
					} else {
						if( useAsUserName )
							userCreds.setUserName(nsmString );
						userCreds.setSiteMinder(smName);
						success = true;
					}

				} else 
				{ 
					if(isRequireAuth && requireAuth.equalsIgnoreCase("Custom_Header")) {
						logger.error("SINLME0210", new Object[]{httpheaderUserPropName});
						throw new LoginException("'"+httpheaderUserPropName+"' custom header is not available in the header fields map but is required."); 
		    		}           
				}

			} else
			{ 
				if(isRequireAuth && requireAuth.equalsIgnoreCase("Custom_Header")) {
					logger.error("SINLME0211");
					throw new LoginException("Custom header name custom property name is not set as JAAS configuration option but is required."); 
				}
			}
			
		}

		if(logger.isDebugEnabled())
			logger.debug("leave authenticate(SagCredentials)");
		// Reached in require mode only when the required source was neither found nor reported
		// missing, as with an empty principal name; success is then still false.
		return success;
	}
}
