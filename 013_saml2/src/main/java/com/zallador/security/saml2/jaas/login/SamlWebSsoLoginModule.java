/*
 * Logs a user in from a SAML Web SSO response carried in the servlet request, as one module in a
 * JAAS login. initConfiguration builds a WebSsoConfigContext from either a configuration PID or a
 * URL/file option, and reads which attribute names hold the user name, roles and groups.
 * authenticate uses that context to process the response and keeps the resulting credential DTO;
 * it may also replace the user name in the credentials with the NameID or UPN value. commit turns
 * matching role and group attribute values into principals on the subject and marks user
 * principals. The two fields are shared across these calls, and commit, abort and logout each
 * destroy the context and clear it.
 */
package com.zallador.security.saml2.jaas.login;

import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;
import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.SamlSsoException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;
import com.zallador.security.saml2.websso.WebSsoCredentialDto;
import com.zallador.security.saml2.websso.WebSsoProfileConsumer;
import com.zallador.security.saml2.websso.provider.DynamicConfigWebSsoContextProvider;
import com.zallador.security.saml2.websso.provider.UrlWebSsoContextProvider;
import com.zallador.security.saml2.websso.provider.WebSsoContextProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;

/**
 * Saml Web SSO Login Module.
 */
public class SamlWebSsoLoginModule extends SagAbstractLoginModule {

    private static Logger logger = LogMgr.getInstance().getLogger(SamlWebSsoLoginModule.class);

    /**
     * Login module option key name for configuration URL. optional
     */
    public static final String OPTION_WEBSSO_CONFIG_URL = "webssoConfigUrl";

    /**
     * Login module option key name for configuration PID. optional
     */
    public static final String OPTION_WEBSSO_CONFIG_PID = "webssoConfigPid";

    /**
     * Login module option key name for user principal name attribute name
     */
    protected static final String OPTION_USER_PRINCIPAL_NAME_CLAIM = "userPrincipalNameClaim";

    /**
     * Login module option key name for role principal attribute name
     */
    protected static final String OPTION_ROLE_PRINCIPAL_CLAIM = "rolePrincipalClaim";

    /**
     * Login module option key name for group principal attribute name
     */
    protected static final String OPTION_GROUP_PRINCIPAL_CLAIM = "groupPrincipalClaim";

    /**
     * Login module option key name for overwriting the user name in Credential with user principal name in the web SSO
     * response
     */
    protected static final String OVERWRITE_USERNAME = "overwrite_username";

    /**
     * Default user principal name attribute name
     */
    public static final String DEFAULT_USER_PRINCIPAL_NAME_CLAIM = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn";

    /**
     * Default role claim,name used by active directory rolename
     */
    public static final String DEFAULT_ROLE_PRINCIPAL_CLAIM = "http://schemas.microsoft.com/ws/2008/06/identity/claims/role";

    /**
     * Default group claim, name used by active directory rolename
     */
    public static final String DEFAULT_GROUP_PRINCIPAL_CLAIM = "http://schemas.xmlsoap.org/claims/Group";

    /**
     * Set by authenticate and read by commit; while it is null, commit adds no principals and
     * returns false.
     */
    private WebSsoCredentialDto webssoCredentialDto;
    /**
     * Built and initialized in initConfiguration; destroy() is called on it before the reference
     * is dropped in abort, logout and commit, so nothing it holds outlives a login.
     */
    private WebSsoConfigContext webSsoConfigContext;

    /**
     * Default user principal name attribute name
     */
    private String userPrincipalNameClaim = DEFAULT_USER_PRINCIPAL_NAME_CLAIM;
    /**
     * Default role claim, name used by active directory role
     */
    private String rolePrincipalClaim = DEFAULT_ROLE_PRINCIPAL_CLAIM;
    /**
     * Default group claim, name used by active directory role
     */
    private String groupPrincipalClaim =DEFAULT_GROUP_PRINCIPAL_CLAIM;

    //Default is yes
    protected boolean overwriteUserName = true;


    /*
     * See: com.zallador.security.jaas.login.SagAbstractLoginModule#abort()
     */
    @Override
    public boolean abort() throws LoginException {
        if (logger.isDebugEnabled()) {
            logger.debug("Aborting login");
        }
        // Clearing the DTO here means a later commit sees no response and returns false instead of
        // adding principals.
        webssoCredentialDto = null;

        if (webSsoConfigContext != null) {
            webSsoConfigContext.destroy();
        }
        webSsoConfigContext = null;

        return true;

    }

    /*
     * (non-Javadoc)
     * @see com.zallador.security.jaas.login.SagAbstractLoginModule#logout()
     */
    @Override
    public boolean logout() throws LoginException {
        if (logger.isDebugEnabled()) {
            logger.debug("Logging out");
        }
        // Only this module's own fields are reset; the method returns true even when nothing had
        // been set.
        webssoCredentialDto = null;

        if (webSsoConfigContext != null) {
            webSsoConfigContext.destroy();
        }
        webSsoConfigContext = null;

        return true;
    }

    /* see com.zallador.security.jaas.login.SagAbstractLoginModule#initConfiguration() */
    @SuppressWarnings("boxing")
    @Override
    protected void initConfiguration() {
        // Each claim option replaces its default only when present, so an absent option keeps the
        // default attribute name.
        if (options.get(OPTION_USER_PRINCIPAL_NAME_CLAIM) != null) {
            userPrincipalNameClaim = (String) options.get(OPTION_USER_PRINCIPAL_NAME_CLAIM);
        }
        if (options.get(OPTION_ROLE_PRINCIPAL_CLAIM) != null) {
            rolePrincipalClaim = (String) options.get(OPTION_ROLE_PRINCIPAL_CLAIM);
        }
        if (options.get(OPTION_GROUP_PRINCIPAL_CLAIM) != null) {
            groupPrincipalClaim = (String) options.get(OPTION_GROUP_PRINCIPAL_CLAIM);
        }

        // Only the string "false", in any case, turns overwriting off; an absent option or any
        // other value leaves it true.
        if("false".equalsIgnoreCase((String) options.get(OVERWRITE_USERNAME))){
            overwriteUserName = false;
        }

        String webssoConfigUrl = (String) options.get(OPTION_WEBSSO_CONFIG_URL);
        String webssoConfigPid = (String) options.get(OPTION_WEBSSO_CONFIG_PID);

        // When both options are set, the PID wins and the URL option is ignored.
        if (webssoConfigPid != null) { // Config using configuration PID
            try {

                WebSsoContextProvider provider = new DynamicConfigWebSsoContextProvider(webssoConfigPid);

                // The provider may return null; init is then skipped, the field stays null and
                // authenticate returns false for every login.
                webSsoConfigContext = provider.getWebSsoConfigContext();

                if (webSsoConfigContext != null) {
                    // If init throws, the field is already assigned, so authenticate relies on
                    // isInitialized to reject a half-built context; the exception is only logged,
                    // never rethrown.
                    webSsoConfigContext.init();
                }

            } catch (SamlSsoConfigException e) {
                logger.error("SINSOE0000", e);
            }
        } else if (webssoConfigUrl != null) { //Config using configuration a URL or a file.
            URL url = null;

            try { // First, check if it is a valid URL
                url = new URL(webssoConfigUrl);

            } catch (MalformedURLException e1) { // Second, check if it is a file

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("initConfiguration: webssoConfigUrl: '%s' is not valid URL, try to use it as a file", webssoConfigUrl));
                }

                try {
                    url = new File(webssoConfigUrl).toURI().toURL();
                } catch (MalformedURLException e2) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("initConfiguration: webssoConfigUrl: '%s' cannot be used as a file", webssoConfigUrl));

                    }
                }
            }

            // url is null here only when both the URL parse and the file conversion failed.
            try {
                WebSsoContextProvider provider = new UrlWebSsoContextProvider(url);

                webSsoConfigContext = provider.getWebSsoConfigContext();

                if (webSsoConfigContext != null) {
                    webSsoConfigContext.init();
                }

            } catch (SamlSsoConfigException e2) {
                logger.error("SINSOE0001", e2);
            }
        } else {
            // With no context built, authenticate returns false for every login.
            if (logger.isDebugEnabled()) {
                logger.debug("initConfiguration: neither webssoConfigUrl nor webssoConfigPid option is present.");
            }
        }
    }

    /**
     * Returns false, so this module takes no part in the login, when the context is missing or
     * uninitialized or the credentials carry no servlet request. Otherwise it processes the SSO
     * response and returns true. SAML and runtime failures are wrapped in LoginException, and only
     * the original exception's message is kept in the new one.
     */
    @Override
    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        if (webSsoConfigContext == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("authenticate: WebSsoConfigContext is empty. LoginModule returns FALSE.");
            }
            return false;
        }

        if (!webSsoConfigContext.isInitialized()) {
            if (logger.isDebugEnabled()) {
                logger.debug("authenticate: WebSsoConfigContext is not initialized. LoginModule returns FALSE.");
            }
            return false;
        }

        HttpServletRequest servletRequest = (HttpServletRequest) userCreds.getServletRequest();

        if (servletRequest == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("authenticate: Servlet Request is missing. LoginModule returns FALSE.");
            }
            return false;
        }

        try {
            WebSsoProfileConsumer consumer = webSsoConfigContext.createWebSsoProfileConsumer();

            // The DTO is kept in the field so that commit can read the response attributes later.
            webssoCredentialDto = consumer.proccessSsoResponse(servletRequest);
            NameID nameId = webssoCredentialDto.getNameId();
            //use name id as user principal by default
            String nameIdValue = null;
            if (nameId != null) {
                // The conditional yields nameId.getValue() in both branches, so nameIdValue is
                // simply that value or null.
                nameIdValue = nameId.getValue() != null ? nameId.getValue() : null;
            }
            //if the upn attribute is set up in the response, try to get its value
            String upn = webssoCredentialDto.getAttrValueAsString(userPrincipalNameClaim);
            if(nameIdValue == null && upn == null){
                //do nothing
            }else{
                // Even when both values exist, nothing is written unless the overwrite_username
                // option allowed it.
                if (overwriteUserName){
                    if(null !=nameIdValue ){
                        userCreds.setUserName(nameIdValue);
                        if(logger.isDebugEnabled())logger.debug("set user name from NameID");
                    }
                    else{
                        userCreds.setUserName(upn);
                        if(logger.isDebugEnabled())logger.debug("Set user name from UPN attribute name: "+userPrincipalNameClaim);

                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("authenticate: Username in SagCredential is changed with username = "
                                + ((nameIdValue != null) ? nameIdValue : upn));
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("authenticate: Username in SagCredential is not changed.");
                    }
                }
            }


            return true;
        } catch (RuntimeException e) {
            // Any unchecked exception raised anywhere in the try block lands here, including one
            // from response processing or the user name update. The cause appears only in the
            // debug log.
            if (logger.isDebugEnabled()) {
                logger.debug("Exception occurred while creating Web SSO profile", e);
            }
            throw new LoginException("Exception occurred while creating Web SSO profile. Reason: " + e.getMessage());

        } catch (SamlSsoException e) {
            // Raised by response processing; handled the same way as the runtime case, with only
            // the message kept.
            if (logger.isDebugEnabled()) {
                logger.debug("Exception occurred while processing SSO response", e);
            }
            throw new LoginException("Exception occurred while processing SSO response. Reason: " + e.getMessage());
        }

    }

    /**
     * Runs super.commit first, then adds role and group principals drawn from the stored DTO. It
     * then marks user principals and destroys the context. It returns false when authenticate
     * never stored a response.
     */
    @Override
    public boolean commit() throws LoginException {
        if (logger.isDebugEnabled()) {
            logger.debug("enter commit()");
        }

        // The superclass result is ignored, and this call runs before the DTO check, so it happens
        // even when this method then returns false.
        super.commit();

        if (webssoCredentialDto == null) {
            if (webSsoConfigContext != null) {
                webSsoConfigContext.destroy();
            }
            webSsoConfigContext = null;
            return false;
        }

        List<Attribute> attributes = webssoCredentialDto.getAttributes();
        // Each attribute is matched by exact name against the two claims, and names matching
        // neither are skipped. For a role attribute with values "admin" and "", only a role
        // principal named "admin" is added, because null and empty values are skipped. If the same
        // name is configured for both claims, the else-if gives it to roles only.
        for (Attribute attribute : attributes) {
            if (logger.isDebugEnabled()) {
                logger.debug("Processing attribute: " + attribute.getName() + " values: " + attribute.getAttributeValues());
            }
            if (rolePrincipalClaim.equals(attribute.getName())) {
                List<XMLObject> attributeValues = attribute.getAttributeValues();
                for (XMLObject attrValue : attributeValues) {
                    String value = getAttributeValueAsString(attrValue);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing attribute: " + attribute.getName() + " value: " + value);
                    }

                    if (value == null || value.isEmpty()) {
                        continue;
                    }

                    SagRolePrincipal rolePrincipal = new SagRolePrincipal();
                    rolePrincipal.setName(value);
                    subject.getPrincipals().add(rolePrincipal);
                }
            } else if (groupPrincipalClaim.equals(attribute.getName())) {
                List<XMLObject> attributeValues = attribute.getAttributeValues();
                for (XMLObject attrValue : attributeValues) {
                    // Same filtering as the role branch, except that the debug line is written
                    // only for values that are kept.
                    String value = getAttributeValueAsString(attrValue);
                    if (value == null || value.isEmpty()) {
                        continue;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing attribute: " + attribute.getName() + " value: " + value);
                    }

                    SagGroupPrincipal groupPrincipal = new SagGroupPrincipal();
                    groupPrincipal.setName(value);
                    subject.getPrincipals().add(groupPrincipal);
                }
            }
        }

        //mark  user principal
        SagUserPrincipal[] theUserPrincipals = SINUtils.getSagUserPrincipals(subject);
        // A principal is marked only when it has no authenticationLoginModule property yet and
        // both overwrite_username and create_user_principal allow it. A value set by another
        // module is never replaced.
        for (SagUserPrincipal currentPrincipal : theUserPrincipals) {
            if (  null == currentPrincipal.getPropertyAttribute("authenticationLoginModule")
            		&& overwriteUserName
            		&& isSetToCreateUserPrincipal()) {
                currentPrincipal.setProperty("authenticationLoginModule", SamlWebSsoLoginModule.class.getSimpleName());
            }
        }

        // The context was built by initConfiguration for this login only; release it (its
        // metadata providers hold timer threads) now that the login is done.
        if (webSsoConfigContext != null) {
            webSsoConfigContext.destroy();
        }
        webSsoConfigContext = null;

        if (logger.isDebugEnabled()) {
            logger.debug("leave commit()");
        }

        return true;
    }

    /**
     *
     * @return create_user_principal configured in jaas file
     */
    private boolean isSetToCreateUserPrincipal() {
        // Only the string "true", in any case, gives true; an absent option or any other value
        // gives false.
        if (options.get("create_user_principal") != null) {
            return "true".equalsIgnoreCase((String) options.get("create_user_principal")) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * A value typed xs:string yields its string. A value with no schema type, or typed as XSAny's
     * type, is cast to XSAny and yields its text content. Any other type, such as an integer,
     * yields null, which commit then skips.
     */
    private static String getAttributeValueAsString(XMLObject attrValue) {
        String value = null;

        QName schemaType = attrValue.getSchemaType();
        if (schemaType != null && !XSAny.TYPE_NAME.equals(schemaType)) {
            if (XSString.TYPE_NAME.equals(schemaType)) {
                XSString attrValueStr = (XSString) attrValue;
                value = attrValueStr.getValue();

            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unexpected attribute type" + schemaType);
                }
            }
        } else {
            XSAny attrValueAny = (XSAny) attrValue;
            value = attrValueAny.getTextContent();
        }

        return value;
    }
}
