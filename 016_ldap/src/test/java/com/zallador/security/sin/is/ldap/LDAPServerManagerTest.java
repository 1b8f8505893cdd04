/*
 * Runs LDAPServerManagerImpl and ConfiguredServer against the in-memory directory that the
 * registered LdapDirectory starts once for the class. Each test gives its own alias to the options
 * from LdapDirectory.serverOptions. It covers lookup of a user by name, server alias and password,
 * wildcard group search, the depth of recursive membership, building a DN from a uid, and how the
 * connection pool treats a list of URLs and a changed URL. Each server is removed from the manager
 * or cleaned up at the end of its test, or of its loop pass.
 */
package com.zallador.security.sin.is.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class LDAPServerManagerTest {

    /**
     * DN of alice in the test directory, which lookups by uid are expected to return.
     */
    static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";

    @RegisterExtension
    static final LdapDirectory ldap = new LdapDirectory();

    /**
     * Copies the string options into a Hashtable for setFromData.
     */
    static ConfiguredServer server(Map<String, String> options) {
        ConfiguredServer server = new ConfiguredServer();
        server.setFromData(new Hashtable<String, Object>(options));
        return server;
    }

    /**
     * Collects names into a TreeSet, so results compare without regard to order and duplicates
     * collapse.
     */
    static Set<String> names(Collection<? extends UGClass> found) {
        Set<String> names = new TreeSet<>();
        found.forEach(one -> names.add(one.getName()));
        return names;
    }

    @Test
    void managerGetsUserByNameAliasAndPassword() {
        LDAPServerManagerImpl manager = new LDAPServerManagerImpl();
        ConfiguredServer server = server(LdapDirectory.serverOptions(ldap.url(), "manager"));
        manager.addConfiguredServer(server);
        try {
            // With a null alias alice is still found; with the unknown alias "elsewhere" the
            // result is null.
            assertEquals("alice", manager.getUser("alice", null).getName());
            LUser<?> alice = manager.getUser("alice", "manager");
            assertEquals("alice", alice.getName());
            assertEquals(ALICE, alice.getDN());
            // The overload with a password gives the same DN when the password is hers.
            assertEquals(ALICE, manager.getUser("alice", "manager", "alice-secret").getDN());
            assertNull(manager.getUser("alice", "elsewhere"));

            assertEquals(Set.of("developers"), names(manager.searchGroups("dev*")));
            // The group is also found through LDAPUserManagerV2.getInstance() while the server is
            // registered with the manager.
            assertEquals("developers", LDAPUserManagerV2.getInstance().getGroup("developers", true, null, new char[0]).getName());
            // Input with parentheses matches no group; it does not widen the search into one over
            // every cn.
            assertEquals(Set.of(), names(manager.searchGroups("x*)(cn=*")));
        } finally {
            // Removal in finally keeps this server from reaching the other tests.
            manager.removeConfiguredServer(server);
        }
    }

    @Test
    void groupRecursionStopsAtConfiguredDepth() {
        // Index depth - 1 holds the expected result. At depth 1 alice is only in developers; each
        // further level adds the group that holds the previous one, staff and then everyone. staff
        // lists bob alone at depth 1 and alice from depth 2, through developers.
        List<Set<String>> membership = List.of(Set.of("developers"), Set.of("developers", "staff"),
                Set.of("developers", "staff", "everyone"));
        List<Set<String>> members = List.of(Set.of("bob"), Set.of("alice", "bob"), Set.of("alice", "bob"));
        for (int depth = 1; depth <= 3; depth++) {
            Map<String, String> options = LdapDirectory.serverOptions(ldap.url(), "depth" + depth);
            // This replaces the depth of 3 that serverOptions sets.
            options.put("recursiveSearchDepth", String.valueOf(depth));
            ConfiguredServer server = server(options);
            assertEquals(membership.get(depth - 1), names(new LUser<>("alice", ALICE, server, null, false, 0).listMembership()));
            assertEquals(members.get(depth - 1), names(server.listMembers(
                    new LGroup("staff", "cn=staff,ou=groups,dc=example,dc=com"), null, null, false, 0)));
            server.cleanup();
        }
    }

    @Test
    void dnIsBuiltFromAffixesOrTakenAsGivenWithoutUserRoot() {
        // With useaf on, the DN is prefix + uid + suffix, here "uid=" + "alice" +
        // ",ou=people,dc=example,dc=com", which equals ALICE.
        ConfiguredServer affixes = server(Map.of("url", ldap.url(), "useaf", "true", "dnprefix", "uid=",
                "dnsuffix", ",ou=people,dc=example,dc=com"));
        assertEquals(ALICE, affixes.getDNFromUid("alice", null));
        // A DN built for a uid not in the directory gives null.
        assertNull(affixes.getDNFromUid("nobody", null));
        affixes.cleanup();

        ConfiguredServer noRoot = server(Map.of("url", ldap.url()));
        // Without a user root the argument is taken as the DN itself, and it must exist.
        assertEquals(ALICE, noRoot.getDNFromUid(ALICE, null));
        assertNull(noRoot.getDNFromUid("uid=nobody,ou=people,dc=example,dc=com", null));
        noRoot.cleanup();
    }

    @Test
    void poolReusesItsContextTriesUrlListAndFollowsNewUrl() throws Exception {
        InMemoryDirectoryServer other = LdapDirectory.start(null);
        other.add("dn: uid=zed,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: zed", "cn: Zed",
                "sn: Zed");
        try {
            ConfiguredServer server = server(LdapDirectory.serverOptions(
                    "ldap://127.0.0.1:" + LdapDirectory.freePort() + "," + ldap.url(), "pool"));
            Thread.sleep(200); // lets the pool reset that the first url started end
            for (int i = 0; i < 3; i++) {
                assertEquals(ALICE, server.getDNFromUid("alice", null));
            }
            // Three lookups made one context, so the pool reuses it.
            assertEquals(1, server.create);
            // zed exists only in the other directory.
            assertNull(server.getDNFromUid("zed", null));

            server.setURL("ldap://127.0.0.1:" + other.getListenPort());
            // The new URL is not used at once, so the test polls every 20 ms for up to 5 seconds
            // until zed resolves.
            long end = System.currentTimeMillis() + 5000;
            while (server.getDNFromUid("zed", null) == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("uid=zed,ou=people,dc=example,dc=com", server.getDNFromUid("zed", null));
            server.cleanup();
        } finally {
            // Stopped in finally, so the second directory does not outlive the test.
            other.shutDown(true);
        }
    }
}
