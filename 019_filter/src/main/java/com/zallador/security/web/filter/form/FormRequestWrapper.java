package com.zallador.security.web.filter.form;

import com.zallador.security.web.filter.RequestWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper for an HTTP Request to ensure all properties can be accessed consistently.
 * <br/>
 */
public class FormRequestWrapper extends RequestWrapper {

    /***** Constants *****/

    /**
     * Parameters for the secret type, password and username
     */
    private static final String J_SECRET_TYPE = "j_secrettype";
    private static final String J_PASSWORD = "j_password";
    private static final String J_USERNAME = "j_username";

    /**
     * Request parameters treated as sensitive
     */
    private static final List<String> SENSITIVE_REQUEST_PARAMETERS = new ArrayList<>();

    static {
        // Only username and password are listed as sensitive; j_secrettype is not.
        SENSITIVE_REQUEST_PARAMETERS.add(J_USERNAME);
        SENSITIVE_REQUEST_PARAMETERS.add(J_PASSWORD);
    }

    /***** Construction *****/

    /**
     * Standard constructor.
     * @param request  the request to be wrapped
     */
    public FormRequestWrapper( HttpServletRequest request ) {
        super( request );
    }
    

    /** 
     * @return True if username and password parameters are in the wrapped request, false otherwise
     */ 
    @Override
    public boolean hasCredentials() {
        // Both parameters must be present. An empty string counts as present.
        return getRequest().getParameter( J_USERNAME ) != null && getRequest().getParameter( J_PASSWORD ) != null;
    }
    
    /**
     * @return The username from the request
     */ 
    public String getUsername() {
        return getRequest().getParameter( J_USERNAME );
    }
    
    /**
     * @return The password from the request
     */ 
    public char[] getPassword() {
        // String.toCharArray gives a fresh array on each call, so a caller can clear it without
        // touching the request parameter.
        return getRequest().getParameter( J_PASSWORD ) != null ? getRequest().getParameter( J_PASSWORD ).toCharArray() : null;
    }

    /**
     * @return The secrettype from the request
     */
    public String getSecretType() {
        // Yields null when the parameter is absent, the same as a bare getParameter call.
        return getRequest().getParameter( J_SECRET_TYPE ) != null ? getRequest().getParameter( J_SECRET_TYPE ) : null;
    }

    /**
     * @return The authentication used for login, always "FORM".
     */ 
    @Override
    public String getAuthType() {
        return "FORM";
    }

    /**
     * Every instance returns the same static list, so a caller that changes it changes it for all
     * requests.
     */
    @Override
    protected List<String> getSensitiveRequestParameters() {
        return SENSITIVE_REQUEST_PARAMETERS;
    }
}
