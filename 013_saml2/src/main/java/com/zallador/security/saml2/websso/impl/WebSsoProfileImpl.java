/*
 * Starts a service-provider-initiated Web SSO flow by building a message context for the local and
 * peer entities and handing it to the wrapped Spring SAML profile, which sends the authentication
 * request. Before sending, it looks up the assertion consumer service for the requested index in
 * the local SP metadata. It also copies the toolkit options DTO into Spring's
 * WebSSOProfileOptions. The context provider must be set before any request is sent. Metadata
 * problems become SamlSsoConfigException, and other caught failures become
 * SamlSsoProfileException.
 */
package com.zallador.security.saml2.websso.impl;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.SamlSsoException;
import com.zallador.security.saml2.profile.SamlSsoProfileException;
import com.zallador.security.saml2.websso.WebSsoOptionsDto;
import com.zallador.security.saml2.websso.WebSsoProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.SAMLException;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.AbstractProfileBase;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileOptions;

public final class WebSsoProfileImpl implements WebSsoProfile {

    protected final static Logger logger = LoggerFactory.getLogger(WebSsoProfileImpl.class);

    private WebSSOProfile webSSOprofile;

    private SAMLContextProvider contextProvider;

    /**
     * Used by the two-argument sendSsoRequest, which passes a clone so the stored defaults are not
     * the object handed on.
     */
    private WebSsoOptionsDto defaultOptions;

    private String protocolBinding;

    public WebSsoProfileImpl(WebSSOProfile webSSOprofile, WebSsoOptionsDto defaultOptions) {
        super();
        this.webSSOprofile = webSSOprofile;
        this.defaultOptions = defaultOptions;
    }

    @Override
    public void sendSsoRequest(HttpServletRequest request, HttpServletResponse response, WebSsoOptionsDto options)
            throws SamlSsoException {
        try {
            // Requires the context provider to have been set, and needs the peer identity provider
            // to resolve from the request.
            SAMLMessageContext context = contextProvider.getLocalAndPeerEntity(request, response);
            // Casts the local role metadata to an SP descriptor, and any failure of this lookup
            // ends the request through the catch blocks.
            SAMLUtil.getConsumerService((SPSSODescriptor) context.getLocalEntityRoleMetadata(),
                    options.getAssertionConsumerIndex());

            webSSOprofile.sendAuthenticationRequest(context, convertOptions(options));
        } catch (SAMLException e1) {
            // Each failure is logged at debug level and rethrown wrapped.
            logger.debug("Error while initiating SSO flow", e1);
            throw new SamlSsoProfileException(e1);
        } catch (MetadataProviderException e1) {
            logger.debug("Error while initiating SSO flow", e1);
            throw new SamlSsoConfigException(e1);
        } catch (MessageEncodingException e1) {
            logger.debug("Error while initiating SSO flow", e1);
            throw new SamlSsoProfileException(e1);
        }
    }

    @Override
    public void sendSsoRequest(HttpServletRequest request, HttpServletResponse response) throws SamlSsoException {
        sendSsoRequest(request, response, defaultOptions.clone());
    }

    private static WebSSOProfileOptions convertOptions(WebSsoOptionsDto optionsDto) {
        WebSSOProfileOptions options = new WebSSOProfileOptions();
        // Copies only the properties whose names and types match on both beans; every other
        // property keeps WebSSOProfileOptions' default.
        BeanUtils.copyProperties(optionsDto, options);
        return options;

    }

    public void setDefaultOptions(WebSsoOptionsDto defaultOptions) {
        this.defaultOptions = defaultOptions;
    }

    public void setWebSSOprofile(WebSSOProfile webSSOprofile) {
        this.webSSOprofile = webSSOprofile;
    }

    public void setContextProvider(SAMLContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public String getProfileId() {
        // The cast needs the wrapped profile to extend AbstractProfileBase.
        return ((AbstractProfileBase) webSSOprofile).getProfileIdentifier();
    }

    @Override
    public String getProtocolBinding() {
        return protocolBinding;
    }

    /**
     * Package-private, so only code in this package can set the binding, which is otherwise null.
     */
    void setProtocolBinding(String protocolBinding) {
        this.protocolBinding = protocolBinding;
    }
}
