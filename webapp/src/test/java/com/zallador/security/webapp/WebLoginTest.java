/*
 * Runs the webapp in Jetty as configured by conf/jetty-ssl.xml and src/main/webapp, next to a
 * local directory server and a local SAML artifact server. The servers' ports are published as
 * system properties before Jetty starts. Tests talk to it over plain HTTP and HTTPS through fresh
 * HttpClients, so cookies from one test never reach another. start and stop run once for the
 * class. makeCerts is shared with LoginRulesTest and creates the certificate files once per JVM.
 */
package com.zallador.security.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.stubs.AppleDsServer;
import com.zallador.stubs.SamlArtifactServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The webapp as jetty:run serves it (web.xml, conf/jaas.config, conf/jetty-ssl.xml), with the Apple
 * DS and SAML 1.1 IdP stand-ins, driven over HTTP and HTTPS.
 */
class WebLoginTest {

    /**
     * The directory the certificate script writes to and every test reads from, taken from the
     * webapp.certs system property.
     */
    static final String CERTS = System.getProperty("webapp.certs");
    static Server server;
    static AppleDsServer apple;
    static SamlArtifactServer idp;
    static String http;
    static String https;

    @BeforeAll
    static void start() throws Exception {
        // The certificates must exist before the directory server starts, since it loads
        // server.p12.
        makeCerts();
        apple = AppleDsServer.start(0, "../stubs/data/apple-ds-users.properties", CERTS + "/server.p12", "changeit");
        idp = SamlArtifactServer.start(0, "../stubs/data/saml-idp-users.properties");
        // Set before server.start, so they are in place whenever the webapp reads its
        // configuration.
        System.setProperty("apple.ds.port", Integer.toString(apple.getPort()));
        System.setProperty("saml.idp.port", Integer.toString(idp.getPort()));
        server = new Server();
        XmlConfiguration xml = new XmlConfiguration(Resource.newResource("conf/jetty-ssl.xml"));
        // Port 0 makes each connector bind a free port; the real ports are read back below.
        xml.getProperties().put("jetty.http.port", "0");
        xml.getProperties().put("jetty.https.port", "0");
        xml.configure(server);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        // Connector 0 is taken as HTTP and connector 1 as HTTPS, the order in which jetty-ssl.xml
        // creates them.
        http = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        https = "https://127.0.0.1:" + ((ServerConnector) server.getConnectors()[1]).getLocalPort();
    }

    static boolean certsMade;

    static synchronized void makeCerts() throws Exception {
        if (certsMade) {
            return;
        }
        // The flag is set before the script runs, so a failed run is not retried. synchronized
        // lets both test classes call this safely.
        certsMade = true;
        Process p = new ProcessBuilder("bash", "conf/make-certs.sh", CERTS).inheritIO().start();
        // A non-zero exit code from the script fails the calling test.
        assertEquals(0, p.waitFor());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        apple.stop();
        idp.stop();
    }

    /**
     * Headers come as name/value pairs, for example get(c, url, "Authorization", a, "Cookie", b).
     * An odd count throws ArrayIndexOutOfBoundsException.
     */
    static HttpResponse<String> get(HttpClient client, String url, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * For example, "alice:alicepw" becomes "Basic YWxpY2U6YWxpY2Vwdw==". No colon check is done,
     * so tests can send malformed pairs.
     */
    static String basic(String userPass) {
        return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
    }

    static HttpClient client() {
        // Each client has its own cookie store and, like any default HttpClient, follows no
        // redirects.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpClient sslClient(String keyStore) throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(CERTS + "/truststore.jks")) {
            trust.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null name means no client key store, so the client presents no certificate. Otherwise
        // CERTS/<name>.p12 supplies it.
        if (keyStore != null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(CERTS + "/" + keyStore + ".p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            kmf.init(keys, "changeit".toCharArray());
        }
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyStore == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build();
    }

    @Test
    void basicFilterChallengesAndShowsUserRolesAndSubject() throws Exception {
        HttpResponse<String> none = get(client(), http + "/basic/");
        assertEquals(401, none.statusCode());
        // The filter's challenge text is compared exactly.
        assertEquals("BASIC realm=Security", none.headers().firstValue("WWW-Authenticate").orElse(null));

        HttpResponse<String> ok = get(client(), http + "/basic/", "Authorization", basic("alice:alicepw"));
        // The body is the four lines UserPageServlet writes, with groups empty for this realm.
        assertEquals("user=alice\nroles=admin,viewer\ngroups=\nsubject=alice\n", ok.body());

        assertEquals(401, get(client(), http + "/basic/", "Authorization", basic("alice:wrong")).statusCode());
    }

    @Test
    void basicHeaderWithoutColonOrBase64IsAFailedLogin() throws Exception {
        assertEquals(401, get(client(), http + "/basic/", "Authorization", basic("alicealicepw")).statusCode());
        // "%%%" is not Base64, and like the colon-less pair it must come back as a plain 401.
        assertEquals(401, get(client(), http + "/basic/", "Authorization", "Basic %%%").statusCode());
    }

    @Test
    void formFilterReturnsToTheFirstAskedPageAndKeepsTheUser() throws Exception {
        // followed as a browser follows it, each redirect exactly as the server gives it
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<String> login = get(browser, http + "/form/page/report?id=7");
        assertEquals(http + "/form/login.html", login.uri().toString());
        assertTrue(login.body().contains("j_security_check"));

        HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(http + "/form/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=bob&j_password=bobpw")).build(),
                HttpResponse.BodyHandlers.ofString());
        // After the login post, the browser must land on the originally requested URL, query
        // string included.
        assertEquals(http + "/form/page/report?id=7", page.uri().toString());
        assertEquals("user=bob\nroles=viewer\ngroups=\nsubject=bob\n", page.body());
    }

    @Test
    void certificateFilterLogsInTheCaSignedSubjectAndRefusesRevokedOrNone() throws Exception {
        assertEquals("user=CN=alice, O=Zallador\nroles=viewer\ngroups=\nsubject=CN=alice, O=Zallador\n",
                get(sslClient("alice"), https + "/cert/").body());
        // The two refusals differ: mallory's certificate gets 500, while no certificate at all
        // gets 401.
        assertEquals(500, get(sslClient("mallory"), https + "/cert/").statusCode());
        assertEquals(401, get(sslClient(null), https + "/cert/").statusCode());
    }

    @Test
    void headerChainShowsTheMappedName() throws Exception {
        // regex, then the properties file: jdoe@example.com -> jdoe -> alice
        assertTrue(get(client(), http + "/mapped/", "Authorization", basic("jdoe@example.com:alicepw")).body()
                .startsWith("user=alice\n"));
        // regex only, and no mapping at all
        assertTrue(get(client(), http + "/mapped/", "Authorization", basic("bob@example.com:bobpw")).body()
                .startsWith("user=bob\n"));
        assertTrue(get(client(), http + "/mapped/", "Authorization", basic("bob:bobpw")).body()
                .startsWith("user=bob\n"));
        assertEquals(401, get(client(), http + "/mapped/", "Authorization", basic("jdoe@example.com:bobpw")).statusCode());
    }

    @Test
    void appleFilterLogsInThePersonOfTheCookie() throws Exception {
        // Reuses the trust store of sslClient(null), with no client certificate, to reach the
        // directory server over HTTPS. The response body is the cookie line.
        HttpResponse<String> signin = HttpClient.newBuilder().sslContext(sslClient(null).sslContext()).build()
                .send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + apple.getPort() + "/signin"))
                        .POST(HttpRequest.BodyPublishers.ofString("appleId=jdoe&password=applepw")).build(),
                        HttpResponse.BodyHandlers.ofString());
        String cookie = signin.body().trim();
        assertEquals("user=1001\nroles=viewer\ngroups=dev,staff\nsubject=1001\n",
                get(client(), http + "/apple/", "Authorization", basic("x:"), "Cookie", cookie).body());
        assertEquals(401, get(client(), http + "/apple/", "Authorization", basic("x:"), "Cookie", "myacinfo=forged")
                .statusCode());
    }

    @Test
    void artifactFilterLogsInTheNameOfTheResolvedAssertionOnce() throws Exception {
        HttpResponse<String> sso = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + idp.getPort() + "/sso"))
                        .POST(HttpRequest.BodyPublishers.ofString("user=carol&password=carolpw&target=" + http + "/artifact/"))
                        .build(), HttpResponse.BodyHandlers.ofString());
        // The Location header is the webapp URL carrying the freshly issued artifact.
        String target = sso.headers().firstValue("Location").get();
        assertEquals("user=carol\nroles=viewer\ngroups=\nsubject=carol\n",
                get(client(), target, "Authorization", basic("x:")).body());
        // The same artifact URL a second time is refused, so an artifact logs in only once.
        assertEquals(401, get(client(), target, "Authorization", basic("x:")).statusCode());
    }
}
