package com.zallador.security.saml2.websso.impl;

import org.springframework.security.saml.context.SAMLContextProviderImpl;

/**
 * The SAML context provider of the web SSO configuration.
 */
public class CustomSamlContextProvider extends SAMLContextProviderImpl {
}
