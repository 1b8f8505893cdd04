/*
 * Turns an incoming SAML Web SSO response into the toolkit's own credential DTO by delegating
 * decoding and validation to the Spring SAML stack. The context provider builds a local message
 * context, the processor reads the inbound message into it, and the inner comparator picks the
 * matching assertion consumer endpoint. The wrapped consumer then checks the response, and its
 * credential fields are copied into a WebSsoCredentialDto. The setters for the context provider
 * and processor must be called before proccessSsoResponse, which dereferences both without a null
 * check. Metadata failures surface as SamlSsoConfigException; the other caught SAML failures
 * surface as SamlSsoProfileException.
 */
package com.zallador.security.saml2.websso.impl;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.SamlSsoException;
import com.zallador.security.saml2.profile.SamlSsoProfileException;
import com.zallador.security.saml2.websso.WebSsoCredentialDto;
import com.zallador.security.saml2.websso.WebSsoProfileConsumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.common.SAMLException;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLContextProvider;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.util.DefaultURLComparator;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.AbstractProfileBase;
import org.springframework.security.saml.websso.WebSSOProfileConsumer;

/**
 * Adaptation of the spring class to SAGSecurityToolkit profile. For internal use only
 */
public class WebSsoProfileConsumerImpl implements WebSsoProfileConsumer {

    /**
     * Builds the local message context for each response; assigned only through
     * setContextProvider.
     */
    private SAMLContextProvider contextProvider;

    private SAMLProcessor processor;

    private WebSSOProfileConsumer webSSOProfileConsumer;

    /**
     * When null, endpoint matching falls back to the default URL comparison in
     * BackwardCompatibleURLComparator.
     */
    private String profileUrl;

    /**
     * Stays null until the package-private setter is called, since no constructor assigns it.
     */
    private String protocolBinding;

    public WebSsoProfileConsumerImpl(WebSSOProfileConsumer webSSOProfileConsumer, String profileUrl) {
        super();
        this.webSSOProfileConsumer = webSSOProfileConsumer;
        this.profileUrl = profileUrl;

    }

    public WebSsoProfileConsumerImpl(WebSSOProfileConsumer webSSOProfileConsumer) {
        // A null profile URL makes the endpoint comparator use DefaultURLComparator's own
        // matching.
        this(webSSOProfileConsumer, null);

    }

    @Override
    public WebSsoCredentialDto proccessSsoResponse(HttpServletRequest request, HttpServletResponse response)
            throws SamlSsoException {

        try {
            // Initialize local context (population of Issuer)
            SAMLMessageContext context = contextProvider.getLocalEntity(request, response);
            // Fills the context with the inbound message, binding and transport, which the
            // endpoint lookup below reads, so this call has to come first.
            processor.retrieveMessage(context);

            // Verifying the context
            context.setCommunicationProfileId(getProfileId());

            // Determining identity of the service provider based on current endpoint
            context.setLocalEntityEndpoint(SAMLUtil.getEndpoint(context.getLocalEntityRoleMetadata().getEndpoints(
                    AssertionConsumerService.DEFAULT_ELEMENT_NAME), context.getInboundSAMLBinding(), context
                    .getInboundMessageTransport(), new BackwardCompatibleURLComparator()));

            // The delegate validates the response against the context prepared above and throws
            // the checked exceptions mapped in the catch blocks.
            SAMLCredential credential = webSSOProfileConsumer.processAuthenticationResponse(context);

            WebSsoCredentialDto credentialDto = new WebSsoCredentialDto();
            credentialDto.setNameId(credential.getNameID());
            credentialDto.setAssertion(credential.getAuthenticationAssertion());
            credentialDto.setLocalEntityId(credential.getLocalEntityID());
            credentialDto.setRemoteEntityId(credential.getRemoteEntityID());
            credentialDto.setAttributes(credential.getAttributes());
            credentialDto.setAdditionalData(credential.getAdditionalData());
            credentialDto.setRelayState(credential.getRelayState());

            return credentialDto;
        } catch (SAMLException e) {
            // Each catch wraps the cause; only MetadataProviderException is reported as a
            // configuration error.
            throw new SamlSsoProfileException("Incoming SAML message is invalid", e);
        } catch (MetadataProviderException e) {
            throw new SamlSsoConfigException("Error determining metadata contracts", e);
        } catch (MessageDecodingException e) {
            throw new SamlSsoProfileException("Error decoding incoming SAML message", e);
        } catch (org.opensaml.xml.security.SecurityException e) {
            throw new SamlSsoProfileException( "Incoming SAML message is invalid", e);
        } catch (DecryptionException e) {
            throw new SamlSsoProfileException("Error decrypting SAML message", e);
        } catch (ValidationException e) {
            throw new SamlSsoProfileException("Error validating SAML message signature", e);

        }

    }

    @Override
    public WebSsoCredentialDto proccessSsoResponse(HttpServletRequest request) throws SamlSsoException {
        // The context provider is handed a null response object.
        return proccessSsoResponse(request, null);
    }

    public void setProcessor(SAMLProcessor processor) {
        this.processor = processor;
    }

    public void setContextProvider(SAMLContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public String getProfileUrl() {
        return this.profileUrl;
    }

    @Override
    public String getProtocolBinding() {

        return protocolBinding;
    }

    void setProtocolBinding(String protocolBinding) {
        this.protocolBinding = protocolBinding;
    }

    @Override
    public String getProfileId() {
        // Unlike the two setters below, this casts without an instanceof check, so it needs the
        // delegate to extend AbstractProfileBase.
        return ((AbstractProfileBase) webSSOProfileConsumer).getProfileIdentifier();
    }

    @Override
    public void setMaxDiffTime(int maxDiffTime) {
        // Delegates that are not AbstractProfileBase keep their own skew setting, and the value is
        // dropped without notice.
        if (webSSOProfileConsumer instanceof AbstractProfileBase)
            ((AbstractProfileBase) webSSOProfileConsumer).setResponseSkew(maxDiffTime);

    }

    @Override
    public void setMaxAssertionTime(int maxAssertionTime) {
        if (webSSOProfileConsumer instanceof AbstractProfileBase)
            ((AbstractProfileBase) webSSOProfileConsumer).setMaxAssertionTime(maxAssertionTime);
    }

    /**
     * Performs match of two endpoint urls <br>
     * Condition: two endpoints match if the actual url contains the configured profile url (e.g. "saml2/sso/web")
     */
    private class BackwardCompatibleURLComparator extends DefaultURLComparator {

        public BackwardCompatibleURLComparator() {
            super();
        }

        /**
         * Method checks whether actual url contains profileUrl (e.g. "saml2/sso/web")
         * 
         * @see org.springframework.security.saml.util.DefaultURLComparator#compare(java.lang.String, java.lang.String)
         */
        @Override
        public boolean compare(String actualUrl, String profileUrl2) {
            // When a profile URL is configured, the second argument is ignored; for example, with
            // "saml2/sso/web" configured, an actual URL ending in "/app/saml2/sso/web" matches and
            // "/app/saml2/sso/other" does not.
            String configuredUrl = WebSsoProfileConsumerImpl.this.profileUrl;
            if (configuredUrl == null)
                return super.compare(actualUrl, profileUrl2);
            return actualUrl.contains(configuredUrl);
        }
    }

}
