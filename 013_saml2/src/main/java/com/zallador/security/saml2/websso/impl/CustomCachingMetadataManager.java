package com.zallador.security.saml2.websso.impl;

import java.util.List;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.security.saml.metadata.CachingMetadataManager;

/**
 * The metadata manager of the web SSO configuration, holding the IDP and SP providers.
 */
public class CustomCachingMetadataManager extends CachingMetadataManager {

    public CustomCachingMetadataManager(List<MetadataProvider> providers) throws MetadataProviderException {
        super(providers);
    }
}
