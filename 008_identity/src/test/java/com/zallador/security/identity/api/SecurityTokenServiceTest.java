/*
 * Plays a service provider against the SAML IdP API: an AuthnRequest goes in and a signed Response
 * comes out. Before the tests, OpenSAML is bootstrapped and the JDK's keytool makes an RSA
 * keystore for the IdP. sts builds a service that knows exactly one relying party, SP, and request
 * builds an unsigned AuthnRequest string. One test checks the response as a receiver would. The
 * other checks that an unknown issuer, an unsigned request to a party that has verification
 * certificates, and a wrong ACS URL are refused.
 */
package com.zallador.security.identity.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * The IdP API as a service provider meets it: an AuthnRequest in, a signed Response out.
 */
class SecurityTokenServiceTest {

    /**
     * SP is the relying party's entity ID; ACS is its registered assertion consumer URL.
     */
    static final String SP = "http://127.0.0.1/sp";
    static final String ACS = "http://127.0.0.1:8080/sp/acs";
    @TempDir
    static Path dir;
    static URL KEYSTORE;
    static X509Certificate idpCert;

    @BeforeAll
    static void bootstrap() throws Exception {
        // Must run before any OpenSAML unmarshalling, as done in the first test.
        DefaultBootstrap.bootstrap();
        Path store = dir.resolve("idp.jks");
        // Runs keytool from the running JDK so that no other install is needed; its output is
        // discarded and only the exit code is checked.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=IdP", "-storetype", "JKS",
                "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        // Kept as a URL because KeyProvider takes the keystore location as a URL.
        KEYSTORE = store.toUri().toURL();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = KEYSTORE.openStream()) {
            ks.load(in, "changeit".toCharArray());
        }
        // Used to check the response signature and, in the refusal test, as the relying party's
        // verification certificate.
        idpCert = (X509Certificate) ks.getCertificate("idp");
    }

    /**
     * With no certificates given, the relying party has none, and the tests show it then accepts
     * unsigned requests.
     */
    static SecurityTokenService sts(X509Certificate... spCerts) throws Exception {
        RelyingPartyConfiguration sp = new RelyingPartyConfiguration() {
            public X509Certificate[] getSignatureVerificationCertificates() { return spCerts; }
            public String getSignatureAlgorithm() { return null; }
            public URL getAssertionConsumerServiceURL() {
                try { return new URL(ACS); } catch (Exception e) { throw new IllegalStateException(e); }
            }
        };
        KeyProvider keys = new KeyProvider(KEYSTORE, "changeit".toCharArray(), "JKS", "idp", "changeit".toCharArray());
        // The resolver returns the relying party only for the ID SP; any other issuer resolves to
        // null.
        return SecurityTokenServiceFactory.getInstance().createSecurityTokenService(
                new IDPConfiguration(new URL("http://127.0.0.1/idp"), 300000, keys), id -> SP.equals(id) ? sp : null);
    }

    /**
     * The fixed ID "_req1" is what the response must name in InResponseTo; the request carries no
     * signature.
     */
    static String request(String issuer, String acs) {
        return "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_req1\" Version=\"2.0\""
                + " IssueInstant=\"2026-01-01T00:00:00Z\" AssertionConsumerServiceURL=\"" + acs + "\">"
                + "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer + "</saml:Issuer>"
                + "</samlp:AuthnRequest>";
    }

    @Test
    void answersAnAuthnRequestWithASignedResponse() throws Exception {
        SecurityTokenService sts = sts();
        AuthnRequest req = sts.processAuthnRequest(request(SP, ACS));
        Response sent = sts.generateResponse(null, "alice", Map.of("admin", "Administrators"), new String[] {"staff"}, null, req);

        // what the service provider receives: the serialized response, parsed and checked
        String xml = XMLHelper.nodeToString(sent.getDOM());
        BasicParserPool pool = new BasicParserPool();
        pool.setNamespaceAware(true);
        Element root = pool.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        Response response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
        // The profile validator checks that the signature has the form SAML allows;
        // SignatureValidator then checks it against the IdP certificate.
        new SAMLSignatureProfileValidator().validate(response.getSignature());
        BasicX509Credential idp = new BasicX509Credential();
        idp.setEntityCertificate(idpCert);
        new SignatureValidator(idp).validate(response.getSignature());

        // The response must answer this request and be addressed to the registered ACS URL.
        assertEquals("_req1", response.getInResponseTo());
        assertEquals(ACS, response.getDestination());
        Assertion assertion = response.getAssertions().get(0);
        assertEquals("alice", assertion.getSubject().getNameID().getValue());
        assertEquals(SP, assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
    }

    @Test
    void refusesUnknownUnsignedOrMisdirectedRequests() throws Exception {
        // An issuer the resolver does not know is refused.
        assertThrows(SecurityTokenServiceException.class, () -> sts().processAuthnRequest(request("http://127.0.0.1/other", ACS)));
        // Once the relying party has a verification certificate, an unsigned request is refused.
        assertThrows(SecurityTokenServiceException.class, () -> sts(idpCert).processAuthnRequest(request(SP, ACS)));

        SecurityTokenService sts = sts();
        // A request to another ACS URL is still accepted here; the refusal comes only when a
        // response is generated for it.
        AuthnRequest misdirected = sts.processAuthnRequest(request(SP, "http://127.0.0.1:9/elsewhere"));
        assertThrows(SecurityTokenServiceException.class, () -> sts.generateResponse(null, "alice", null, null, null, misdirected));
    }
}
