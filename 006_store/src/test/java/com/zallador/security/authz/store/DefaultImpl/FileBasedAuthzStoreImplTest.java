/*
 * Tests how FileBasedAuthzStoreImpl reads its text store and how StorageReader writes one back.
 * The first test loads a file of mixed line shapes through the storage-location property and
 * queries roles, users and groups. It then reloads after rewriting the file, once with a malformed
 * line and once with a blank line. The second test changes the users map and writes twice, then
 * reads the file anew.
 */
package com.zallador.security.authz.store.DefaultImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the store file is read: markers, names and values, the '*' role. */
class FileBasedAuthzStoreImplTest {

    /**
     * Keeps null as null, so an assertion can tell a name the store does not know from one with no
     * entries.
     */
    private static Set<String> set(String[] values) {
        return values == null ? null : Set.of(values);
    }

    @Test
    void linesInAnyCaseIndentAndSpacing(@TempDir Path dir) throws Exception {
        // The lines mix letter case, leading blanks, spaces around ':' and '=', a quoted name, a
        // trailing comma and a '*' comment line.
        Path file = Files.write(dir.resolve("authz.txt"), List.of("* comment", "[permissions]",
                "Permission:Allow=", "role:all=*",
                "permission:allow=report:read, report:write,",
                "  role:admin=*", "role:admin=audit:read",
                "role: reader = report:read", "user: bob = reader, admin", "group:\"ops\"=admin"));
        FileBasedAuthzStoreImpl store = new FileBasedAuthzStoreImpl();
        Map<String, String> props = Map.of(FileBasedAuthzStoreImpl.STORAGE_LOCATION_PROP_NAME, file.toString());
        // load reports success as true and failure as false; it does not throw for a bad file.
        assertTrue(store.load(props));

        // a '*' role has the permission lines, also those read after it
        assertEquals(Set.of("report:read", "report:write"), set(store.getRolePermissions("all")));
        // a repeated '*' role adds to its own permissions only
        assertEquals(Set.of("report:read", "report:write", "audit:read"), set(store.getRolePermissions("admin")));
        assertEquals(Set.of("report:read"), set(store.getRolePermissions("reader")));
        assertEquals(Set.of("reader", "admin"), set(store.getUserRoles("bob")));
        // bob's permissions are the union over his roles: reader adds report:read, and admin adds
        // both permission lines plus audit:read.
        assertEquals(Set.of("report:read", "report:write", "audit:read"), set(store.getUserPermissions("bob")));
        assertEquals(Set.of("admin"), set(store.getGroupRoles("ops")));
        // Group and user names are kept apart, so "ops" is unknown as a user.
        assertNull(store.getUserRoles("ops"));

        Files.write(file, List.of("permission:allow=report:read", "report:write"));
        // The second line has no "kind:name=" form, so the whole load fails.
        assertFalse(store.load(props));

        // a line of blanks is skipped like an empty one
        Files.write(file, List.of("permission:allow=report:read", " \t", "role:r=report:read"));
        assertTrue(store.load(props));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSecondSaveKeepsWhatTheFirstWrote(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("authz.txt"), List.of("permission:allow=report:read",
                "role:reader=report:read", "user:bob=reader"));
        // The users map is changed in place and written twice; a fresh reader of the file must
        // then see all three users, so the second write may not drop carol.
        StorageReader reader = new StorageReader(file.toString());
        reader.getStorageContent_Users().put("carol", Set.of("reader"));
        reader.writeStorageData();
        reader.getStorageContent_Users().put("dave", Set.of("reader"));
        reader.writeStorageData();
        assertEquals(Set.of("bob", "carol", "dave"), new StorageReader(file.toString()).getStorageContent_Users().keySet());
    }
}
