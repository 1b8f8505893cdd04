package com.zallador.security.web.filter.cert;

import com.zallador.security.web.filter.RequestWrapper;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper for an HTTP Request containing a certificate.
 * <br/>
 */
public class CertificateRequestWrapper extends RequestWrapper {

    /***** Constants *****/

    /**
     * Attribute for the certificate
     */
    private static final String CERTIFICATE_ATTR = "javax.servlet.request.X509Certificate";

    /***** Construction *****/

    /**
     * Standard constructor.
     * @param request  the request to be wrapped
     */
    public CertificateRequestWrapper( HttpServletRequest request ) {
        super( request );
    }
    

    /***** RequestWrapper overloads *****/

    /**
     * Checks if a known authentication attribute is in the request.
     * @return true if the certificate attribute is in the wrapped request, false otherwise
     */
    @Override
    public boolean hasCredentials() {
        // This checks only that the attribute is present, not its type or length. The name is the
        // servlet-standard key for the client certificate chain.
        return getRequest().getAttribute( CERTIFICATE_ATTR ) != null;
    }
    
    /**
     * @return An array of the certificates in the request, or <i>null</i> if there are none
     */ 
    public X509Certificate[] getCertificates() {
        // Returns null when the attribute is absent. Any value that is not an X509Certificate
        // array throws ClassCastException.
        return ( X509Certificate[] ) getRequest().getAttribute( CERTIFICATE_ATTR );
    }

    /**
     * @return The authentication used for login, always "CLIENT_CERT".
     */ 
    @Override
    public String getAuthType() {
        // Returned even when no certificates are present.
        return "CLIENT_CERT";
    }
}
