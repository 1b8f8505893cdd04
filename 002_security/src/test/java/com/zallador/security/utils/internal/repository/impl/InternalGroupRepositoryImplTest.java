/*
 * Loads group files through the factory-created repository and changes them. Each change is saved
 * and the file is reloaded to check the written lines. Ids start at 1, run in creation order, and
 * a new group takes the id after the highest one in use. One test lists the file contents that
 * loading must refuse.
 */
package com.zallador.security.utils.internal.repository.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.zallador.security.utils.internal.repository.api.IInternalGroupRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalGroupRepositoryImplTest {

    @TempDir
    Path dir;

    private Path file(String... lines) throws Exception {
        Path f = Files.createTempFile(dir, "groups", ".txt");
        Files.write(f, List.of(lines));
        return f;
    }

    private static IInternalGroupRepository load(Path f) throws SagGeneralSecurityException {
        // The factory takes the file as a URI string, and loadGroupRepositoryFile must run before
        // any other call.
        IInternalGroupRepository repo = new InternalGroupRepositoryFactoryImpl().createInternalGroupRepository(f.toUri().toString());
        repo.loadGroupRepositoryFile();
        return repo;
    }

    @Test
    void createsGroupsAndWritesThemBack() throws Exception {
        Path f = file("* groups", "version:3.0");
        IInternalGroupRepository repo = load(f);
        assertTrue(repo.createGroup("admins"));
        assertTrue(repo.createGroup("users", new String[] {"alice", "bob"}));
        // Creating an existing group returns false and changes nothing.
        assertFalse(repo.createGroup("admins"));
        repo.saveGroupRepositoryFile();
        // Saved lines are name:id:members, with members joined by ','; a group with no members
        // ends in ':'.
        assertTrue(Files.readAllLines(f).containsAll(List.of("* groups", "version:3.0", "admins:1:", "users:2:alice,bob")));

        repo = load(f);
        assertEquals(Set.of("admins", "users"), repo.listGroups());
        assertTrue(repo.addUsersToGroup("admins", new String[] {"carol"}));
        assertTrue(repo.deleteUsersFromGroup("users", new String[] {"alice"}));
        assertTrue(repo.createGroup("ops"));
        repo.saveGroupRepositoryFile();
        // ops gets id 3, after the 1 and 2 already in the file.
        assertTrue(Files.readAllLines(f).containsAll(List.of("admins:1:carol", "users:2:bob", "ops:3:")));
        assertArrayEquals(new String[] {"bob"}, load(f).listUsersFromGroup("users"));
    }

    @Test
    void groupFileRules() throws Exception {
        Path f = file("version:3.0", "a:3:x", "b:7:");
        IInternalGroupRepository repo = load(f);
        assertTrue(repo.createGroup("c"));
        // With ids 3 and 7 in use, c gets 8, and an explicit 7 is refused with false.
        assertFalse(repo.createGroup("d", 7, null));
        // A group with no members lists as an empty array, not null.
        assertArrayEquals(new String[0], repo.listUsersFromGroup("b"));
        repo.saveGroupRepositoryFile();
        assertTrue(Files.readAllLines(f).contains("c:8:"));

        // The bad files are: version 1.0, a second version line, a missing member field, a
        // non-numeric id, a repeated id, an extra field, an empty name, a repeated name, and a
        // repeated id with members.
        for (Path bad : List.of(file("version:1.0"), file("version:3.0", "version:3.0"), file("version:3.0", "a:5"),
                file("version:3.0", "a:x:"), file("version:3.0", "a:5:", "b:5:"), file("version:3.0", "a:5:b:c"),
                file("version:3.0", ":5:x"), file("version:3.0", "a:5:x", "a:6:y"),
                file("version:3.0", "a:5:x", "b:5:y"))) {
            assertThrows(SagGeneralSecurityException.class, () -> load(bad), bad.toString());
        }
    }
}
