package com.zallador.security.web.filter.basic;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.web.filter.LoginFilter;
import com.zallador.security.web.filter.RequestWrapper;
import com.zallador.security.web.filter.ResponseWrapper;

import java.io.IOException;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Extends {@link LoginFilter} with the BASIC authentication mechanism.</p>
 * 
 * <p>
 * The {@link #realmName} property can be set to construct the WWW-Authenticate header. When it is not set
 * the realm of {@link LoginFilter} is used.
 * </p>
 * 
 * <p>When the {@link #retry} property is set then the credentials are requested again instead of rethrowing
 * a {@link ServletException} with a root cause {@link LoginException}.</p>
 *<p>
 *The following code snippet 
 * shows an example configuration.
 * </p>
 * <code>
 * <br/> &lt;filter&gt;
 * <br/>   &lt;filter-name&gt;basicLoginFilter&lt;/filter-name&gt;
 * <br/>   &lt;filter-class&gt;com.zallador.security.web.filter.basic.BasicLoginFilter&lt;/filter-class&gt;
 * <br/>   &lt;init-param&gt;
 * <br/>     &lt;param-name&gt;retry&lt;/param-name&gt;
 * <br/>     &lt;param-value&gt;true&lt;/param-value&gt;
 * <br/>   &lt;/init-param&gt;
 * <br/>   &lt;init-param&gt;
 * <br/>     &lt;param-name&gt;realmName&lt;/param-name&gt;
 * <br/>     &lt;param-value&gt;myRealm&lt;/param-value&gt;
 * <br/>   &lt;/init-param&gt;
 * <br/> &lt;/filter&gt;
 * <br/> &lt;filter-mapping&gt;
 * <br/>   &lt;filter-name&gt;basicLoginFilter&lt;/filter-name&gt;
 * <br/>   &lt;url-pattern&gt;/&lt;/url-pattern&gt;
 * <br/> &lt;/filter-mapping&gt;
 * </code>
 */
public class BasicLoginFilter extends LoginFilter
{
	private static final String REALM_NAME = "realmName";
	private static final String RETRY = "retry";
	private static final Logger LOG = LoggerFactory.getLogger(BasicLoginFilter.class);

	private boolean retry;
	private String realmName;

	public BasicLoginFilter()
	{
		super(false);
	}

	@Override
	public void init(FilterConfig config) throws ServletException
	{
		super.init(config);

		// A parameter applies only when present. An absent one keeps the default (false or null)
		// or any value set through the setters.
		if (config.getInitParameter(RETRY) != null) {
			retry = Boolean.parseBoolean(config.getInitParameter(RETRY));
		}
		if (config.getInitParameter(REALM_NAME) != null) {
			realmName = config.getInitParameter(REALM_NAME);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		try {
			super.doFilter(request, response, chain);
		} catch (ServletException e) {
			// Only a login failure becomes a new BASIC challenge. Any other servlet exception
			// propagates unchanged.
			if (retry && e.getRootCause() != null && e.getRootCause() instanceof LoginException) {
				if (LOG.isDebugEnabled()) {
					Throwable cause = e.getRootCause();
					LOG.debug(cause.getClass().getName() + "' with message: " + cause.getMessage());
				}
				((BasicResponseWrapper) createResponseWrapper((HttpServletResponse) response)).requestCredentials(getRealmName());
			} else {
				throw e;
			}
		}
	}

	public String getRealmName()
	{
		// Falls back to the realm from LoginFilter when no realmName is configured.
		if (realmName != null) {
			return realmName;
		}
		return getRealm();
	}

	public void setRealmName(String realmName)
	{
		this.realmName = realmName;
	}

	public boolean isRetry()
	{
		return retry;
	}

	public void setRetry(boolean retry)
	{
		this.retry = retry;
	}

	@Override
	protected RequestWrapper createRequestWrapper(HttpServletRequest request)
	{
		return new BasicRequestWrapper(request);
	}

	@Override
	protected ResponseWrapper createResponseWrapper(HttpServletResponse response)
	{
		return new BasicResponseWrapper(response);
	}

	@Override
	protected CallbackHandler createCallbackHandler(RequestWrapper requestWrapper)
	{
		// The cast holds because createRequestWrapper here builds a BasicRequestWrapper. Username
		// and password are null if the header cannot be decoded.
		BasicRequestWrapper request = (BasicRequestWrapper) requestWrapper;
		String username = request.getUsername();
		char[] password = request.getPassword();

		SagCredentials cred = new SagCredentials();
		cred.setUserName(username);
		cred.setPassword(password);
		cred.setServletRequest(request.getHttpRequest());
		return new SagCallbackHandler(cred);

	}

	/**
	 * Only sets the 401 status and header. The chain is not called, so the request does not reach
	 * the application.
	 */
	@Override
	protected void challenge(RequestWrapper request, ResponseWrapper response, FilterChain chain) throws ServletException
	{
		((BasicResponseWrapper) response).requestCredentials(getRealmName());
	}

	@Override
	protected void requestForward(RequestWrapper request, ResponseWrapper response, FilterChain chain) throws IOException, ServletException
	{
		// Passes the wrappers on, so downstream code reads the user and roles from the
		// authenticated subject.
		chain.doFilter(request, response);
	}

}
