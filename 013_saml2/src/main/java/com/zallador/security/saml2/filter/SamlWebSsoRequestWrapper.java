package com.zallador.security.saml2.filter;

import com.zallador.security.web.filter.RequestWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This servlet request wrapper provides the SAML Web SSO authentication information to SAML Web SSO protected applications.
 * 
 * <p>
 * {@link #getAuthType()} always returns {@value #SSO_AUTH}. {@link #hasCredentials()} returns {@code true} if the current request carries one of the SAML request parameters
 * ({@code SAMLResponse} or {@code SAMLart}).
 * </p>
 * 
 * <p>
 * This utility class is meant to be used by {@link SamlWebSsoLoginFilter}.
 * </p>
 * 
 */
public class SamlWebSsoRequestWrapper extends RequestWrapper {
    
    /**
     * The value of the Java EE {@code auth-type} authentication scheme if SAML Web SSO is used: {@value #SSO_AUTH}.
     */
    public static final String SSO_AUTH = "SAML_SSO";

    /**
     * The request parameters that carry a SAML response or artifact. The list is unmodifiable.
     */
    public static List<String> SAML_REQUEST_PARAMETERS = Collections.unmodifiableList(Arrays.asList("SAMLResponse", "SAMLart"));

    public SamlWebSsoRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * Every request wrapped by this class reports SAML_SSO as its auth type, whether or not it has
     * authenticated.
     */
    @Override
    public String getAuthType() {
        return SSO_AUTH;
    }

    @Override
    public boolean hasCredentials() {
        // Only the parameter names are checked, so SAMLResponse or SAMLart counts even when its
        // value is empty.
        @SuppressWarnings("unchecked")
        Enumeration<String> parameterNames = getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            if (SAML_REQUEST_PARAMETERS.contains(paramName)) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.zallador.security.web.filter.RequestWrapper#getSensitiveRequestParameters()
     */
    @Override
    protected List<String> getSensitiveRequestParameters() {
        // The same SAML parameters are reported as sensitive, since they carry the authentication
        // data.
        return SAML_REQUEST_PARAMETERS;
    }

}
