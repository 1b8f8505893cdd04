/*
 * Runs the rest of the filter chain as the JAAS Subject of the current request, via
 * Subject.doAsPrivileged. The subject comes from the request itself when an earlier login filter
 * passed its RequestWrapper down the chain, otherwise from the HTTP session under the configured
 * attribute key. When no subject is found, the request fails and the chain is not called. The key
 * is resolved in init, with a lazy fallback for when init has not run.
 */
package com.zallador.security.web.filter;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PrivilegedExecutionFilter implements Filter
{

    private String subjectSessionAttributeKey;

    public void destroy()
    {
    }

    public void init( FilterConfig config ) throws ServletException
    {
        subjectSessionAttributeKey = ConfigUtil.getSubjectSessionAttributeKey( config.getServletContext() );
    }


    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        doFilterPrivileged( request, response, chain, getSubject((HttpServletRequest)request) );
    }

    private void doFilterPrivileged( final ServletRequest request, final ServletResponse response, final FilterChain chain,
            final Subject subject ) throws IOException, ServletException
    {
        // A missing session, a missing attribute, or a wrapper holding no subject all end here, so
        // the chain never runs without a subject.
        if ( subject == null )
        {
            throw new ServletException( "No subject found in HTTP session. Make sure, that the relevant login filter "
                    + "mappings are defined before this filter in the web.xml" );
        }
        try
        {
            // A null access-control context makes the action run in a fresh context combined with
            // the subject's principals, instead of inheriting the caller's.
            // PrivilegedActionException wraps only checked exceptions; runtime exceptions from the
            // chain propagate as they are.
            Subject.doAsPrivileged( subject, new FilterAction( request, response, chain ), null );
        }
        catch ( PrivilegedActionException e )
        {
            // One level of ServletException that has a cause is unwrapped, so its cause is what gets
            // rewrapped. An IOException from the chain is also rethrown as a ServletException.
            Throwable cause = e.getCause();
            if ( cause instanceof ServletException && cause.getCause() != null ) {
                cause = cause.getCause();
            }
            throw new ServletException( cause );
        }
    }

    private Subject getSubject( HttpServletRequest request )
    {
        Subject subject = null;
        if ( request instanceof RequestWrapper )
        {
            RequestWrapper requestWrapper = (RequestWrapper) request;
            subject = requestWrapper.getSubject();
        }
        else
        {
            HttpSession session = request.getSession( false );
            // getSession(false) keeps a request that has no session from creating one just to look
            // up the subject.
            subject = session != null ? ( Subject ) session.getAttribute( getSubjectSessionAttributeKey( request ) ) : null;
        }

        return subject;
    }

    private String getSubjectSessionAttributeKey( HttpServletRequest request )
    {
        // Fallback for when init has not run; the config lookup never returns null, so once it has
        // run the field stays set.
        if ( subjectSessionAttributeKey == null )
        {
            subjectSessionAttributeKey = ConfigUtil.getSubjectSessionAttributeKey( request.getServletContext() );
        }
        return subjectSessionAttributeKey;
    }

    private static class FilterAction implements PrivilegedExceptionAction<Object>
    {

        private ServletRequest request;
        private ServletResponse response;
        private FilterChain chain;

        public FilterAction( ServletRequest request, ServletResponse response, FilterChain chain )
        {
            this.request = request;
            this.response = response;
            this.chain = chain;
        }

        public Object run() throws IOException, ServletException
        {
            chain.doFilter( request, response );
            return null;
        }
    }

}
