/*
 * Starts the assembled runtime from target/runtime as a separate JVM, with an in-memory LDAP
 * directory on a fixed local port beside it, and checks it only from outside: through its telnet
 * console, a client JVM and HTTP. start() brings up the directory, picks a free console port,
 * launches the runtime and polls the console until the realm and authorization services appear;
 * stop() tears both down. Each console() call opens a new session and reads output up to the g!
 * prompt, so commands that rely on an earlier login must be sent in one call.
 */
package com.zallador.security.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Boots the assembled runtime (target/runtime) as the README starts it and drives it over its
 * telnet console.
 */
class RuntimeTest {

    /**
     * Working directory of the runtime and the client processes; lib, bundles and configuration
     * resolve against it, and the runtime log is written there.
     */
    private static final Path HOME = Paths.get("target", "runtime");
    /**
     * Bundle name suffixes that must show as Active; each is matched after the
     * com.zallador.security. prefix in the bundle list.
     */
    private static final String[] PROJECT_BUNDLES = { "stubs", "001_security", "002_security", "003_security",
        "004_internal", "005_shiro", "006_store", "007_internal", "008_identity", "009_saml", "010_lm", "011_saml1",
        "012_saml2", "013_saml2", "014_sin", "015_logger", "016_ldap", "017_osgi", "018_jaas", "019_filter" };

    /**
     * Static state that start() sets for the tests and stop(); port is the console port handed to
     * the runtime.
     */
    private static Process runtime;
    private static int port;
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        // The directory that the shipped LDAP configurations point at (the README's LDAP command).
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Listens on loopback port 10389, a fixed port that must be free or startListening fails.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 10389, null));
        directory = new InMemoryDirectoryServer(config);
        // The LDIF is read from the 016_ldap test resources through a path relative to the working
        // directory; true clears the directory before the import.
        directory.importFromLDIF(true, "../016_ldap/src/test/resources/ldap/directory.ldif");
        directory.startListening();
        // Binding port 0 lets the OS pick a free port, which is closed again right away so the
        // runtime can bind it as its console.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the same java executable as the test, with stdout and stderr merged into
        // runtime-test.log under HOME.
        runtime = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dosgi.console=127.0.0.1:" + port, "-cp", "lib/*",
                "org.eclipse.core.runtime.adaptor.EclipseStarter", "-configuration", "configuration")
                .directory(HOME.toFile()).redirectErrorStream(true)
                .redirectOutput(HOME.resolve("runtime-test.log").toFile()).start();
        // The realm and the authorization service come once the config loader has read their files.
        long deadline = System.currentTimeMillis() + 90_000;
        // Polls once per second for up to 90 seconds; each poll opens a new console session, and
        // connect() itself waits up to 60 seconds for the console to listen.
        String services;
        // One filter asks for both services at once, and the loop continues until the output names
        // LoginRealm and the AuthorizationService interface.
        while (!(services = console("services \"(|(realm=Default)(objectClass=com.zallador.security.authz.AuthorizationService))\""))
                .contains("LoginRealm") || !services.contains("{com.zallador.security.authz.AuthorizationService}")) {
            assertTrue(System.currentTimeMillis() < deadline, "the realm and authorization services did not come up");
            Thread.sleep(1000);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks cover a start() that failed before creating either one.
        if (directory != null) {
            directory.shutDown(true);
        }
        if (runtime != null) {
            // The wait is bounded, so a runtime that has not stopped within 20 seconds does not
            // hang the build.
            runtime.destroy();
            runtime.waitFor(20, TimeUnit.SECONDS);
        }
    }

    @Test
    void everyBundleIsActiveAndEveryPartRegistered() throws Exception {
        // The regex, with (?s) so that . spans lines, needs an Active row whose name ends in the
        // listed suffix followed by a space or a bar, so a name that only begins with the suffix
        // does not count.
        String bundles = console("lb -s");
        for (String name : PROJECT_BUNDLES) {
            assertTrue(bundles.matches("(?s).*\\|Active +\\|.*com\\.zallador\\.security\\." + name + "[ |].*"),
                    name + " is not active:\n" + bundles);
        }
        String components = console("scr:list");
        for (String component : new String[] { "AuthorizationServiceImpl", "ConfigInitializer",
            "InternalUserRepositoryFactoryImpl", "InternalGroupRepositoryFactoryImpl", "AuthorizationCommandProvider",
            "SAGJaasModifierFactory", "PropsLoader", "JaasRealm" }) {
            // Each component's line must be followed by an Id line whose state is ACTIVE or
            // SATISFIED.
            assertTrue(components.matches("(?s).*\\." + component + " in bundle[^\\n]*\\n\\s*Id: \\d+, State:(ACTIVE|SATISFIED).*"),
                    component + " is not satisfied:\n" + components);
        }
        // The activators of 007 and 017.
        assertTrue(console("services com.zallador.platform.config.store.ConfigurationFilter").contains("007_internal"));
        assertTrue(console("services com.zallador.security.sin.is.ldap.LDAPServerManager").contains("017_osgi"));
    }

    @Test
    void consoleLogsInThroughTheRealm() throws Exception {
        // The user holds for the commands after the login in the same console session (the authz
        // command keeps it on the thread that runs it), until the logout or the next login.
        String[] printed = console("authz login alice secret Default", "authz currentUser", "authz hasRole admin",
                "authz hasPermission report:write", "authz logout", "authz currentUser", "authz login bob secret2 Default",
                "authz currentUser", "authz hasRole admin", "authz login alice wrong Default", "authz login alice");
        // answers[i] belongs to printed[i]: after the logout currentUser reports the error, and
        // after bob logs in hasRole admin is false. The last two commands, a wrong password and a
        // login without password and realm, are checked separately below.
        String[] answers = { "OK", "alice", "true", "true", "OK", "Error: No user is logged in", "OK", "bob", "false" };
        for (int i = 0; i < answers.length; i++) {
            // The command's line comes right before the value the console prints for its result.
            List<String> lines = printed[i].lines().toList();
            // The result value is the third line from the end of each output, the last line being
            // the g! prompt.
            assertEquals(answers[i], lines.get(lines.size() - 3), printed[i]);
        }
        assertTrue(printed[9].contains("Error: Authentication failed"), printed[9]);
        // A login given without a password and realm must not print OK.
        assertFalse(printed[10].contains("OK"));
    }

    @Test
    void samlEnginesAreRegistered() throws Exception {
        // Both SAML engines must be registered, told apart by their samlVersion property.
        String engines = console("services com.zallador.security.identity.InternalSecurityTokenService");
        assertTrue(engines.contains("samlVersion=2.0") && engines.contains("samlVersion=1.1"), engines);
    }

    @Test
    void shippedSamlRealmsIssueAndValidateAnAssertion() throws Exception {
        // The README's client command without a JMX server: SAMLIssue20 issues, SAMLValidate reads it back.
        Process client = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "lib/*:bundles/*", "-Djava.security.auth.login.config=configuration/jaas.config",
                "com.zallador.security.idp.saml.lm.JMXLoginClient", "SAMLIssue20", "alice", "secret")
                .directory(HOME.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // stdout is read to the end before waitFor, so a full pipe cannot stall the client; stderr
        // is discarded.
        String printed = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required, and the printed output serves as the failure message.
        assertEquals(0, client.waitFor(), printed);
        assertTrue(printed.startsWith("<?xml") && printed.contains("<saml2:NameID"), printed);
        // The output must list each of the five names on its own Principal name line.
        for (String name : new String[] { "alice", "admins", "users", "admin", "reader" }) {
            assertTrue(printed.contains("Principal name: " + name + "\n"), printed);
        }
    }

    @Test
    void ldapRealmsLogInThroughTheServerManager() throws Exception {
        // LDAPAlias names the server configured for the manager; LDAPInline carries the server in its
        // module options, which the 007 filter moves into the manager.
        for (String realm : new String[] { "LDAPAlias", "LDAPInline" }) {
            // Each realm must accept the right password and reject a wrong one.
            String loggedIn = console("authz login alice alice-secret " + realm);
            assertTrue(loggedIn.contains("OK"), realm + ": " + loggedIn);
            assertTrue(console("authz login alice wrong " + realm).contains("Error: Authentication failed"));
        }
        // The properties of the registered LDAPInline service must show the alias option and no
        // url option.
        String realm = console("services \"(realm=LDAPInline)\"");
        assertTrue(realm.contains("1.option.alias=inline-directory") && !realm.contains("1.option.url"), realm);
    }

    @Test
    void webBundleLogsInThroughConfigAdminAndBlueprintProviders() throws Exception {
        // /dynamic/ reads the web SSO configuration from Configuration Admin, /blueprint/ from the
        // web bundle's Blueprint container; the IdP answers each at its own consumer service.
        for (String path : new String[] { "dynamic", "blueprint" }) {
            // A new client with its own cookie manager for each path keeps the session cookie from
            // the first request for the consumer post and the final page, and keeps the two paths
            // from sharing a session.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            URI page = URI.create("http://127.0.0.1:8181/websso/" + path + "/");
            // Jetty starts last and deploys the web bundle in the background.
            HttpResponse<String> challenge = null;
            // Retries for up to 60 seconds until a 302 comes back; a refused connection counts as
            // not served yet.
            for (long deadline = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < deadline
                    && (challenge == null || challenge.statusCode() != 302); Thread.sleep(1000)) {
                try {
                    challenge = get(browser, page);
                } catch (IOException e) {
                    challenge = null;
                }
            }
            assertTrue(challenge != null, "the web bundle is not served");
            assertEquals(302, challenge.statusCode(), path + ": " + challenge.body());
            String idp = challenge.headers().firstValue("Location").orElseThrow();
            assertTrue(idp.startsWith("http://127.0.0.1:8181/websso/idp/sso?SAMLRequest="), idp);
            // The IdP request carries Basic credentials for alice, and the reply is an HTML form
            // holding the consumer URL and the SAMLResponse.
            String form = browser.send(HttpRequest.newBuilder(URI.create(idp)).header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // The form's action must be the consumer service of this same path.
            String acs = field(form, "action=\"([^\"]+)\"");
            assertEquals("http://127.0.0.1:8181/websso/" + path + "/saml/SSO", acs);
            // Posts the SAMLResponse URL-encoded, as the form would; the reply must redirect back
            // to the starting page.
            HttpResponse<String> consumed = browser.send(HttpRequest.newBuilder(URI.create(acs))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse="
                            + URLEncoder.encode(field(form, "name=\"SAMLResponse\" value=\"([^\"]+)\""), StandardCharsets.UTF_8)))
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(page.toString(), consumed.headers().firstValue("Location").orElse(null), path);
            // With the session cookie now set, the page must show the user together with her roles
            // and groups.
            String shown = get(browser, page).body();
            assertTrue(shown.contains("user=alice") && shown.contains("roles=admin,reader")
                    && shown.contains("groups=admins,users"), path + ": " + shown);
        }
    }

    /**
     * Plain GET that shares the client's cookie manager.
     */
    private static HttpResponse<String> get(HttpClient browser, URI uri) throws IOException, InterruptedException {
        return browser.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the first capture group of the first match; with no match it fails the test and
     * shows the HTML.
     */
    private static String field(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        assertTrue(matcher.find(), html);
        return matcher.group(1);
    }

    /** Runs one command in a new console session and returns what it printed. */
    private static String console(String command) throws IOException {
        return console(new String[] { command })[0];
    }

    /** Runs the commands one after the other in one new console session and returns what each printed. */
    private static String[] console(String... commands) throws IOException {
        // try-with-resources closes the socket once the commands have run, which ends the console
        // session.
        try (Socket socket = connect()) {
            // Each read waits at most 30 seconds, so a prompt that never comes fails with
            // SocketTimeoutException instead of hanging.
            socket.setSoTimeout(30_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Telnet: the console asks for the terminal type and waits for it.
            out.write(new byte[] { (byte) 255, (byte) 251, 24, (byte) 255, (byte) 252, 31 });
            out.write(new byte[] { (byte) 255, (byte) 250, 24, 0, 'v', 't', '1', '0', '0', (byte) 255, (byte) 240 });
            out.flush();
            // Reads the banner up to the first prompt, so that printed[i] holds only what command
            // i printed.
            readToPrompt(in);
            String[] printed = new String[commands.length];
            for (int i = 0; i < commands.length; i++) {
                // Each command line ends with CRLF, as telnet sends it.
                out.write((commands[i] + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                printed[i] = readToPrompt(in);
            }
            return printed;
        }
    }

    /**
     * Retries every 500 ms for up to 60 seconds while the runtime process is alive; if the process
     * has died, the connection error is thrown at once.
     */
    private static Socket connect() throws IOException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !runtime.isAlive()) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    /**
     * Collects the printed text until it ends with the g! prompt and returns it with the prompt
     * included; at end of stream it returns what it has so far.
     */
    private static String readToPrompt(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 255) {
                // Skip a telnet command: IAC, its verb and its option, or a whole subnegotiation.
                int verb = in.read();
                if (verb == 250) {
                    while (!(in.read() == 255 && in.read() == 240)) {
                        // inside the subnegotiation
                    }
                } else {
                    in.read();
                }
            } else if (b < 128 && b != '\r') {
                // Only ASCII bytes other than carriage return are kept, so lines split on newline
                // alone and no stray byte gets between the prompt's characters.
                text.write(b);
                // The prompt check runs after each stored byte, so reading stops right after "g!
                // ", before any later output.
                if (text.toString(StandardCharsets.US_ASCII).endsWith("g! ")) {
                    break;
                }
            }
        }
        return text.toString(StandardCharsets.US_ASCII);
    }
}
