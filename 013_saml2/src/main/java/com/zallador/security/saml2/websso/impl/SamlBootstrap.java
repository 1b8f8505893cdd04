/*
 * Runs the OpenSAML and Spring SAML bootstrap at most once successfully per class loader, then
 * keeps and exposes the global security configuration. initSamlEngine is synchronized and guarded
 * by a static flag, so later calls do nothing once a run has succeeded. If a run throws, the flag
 * stays false and the next call tries again. getSecurityConfiguration returns null until
 * initSamlEngine has completed, so callers must initialize first.
 */
package com.zallador.security.saml2.websso.impl;

import com.zallador.security.saml2.SamlSsoConfigException;

import java.util.Collection;

import org.opensaml.Configuration;
import org.opensaml.xml.security.SecurityConfiguration;
import org.opensaml.xml.security.keyinfo.NamedKeyInfoGeneratorManager;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.security.saml.SAMLBootstrap;

/**
 * Bootstrap class that will initialize Saml2 engine
 */
public final class SamlBootstrap 
{
    private static Logger             log                      = LoggerFactory.getLogger(SamlBootstrap.class);

    /**
     * Set to true only at the end of a successful run, which makes later calls to initSamlEngine
     * return at once.
     */
    private static boolean            isSamlEngineInitialized  = false;
    /**
     * Filled from the library's global configuration during initialization and handed out by
     * getSecurityConfiguration.
     */
    private static SecurityConfiguration securityConfiguration = null;


    /**
     * Method to initialize Saml engine
     * 
     * @throws SamlSsoConfigException
     */
    public static synchronized void initSamlEngine() throws SamlSsoConfigException 
    {

        if (!isSamlEngineInitialized) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("Initializing Saml2 engine...");
            }

            try 
            {
                final SAMLBootstrap samlBootstrap = new SAMLBootstrap();
                // The Spring SAML bootstrap is called directly, outside any Spring context, with a
                // null bean factory argument.
                samlBootstrap.postProcessBeanFactory(null);

                securityConfiguration = Configuration.getGlobalSecurityConfiguration();

                final NamedKeyInfoGeneratorManager namedKeyInfoGeneratorManager = securityConfiguration
                                                                                                .getKeyInfoGeneratorManager();
                final Collection<String> managerNames = namedKeyInfoGeneratorManager
                                                                                    .getManagerNames();
                // A factory is registered only when no named managers exist yet. The X509
                // generator then emits both the entity certificate and its chain under the name
                // "MetadataKeyInfoGenerator".
                if (managerNames.isEmpty()) 
                {
                    final X509KeyInfoGeneratorFactory kig = new X509KeyInfoGeneratorFactory();
                    kig.setEmitEntityCertificate(true);
                    kig.setEmitEntityCertificateChain(true);
                    namedKeyInfoGeneratorManager.registerFactory("MetadataKeyInfoGenerator", kig);
                }

                // The flag is set only after every step has passed, so a BeansException leaves the
                // engine ready to be retried.
                isSamlEngineInitialized = true;

                if (log.isDebugEnabled()) 
                {
                    log.debug("Saml2 engine initialization completed");
                }
            } 
            catch (final BeansException e) 
            {
                log.error("SINSOE0002", e);
                // The failure is logged and rethrown as the module's checked configuration
                // exception.
                throw new SamlSsoConfigException(e);
            }
        }
    }

    /**
     * @return The singleton SecurityConfiguration
     */
    public static final SecurityConfiguration getSecurityConfiguration() 
    {
        return securityConfiguration;
    }
}
