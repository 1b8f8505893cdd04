/*
 * Starts SAML Web SSO for a servlet application as a login filter. init finds a
 * WebSsoContextProvider, either by loading the class named in an init parameter or by wrapping a
 * configuration URL, then gets the WebSsoConfigContext from it and initializes it if needed. The
 * context is kept in one field that challenge and destroy read, so init must succeed before either
 * runs. challenge records the requested URI, picks a PAOS profile for ECP clients when the context
 * allows it and the default profile otherwise, and sends the SSO request. Requests are wrapped in
 * SamlWebSsoRequestWrapper, so SAMLResponse or SAMLart parameters count as credentials.
 */
package com.zallador.security.saml2.filter;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.SamlSsoException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;
import com.zallador.security.saml2.websso.WebSsoOptionsDto;
import com.zallador.security.saml2.websso.WebSsoProfile;
import com.zallador.security.saml2.websso.provider.UrlWebSsoContextProvider;
import com.zallador.security.saml2.websso.provider.WebSsoContextProvider;
import com.zallador.security.web.filter.RedirectingLoginFilter;
import com.zallador.security.web.filter.RequestWrapper;
import com.zallador.security.web.filter.ResponseWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.util.SAMLUtil;

/**
 * Enables SSO with external SAML identity providers (IDP). This login filter initiates the first steps of SAML Web SSO process using the Web SSO configuration context obtained
 * either from the provider class given via the <code>webssoContextProviderClass</code> filter init parameter or from the URL given via the <code>webssoConfigUrl</code> filter init
 * parameter.
 * 
 * @see SamlWebSsoRequestWrapper
 * 
 */
public class SamlWebSsoLoginFilter extends RedirectingLoginFilter {

    private static Logger log = LoggerFactory.getLogger(SamlWebSsoLoginFilter.class);

    /**
     * Filter configuration initialization parameter name to specify the Web SSO configuration URL.
     */
    public static final String WEBSSO_CONFIG_URL = "webssoConfigUrl";

    /**
     * Init parameter naming a WebSsoContextProvider implementation; when both it and
     * WEBSSO_CONFIG_URL are set, this one wins and the URL is ignored.
     */
    public static final String WEBSSO_CONTEXT_PROVIDER_CLASS = "webssoContextProviderClass";

    /**
     * Set once in init and shared by every later challenge and destroy call.
     */
    private WebSsoConfigContext webSsoConfigContext;

    public SamlWebSsoLoginFilter() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.security.web.filter.RedirectingLoginFilter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        String webssoConfiUrl = filterConfig.getInitParameter(WEBSSO_CONFIG_URL);
        String webssoContextProviderClass = filterConfig.getInitParameter(WEBSSO_CONTEXT_PROVIDER_CLASS);
        ServletContext servletContext = filterConfig.getServletContext();
        WebSsoContextProvider webSsoContextProvider = null;

        if (webssoContextProviderClass != null) {
            log.debug("Creating webSSO context provider using provider class name: '{}'", webssoContextProviderClass);
            webSsoContextProvider = createWebSsoProvider(webssoContextProviderClass, filterConfig);

        } else if (webssoConfiUrl != null) {

            log.debug("Creating webSSO context provider using configuration url: '{}'", webssoConfiUrl);
            URL configUrl = null;

            // ServletContext.getResource needs a path starting with "/" and throws
            // MalformedURLException otherwise, so an absolute URL lands in this catch and leaves
            // configUrl null.
            try {
                // try to load the resource as a servlet resource path: /mypath/webssoconfig.xml
                configUrl = servletContext.getResource(webssoConfiUrl);
            } catch (MalformedURLException e) {
                log.debug(e.getMessage());
            }

            if (configUrl == null) {
                // if that failed, try to load it as an absolute URL, like: http://example.com/mypath/webssoconfig.xml
                log.debug("Cannot interpret the value of the 'webssoConfigUrl' init parameter ('{}') as a servlet resource path, assuming it is an URL instead", webssoConfiUrl);
                try {
                    configUrl = new URL(webssoConfiUrl);
                } catch (MalformedURLException e) {
                    log.debug(e.getMessage());
                    throw new ServletException(String.format("The 'webssoConfigUrl' init parameter does not specify a valid URL: '%s'", webssoConfiUrl));
                }
            }

            if (configUrl != null) {
                webSsoContextProvider = new UrlWebSsoContextProvider(configUrl);
            }

        } else {
            // Without either parameter no provider can be built, so the filter refuses to start.
            throw new ServletException("Neither 'webssoContextProviderClass' nor 'webssoConfigUrl' init parameters are configured, cannot initialize Web SSO configuration");
        }

        try {
            // The provider is non-null here: createWebSsoProvider either returns an instance or
            // throws, and the URL branch throws unless configUrl is set.
            this.webSsoConfigContext = webSsoContextProvider.getWebSsoConfigContext();

            // A provider may return a context that is already initialized, so init is called only
            // when isInitialized reports false.
            if (!webSsoConfigContext.isInitialized()) {
                webSsoConfigContext.init();
            }

        } catch (SamlSsoConfigException e) {
            throw new ServletException("Error getting/initializing WebSsoConfigContext", e);
        }
    }

    @Override
    protected void challenge(RequestWrapper request, ResponseWrapper response, FilterChain chain) throws ServletException, IOException {

        // store the original target URL request
        try {

            // Stored before the SSO request goes out; the catch below discards it again, so a
            // failed attempt leaves no target behind.
            request.storeAsTargetUri(request.getRequestURI());

            WebSsoConfigContext webssoCfgContext = getWebSsoConfigContext();
            WebSsoProfile webSsoProfile;
            // Both conditions must hold: an ECP request is served over the PAOS binding only if
            // the context enables the ECP profile; otherwise it gets the default profile like any
            // browser request.
            if (SAMLUtil.isECPRequest(request.getHttpRequest()) && webssoCfgContext.isEcpProfileEnabled()) {
                webSsoProfile = webssoCfgContext.createWebSsoProfile(WebSsoOptionsDto.newInstance("urn:oasis:names:tc:SAML:2.0:bindings:PAOS"));
            } else {
                webSsoProfile = webssoCfgContext.createWebSsoProfile();
            }

            log.debug("Sending SSO request using communication profile: '{}' and protocol binding: '{}'", webSsoProfile.getProfileId(), webSsoProfile.getProtocolBinding());

            // The profile writes onto the unwrapped servlet request and response.
            webSsoProfile.sendSsoRequest(request.getHttpRequest(), response.getHttpResponse());

        } catch (SamlSsoException e) {
            // Undoes the storeAsTargetUri call above before the error reaches the container.
            request.discardTargetUri();
            throw new ServletException("Cannot send Web SSO request", e);
        }

    }

    @Override
    protected ResponseWrapper createResponseWrapper(HttpServletResponse response) {
        return new ResponseWrapper(response);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.security.web.filter.RedirectingLoginFilter#createCallbackHandler(com.zallador.security.web.filter.RequestWrapper)
     */
    @Override
    protected CallbackHandler createCallbackHandler(RequestWrapper requestWrapper) {
        // The credentials carry the unwrapped HTTP request, so the SAML response parameters in it
        // can be read by the login that uses this handler.
        SagCredentials sagCredentials = new SagCredentials();
        sagCredentials.setServletRequest(requestWrapper.getHttpRequest());
        return new SagCallbackHandler(sagCredentials);
    }

    /**
     * @return the webSsoConfigContext
     */
    public WebSsoConfigContext getWebSsoConfigContext() {
        return webSsoConfigContext;
    }

    /**
     * Loads the class by name, requires it to implement WebSsoContextProvider and have an
     * accessible no-argument constructor, then gives the instance the servlet context and all
     * filter init parameters.
     */
    protected WebSsoContextProvider createWebSsoProvider(String webssoContextProviderClass, FilterConfig config) throws ServletException {
        WebSsoContextProvider provider = null;
        try {
            Class<?> clazz = Class.forName(webssoContextProviderClass);
            // A class that loads but does not implement the interface is rejected before any
            // instance is created.
            if (WebSsoContextProvider.class.isAssignableFrom(clazz)) {
                provider = (WebSsoContextProvider) clazz.newInstance();
                provider.setServletContext(config.getServletContext());
                @SuppressWarnings("unchecked")
                Enumeration<String> initParameterNames = config.getInitParameterNames();
                Map<String, String> params = new HashMap<>();
                // Copies every init parameter, including webssoContextProviderClass and
                // webssoConfigUrl themselves.
                while (initParameterNames.hasMoreElements()) {
                    String paramaName = initParameterNames.nextElement();
                    params.put(paramaName, config.getInitParameter(paramaName));
                }
                provider.setParameters(params);

            } else {
                throw new ServletException(String.format("The '%s' context provider class configured via '%s' init parameter does not derive from the '%s", webssoContextProviderClass,
                        WEBSSO_CONTEXT_PROVIDER_CLASS, WebSsoContextProvider.class));
            }
        } catch (ClassNotFoundException e) {
            // This catch must precede the ReflectiveOperationException one because
            // ClassNotFoundException is a subclass of it; the ServletException thrown for a wrong
            // type is neither, so it passes through unchanged.
            throw new ServletException(
                    String.format("Class name configured via '%s' init parameter cannot be found: '%s'", WEBSSO_CONTEXT_PROVIDER_CLASS, webssoContextProviderClass));
        } catch (ReflectiveOperationException e) {
            // Covers instantiation and access failures from newInstance, such as an abstract class
            // or a private constructor.
            throw new ServletException(e);
        }
        return provider;

    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases the context obtained in init once the base filter has been destroyed.
        getWebSsoConfigContext().destroy();
    }

    @Override
    protected RequestWrapper createRequestWrapper(HttpServletRequest request) {
        // The SAML wrapper reports auth type SAML_SSO and treats a request carrying SAMLResponse
        // or SAMLart as one with credentials.
        return new SamlWebSsoRequestWrapper(request);
    }

}
