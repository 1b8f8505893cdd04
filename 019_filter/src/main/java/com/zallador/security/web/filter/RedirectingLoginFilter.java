/*
 * Login filter that redirects the browser, remembering where to return through a target URI kept
 * on the request wrapper. A challenge stores the requested URI and redirects to the login URL, and
 * a successful login stores the return target. requestForward then redirects once to any stored
 * target and discards it, or passes the request on. Passing true to the superclass makes every
 * request with credentials log in again.
 */
package com.zallador.security.web.filter;

import java.io.IOException;

import javax.security.auth.login.LoginException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public abstract class RedirectingLoginFilter extends LoginFilter
{

    private static final String LOGIN_URL = "loginUrl";

    private static final String DEFAULT_URL = "defaultUrl";

    private static final String SUPPORTS_TARGET_URI = "supportsTargetUri";

    private String loginUrl;
    private String defaultUrl;
    private boolean supportsTargetUri = false;

    public RedirectingLoginFilter()
    {
        super( true );
    }

    public void init( FilterConfig config ) throws ServletException
    {
        super.init( config );
        if ( config.getInitParameter( LOGIN_URL ) != null )
        {
            loginUrl = config.getInitParameter( LOGIN_URL );
        }
        if ( config.getInitParameter( DEFAULT_URL ) != null )
        {
            defaultUrl = config.getInitParameter( DEFAULT_URL );
        }

        if ( config.getInitParameter( SUPPORTS_TARGET_URI ) != null )
        {
            supportsTargetUri = Boolean.parseBoolean( config.getInitParameter( SUPPORTS_TARGET_URI  ));
        }
    }

    public final void forwardToLoginUrl( RequestWrapper request, ResponseWrapper response )
            throws ServletException, IOException
    {
        // Example: context path /app and login URL /login.jsp redirect to /app/login.jsp;
        // encodeRedirectUrl may add the session ID when the container uses URL rewriting.
        response.sendRedirect( response.encodeRedirectUrl( request.getContextPath() + loginUrl ) );
    }

    public String getDefaultUrl()
    {
        return defaultUrl;
    }

    public String getLoginUrl()
    {
        return loginUrl;
    }

    public void setDefaultUrl( String defaultUrl )
    {
        this.defaultUrl = defaultUrl;
    }

    public boolean isSupportsTargetUri()
    {
        return supportsTargetUri;
    }

    public void setSupportsTargetUri( boolean supportsTargetUri )
    {
        this.supportsTargetUri = supportsTargetUri;
    }

    public void setLoginUrl( String loginUrl )
    {
        this.loginUrl = loginUrl;
    }

    @Override
    protected final void authenticate( RequestWrapper requestWrapper, ResponseWrapper responseWrapper )
            throws LoginException
    {
        // Read before the login runs; if the login throws, nothing is stored. With
        // supportsTargetUri false the earlier target is ignored, so context /app and default URL
        // /home always give /app/home.
        String targetUri = requestWrapper.restoreTargetUri();
        super.authenticate( requestWrapper, responseWrapper );
        if ( supportsTargetUri && targetUri != null )
        {
            requestWrapper.storeAsTargetUri( targetUri );
        }
        else
        {
            requestWrapper.storeAsTargetUri( requestWrapper.getContextPath() + getDefaultUrl() );
        }
    }

    protected void challenge( RequestWrapper request, ResponseWrapper response, FilterChain chain )
            throws ServletException, IOException
    {
        // The login page itself passes through so it can render. Without a stored target its
        // target becomes the default URL, so a login submitted from it does not lead back to the
        // login page; a target stored when the user was sent here is kept.
        if ( request.matchesRequestedUri( getLoginUrl() ) )
        {
            if ( request.restoreTargetUri() == null )
            {
                request.storeAsTargetUri( request.getContextPath() + getDefaultUrl() );
            }
            chain.doFilter( request, response );
        }
        else
        {
            // getRequestURI already includes the context path and omits the query string, so only
            // the path is kept as the return target.
            request.storeAsTargetUri( request.getRequestURI() );
            forwardToLoginUrl( request, response );
        }
    }

    @Override
    protected void requestForward( RequestWrapper requestWrapper, ResponseWrapper responseWrapper, FilterChain chain )
            throws IOException, ServletException
    {
        if ( requestWrapper.restoreTargetUri() != null )
        {
            redirectToTargetUrl( requestWrapper, responseWrapper );
        }
        else
        {
            chain.doFilter( requestWrapper, responseWrapper );
        }
    }

    private void redirectToTargetUrl( RequestWrapper request, ResponseWrapper response )
            throws ServletException, IOException
    {
        String targetUri;
        try
        {
            targetUri = request.restoreTargetUri();
            response.sendRedirect( response.encodeRedirectURL( targetUri ) );
        }
        finally
        {
            // Discarded in finally so the target is cleared even when the redirect throws, and a
            // later request is not sent to it again.
            request.discardTargetUri();
        }
    }
}
