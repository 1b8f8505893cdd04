package com.zallador.security.web.filter.form;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.web.filter.RedirectingLoginFilter;
import com.zallador.security.web.filter.RequestWrapper;
import com.zallador.security.web.filter.ResponseWrapper;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet based filter for the login operation using form posted username and password.
 */
public class FormLoginFilter extends RedirectingLoginFilter {

    /** The secret type */
    private String secretType;

    /**
     * Returns a callback handler based on the username and password in the request.
     * @param  reqWrapper  The wrapped request
     * @return The Callback handler for the credentials of the request.
     */
    @Override
    protected CallbackHandler createCallbackHandler( RequestWrapper reqWrapper ) {
        // The cast holds because createRequestWrapper always builds a FormRequestWrapper. A
        // different wrapper type here throws ClassCastException.
        FormRequestWrapper request = (FormRequestWrapper) reqWrapper;

        String username = request.getUsername();
        // Either value may be null if the matching parameter is missing. Both are passed to the
        // credentials as they are.
        char[] password = request.getPassword();

        SagCredentials cred = new SagCredentials();
        cred.setUserName(username);
        cred.setPassword(password);
        cred.setServletRequest(request.getHttpRequest());

        // Only the username and password reach the handler. The j_secrettype parameter is not read
        // on this path.
        return new SagCallbackHandler( cred );
    }
    
    /*************** LoginFilter overloads ***************/

    /**
     * Create a wrapper for the request
     * For the FORM login filter a dedicated wrapper will be created to ensure all properties are available in
     * a standard way.
     * @param request  the request that needs to be wrapped
     * @return A wrapped form request
     */
    @Override
    protected RequestWrapper createRequestWrapper( HttpServletRequest request ) {
        return new FormRequestWrapper( request );
    }


    /**
     * Create a wrapper for the response. 
     * The response itself is not wrapped but available via a common wrapper.
     * This is done to ensure all property/method access is available.
     * @param response  the response that needs to be wrapped
     * @return A wrapped form response
     */
    @Override
    protected ResponseWrapper createResponseWrapper( HttpServletResponse response ){
        // A plain ResponseWrapper, with no form-specific response handling.
        return new ResponseWrapper( response );
    }
}
