package com.zallador.security.web.filter;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A request wrapper is used to pass the authenticated Subject on the Request/Session object to the secure application.
 * </p>
 * <p>
 * The role and user principal classes are used during the <code>isUserInRole</code> and <code>getRemoteUser</code>
 * methods. Both are specific implementations of the {@link Principal} interface.
 * </p>
 * <p>
 * The key that contains the {@link Subject} object within the {@link HttpSession} object is also configurable through
 * the {@link RequestWrapper#subjectSessionAttributeKey} property.
 * </p>
 * <p>
 * A request can be marked as stateless; the subject is then kept in the wrapper instead of the session.
 * </p>
 */
public abstract class RequestWrapper extends HttpServletRequestWrapper
{

	/**
	 * The prefix is used to avoid key collision when storing values in the request.
	 */
	protected static final String PACKAGE_PREFIX = RequestWrapper.class.getPackage().getName();

	/**
	 * Session key for the URI to return to after login. The prefix keeps it from clashing with
	 * application attributes.
	 */
	protected static final String TARGET_URI = PACKAGE_PREFIX + ".target.url";

	/**
	 * Shared by every instance. Query parameters named here are dropped when a target URI is
	 * stored.
	 */
	private static final List<String> SENSITIVE_REQUEST_PARAMETERS = new ArrayList<String>();

	/**
	 * Session key that marks a logged-in client. The key is also stored as the value, so
	 * isAuthenticated can test it with equals.
	 */
	private static final String AUTHENTICATED_KEY = PACKAGE_PREFIX + ".authenticated";

	private static Logger log = LoggerFactory.getLogger(RequestWrapper.class);

	/**
	 * Reserved key for marking that a request has already been processed by the filter.
	 */
	private static final String PROCESSED_KEY = PACKAGE_PREFIX + ".processed";

	// User Principal Class
	private Class userPrincipalClass;
	private Class rolePrincipalClass;
	private String subjectSessionAttributeKey;
	private boolean stateless;
	/**
	 * Holds the subject only in stateless mode. In session mode this stays null and the session
	 * holds the subject.
	 */
	private Subject subject;
	
	private CallbackHandler callbackHandler;

	/**
	 * Creates a new request wrapper instance.
	 * 
	 * @param request
	 *            The HTTP request instance.
	 */
	public RequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	/**
	 * Returns the authentication type used to authenticate the user
	 * 
	 * @return The authentication type.
	 */
	abstract public String getAuthType();
	
	
	abstract public boolean hasCredentials();

	public void setRolePrincipalClass(Class rolePrincipalClass)
	{
		this.rolePrincipalClass = rolePrincipalClass;
	}

	public void setUserPrincipalClass(Class userPrincipalClass)
	{
		this.userPrincipalClass = userPrincipalClass;
	}

	public void setSubjectSessionAttributeKey(String subjectSessionAttributeKey)
	{
		this.subjectSessionAttributeKey = subjectSessionAttributeKey;
	}

	public void setStateless(boolean stateless)
	{
		this.stateless = stateless;
	}

	/**
	 * Returns the original HTTP servlet request
	 * 
	 * @return The HTTP request.
	 */
	public HttpServletRequest getHttpRequest()
	{
		return (HttpServletRequest) getRequest();
	}

	public boolean isProcessed()
	{
		// This is a request attribute, so the mark lasts only for this request. Every wrapper
		// around the same underlying request sees it.
		return PROCESSED_KEY.equals(getRequest().getAttribute(PROCESSED_KEY));
	}

	public void setProcessed()
	{
		getRequest().setAttribute(PROCESSED_KEY, PROCESSED_KEY);
	}

	/**
	 * <p>
	 * It returns true when the client has been marked as authenticated.
	 * </p>
	 * 
	 * @return True if the client is authenticated otherwise false.
	 */
	public boolean isAuthenticated()
	{
		if (stateless) {
			return subject != null;
		} else {
			// getSession(false) avoids creating a session just to answer this check.
			if (getSession(false) == null)
				return false;

			return AUTHENTICATED_KEY.equals(getSession().getAttribute(AUTHENTICATED_KEY));
		}
	}

	public void setAuthenticated(Subject subject, String realm)
	{
		if (stateless) {
			this.subject = subject;

		} else {
			// Creates a session if none exists. The marker, subject and realm are all bound to
			// that session.
			HttpSession session = getSession(true);
			session.setAttribute(AUTHENTICATED_KEY, AUTHENTICATED_KEY);
			session.setAttribute(getSubjectSessionAttributeKey(), subject);
			session.setAttribute("javax.security.auth.realm", realm);
		}
	}

	/**
	 * <p>
	 * It checks whether the current request URI matches the requested URI.
	 * </p>
	 * 
	 * @param uri
	 *            The URI to be matched.
	 * @return True if the current request URI matches the requested URI otherwise false.
	 */
	public boolean matchesRequestedUri(String uri) 
	{
		// The request URI includes the context path but not the query string, so uri must be
		// context-relative. With context "/app", uri "/login" matches "/app/login".
		String requestUri = getHttpRequest().getRequestURI();
		return requestUri.equals(getHttpRequest().getContextPath() + uri);
	}

	public boolean matchesTargetUri(String uri)
	{
		// Null in stateless mode or when there is no session, which gives false.
		String targetUri = restoreTargetUri();
		if (targetUri != null) {
			return targetUri.equals(getContextPath() + uri);
		}
		return false;
	}

	@Override
	public String getRemoteUser()
	{
		Principal up = getUserPrincipal();
		if (up == null) {
			return null;
		}
		return up.getName();
	}

	@Override
	public Principal getUserPrincipal()
	{
		Subject s = getSubject();
		log.debug("Getting user principal from subject: {}", s);
		if (s == null) {
			return null;
		}
		// Subject.getPrincipals throws NullPointerException on a null class, so
		// setUserPrincipalClass must be called first. If several principals match, the first in
		// set iteration order wins.
		Set<Principal> principals = s.getPrincipals(userPrincipalClass);
		if (principals.isEmpty()) {
			return null;
		}
		return principals.iterator().next();
	}

	@Override
	public boolean isUserInRole(String role)
	{
		Subject s = getSubject();
		log.debug("Check user in role from subject: {}", s);
		if (s == null) {
			return false;
		}
		// The same null rule applies to rolePrincipalClass. Role names must match exactly,
		// including case.
		Set<Principal> principals = s.getPrincipals(rolePrincipalClass);
		if (principals.isEmpty()){
			return false;
		} 
		for (Principal p : principals) {
			if (p.getName().equals(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * It retrieves the target URI from the session.
	 * 
	 * @return The stored target URI, or null if none is stored or the request is stateless.
	 */
	public String restoreTargetUri()
	{
		if (stateless) {
			return null;
		} else {
			// Never creates a session.
			return getSession(false) != null ? (String) getSession(false).getAttribute(TARGET_URI) : null;
		}
	}

	/**
	 * <p>
	 * It stores the target URI into the session. Sensitive request parameters are left out of the query string.
	 * </p>
	 * 
	 * @param targetUri
	 *            The URI string to be stored as target URI.
	 */
	public void storeAsTargetUri(String targetUri)
	{
		if (stateless) {
			return;
		} else {
			String fullUrl = targetUri;
			// Only the query of the current request is appended, not any query already inside
			// targetUri.
			if (getQueryString() != null) {
				fullUrl = attachQueryString(targetUri);
			}
			// Creates a session if needed, so the target survives the login round trip.
			getSession(true).setAttribute(TARGET_URI, fullUrl);
		}
	}

	private String attachQueryString(String targetUri)
	{
		// Names are compared as they appear in the query, without URL decoding, and a token
		// without "=" is its own name. Example: "a=1&secret=x&flag" with "secret" listed gives
		// "a=1&flag".
		String[] parameterTokens = getQueryString().split("&");
		StringBuffer paramBuffer = new StringBuffer();
		if (parameterTokens.length > 0) {
			for (String parameterToken : parameterTokens) {
				String parameterName;
				if (parameterToken.indexOf("=") != -1) {
					parameterName = parameterToken.substring(0, parameterToken.indexOf("="));
				} else {
					parameterName = parameterToken;
				}
				if (!getSensitiveRequestParameters().contains(parameterName)) {
					if (paramBuffer.length() == 0) {
						paramBuffer.append(parameterToken);
					} else {
						paramBuffer.append("&").append(parameterToken);
					}
				}
			}
		}
		// If every parameter was dropped, no "?" is added.
		if (paramBuffer.length() > 0)
			return targetUri + "?" + paramBuffer;
		else
			return targetUri;
	}

	/**
	 * Subclasses override this to choose which parameters are kept out of the stored target URI.
	 */
	protected List<String> getSensitiveRequestParameters()
	{
		return SENSITIVE_REQUEST_PARAMETERS;
	}

	public void discardTargetUri()
	{
		if (stateless) {
			return;
		} else {
			// If no session has been created (eg. by storing the TARGET_URI attribute) then there is nothing to remove
			if (getSession(false) != null) {
				getSession(false).removeAttribute(TARGET_URI);
			}
		}
	}

	protected Subject getSubject()
	{
		if (stateless) {
			return subject;
		} else {
			// The cast requires that whatever is stored under this key is a Subject.
			return getSession(false) != null ? (Subject) getSession(false).getAttribute(getSubjectSessionAttributeKey()) : null;
		}
	}
	
	CallbackHandler getCallbackHandler()
	{
		return callbackHandler;
	}
	
	void setCallbackHandler(CallbackHandler callbackHandler)
	{
		this.callbackHandler = callbackHandler;
	}

	private String getSubjectSessionAttributeKey()
	{
		if (subjectSessionAttributeKey == null) {
			// Resolved once and cached, so reads and writes on this wrapper always use the same
			// key.
			subjectSessionAttributeKey = ConfigUtil.getDefaultSubjectSessionAttributeKey();
		}
		return subjectSessionAttributeKey;
	}

}
