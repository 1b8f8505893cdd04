/*
 * Abstract servlet filter that authenticates requests through JAAS and audits each outcome.
 * Subclass factories wrap each request, and the wrapper receives the principal classes, subject
 * session key and stateless flag read at init. A request carrying credentials is logged in against
 * the configured realm, audited as a success or failure, then forwarded. A request with neither
 * credentials nor an existing authentication is audited as an attempt and challenged, unless the
 * filter is optional; anything else is forwarded. Subclasses decide how to wrap, build the
 * callback handler, challenge and forward.
 */
package com.zallador.security.web.filter;

import com.zallador.platform.audit.AuditLogger;
import com.zallador.platform.audit.AuditLoggerFactory;
import com.zallador.platform.audit.util.AuditMDC;
import com.zallador.security.jaas.login.SagCredentialCallback;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.IOException;
import java.security.Principal;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoginFilter implements Filter {

    private static final String USER_PRINCIPAL_CLASS = "userPrincipalClass";
    private static final String ROLE_PRINCIPAL_CLASS = "rolePrincipalClass";
    private static final String STATELESS = "stateless";
    private static final String OPTIONAL = "optional";
    private static final String REALM = "realm";

    private static final Logger LOG = LoggerFactory.getLogger(LoginFilter.class);


    private static final String AUDIT_COMPONENT_SIN = "SIN";
    private static final String ACTION_AUTH = "AUTH";
    private static final String ACTION_AUTH_ATTEMPT = "AUTH_ATTEMPT";
    /**
     * Created once when the class loads and shared by every filter instance; all records go to the
     * SIN audit component.
     */
    private static final AuditLogger auditLogger;

    static {
        auditLogger = AuditLoggerFactory.getAuditLogger(AUDIT_COMPONENT_SIN);
    }
    
    /**
     * Defaults that extractGlobalLoginFilterConfiguration may replace from servlet-context
     * parameters; doFilter copies them onto each new wrapper.
     */
    private Class<? extends Principal> userPrincipalClass =  SagUserPrincipal.class;
    private Class<? extends Principal> rolePrincipalClass = SagRolePrincipal.class;
    private String subjectSessionAttributeKey = ConfigUtil.DEFAULT_SUBJECT_SESSION_ATTRIBUTE_KEY;
    private boolean optional = false;
    /**
     * Fixed at construction; when true, authenticate logs in again even if the wrapper already
     * reports the request as authenticated.
     */
    private final boolean reauthenticate;
    /**
     * Stays null unless the realm init parameter or setRealm supplies it; it is passed as the
     * LoginContext name, which selects the JAAS configuration entry.
     */
    private String realm;
    private boolean stateless = false;

    public void destroy() {
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isStateless() {
        return stateless;
    }


    public String getRealm() {
        return realm;
    }

    public boolean isReauthenticate()
    {
        return reauthenticate;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setRealm( String realm )
    {
        if ( realm == null ) {
            throw new IllegalArgumentException( "Realm cannot be null" );
        }
        this.realm = realm;
    }

    public LoginFilter(boolean reauthenticate)
    {
        this.reauthenticate = reauthenticate;
    }


    /**
     * Each filter parameter changes its field only when present; Boolean.parseBoolean treats any
     * value other than "true" (in any case) as false, so "yes" leaves optional false.
     * Application-wide settings are read last, from the servlet context.
     */
    public void init(FilterConfig config) throws ServletException {
        String optianalValue = config.getInitParameter(OPTIONAL);
        if (optianalValue != null) {
            optional = Boolean.parseBoolean(optianalValue);
        }
        if ( config.getInitParameter( REALM ) != null )
        {
            realm = config.getInitParameter( REALM );
        }
        String statelessValue = config.getInitParameter(STATELESS);
        if (statelessValue != null) {
            stateless = Boolean.parseBoolean(statelessValue);
        }
        extractGlobalLoginFilterConfiguration(config);
    }

    /**
     * The wrappers are built per request, so the filter's configuration is copied into each one
     * before any decision is made.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        RequestWrapper requestWrapper = createRequestWrapper((HttpServletRequest) request);
        ResponseWrapper responseWrapper = createResponseWrapper((HttpServletResponse) response);
        requestWrapper.setUserPrincipalClass(userPrincipalClass);
        requestWrapper.setRolePrincipalClass(rolePrincipalClass);
        requestWrapper.setSubjectSessionAttributeKey(subjectSessionAttributeKey);
        requestWrapper.setStateless(stateless);
        
        // Submitted credentials are processed even when the request already counts as
        // authenticated. Only a request without credentials reaches the authenticated/optional
        // check. Example: optional true, no credentials and not authenticated goes straight to
        // requestForward.
        if (requestWrapper.hasCredentials()) {

            // The correlation ID comes from the request parameter when present, otherwise it is
            // empty; the challenge path instead generates a random UUID.
            String correlationId = requestWrapper.getParameter("AUDIT_CORRELATION_ID");
            AuditMDC.put("AUDIT_CORRELATION_ID", correlationId != null ? correlationId : "");
            
            boolean isAuthenticated = false;
            Exception authException = null;
            try{
            authenticate(requestWrapper, responseWrapper);
            // Also reached when the base authenticate skips login because the request is already
            // authenticated, so that case is audited as a success as well.
            isAuthenticated = true;
            }
            catch(Exception e){
                authException = e;
                // Any failure, including a runtime exception, reaches the caller as a
                // ServletException after the finally block runs; if the audit there throws, its
                // ServletException propagates instead.
                throw new ServletException(e);
            }
            finally{

                if (isAuthenticated) {
                    auditAuthSucess(requestWrapper);
                } else {
                    auditAuthFailure(requestWrapper, authException);
                }

                // Cleared only after auditing, because auditAuthFailure reads the credentials back
                // through this handler; clearing it earlier would leave the failure record with an
                // empty user name.
                requestWrapper.setCallbackHandler(null);
            }
            requestForward(requestWrapper, responseWrapper, chain);
        } else if (isAuthenticationRequired(requestWrapper)) {
            logSessionStatus(requestWrapper);
            AuditMDC.put("AUDIT_CORRELATION_ID", UUID.randomUUID().toString());
            auditAuthAttempt(requestWrapper);
            challenge(requestWrapper, responseWrapper, chain);
        } else {
            requestForward(requestWrapper, responseWrapper, chain);
        }
    }

    /**
     * The user name and permissions come from the SagUserPrincipal; if several are present, the
     * last one iterated wins. With role principals admin and user and no groups, the message reads
     * "Roles: admin,user, Groups: ". A null subject or any other exception is rethrown as a
     * ServletException.
     */
    private void auditAuthSucess(RequestWrapper requestWrapper) throws ServletException {
        try {
            String auditUserName = "";
            String roles = "";
            String groups = "";
            String permissions = "";
            // Roles and groups are audited comma-separated, all of them.
            Set<Principal> principals = requestWrapper.getSubject().getPrincipals();
            for (Principal principal : principals) {
                if (principal instanceof SagUserPrincipal) {
                    auditUserName = principal.getName();
                    permissions = ((SagUserPrincipal) principal).getPropertyAttribute("permissions");
                } else if (principal instanceof SagGroupPrincipal) {
                    groups = groups.isEmpty() ? principal.getName() : groups + "," + principal.getName();
                } else if (principal instanceof SagRolePrincipal) {
                    roles = roles.isEmpty() ? principal.getName() : roles + "," + principal.getName();
                }
            }
            AuditMDC.put("AUDIT_USER_NAME", auditUserName);
            AuditMDC.put("AUDIT_LOCAL_ENDPOINT", requestWrapper.getLocalAddr());
            AuditMDC.put("AUDIT_REMOTE_ENDPOINT", requestWrapper.getRemoteAddr());
            AuditMDC.put("AUDIT_USER_PERMISSIONS", permissions != null ? permissions : "");

            auditLogger.auditSuccess(ACTION_AUTH, ACTION_AUTH, String.format("Roles: %s, Groups: %s",
                    roles, groups));
        } catch (Exception e) {
            throw new ServletException("Error during audit logging", e);
        }
    }

    /**
     * The user name is the toString of whatever credentials the stored handler yields, or empty
     * when no handler is set; the detail is the login exception's toString.
     */
    private void auditAuthFailure(RequestWrapper requestWrapper, Exception authException) throws ServletException {
        try {
            SagCredentials sagCredentials = getSagCredentials(requestWrapper);
            AuditMDC.put("AUDIT_USER_NAME", sagCredentials == null ? "" : sagCredentials.toString());
            AuditMDC.put("AUDIT_LOCAL_ENDPOINT", requestWrapper.getLocalAddr());
            AuditMDC.put("AUDIT_REMOTE_ENDPOINT", requestWrapper.getRemoteAddr());
            AuditMDC.put("AUDIT_USER_PERMISSIONS", "");
            auditLogger.auditFailure(ACTION_AUTH, ACTION_AUTH, authException == null ? "" : authException.toString());
        } catch (Exception ex) {
            throw new ServletException("Error during audit logging", ex);
        }
    }

    /**
     * Written through auditSuccess under the AUTH_ATTEMPT action with no user name, marking that a
     * challenge is about to be issued, not that anyone logged in.
     */
    private void auditAuthAttempt(RequestWrapper requestWrapper) throws ServletException {

        try {
            AuditMDC.put("AUDIT_USER_NAME", "");
            AuditMDC.put("AUDIT_LOCAL_ENDPOINT", requestWrapper.getLocalAddr());
            AuditMDC.put("AUDIT_REMOTE_ENDPOINT", requestWrapper.getRemoteAddr());
            AuditMDC.put("AUDIT_USER_PERMISSIONS", "");
            auditLogger.auditSuccess(ACTION_AUTH_ATTEMPT, ACTION_AUTH);
        } catch (Exception ex) {
            throw new ServletException("Error during audit logging", ex);
        }
    }


    /**
     * Asks the handler to fill a SagCredentialCallback; a handler that does not support that
     * callback may throw, and the caller turns that into a ServletException.
     */
    private SagCredentials getSagCredentials(RequestWrapper requestWrapper) throws Exception {
        CallbackHandler callbackHandler = requestWrapper.getCallbackHandler();
        if (callbackHandler == null) return  null;
        
        SagCredentialCallback sagCredentialCallback = new SagCredentialCallback();
        callbackHandler.handle(new Callback[] {sagCredentialCallback});
        return sagCredentialCallback.getSagCredential();
    }

    protected abstract RequestWrapper createRequestWrapper(HttpServletRequest request);

    protected abstract ResponseWrapper createResponseWrapper(HttpServletResponse response);

    protected abstract CallbackHandler createCallbackHandler(RequestWrapper requestWrapper);

    protected abstract void challenge(RequestWrapper requestWrapper, ResponseWrapper responseWrapper, FilterChain chain)
            throws ServletException, IOException;

    protected abstract void requestForward(RequestWrapper requestWrapper, ResponseWrapper responseWrapper, FilterChain chain)
            throws IOException, ServletException;



    /**
     * The handler is stored on the wrapper before login, so auditAuthFailure can query it if login
     * fails. On success the wrapper receives the subject and realm. When reauthenticate is false
     * and the request is already authenticated, nothing happens and no handler is stored.
     */
    protected void authenticate(RequestWrapper requestWrapper, ResponseWrapper responseWrapper) throws LoginException {
        if (reauthenticate || !requestWrapper.isAuthenticated()) {
            CallbackHandler handler = createCallbackHandler(requestWrapper);
            requestWrapper.setCallbackHandler(handler);

            Subject subject = doLogin(realm, handler);
            requestWrapper.setAuthenticated(subject, realm);
            if (requestWrapper.getUserPrincipal() != null) {
                LOG.info("User " + requestWrapper.getUserPrincipal().getName() + " authenticated successfully.");
            }
        }
    }

    /**
     * A login failure is logged with its message at info and its stack trace only at debug, then
     * rethrown unchanged. A LoginException from the constructor, such as for an unknown realm
     * name, escapes without this logging.
     */
    protected Subject doLogin(String realm, CallbackHandler handler) throws LoginException {
        LoginContext context = new LoginContext(realm, handler);
        try {
            context.login();
            return context.getSubject();
        } catch (LoginException e) {
            LOG.info("login failed (message=" + e.getMessage() + ")");
            LOG.debug("Login failed", e);
            throw e;
        }
    }

    protected void setResponseHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setHeader("Pragma", "no-cache");
    }

    protected boolean isAuthenticationRequired(RequestWrapper requestWrapper) {
        return !requestWrapper.isAuthenticated() && !isOptional();
    }

    /**
     * A request that names a session ID but whose current session is new no longer matched a live
     * session, and that is logged as a timeout; getSession(false) never creates a session here.
     */
    private void logSessionStatus(RequestWrapper requestWrapper) {
        if (requestWrapper.getRequestedSessionId()!=null
                && requestWrapper.getSession(false)!=null
                && requestWrapper.getSession(false).isNew()) {
            LOG.info("Session timeout detected");
        }

    }

    /**
     * Reads servlet-context parameters, so these settings apply to every login filter in the
     * application. The cast is unchecked, so a class that does not implement Principal loads here
     * without error; an unknown class name fails init with a ServletException naming the parameter
     * and class.
     */
    @SuppressWarnings("unchecked")
    private void extractGlobalLoginFilterConfiguration(FilterConfig config) throws ServletException {
        String userPrincipalClassParam = config.getServletContext().getInitParameter(USER_PRINCIPAL_CLASS);
        if (userPrincipalClassParam!=null) {
            try {
                userPrincipalClass = (Class<? extends Principal>) Class.forName(userPrincipalClassParam);
            } catch (ClassNotFoundException e) {
                throw new ServletException(String.format("Servlet context parameter '%s' specifies class '%s' which cannot be found", USER_PRINCIPAL_CLASS, userPrincipalClassParam));
            }
        }

        String rolePrincipalClassParam = config.getServletContext().getInitParameter(ROLE_PRINCIPAL_CLASS);
        if (rolePrincipalClassParam!=null) {
            try {
                rolePrincipalClass = (Class<? extends Principal>) Class.forName(rolePrincipalClassParam);
            } catch (ClassNotFoundException e) {
                throw new ServletException(String.format("Servlet context parameter '%s' specifies class '%s' which cannot be found", ROLE_PRINCIPAL_CLASS, rolePrincipalClassParam));
            }
        }

        // Unlike ConfigUtil.getSubjectSessionAttributeKey, a missing parameter keeps the default
        // without logging.
        if (config.getServletContext().getInitParameter(ConfigUtil.SUBJECT_SESSION_ATTRIBUTE_KEY_NAME)!=null) {
            subjectSessionAttributeKey = config.getServletContext().getInitParameter(ConfigUtil.SUBJECT_SESSION_ATTRIBUTE_KEY_NAME);
        }
    }
}
