/*
 * Runs a SAML 2.0 web SSO service provider against an identity provider built in process from the
 * IdP API. A SecurityTokenService reads each AuthnRequest and produces the signed Response, so no
 * IdP server runs. start() picks a free loopback port, generates the SP and IdP keys and both
 * metadata files, then serves the login filter in Jetty twice: once configured by a properties URL
 * and once through a Spring bean factory. loginThroughTheFilter drives the redirect, the POST and
 * the return over real HTTP. The other tests call a WebSsoConfigContext directly with mock
 * requests, where one MockHttpSession joins the request made in sendRequest to the response handed
 * to consume.
 */
package com.zallador.security.saml2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.identity.api.IDPConfiguration;
import com.zallador.security.identity.api.KeyProvider;
import com.zallador.security.identity.api.RelyingPartyConfiguration;
import com.zallador.security.identity.api.SecurityTokenService;
import com.zallador.security.identity.api.SecurityTokenServiceFactory;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.saml2.filter.SamlWebSsoLoginFilter;
import com.zallador.security.saml2.metadata.MetadataGenerator;
import com.zallador.security.saml2.websso.WebSsoConfigContext;
import com.zallador.security.saml2.websso.WebSsoConfigContextFactory;
import com.zallador.security.saml2.websso.WebSsoCredentialDto;
import com.zallador.security.saml2.websso.provider.SpringWebSsoContextProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The SP against the IdP API of 008: a login through the filter in Jetty (URL and Spring
 * providers), then the checks on the response and the mapping of claims to principals.
 */
class SamlWebSsoLoginTest {

    /**
     * Paths are relative to the working directory; CONFIG comes from the copied test resources,
     * and start() writes SPRING_CONFIG as a copy of it with one added property.
     */
    private static final String CONFIG = "target/test-classes/saml/websso.properties";
    private static final String SPRING_CONFIG = "target/websso-spring.properties";

    /**
     * Chosen in start() and reused by post(), so the mock requests carry the same port as the
     * running server.
     */
    private static int port;
    private static String base;
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // and only its number is kept for Jetty.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + "/sp";
        // the keys of SP and IdP, the IdP metadata with its certificate
        Files.deleteIfExists(Path.of("target/saml.jks"));
        // keytool will not generate a key under an alias the store already holds, which is why the
        // store is deleted first; both key pairs go into this one store.
        for (String alias : new String[] {"sp", "idp"}) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-storetype", "JKS",
                    "-keystore", "target/saml.jks", "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A keytool failure stops setup here, before any server starts.
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/saml.jks")) {
            keys.load(in, "changeit".toCharArray());
        }
        // The IdP certificate, base64 of its DER encoding, replaces the IDP_CERTIFICATE
        // placeholder, so the IdP metadata the SP reads carries the key the responses are signed
        // with.
        String certificate = Base64.getEncoder().encodeToString(keys.getCertificate("idp").getEncoded());
        Files.writeString(Path.of("target/idp-metadata.xml"),
                Files.readString(Path.of("target/test-classes/saml/idp-metadata.xml")).replace("IDP_CERTIFICATE", certificate));
        // the SP metadata the IdP reads and the SP configurations name: that of the test
        // configuration, and that of a copy with its own consumer service for the Spring provider
        Files.writeString(Path.of(SPRING_CONFIG),
                Files.readString(Path.of(CONFIG)) + "websso.profile.consumer.url=/spring/saml/SSO\n");
        // One run covers both configurations, joined by a comma, with the base URL at which the SP
        // is served.
        MetadataGenerator.main(new String[] {CONFIG + "," + SPRING_CONFIG, base, "target/sp-metadata.xml"});

        // The Spring-side context gets its configuration from this bean factory: it is registered
        // as the singleton webSsoConfigContext and set on the servlet context under the provider's
        // root application context attribute.
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("webSsoConfigContext", WebSsoConfigContextFactory.createWebSsoConfigContext(load(SPRING_CONFIG)));
        ServletContextHandler spring = sp("/sp/spring", "SamlSpring", "webssoContextProviderClass",
                SpringWebSsoContextProvider.class.getName());
        spring.setAttribute(SpringWebSsoContextProvider.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, beans);
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        // Jetty picks the context with the longest matching path, so requests under /sp/spring
        // reach the Spring provider and the rest of /sp reach the URL-configured one.
        server.setHandler(new ContextHandlerCollection(
                sp("/sp", "SamlSso", "webssoConfigUrl", new File(CONFIG).toURI().toString()), spring));
        server.start();
    }

    /** The filter with its realm and configuration on a context of its own, in front of a page showing the user. */
    private static ServletContextHandler sp(String path, String realm, String configParameter, String config) {
        // SESSIONS gives the filter a session, which the client's cookie keeps across the
        // redirect, the POST and the return.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(path);
        // Mapped to every path for plain requests only, so the filter both guards the page and
        // receives the POST to saml/SSO.
        FilterHolder filter = context.addFilter(SamlWebSsoLoginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("realm", realm);
        filter.setInitParameter(configParameter, config);
        filter.setInitParameter("defaultUrl", "/page");
        // The login test expects the browser to be sent back to the page it first asked for, query
        // included, rather than to defaultUrl.
        filter.setInitParameter("supportsTargetUri", "true");
        // The page prints the remote user and whether the admin role is held, which is the string
        // loginThroughTheFilter compares.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print("user=" + request.getRemoteUser() + " admin=" + request.isUserInRole("admin"));
            }
        }), "/*");
        return context;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void loginThroughTheFilter() throws Exception {
        // the URL provider's SP and the Spring provider's, each answered at its own consumer service
        for (String sp : new String[] {base, base + "/spring"}) {
            // A new client and cookie store for each SP keeps the session of one pass out of the
            // next; HttpClient follows no redirects by default, so each 302 can be checked.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            HttpResponse<String> challenge = browser.send(HttpRequest.newBuilder(URI.create(sp + "/page?x=1")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(302, challenge.statusCode());
            String idpUrl = challenge.headers().firstValue("Location").get();
            // The IdP address comes from the IdP metadata and has no port; nothing listens there,
            // and idpAnswer plays the IdP using the query of this URL.
            assertTrue(idpUrl.startsWith("http://127.0.0.1/idp/sso?SAMLRequest="), idpUrl);

            // A token timeout of 300000 ms, five minutes; audience and attributes keep their
            // defaults.
            String samlResponse = idpAnswer(idp(300000), idpUrl, null, null);
            // Posted as the HTTP-POST binding's form, to the consumer service under the SP's own
            // path: /sp/saml/SSO or /sp/spring/saml/SSO.
            HttpResponse<String> consumed = browser.send(HttpRequest.newBuilder(URI.create(sp + "/saml/SSO"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(samlResponse, UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The body serves as the failure message, so the SP's error page is shown.
            assertEquals(302, consumed.statusCode(), consumed.body());
            String target = consumed.headers().firstValue("Location").get();
            // For the Spring SP, for example, the Location must end with /sp/spring/page?x=1.
            assertTrue(target.endsWith(URI.create(sp).getPath() + "/page?x=1"), target);

            // Resolving against the SP URL works whether Location is absolute or relative.
            HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(sp).resolve(target)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The user comes from the NameID, and the admin role is held through the role map that
            // idpAnswer passes to the IdP.
            assertEquals("user=alice admin=true", page.body());
        }
    }

    @Test
    void responseChecks() throws Exception {
        // flags as ConfigAdmin or a Spring map hand them over: Booleans, not Strings
        Map<String, Object> configuration = load(CONFIG);
        // These Booleans replace the Strings that load() read for the same keys, so the
        // configuration must accept both forms.
        configuration.put("websso.profile.ecp.enabled", Boolean.FALSE);
        configuration.put(SamlSsoConfiguration.DISABLE_IDP_TRUST_CHECK, Boolean.FALSE);
        configuration.put(SamlSsoConfiguration.DISABLE_SP_TRUST_CHECK, Boolean.FALSE);
        WebSsoConfigContext context = WebSsoConfigContextFactory.createWebSsoConfigContext(configuration);
        // init() comes before use and destroy() runs in finally, so the context is released even
        // when an assertion fails.
        context.init();
        try {
            MockHttpSession session = new MockHttpSession();
            String answer = idpAnswer(idp(300000), sendRequest(context, session), null, null);
            assertEquals("alice", consume(context, session, answer).getNameId().getValue());
            // Posting the same answer a second time is refused, so a response is matched to its
            // request only once.
            assertRejected("doesn't correspond to sent message", context, session, answer);

            // A fresh request, but the response is addressed to another SP's entity id.
            answer = idpAnswer(idp(300000), sendRequest(context, session), "urn:zallador:other-sp", null);
            assertRejected("not the intended audience", context, session, answer);

            // the subject confirmation ran out three minutes ago, beyond the 60 s skew
            answer = idpAnswer(idp(-180000), sendRequest(context, session), null, null);
            assertRejected("invalidated by subject confirmation", context, session, answer);
        } finally {
            context.destroy();
        }
    }

    @Test
    void claimsBecomePrincipals() throws Exception {
        WebSsoConfigContext context = WebSsoConfigContextFactory.createWebSsoConfigContext(load(CONFIG));
        context.init();
        MockHttpSession session = new MockHttpSession();
        String answer;
        try {
            // dept carries "sales" and an empty value; the groups checked below must then be sales
            // alone, so the empty value yields no group and the staff group the IdP sends is not
            // among them.
            answer = idpAnswer(idp(300000), sendRequest(context, session), null, Map.of("dept", new String[] {"sales", ""}));
        } finally {
            // The context is only needed to send and answer the request; the login below goes
            // through the SamlClaims realm with the same session.
            context.destroy();
        }
        SagCredentials credentials = new SagCredentials();
        // The login module gets the posted response through the servlet request placed in the
        // credentials.
        credentials.setServletRequest(post(session, answer));
        // Snapshot of the threads alive before the login, so that only threads started by the
        // login are checked below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        LoginContext login = new LoginContext("SamlClaims", new SagCallbackHandler(credentials));
        login.login();
        Subject subject = login.getSubject();

        // The IdP maps admin to Administrators, and that value becomes the role principal.
        assertEquals(Set.of("Administrators"), names(subject.getPrincipals(SagRolePrincipal.class)));
        assertEquals(Set.of("sales"), names(subject.getPrincipals(SagGroupPrincipal.class)));
        SagUserPrincipal user = subject.getPrincipals(SagUserPrincipal.class).iterator().next();
        assertEquals("alice", user.getName());
        // The user principal records which login module authenticated it.
        assertEquals("SamlWebSsoLoginModule", user.getPropertyAttribute("authenticationLoginModule"));

        // the metadata timers the login module started are gone once the login is done
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer- followed by a number; only new ones are
            // awaited, up to 2 s each, and each must have ended by then.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    /**
     * Gathers the messages of the whole cause chain, because the reason may sit on a nested cause;
     * a wrapper A with cause B gives "A\nB\n", and a null message adds "null".
     */
    private static void assertRejected(String reason, WebSsoConfigContext context, MockHttpSession session, String answer) {
        Exception e = assertThrows(SamlSsoException.class, () -> consume(context, session, answer));
        String messages = "";
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages += t.getMessage() + "\n";
        }
        assertTrue(messages.contains(reason), messages);
    }

    /**
     * The IdP signs with the idp key of target/saml.jks; tokenTimeout, in milliseconds, goes to
     * IDPConfiguration, and a negative value is how responseChecks gets an already expired
     * confirmation.
     */
    private static SecurityTokenService idp(long tokenTimeout) throws Exception {
        KeyProvider keys = new KeyProvider(new File("target/saml.jks").toURI().toURL(),
                "changeit".toCharArray(), "JKS", "idp", "changeit".toCharArray());
        // a relying party with no settings: unsigned requests, default algorithm, the request's ACS URL
        RelyingPartyConfiguration anySp = (RelyingPartyConfiguration) Proxy.newProxyInstance(
                RelyingPartyConfiguration.class.getClassLoader(), new Class<?>[] {RelyingPartyConfiguration.class}, (p, m, a) -> null);
        // Every entity id resolves to the same empty relying party.
        return SecurityTokenServiceFactory.getInstance().createSecurityTokenService(
                new IDPConfiguration(new URL("http://127.0.0.1/idp"), tokenTimeout, keys), entityId -> anySp);
    }

    /**
     * What the IdP endpoint does with the redirect: it reads the AuthnRequest and answers it for
     * alice (role admin, group staff); the audience is the request's issuer unless one is given.
     */
    private static String idpAnswer(SecurityTokenService idp, String redirect, String audience, Map<String, String[]> attributes)
            throws Exception {
        // 12 is the length of "SAMLRequest="; the value ends at the next &, so
        // sso?SAMLRequest=abc%3D&RelayState=x yields abc%3D.
        String encoded = redirect.substring(redirect.indexOf("SAMLRequest=") + 12).split("&")[0];
        byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(encoded, UTF_8));
        // Inflater(true) reads raw DEFLATE without a zlib header, the form the HTTP-Redirect
        // binding uses.
        String xml = new String(new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes(), UTF_8);
        AuthnRequest request = idp.processAuthnRequest(xml);
        if (audience != null) {
            // Replacing the issuer after parsing makes the response name the given audience
            // instead.
            request.getIssuer().setValue(audience);
        }
        // The role map turns the IdP role admin into Administrators, staff is the only group, and
        // attributes may be null.
        Response response = idp.generateResponse(null, "alice", Map.of("admin", "Administrators"), new String[] {"staff"},
                attributes, request);
        // The DOM is serialized and base64 encoded as the POST binding's SAMLResponse value; URL
        // encoding is left to the caller.
        return Base64.getEncoder().encodeToString(XMLHelper.nodeToString(response.getDOM()).getBytes(UTF_8));
    }

    private static String sendRequest(WebSsoConfigContext context, MockHttpSession session) throws Exception {
        // The request uses the session that is later passed to consume, so both halves of the
        // exchange see the same session state.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sp/page");
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        context.createWebSsoProfile().sendSsoRequest(request, response);
        // The redirect URL holds the IdP address and the deflated request, ready for idpAnswer.
        return response.getRedirectedUrl();
    }

    private static WebSsoCredentialDto consume(WebSsoConfigContext context, MockHttpSession session, String answer) throws Exception {
        // Consumes the answer as a POST in the same session; a rejection surfaces as an exception,
        // which assertRejected inspects.
        return context.createWebSsoProfileConsumer().proccessSsoResponse(post(session, answer));
    }

    private static MockHttpServletRequest post(MockHttpSession session, String answer) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sp/saml/SSO");
        request.setServerName("127.0.0.1");
        request.setServerPort(port);
        request.setContextPath("/sp");
        request.addParameter("SAMLResponse", answer);
        request.setSession(session);
        return request;
    }

    /**
     * Properties holds String values; copying them into a map of Object lets responseChecks
     * overwrite some of them with Booleans.
     */
    private static Map<String, Object> load(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        Map<String, Object> configuration = new HashMap<>();
        properties.forEach((key, value) -> configuration.put((String) key, value));
        return configuration;
    }

    private static Set<String> names(Set<? extends Principal> principals) {
        // A TreeSet equals a Set.of holding the same names whatever the order, and duplicate names
        // collapse into one.
        return principals.stream().map(Principal::getName).collect(Collectors.toCollection(TreeSet::new));
    }
}
