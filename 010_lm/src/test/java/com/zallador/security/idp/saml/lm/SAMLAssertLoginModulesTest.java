/*
 * Exercises the JAAS realms that issue signed SAML assertions and the realm that validates them,
 * for SAML 1.1 and 2.0. A static initializer uses the JDK keytool to create JKS stores, once per
 * build folder: an issuer key pair, an unrelated second key pair, and a trust store that holds
 * only the issuer's certificate. issue() logs in with a user name and password and takes the
 * assertion from the subject's private credentials. validate() hands that assertion to the
 * SAMLValidate realm as a delegation token and returns the resulting subject. Other tests call the
 * STS service directly with maps from options(), to sign with the other key, to issue SSO
 * assertions or to shorten lifetimes.
 */
package com.zallador.security.idp.saml.lm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.idp.saml.lm.util.AssertionUtil;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the JAAS realms of saml/jaas.config (set by surefire, with saml.dir the copy of the folder
 * under target/test-classes, where the key stores are made): the issuing realm
 * (InternalLoginModule, RoleLoginModule, SAMLAssertIssuerLoginModule) and the validating realm.
 */
class SAMLAssertLoginModulesTest {

    /**
     * Every store path, and the working directory of keytool, is resolved against this folder.
     */
    static final String DIR = System.getProperty("saml.dir");

    static {
        // the stores are made once per build directory with the JDK's keytool; key alias ssos
        if (!new File(DIR, "trust.jks").exists()) {
            // Only trust.jks is checked because it is written last, after issuer.cer has been
            // exported from issuer.jks; the import needs that file, so these four commands must
            // keep this order.
            keytool("-genkeypair", "-keystore", "issuer.jks", "-dname", "CN=SAML issuer");
            // This key pair has the same alias as the issuer's, but its certificate never reaches
            // trust.jks, so anything it signs must be refused.
            keytool("-genkeypair", "-keystore", "rogue.jks", "-dname", "CN=SAML rogue");
            keytool("-exportcert", "-keystore", "issuer.jks", "-file", "issuer.cer");
            // -noprompt stops keytool from asking whether to trust the imported certificate, a
            // question nothing here would answer.
            keytool("-importcert", "-keystore", "trust.jks", "-file", "issuer.cer", "-noprompt");
        }
    }

    /**
     * Runs one keytool command in DIR, so relative file names land there, with the alias ssos, the
     * JKS type and the store password that every store here shares; output is discarded, so a
     * failure reports only the command line.
     */
    static void keytool(String command, String... args) {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", command,
                "-alias", "ssos", "-storetype", "JKS", "-storepass", "changeit"));
        cmd.addAll(List.of(args));
        // Key algorithm, key size, a validity of 7300 days and the key password are passed only
        // when a key pair is generated.
        if (command.equals("-genkeypair")) {
            cmd.addAll(List.of("-keyalg", "RSA", "-keysize", "2048", "-validity", "7300", "-keypass", "changeit"));
        }
        try {
            Process p = new ProcessBuilder(cmd).directory(new File(DIR)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A non-zero exit becomes an IllegalStateException; thrown from the static initializer
            // it surfaces as ExceptionInInitializerError, and every test of the class fails.
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + cmd);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The realm name drops the dots of the version, so "1.1" logs into SAMLIssue11 and "2.0" into
     * SAMLIssue20.
     */
    static String issue(String version) throws LoginException {
        return issueIn("SAMLIssue" + version.replace(".", ""));
    }

    static String issueIn(String realm) throws LoginException {
        SagCredentials creds = new SagCredentials();
        creds.setUserName("alice");
        creds.setPassword("secret".toCharArray());
        LoginContext lc = new LoginContext(realm, new SagCallbackHandler(creds));
        lc.login();
        // The issuing realm leaves the assertion as a String private credential; the first one is
        // taken, and a subject without one ends in NoSuchElementException.
        return lc.getSubject().getPrivateCredentials(String.class).iterator().next();
    }

    /**
     * No user name or password is set, so the assertion alone must authenticate.
     */
    static Subject validate(String assertion) throws LoginException {
        SagCredentials creds = new SagCredentials();
        creds.setDelegationToken(assertion);
        LoginContext lc = new LoginContext("SAMLValidate", new SagCallbackHandler(creds));
        lc.login();
        return lc.getSubject();
    }

    /**
     * Key and store passwords match those given to keytool; forceSamlVersion selects the assertion
     * format, and the trust store is the same for every key store.
     */
    static Map<String, String> options(String keystore, String version) {
        Map<String, String> o = new HashMap<>();
        o.put("keystoreLocation", DIR + "/" + keystore);
        o.put("keystorePassword", "changeit");
        o.put("keystoreKeyPassword", "changeit");
        o.put("keystoreType", "JKS");
        o.put("truststoreLocation", DIR + "/trust.jks");
        o.put("truststorePassword", "changeit");
        o.put("forceSamlVersion", version);
        return o;
    }

    /**
     * Sorting before joining makes the result independent of set order, so principals b and a give
     * "a,b"; an empty set gives an empty string.
     */
    static String names(Subject s, Class<? extends java.security.Principal> type) {
        return s.getPrincipals(type).stream().map(p -> p.getName()).sorted().collect(Collectors.joining(","));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.1", "2.0"})
    void issuedAssertionLogsInThroughValidatorRealm(String version) throws Exception {
        String assertion = issue(version);
        // The namespace shows that the realm really produced the requested version.
        assertTrue(assertion.contains(version.equals("1.1") ? Constants.SAML1_NS : Constants.SAML20_NS));

        Subject subject = validate(assertion);
        // Comparing against a single name also proves there is exactly one principal of that type.
        assertEquals("alice", names(subject, SagUserPrincipal.class));
        assertEquals("staff", names(subject, SagGroupPrincipal.class));
        assertEquals("Admin", names(subject, SagRolePrincipal.class));
        // the role Admin is issued without permissions: its RoleName attribute has no value
        assertNull(subject.getPrincipals(SagUserPrincipal.class).iterator().next().getPropertyAttribute("permissions"));
    }

    @Test
    void issuerWithoutItsKeystoreFailsTheLoginWithTheCause() {
        // The cause is checked so that the module's security exception is kept inside the
        // LoginException.
        LoginException e = assertThrows(LoginException.class, () -> issueIn("SAMLIssueMissingKeystore"));
        assertInstanceOf(SagGeneralSecurityException.class, e.getCause());
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.1", "2.0"})
    void tamperedOrUntrustedAssertionIsRefused(String version) throws Exception {
        String assertion = issue(version);
        // Changing the name inside the signed content must break the signature check.
        assertThrows(LoginException.class, () -> validate(assertion.replace(">alice<", ">mallory<")));

        // Signed with the rogue key, whose certificate is not in trust.jks.
        String rogue = AssertionUtil.getSTSService(options("rogue.jks", version)).issueAssertion("alice", null);
        assertThrows(LoginException.class, () -> validate(rogue));

        // a trusted certificate added next to the signer's does not vouch for the rogue signature
        KeyStore trust = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(DIR + "/trust.jks")) {
            trust.load(in, "changeit".toCharArray());
        }
        // The issuer's certificate as base64 of its DER encoding, the form an XML signature's
        // X509Certificate element holds.
        String trusted = Base64.getEncoder().encodeToString(((X509Certificate) trust.getCertificate("ssos")).getEncoded());
        // The first X509Certificate element, with any namespace prefix, is kept as $1 and followed
        // by a copy holding the trusted certificate under the same prefix $2; for example, a
        // ds-prefixed element holding R becomes that element followed by a ds-prefixed element
        // holding T.
        String both = rogue.replaceFirst("(<(\\w+:)?X509Certificate>[^<]*</(\\w+:)?X509Certificate>)",
                "$1<$2X509Certificate>" + trusted + "</$2X509Certificate>");
        // Proves the pattern matched; without a match, replaceFirst would return rogue unchanged
        // and the refusal below would show nothing new.
        assertTrue(both.contains(trusted));
        assertThrows(LoginException.class, () -> validate(both));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.1", "2.0"})
    void ssoAssertionIsUsedOnceWithinTheDefaultCacheLifetime(String version) throws Exception {
        // Signed with the issuer key, so only the reuse decides the outcome.
        String sso = AssertionUtil.getSTSService(options("issuer.jks", version)).issueSSOAssertion("alice", null);
        validate(sso);
        // Even after 400 ms the second use is refused, so the first use is remembered at least
        // that long.
        Thread.sleep(400);
        assertThrows(LoginException.class, () -> validate(sso));
    }

    @Test
    void expiredAssertionIsRefusedUnlessWithinSkew() throws Exception {
        Map<String, String> o = options("issuer.jks", "1.1");
        // With a life period of 1, the 1100 ms wait below outlasts both assertions; the map is
        // reused, so the two assertions differ only in version.
        o.put("assertionLifePeriod", "1");
        String saml1 = AssertionUtil.getSTSService(o).issueAssertion("alice", null);
        o.put("forceSamlVersion", "2.0");
        String saml2 = AssertionUtil.getSTSService(o).issueAssertion("alice", null);
        Thread.sleep(1100);

        for (String assertion : new String[] {saml1, saml2}) {
            // With no skew, useAssertion returns null for the expired assertion instead of
            // throwing.
            o.put("assertionSkew", "0");
            assertNull(AssertionUtil.useAssertion(assertion, o));
            // A skew of 30 covers the short overrun, so the same assertion is accepted and names
            // the user.
            o.put("assertionSkew", "30");
            assertEquals("alice", AssertionUtil.useAssertion(assertion, o).getSagUserPrincipal().getName());
        }
    }
}
