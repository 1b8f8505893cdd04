/*
 * Drives InternalRepositoryManager over the login test's users and groups files, with "corp" as
 * its domain. Users and groups are read back through LightWeightPrincipal lists. The tests cover
 * the Name, CaseInsensitiveName and Domain filter syntax, member lookups in both directions, and
 * the isUser and isGroup checks. Any other domain gets null results rather than empty lists.
 */
package com.zallador.security.jaas.login.internal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.jaas.login.internal.InternalLoginModuleTest;
import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalRepositoryManagerTest {

    @TempDir
    Path dir;

    private InternalRepositoryManager manager;

    @BeforeEach
    void files() throws Exception {
        Path[] f = InternalLoginModuleTest.files(dir);
        // A new manager is built from fresh copies of the files before every test.
        manager = new InternalRepositoryManager(f[0].toString(), f[1].toString(), "corp");
    }

    private static Set<String> names(List<?> principals) {
        return principals.stream().map(p -> ((LightWeightPrincipal) p).getName()).collect(Collectors.toSet());
    }

    private static LightWeightPrincipal principal(String type, String name, String domain) {
        // The type string is all the manager checks in isUser and isGroup; the second constructor
        // argument is left null.
        LightWeightPrincipal p = new LightWeightPrincipal(type, null);
        p.setName(name);
        p.setDomain(domain);
        return p;
    }

    @Test
    void userAndGroupFilters() throws Exception {
        assertEquals(Set.of("alice", "bob"), names(manager.getAllUsers(null)));
        // Filters are Key:value terms joined by ';'. A single '*' is a wildcard, and Name matches
        // with case.
        assertEquals(Set.of("alice"), names(manager.getAllUsers("Name:a*")));
        assertEquals(Set.of("bob"), names(manager.getAllUsers("CaseInsensitiveName:*OB")));
        assertEquals(Set.of("alice"), names(manager.getAllUsers("Name:alice;Domain:corp")));
        // "Alice" does not match the stored "alice" under Name.
        assertEquals(Set.of(), names(manager.getAllUsers("Name:Alice")));

        assertEquals(Set.of("admins", "Admins2", "users", "empty"), names(manager.getAllGroups(null)));
        assertEquals(Set.of("admins"), names(manager.getAllGroups("Name:admins;Domain:corp")));
        // The order of the terms does not change the result.
        assertEquals(Set.of("admins"), names(manager.getAllGroups("Domain:corp;Name:admins")));
        assertEquals(Set.of("Admins2"), names(manager.getAllGroups("CaseInsensitiveName:ADMINS2")));
        assertEquals(Set.of("admins", "Admins2"), names(manager.getAllGroups("CaseInsensitiveName:ADM*")));
        assertEquals(Set.of("admins"), names(manager.getAllGroups("Name:adm*")));
        // Name:Adm* matches only the capitalised Admins2, and Name:adm* only admins.
        assertEquals(Set.of("Admins2"), names(manager.getAllGroups("Name:Adm*")));
        assertTrue(manager.getAllGroups("Name:ADMINS2").isEmpty());

        // A term without a key, a pattern with two '*', and a key nested in a value are all
        // rejected.
        for (String bad : List.of("cn=admins", "Name:a*b*", "Name:CaseInsensitiveName:a")) {
            assertThrows(SagGeneralSecurityException.class, () -> manager.getAllUsers(bad), bad);
        }
        // For groups the empty string is rejected, while null lists all groups.
        for (String bad : List.of("cn=admins", "Name:CaseInsensitiveName:a", "")) {
            assertThrows(SagGeneralSecurityException.class, () -> manager.getAllGroups(bad), bad);
        }
    }

    @Test
    void membersAndDomains() throws Exception {
        assertEquals(Set.of("alice", "bob"), names(manager.getUsersOfGroup(principal("GROUP_TYPE", "admins", null))));
        assertTrue(manager.getUsersOfGroup(principal("GROUP_TYPE", "empty", null)).isEmpty());
        // The principal's domain "CORP" matches the manager's "corp" regardless of case.
        assertEquals(Set.of("admins", "Admins2"), names(manager.getGroupsOfUser(principal("USER_TYPE", "alice", "CORP"))));
        List<?> groups = manager.getGroupsOfUser(principal("USER_TYPE", "bob", null));
        // With a null domain, the returned groups carry the manager's domain.
        assertEquals("corp", ((LightWeightPrincipal) groups.get(0)).getDomain());
        // A foreign domain gives null, not an empty list; the filter calls below behave the same
        // way.
        assertNull(manager.getGroupsOfUser(principal("USER_TYPE", "alice", "dev")));
        assertNull(manager.getUsersOfGroup(principal("GROUP_TYPE", "admins", "dev")));
        assertNull(manager.getAllUsers("Name:a*;Domain:dev"));
        assertNull(manager.getAllGroups("Domain:dev"));

        assertTrue(manager.isUser(principal("USER_TYPE", "alice", null)));
        assertFalse(manager.isUser(principal("USER_TYPE", "carol", null)));
        // A name that exists as a user still fails isUser when the principal is typed as a group.
        assertFalse(manager.isUser(principal("GROUP_TYPE", "alice", null)));
        // A group with no members still counts as a group.
        assertTrue(manager.isGroup(principal("GROUP_TYPE", "empty", "corp")));
        assertFalse(manager.isGroup(principal("GROUP_TYPE", "admins", "dev")));
    }
}
