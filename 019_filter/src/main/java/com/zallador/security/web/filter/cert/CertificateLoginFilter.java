package com.zallador.security.web.filter.cert;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.web.filter.LoginFilter;
import com.zallador.security.web.filter.RequestWrapper;
import com.zallador.security.web.filter.ResponseWrapper;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet based filter for the login operation using client certificates.
 */
public class CertificateLoginFilter extends LoginFilter {
    /***** Construction *****/
    /**
     * Constructor for the login filter.
     */
    public CertificateLoginFilter() {
        super( false );
    } 
    
    /**
     * Create a wrapper for the request
     * For the certificate login filter a dedicated wrapper will be created to ensure all properties are available in
     * a standard way.
     * @param request  the request that needs to be wrapped
     * @return A wrapped certificate request
     */
    @Override
    protected RequestWrapper createRequestWrapper( HttpServletRequest request ) {
        return new CertificateRequestWrapper( request );
    }


    /**
     * Create a wrapper for the response
     * The response needs to be wrapped to ensure all property/method access is available.
     * @param response  the response that needs to be wrapped
     * @return A wrapped response
     */
    @Override
    protected ResponseWrapper createResponseWrapper( HttpServletResponse response ){
        return new ResponseWrapper( response );
    }
    
    /**
     * Returns a callback handler based on the certificates in the request.
     * @param  reqWrapper  The wrapped request
     * @return The Callback handler for the certificate chain of the request.
     */
    @Override
    protected CallbackHandler createCallbackHandler( RequestWrapper reqWrapper ) {
        // The cast holds because createRequestWrapper always builds a CertificateRequestWrapper;
        // if that method returns another wrapper type, this cast throws ClassCastException.
        CertificateRequestWrapper request = (CertificateRequestWrapper) reqWrapper;

        // This is null when the container set no certificate attribute. The null is passed on
        // unchanged into the credentials.
        X509Certificate[] certs = request.getCertificates();

        SagCredentials sagCredentials = new SagCredentials();
        sagCredentials.setX509CertChain( certs );
        sagCredentials.setServletRequest( request.getHttpRequest() );

        return new SagCallbackHandler( sagCredentials );
    }

    /**
     * Challenge the requestor for credentials. Send a 401-response to the requestor, since we do not support challenging.
     * Depending on the configuration, the challenge can actually be optional.
     * @param request  the wrapped request
     * @param response the wrapped response
     * @param chain the filter chain
     */
    @Override
    protected void challenge( RequestWrapper request, ResponseWrapper response, FilterChain chain ) throws IOException {
        // In optional mode this method sends nothing and does not call the chain, so the request
        // is neither rejected nor forwarded here.
        if( !this.isOptional() ) {
        	response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        }
    }


    /**
     * Forwards the final request to the target.
     * @param request  the wrapped request
     * @param response the wrapped response
     * @param chain the filter chain
     * @throws IOException general I/O error
     * @throws ServletException general servlet error
     */
    @Override
    protected void requestForward( RequestWrapper request, ResponseWrapper response, FilterChain chain )
        throws IOException, ServletException {
        // The wrapped objects are forwarded, so later filters and the target see the wrapper's
        // auth type, "CLIENT_CERT".
        chain.doFilter( request, response );
    }

}
