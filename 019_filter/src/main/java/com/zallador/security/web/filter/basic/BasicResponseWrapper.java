package com.zallador.security.web.filter.basic;

import com.zallador.security.web.filter.ResponseWrapper;

import javax.servlet.http.HttpServletResponse;

/**
 * The class allows sending back {@link HttpServletResponse#SC_UNAUTHORIZED} challenge with the
 * 'WWW-Authenticate' header.
 * 
 */
public class BasicResponseWrapper extends ResponseWrapper
{

	public BasicResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}

	/**
	 * The method sends back {@link HttpServletResponse#SC_UNAUTHORIZED} challenge with the
	 * 'WWW-Authenticate' header to request the credentials for basic authentication.
	 * 
	 * @param realmName
	 *            The realm name put into the WWW-Authenticate header.
	 */
	public void requestCredentials(String realmName)
	{
		// setHeader replaces any earlier WWW-Authenticate value. The realm is sent unquoted, as in
		// "BASIC realm=myRealm".
		getHttpResponse().setHeader("WWW-Authenticate", "BASIC realm=" + realmName);
		// setStatus sends no error page and does not commit the response.
		getHttpResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

}
