/*
 * Exercises the LDAP managed services by calling them directly with configuration dictionaries
 * shaped like ConfigAdmin's. Logins then go through JAAS entries that carry only the alias and
 * CreateGroups, so the server details have to come from the manager the factory filled. The static
 * server manager of LDAPLoginModule is installed before all tests and cleared after them. The
 * factory field is a fresh instance for each test, because JUnit creates one test object per
 * method by default. The tests check a login through a factory-made server, that deleting a
 * configuration drops its trust store, and that the options service changes the search limit of a
 * repository already in use.
 */
package com.zallador.security.sin.is.ldap.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.zallador.security.jaas.interfaces.IUserRepositoryManager;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.sin.is.ldap.LDAPServerManagerImpl;
import com.zallador.security.sin.is.ldap.LdapDirectory;
import com.zallador.security.sin.is.ldap.lm.LDAPLoginModule;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The managed services as the activator registers them, fed as ConfigAdmin feeds them; logins go
 * through a JAAS entry that names only the server alias.
 */
class LDAPConfigManagedServiceFactoryTest {

    @TempDir
    static File dir;

    @RegisterExtension
    static final LdapDirectory ldap = new LdapDirectory();

    final LDAPConfigManagedServiceFactory factory = new LDAPConfigManagedServiceFactory();

    /**
     * The login module holds the server manager in a static field, so it is set once for the class
     * here and reset in noManager, keeping it from leaking into other test classes.
     */
    @BeforeAll
    static void manager() {
        LDAPLoginModule.setLdapOSGiServerManager(new LDAPServerManagerImpl());
    }

    @AfterAll
    static void noManager() {
        LDAPLoginModule.setLdapOSGiServerManager(null);
    }

    /**
     * Copies the options and adds service.pid and service.factoryPid as ConfigAdmin would set them
     * for a factory configuration; Hashtable rejects null values, so none of the options may be
     * null.
     */
    static Hashtable<String, Object> configuration(String pid, Map<String, String> options) {
        Hashtable<String, Object> configuration = new Hashtable<>(options);
        configuration.put("service.pid", pid);
        configuration.put("service.factoryPid", Activator.LDAP_CONFIGURATION_PID);
        return configuration;
    }

    static Subject login(String alias, String user, String password) throws Exception {
        // Only the alias and CreateGroups reach the JAAS file, so the URL and credentials must
        // come from the server registered under that alias.
        Map<String, String> options = Map.of("alias", alias, "CreateGroups", "true");
        javax.security.auth.login.LoginContext context = LdapDirectory.loginContext(
                LdapDirectory.jaasFile(dir, options), user, () -> password);
        context.login();
        return context.getSubject();
    }

    @Test
    void factoryConfigurationMakesServerThatAliasLogsInThrough() throws Exception {
        // The pid is given both as the first argument and inside the dictionary, as a factory
        // receives it for a factory configuration.
        factory.updated(Activator.LDAP_CONFIGURATION_PID + ".1", configuration(Activator.LDAP_CONFIGURATION_PID + ".1",
                LdapDirectory.serverOptions(ldap.url(), "directory")));

        Subject subject = login("directory", "alice", "alice-secret");
        SagUserPrincipal alice = subject.getPrincipals(SagUserPrincipal.class).iterator().next();
        assertEquals("directory", alice.getPropertyAttribute("serverAlias"));
        Set<String> groups = new TreeSet<>();
        subject.getPrincipals(SagGroupPrincipal.class).forEach(group -> groups.add(group.getName()));
        assertEquals(Set.of("developers", "everyone", "staff"), groups);
        // A wrong password through the same alias must fail, so the server behind the alias really
        // checks the bind.
        assertThrows(LoginException.class, () -> login("directory", "alice", "wrong"));
    }

    @Test
    void deletedServerTakesItsTrustStoreAlong() throws Exception {
        File store = LdapDirectory.keyStore(dir);
        InMemoryDirectoryServer secure = LdapDirectory.start(store);
        try {
            String url = "ldaps://127.0.0.1:" + secure.getListenPort() + "/";
            Map<String, String> options = LdapDirectory.serverOptions(url, "secure");
            options.put("truststoreUrl", store.toURI().toString());
            options.put("truststoreType", "PKCS12");
            options.put("truststorePassword", LdapDirectory.STORE_PASSWORD);
            // Registers the LDAPS server together with its trust store; the login right after it
            // shows that the store is in use.
            factory.updated("secure.1", configuration("secure.1", options));
            login("secure", "bob", "bob-secret");

            // After secure.1 is deleted, a new configuration for the same url without trust store
            // options must fail to log in; that failure is how the test sees that the store left
            // with the deleted server.
            factory.deleted("secure.1");
            factory.updated("secure.2", configuration("secure.2", LdapDirectory.serverOptions(url, "untrusted")));
            assertThrows(LoginException.class, () -> login("untrusted", "bob", "bob-secret"));
        } finally {
            secure.shutDown(true);
        }
    }

    @Test
    void optionsReachTheirReadersAsStrings() throws Exception {
        factory.updated("limit.1", configuration("limit.1", LdapDirectory.serverOptions(ldap.url(), "limit")));
        IUserRepositoryManager repository = login("limit", "alice", "alice-secret")
                .getPrincipals(SagUserPrincipal.class).iterator().next().getRepositoryManager();
        // Before any limit is set, the name:* search finds both users.
        assertEquals(2, repository.getAllUsers("name:*").size());

        LDAPOptionsManagedService options = new LDAPOptionsManagedService();
        Hashtable<String, Object> values = new Hashtable<>();
        values.put("service.pid", Activator.LDAP_PROPERTIES_PID);
        // Put as an Integer to check that the options service turns each value into the String
        // form that its readers take.
        values.put("watt.server.jndi.searchresult.maxlimit", 1);
        options.updated(values);
        // The finally block writes a limit of 0 back so the value set here does not stay in Config
        // for later tests.
        try {
            // The same repository object now returns one user, so the limit is read when the
            // search runs, not when the repository was created.
            assertEquals(1, repository.getAllUsers("name:*").size());
        } finally {
            values.put("watt.server.jndi.searchresult.maxlimit", 0);
            options.updated(values);
        }
    }
}
