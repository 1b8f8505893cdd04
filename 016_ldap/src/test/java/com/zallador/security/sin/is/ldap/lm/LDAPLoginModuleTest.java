/*
 * Drives the LDAP login module through real JAAS logins against an in-memory directory that the
 * registered LdapDirectory extension provides. Each test writes its module options into a JAAS
 * file under the shared temporary directory and logs in through that file. The login helper builds
 * and runs a LoginContext. user() pulls the single user principal out of the resulting Subject,
 * and names() reduces principal lists to sorted names so set comparisons ignore order. The tests
 * cover the principals and properties a login yields, LDAPS with a configured trust store, reuse
 * of one LoginContext across failure, logout and login, and the repository manager the user
 * principal carries.
 */
package com.zallador.security.sin.is.ldap.lm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.zallador.security.jaas.interfaces.IUserRepositoryManager;
import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.sin.is.ldap.LdapDirectory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class LDAPLoginModuleTest {

    /**
     * Base DN of the group entries; the expected dn of each group is built as cn=<name>, followed
     * by this.
     */
    static final String GROUPS = "ou=groups,dc=example,dc=com";

    /**
     * Static so the test methods share one temporary directory; the JAAS files and the key store
     * the tests write land in it.
     */
    @TempDir
    static File dir;

    /**
     * Registered from a static field, so JUnit applies the extension at class level and the tests
     * share its directory; its url() feeds the server options.
     */
    @RegisterExtension
    static final LdapDirectory ldap = new LdapDirectory();

    /**
     * Returns the context only after login() succeeded; a wrong password or unknown user comes out
     * as the LoginException that login() throws, which the tests assert on. The password is given
     * as a supplier so a caller can change the answer between attempts.
     */
    static LoginContext login(Map<String, String> options, String user, String password) throws Exception {
        LoginContext context = LdapDirectory.loginContext(LdapDirectory.jaasFile(dir, options), user, () -> password);
        context.login();
        return context;
    }

    /**
     * Fails the test unless the Subject holds exactly one SagUserPrincipal, so a login that added
     * none or a second one is caught here rather than by a later lookup.
     */
    static SagUserPrincipal user(Subject subject) {
        Set<SagUserPrincipal> users = subject.getPrincipals(SagUserPrincipal.class);
        assertEquals(1, users.size());
        return users.iterator().next();
    }

    /**
     * Casts each element to SagPrincipal, so a list holding anything else throws
     * ClassCastException; the TreeSet sorts the names and drops duplicates, so the result compares
     * equal to a Set.of regardless of the repository's order.
     */
    static Set<String> names(List<?> principals) {
        Set<String> names = new TreeSet<>();
        for (Object principal : principals) {
            names.add(((SagPrincipal) principal).getName());
        }
        return names;
    }

    @Test
    void loginGivesUserWithPropertiesAndNestedGroups() throws Exception {
        // CreateGroups and CreateUserProperties are switched on because the assertions below on
        // the mail property and on the group principals depend on both.
        Map<String, String> options = LdapDirectory.serverOptions(ldap.url(), "login");
        options.put("CreateGroups", "true");
        options.put("CreateUserProperties", "true");
        Subject subject = login(options, "alice", "alice-secret").getSubject();

        SagUserPrincipal alice = user(subject);
        assertEquals("alice", alice.getName());
        assertEquals("alice@example.com", alice.getPropertyAttribute("mail"));
        assertEquals("login", alice.getPropertyAttribute("serverAlias"));
        // Collects name to dn so the equality check below covers both the group names and their
        // directory entries.
        Map<String, String> groups = new TreeMap<>();
        for (SagGroupPrincipal group : subject.getPrincipals(SagGroupPrincipal.class)) {
            groups.put(group.getName(), group.getPropertyAttribute("dn"));
        }
        // Map.equals ignores order, so only the three name-to-dn pairs matter, e.g. staff must map
        // to cn=staff,ou=groups,dc=example,dc=com.
        assertEquals(Map.of("developers", "cn=developers," + GROUPS, "staff", "cn=staff," + GROUPS,
                "everyone", "cn=everyone," + GROUPS), groups);

        // With the same options as the successful login, both a wrong password for a known user
        // and an unknown user must fail with LoginException.
        assertThrows(LoginException.class, () -> login(options, "alice", "bob-secret"));
        assertThrows(LoginException.class, () -> login(options, "nobody", "alice-secret"));
    }

    @Test
    void ldapsLoginFindsTrustStoreOfUrlAsConfigured() throws Exception {
        // One key store file serves both sides: the extra server starts with it, and the client
        // options below name it as the trust store.
        File store = LdapDirectory.keyStore(dir);
        InMemoryDirectoryServer secure = LdapDirectory.start(store);
        // The finally block shuts the extra server down even when the login fails, so its listener
        // does not outlive the test.
        try {
            // stores are saved under the url as written, with its trailing slash
            Map<String, String> options = LdapDirectory.serverOptions(
                    "ldaps://127.0.0.1:" + secure.getListenPort() + "/", "secure");
            // The trust store is given by file URI, with its PKCS12 type and its password, so the
            // client can check the certificate the server took from the same file.
            options.put("truststoreUrl", store.toURI().toString());
            options.put("truststoreType", "PKCS12");
            options.put("truststorePassword", LdapDirectory.STORE_PASSWORD);
            // The user's dn property comes back only if the bind over LDAPS succeeded.
            assertEquals("uid=bob,ou=people,dc=example,dc=com",
                    user(login(options, "bob", "bob-secret").getSubject()).getPropertyAttribute("dn"));
        } finally {
            secure.shutDown(true);
        }
    }

    @Test
    void sameLoginContextLogsInAgainAfterAbortAndLogout() throws Exception {
        // A one-element array lets the lambda read a password that the test changes between
        // logins, since a captured local must be effectively final.
        String[] password = { "wrong" };
        LoginContext context = LdapDirectory.loginContext(
                LdapDirectory.jaasFile(dir, LdapDirectory.serverOptions(ldap.url(), "again")), "alice", () -> password[0]);
        // The first attempt fails, so the later login() calls on this same context show that a
        // failed attempt leaves it usable.
        assertThrows(LoginException.class, context::login);
        password[0] = "alice-secret";
        context.login();
        context.logout();
        // After logout the Subject must hold no user or group principals, so the next login starts
        // empty and user() again finds exactly one user.
        assertTrue(context.getSubject().getPrincipals(SagUserPrincipal.class).isEmpty());
        assertTrue(context.getSubject().getPrincipals(SagGroupPrincipal.class).isEmpty());
        context.login();
        assertEquals("uid=alice,ou=people,dc=example,dc=com", user(context.getSubject()).getPropertyAttribute("dn"));
    }

    @Test
    void repositoryManagerOfLoginAnswersLookupsAndFilters() throws Exception {
        // Logs in as bob and takes the repository manager from his principal; the lookups below
        // search the directory through it.
        IUserRepositoryManager repository = user(login(LdapDirectory.serverOptions(ldap.url(), "repository"), "bob",
                "bob-secret").getSubject()).getRepositoryManager();

        // Filters take a prefix: name: matches principal names with wildcards, ldap: passes an
        // LDAP filter, and the two combine after a semicolon. A bare filter with no prefix, as on
        // the last line, is rejected with SagGeneralSecurityException.
        assertEquals(Set.of("alice"), names(repository.getAllUsers("name:a*")));
        assertEquals(Set.of("alice"), names(repository.getAllUsers("ldap:(mail=*)")));
        assertEquals(Set.of("bob"), names(repository.getAllUsers("name:*;ldap:cn=Bob Brown")));
        assertEquals(Set.of("developers", "everyone", "staff"), names(repository.getAllGroups("name:*")));
        assertThrows(SagGeneralSecurityException.class, () -> repository.getAllUsers("uid=alice"));

        // Lookups take lightweight principals that carry only a type and a name, built by
        // principal() below.
        SagPrincipal alice = principal("USER_TYPE", "alice");
        SagPrincipal staff = principal("GROUP_TYPE", "staff");
        assertEquals(Set.of("developers", "everyone", "staff"), names(repository.getGroupsOfUser(alice)));
        assertEquals(Set.of("alice", "bob"), names(repository.getUsersOfGroup(staff)));
        assertTrue(repository.isUser(alice));
        // A name with no entry, or a user's name asked for as a group, yields false rather than an
        // exception.
        assertFalse(repository.isUser(principal("USER_TYPE", "nobody")));
        assertTrue(repository.isGroup(staff));
        assertFalse(repository.isGroup(principal("GROUP_TYPE", "alice")));
        assertEquals("alice@example.com",
                repository.getUserPrincipal(principal("USER_TYPE", "alice")).getPropertyAttribute("mail"));
    }

    /**
     * The type string is passed as given, and the name is set afterwards on an empty Properties,
     * so these two are all the lookups above receive.
     */
    static LightWeightPrincipal principal(String type, String name) {
        LightWeightPrincipal principal = new LightWeightPrincipal(type, new Properties());
        principal.setName(name);
        return principal;
    }
}
