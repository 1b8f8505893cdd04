/*
 * Resolves a SAML 1 artifact into a subject name by posting an artifact resolution request over
 * SOAP to the given endpoint. resolveArtifact bootstraps the library, decodes the Base64 artifact
 * to get the assertion handle for the request ID, builds the Request with
 * buildSAML1ArtifactResolve, wraps it with buildSOAP11Envelope and sends it synchronously. From
 * the reply it takes the last SAML Response in the body, keeps that Response's first assertion in
 * an instance field read through getAssertion, and returns the first name identifier found in that
 * assertion's authentication statements.
 */
package com.zallador.security.saml;

import com.zallador.security.identity.util.SAMLBootstrap;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml1.binding.artifact.SAML1ArtifactBuilderFactory;
import org.opensaml.saml1.binding.artifact.SAML1ArtifactType0001;
import org.opensaml.saml1.core.Assertion;
import org.opensaml.saml1.core.AssertionArtifact;
import org.opensaml.saml1.core.AuthenticationStatement;
import org.opensaml.saml1.core.NameIdentifier;
import org.opensaml.saml1.core.Request;
import org.opensaml.saml1.core.Response;
import org.opensaml.saml1.core.Subject;
import org.opensaml.ws.soap.client.BasicSOAPMessageContext;
import org.opensaml.ws.soap.client.http.HttpClientBuilder;
import org.opensaml.ws.soap.client.http.HttpSOAPClient;
import org.opensaml.ws.soap.client.http.HttpSOAPRequestParameters;
import org.opensaml.ws.soap.common.SOAPException;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.util.XMLHelper;

public class SamlArtifactResolver {

    private static Logger logger = LogMgr.getInstance().getLogger(SamlArtifactResolver.class);

    /**
     * Set only when a response carries at least one assertion; calls that return before that point
     * leave the value from an earlier call in place.
     */
    private Assertion assertion;

    public String resolveArtifact(String samlArtifact, String samlEndPoint)
        throws SagGeneralSecurityException {

        String msg = "enter resolveArtifact: saml artifacts = "+samlArtifact+" , saml endpoint = "+samlEndPoint;

        if ( logger.isDebugEnabled() ) {
            logger.debug(msg);
        }

        // Initialize the library
        try {
            // Must run before the helper methods, because they look up builders in the global
            // configuration that bootstrapping fills; a configuration failure is rethrown as
            // SAML_ERROR.
            SAMLBootstrap.bootstrap();
        }
        catch( ConfigurationException e ) {
            logger.error("SINSSE0017");
            throw new SagGeneralSecurityException(SagGeneralSecurityException.SAML_ERROR, "Error initializing SAML library ",e);
        }

        // Create a basic ParserPool object to be used to parse the inbound
        // SOAP response from the artifact origin.
        BasicParserPool parserPool = new BasicParserPool();
        // Namespace awareness lets the SOAP and SAML elements of the reply be matched by namespace
        // when it is unmarshalled.
        parserPool.setNamespaceAware( true );

        // Build the SAML 1 Artifact from the SAML artifact provided to this method.
        SAML1ArtifactBuilderFactory artifactBuilderFactory = new SAML1ArtifactBuilderFactory();
        // Invalid Base64 makes the decoder throw IllegalArgumentException, and an artifact of
        // another type fails the cast with ClassCastException; neither is wrapped in
        // SagGeneralSecurityException.
        SAML1ArtifactType0001 art = (SAML1ArtifactType0001) artifactBuilderFactory.buildArtifact(Base64.getDecoder().decode(samlArtifact));

        // Construct a SAML 1 Artifact resolution request.


         Request request = buildSAML1ArtifactResolve( samlArtifact);
         // The RequestID is an xsd:ID, so the handle bytes are written as hex behind a letter.
         request.setID("_" + HexFormat.of().formatHex(art.getAssertionHandle()));
         // For a handle starting with bytes 0x0A 0xFF the ID above starts with _0aff, since
         // HexFormat.of() writes lowercase pairs with no separator; a 20-byte handle gives a
         // 41-character ID.
         request.setIssueInstant( new DateTime() );

        // Build up the SOAP Envelope and the message context, which will contain
        // the SAML 1 artifact resolution request.
        Envelope envelope = buildSOAP11Envelope( request );
        BasicSOAPMessageContext soapContext = new BasicSOAPMessageContext();
        soapContext.setOutboundMessage( envelope );

        HttpSOAPRequestParameters parameters = new HttpSOAPRequestParameters( samlEndPoint );
        soapContext.setSOAPRequestParameters( parameters );

        // The message context and parameters are ready, we can now build a client.
        HttpClientBuilder clientBuilder = new HttpClientBuilder();
        HttpSOAPClient soapClient = new HttpSOAPClient( clientBuilder.buildClient(), parserPool );

        try {
            // Blocks until the reply is parsed into the context's inbound message; transport and
            // security failures are logged only at debug level and rethrown as SAML_ERROR.
            soapClient.send( samlEndPoint, soapContext );
        }
        catch( SOAPException e ) {
            logger.debug( "Error communicating with saml endpoint ", e);
            throw new SagGeneralSecurityException(SagGeneralSecurityException.SAML_ERROR, "Error communicating with saml endpoint ",e);
        }
        catch( org.opensaml.xml.security.SecurityException e ) {
            logger.debug( "Error communicating with saml endpoint ", e);
            throw new SagGeneralSecurityException(SagGeneralSecurityException.SAML_ERROR, "Error communicating with saml endpoint ",e);
        }

        // print the request
        System.out.println( XMLHelper.prettyPrintXML( envelope.getDOM() ) );

        // Extract the SAML 1 Response from the inbound SOAP message.
        Response samlResponse = null;
        Envelope soapResponse = (Envelope) soapContext.getInboundMessage();

        List<XMLObject> response = soapResponse.getBody().getUnknownXMLObjects();
        // Body children that are not a Response are ignored; if several are present, the last one
        // overwrites the earlier ones.
        for( XMLObject resp : response ) {
            if( resp instanceof Response) {
                samlResponse = (Response) resp;
            }
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug( "resolveArtifact: SAML Response = " + samlResponse );
        }

        // A missing Response yields null rather than an exception, so callers must treat null as
        // no resolved user.
        if (samlResponse == null) {
            return null;
        }

        // print response
        System.out.println( XMLHelper.prettyPrintXML( samlResponse.getDOM() ) );


        // may have more than one assertion; only the first one is used. Without one, no user is
        // returned.
        if (samlResponse.getAssertions().isEmpty()) {
            return null;
        }
        // Stored before the statements are checked, so getAssertion returns this assertion even
        // when no subject name is found in it.
        Assertion theAssertion = samlResponse.getAssertions().get(0);
        assertion = theAssertion;
        Iterator<AuthenticationStatement> stmts = theAssertion.getAuthenticationStatements().iterator();
        AuthenticationStatement samlStatement;
        // Statements are scanned in order and the first one with both a subject and a name
        // identifier decides the result; statements lacking either are skipped.
        while ( stmts.hasNext() ) {
            samlStatement = stmts.next();
            Subject subj = samlStatement.getSubject();

            // check to see if there is a subject
            if (subj != null && subj.getNameIdentifier() != null){
                NameIdentifier ident = subj.getNameIdentifier();
                if ( logger.isDebugEnabled() ) {
                    logger.debug("validateAssertion: Returned subject = "+ident.getNameIdentifier());
                }
                return ident.getNameIdentifier();
            }
        }

        // Reached when no statement supplies a name, including when the assertion has no
        // authentication statements at all.
        logger.error("SINLME0199");
        return null;
    }


    /**
     * Places the payload as the only child of a SOAP 1.1 Body; it needs the configuration
     * bootstrapped in resolveArtifact before it can find its builders.
     */
    private static Envelope buildSOAP11Envelope( XMLObject payload ) {
        XMLObjectBuilderFactory builderFactory= Configuration.getBuilderFactory();

        // Build the SOAP Envelope and Body elements.
        Envelope envelope = (Envelope) builderFactory.getBuilder(Envelope.DEFAULT_ELEMENT_NAME).
            buildObject( Envelope.DEFAULT_ELEMENT_NAME );
        Body body = (Body) builderFactory.getBuilder(Body.DEFAULT_ELEMENT_NAME).
            buildObject( Body.DEFAULT_ELEMENT_NAME );

        // Add the input as the Body sub-element for the SOAP Envelope.
        body.getUnknownXMLObjects().add( payload );
        envelope.setBody( body );

        return envelope;
    }

    /**
     * The artifact is stored as the original Base64 text, not the decoded bytes; the ID and issue
     * instant are left for the caller to set.
     */
    private static Request buildSAML1ArtifactResolve( String base64Artifact ) {
        XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

        Request request = (Request) builderFactory.getBuilder(Request.DEFAULT_ELEMENT_NAME).
            buildObject( Request.DEFAULT_ELEMENT_NAME );
        AssertionArtifact assertionArtifact = (AssertionArtifact) builderFactory.
            getBuilder(AssertionArtifact.DEFAULT_ELEMENT_NAME).
            buildObject( AssertionArtifact.DEFAULT_ELEMENT_NAME );

        assertionArtifact.setAssertionArtifact( base64Artifact);
        request.getAssertionArtifacts().add( assertionArtifact );

        return request;
    }

    /**
     * Returns null until some call has received a response with an assertion; afterwards it holds
     * the assertion from the latest such call.
     */
    public Assertion getAssertion() {
        return assertion;
    }


}
