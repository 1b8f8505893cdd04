/*
 * Static factory for WebSsoConfigContext, returning a WebSsoConfigContextImpl that is either empty
 * or built from a configuration map.
 */
package com.zallador.security.saml2.websso;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.impl.SamlBootstrap;
import com.zallador.security.saml2.websso.impl.WebSsoConfigContextImpl;

import java.util.Map;

public final class WebSsoConfigContextFactory {

    static {
        // Runs once when the class loads, so the SAML engine is set up before any context can be
        // created; wrapping the checked exception makes class initialization fail with
        // ExceptionInInitializerError.
        try {
            SamlBootstrap.initSamlEngine();
        } catch (SamlSsoConfigException e) {
            throw new RuntimeException(e);
        }
    }

    private WebSsoConfigContextFactory() {
    }

    public static WebSsoConfigContext createWebSsoConfigContext() {
        return new WebSsoConfigContextImpl();
    }

    public static WebSsoConfigContext createWebSsoConfigContext(Map<String, Object> configuration) {
        return new WebSsoConfigContextImpl(configuration);
    }

}
