/*
 * Drives the real login modules through JAAS, using an in-memory Configuration in place of a
 * config file. It also drives BasicLoginFilter through servlet objects faked with
 * java.lang.reflect.Proxy. login wraps one module as the only REQUIRED entry, chain loads a
 * one-certificate PEM chain and pkix builds the certificate module's options. Certificates come
 * from WebLoginTest.makeCerts, so the PKIX test calls it first. The artifact test starts its own
 * local SAML artifact server, and the audit test captures System.err for the duration of one
 * filter call.
 */
package com.zallador.security.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.platform.audit.util.AuditMDC;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.web.filter.basic.BasicLoginFilter;
import com.zallador.stubs.SamlArtifactServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The rules the filters rest on, through the real login modules by JAAS: PKIX and CRL outcomes of
 * X509CertificateLoginModule, SAML 1.1 artifact decoding against the IdP stand-in, and the audit
 * of a success (all roles) and the values a failure after it records.
 */
class LoginRulesTest {

    static final String CERTS = WebLoginTest.CERTS;

    /**
     * The Configuration ignores the requested name and offers the single REQUIRED entry, so the
     * module alone decides the outcome. The credentials object is returned so callers can read
     * what the module wrote into it, such as the user name.
     */
    static SagCredentials login(String module, Map<String, String> options, SagCredentials creds) throws LoginException {
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry(module, LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        // A fresh Subject on every call keeps principals from one login out of the next.
        new LoginContext("rules", new Subject(), new SagCallbackHandler(creds), config).login();
        return creds;
    }

    static SagCredentials chain(String name) throws Exception {
        SagCredentials creds = new SagCredentials();
        try (InputStream in = new FileInputStream(CERTS + "/" + name + ".pem")) {
            // The chain holds only the leaf certificate read from CERTS/<name>.pem.
            creds.setX509CertChain(new X509Certificate[] {
                (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)});
        }
        return creds;
    }

    /**
     * checkCrl is "true" or "false" and switches the check against crl.pem. The trust store names
     * the certificates PKIX paths must end at.
     */
    static Map<String, String> pkix(String checkCrl) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("enable_pkix", "true");
        options.put("check_crl_status", checkCrl);
        options.put("crl_url", "file:" + CERTS + "/crl.pem");
        options.put("truststore_url", "file:" + CERTS + "/truststore.jks");
        options.put("truststore_password", "changeit");
        return options;
    }

    @Test
    void pkixAndCrlOutcomes() throws Exception {
        WebLoginTest.makeCerts();
        String x509 = "com.zallador.security.jaas.login.modules.X509CertificateLoginModule";
        assertEquals("CN=alice, O=Zallador", login(x509, pkix("true"), chain("alice")).getUserName());
        // mallory fails only while CRL checking is on; the next line shows the same chain passing
        // with it off.
        assertThrows(LoginException.class, () -> login(x509, pkix("true"), chain("mallory")));
        assertEquals("CN=mallory, O=Zallador", login(x509, pkix("false"), chain("mallory")).getUserName());
        assertThrows(LoginException.class, () -> login(x509, pkix("true"), chain("eve")));

        // without truststore_url the JVM trust store, a file path, is used
        Map<String, String> jvmTrust = pkix("true");
        jvmTrust.remove("truststore_url");
        // Set only for this login and cleared in finally, so later tests in the same JVM never see
        // it.
        System.setProperty("javax.net.ssl.trustStore", CERTS + "/truststore.jks");
        try {
            assertEquals("CN=alice, O=Zallador", login(x509, jvmTrust, chain("alice")).getUserName());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    @Test
    void artifactDecodingAndResolution() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort.
        SamlArtifactServer idp = SamlArtifactServer.start(0, "../stubs/data/saml-idp-users.properties");
        try {
            String module = "com.zallador.security.jaas.login.modules.SAMLArtifactLoginModule";
            Map<String, String> options = Map.of("saml_identity_provider_url", "http://127.0.0.1:" + idp.getPort() + "/resolve");
            // HttpClient follows no redirects by default, so the Location header of the /sso
            // answer can be read here.
            String location = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + idp.getPort() + "/sso"))
                            .POST(HttpRequest.BodyPublishers.ofString("user=carol&password=carolpw&target=http://sp/"))
                            .build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get();
            SagCredentials creds = new SagCredentials();
            // Adding 8 skips "SAMLart=", and the value runs to the end of the URL. It is
            // URL-decoded because Base64's +, / and = arrive percent-encoded.
            creds.setSamlArtifact(URLDecoder.decode(location.substring(location.indexOf("SAMLart=") + 8),
                    StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII));
            login(module, options, creds);
            assertEquals("carol", creds.getUserName());
            // The resolved assertion is stored in the credentials as bytes; carol must appear as
            // element text.
            assertTrue(new String((byte[]) creds.getSamlAssertion(), StandardCharsets.UTF_8).contains(">carol</"));

            // a type 0x0001 artifact the IdP never issued, and one that is not Base64
            byte[] unknown = new byte[42];
            // Setting the second byte to 1 and leaving the first at zero gives the big-endian type
            // code 0x0001 in a 42-byte artifact.
            unknown[1] = 1;
            SagCredentials unknownCreds = new SagCredentials();
            unknownCreds.setSamlArtifact(Base64.getEncoder().encode(unknown));
            LoginException e = assertThrows(LoginException.class, () -> login(module, options, unknownCreds));
            // The message shows the artifact got as far as resolution and came back without a
            // name.
            assertTrue(e.getMessage().contains("no username returned"), e.getMessage());
            SagCredentials garbage = new SagCredentials();
            garbage.setSamlArtifact("not an artifact!".getBytes(StandardCharsets.US_ASCII));
            // Bytes that are not Base64 must also end in a LoginException rather than some other
            // exception.
            assertThrows(LoginException.class, () -> login(module, options, garbage));
        } finally {
            idp.stop();
        }
    }

    @Test
    void auditOfASuccessNamesAllRolesAndAFailureAfterItNoPermissions() throws Exception {
        BasicLoginFilter filter = new BasicLoginFilter();
        Map<String, String> params = Map.of("realm", "WebUsers", "stateless", "true", "retry", "true");
        // With no answers, every context method returns null, or false for a boolean.
        ServletContext context = proxy(ServletContext.class, Map.of());
        filter.init(proxy(FilterConfig.class, Map.of("getServletContext", context), params));
        HttpServletResponse response = proxy(HttpServletResponse.class, Map.of());

        PrintStream err = System.err;
        ByteArrayOutputStream audit = new ByteArrayOutputStream();
        // The audit lines go to System.err, which is swapped for a buffer only around the
        // successful call and restored even if it throws.
        System.setErr(new PrintStream(audit, true, StandardCharsets.UTF_8));
        try {
            // The chain does nothing; only the login and its audit matter.
            filter.doFilter(request("alice:alicepw"), response, (req, res) -> { });
        } finally {
            System.setErr(err);
        }
        // (?s) lets .* cross line breaks, and either role order is accepted, so the test does not
        // rely on the order of the roles.
        assertTrue(audit.toString(StandardCharsets.UTF_8).matches("(?s).*Roles: (admin,viewer|viewer,admin), Groups: .*"), audit.toString());
        assertTrue(AuditMDC.getContext().get("AUDIT_USER_PERMISSIONS").contains("write"));
        filter.doFilter(request("alice:wrong"), response, (req, res) -> { });
        // A failed login after a success must reset the permissions to an empty string instead of
        // leaving alice's in place.
        assertEquals("", AuditMDC.getContext().get("AUDIT_USER_PERMISSIONS"));
    }

    static HttpServletRequest request(String userPass) {
        // getHeader("Authorization") is answered from the second map, and any other single-String
        // lookup there returns null.
        return proxy(HttpServletRequest.class, Map.of("getLocalAddr", "127.0.0.1", "getRemoteAddr", "127.0.0.1"),
                Map.of("Authorization", WebLoginTest.basic(userPass)));
    }

    /** A fake answering named no-argument methods from answers and one-argument lookups from byName. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Map<String, Object> answers, Map<String, String>... byName) {
        // Named answers win whatever the arguments. Next, a call with one String argument is
        // looked up in the first byName map. Anything else gets false for a boolean return and
        // null otherwise. Methods returning int or another primitive would therefore throw when
        // the null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) {
                return answers.get(m.getName());
            }
            if (byName.length > 0 && args != null && args.length == 1 && args[0] instanceof String) {
                return byName[0].get(args[0]);
            }
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
