package com.zallador.security.sin.is.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.URIParameter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test helper (also for the tests of 007 and 017): UnboundID's in-memory directory on 127.0.0.1
 * and a free port, fed from ldap/directory.ldif, and the JAAS file the tests log in through.
 * Registered as an extension it runs one directory for the test class.
 */
public final class LdapDirectory implements BeforeAllCallback, AfterAllCallback {

    public static final String STORE_PASSWORD = "changeit";

    private InMemoryDirectoryServer server;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        server = start(null);
    }

    @Override
    public void afterAll(ExtensionContext context) {
        server.shutDown(true);
    }

    /** The url of the test class's directory. */
    public String url() {
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    /** Starts the directory; given a key store from {@link #keyStore(File)} it speaks ldaps. */
    public static InMemoryDirectoryServer start(File keyStore) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (keyStore == null) {
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", local, 0, null));
        } else {
            SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, STORE_PASSWORD.toCharArray(), "PKCS12", "server"),
                    new TrustAllTrustManager());
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", local, 0,
                    ssl.createSSLServerSocketFactory(), null));
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        try (InputStream in = LdapDirectory.class.getResourceAsStream("/ldap/directory.ldif")) {
            server.importFromLDIF(true, new LDIFReader(in));
        }
        server.startListening();
        return server;
    }

    /** A new PKCS12 store in dir holding a self-signed certificate for 127.0.0.1 (alias server). */
    public static File keyStore(File dir) {
        File store = new File(dir, "ldap-server.p12");
        ResultCode rc = ManageCertificates.main(null, OutputStream.nullOutputStream(), OutputStream.nullOutputStream(), "generate-self-signed-certificate",
                "--keystore", store.getPath(), "--keystore-password", STORE_PASSWORD, "--keystore-type", "PKCS12",
                "--alias", "server", "--subject-dn", "CN=127.0.0.1", "--subject-alternative-name-ip-address", "127.0.0.1");
        if (rc != ResultCode.SUCCESS) {
            throw new IllegalStateException("certificate not generated: " + rc);
        }
        return store;
    }

    /** The server options of the directory's users and nested groups, under a server alias. */
    public static Map<String, String> serverOptions(String url, String alias) {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("alias", alias);
        options.put("url", url);
        options.put("prin", "cn=manager,dc=example,dc=com");
        options.put("cred", "manager-secret");
        options.put("uidprop", "uid");
        options.put("userrootdn", "ou=people,dc=example,dc=com");
        options.put("gidprop", "cn");
        options.put("grouprootdn", "ou=groups,dc=example,dc=com");
        options.put("personobjclass", "inetOrgPerson");
        options.put("groupobjclass", "groupOfNames");
        options.put("mattr", "member");
        options.put("memberinfoingroups", "true");
        options.put("recursiveSearchDepth", "3");
        return options;
    }

    /** Writes a JAAS file whose entry LDAP runs LDAPLoginModule with these options, and reads it. */
    public static Configuration jaasFile(File dir, Map<String, String> options) throws Exception {
        StringBuilder text = new StringBuilder("LDAP {\n  com.zallador.security.sin.is.ldap.lm.LDAPLoginModule required");
        options.forEach((key, value) -> text.append("\n    ").append(key).append("=\"").append(value).append('"'));
        text.append(";\n};\n");
        File file = File.createTempFile("jaas", ".config", dir);
        Files.writeString(file.toPath(), text);
        return Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toURI()));
    }

    /** A port of 127.0.0.1 that nothing listens on. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** A login context of entry LDAP that answers the name and password callbacks. */
    public static LoginContext loginContext(Configuration jaas, String user, Supplier<String> password) throws Exception {
        return new LoginContext("LDAP", new Subject(), callbacks -> {
            for (javax.security.auth.callback.Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.get().toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }, jaas);
    }
}
