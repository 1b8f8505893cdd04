/*
 * Calls InternalUsersRepoTool.run with command-line arguments and compares the exit codes it
 * returns. Users files are written to a temp directory and read back to check the hashed lines the
 * tool writes. One test walks through create, add, change, list, check and delete. The others map
 * bad names, passwords and file contents to their specific error codes.
 */
package com.zallador.security.tools.internaluserrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalUsersRepoToolTest {

    @TempDir
    Path dir;

    private static int run(String... args) {
        // run returns the code instead of exiting the JVM, so each call can be asserted.
        return InternalUsersRepoTool.run(args);
    }

    private String file(String... lines) throws Exception {
        Path f = Files.createTempFile(dir, "users", ".txt");
        Files.write(f, List.of(lines));
        return f.toString();
    }

    private static String userLine(String user, String password) throws Exception {
        // Same "$6a$" SHA-512 line format as the login module reads, so written lines can be
        // compared exactly.
        byte[] digest = MessageDigest.getInstance("SHA-512").digest((user + password).getBytes(StandardCharsets.UTF_8));
        return "user:" + user + ":$6a$" + Base64.getEncoder().encodeToString(digest);
    }

    @Test
    void createsAddsChangesListsAndDeletesUsers() throws Exception {
        String f = dir.resolve("users.txt").toString();
        // -c alone creates the file; without a user id the tool then ends with 10
        assertEquals(InternalUsersRepoTool.ERROR_NO_USERNAME, run("-f", f, "-c"));
        // The file -c creates starts with the version line "version:3.0".
        assertTrue(Files.readAllLines(Path.of(f)).contains("version:3.0"));

        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-p", "secret", "alice"));
        // -p with a new user adds a line hashed from name and password.
        assertTrue(Files.readAllLines(Path.of(f)).contains(userLine("alice", "secret")));
        String b64 = Base64.getEncoder().encodeToString("n3w pass!".getBytes(StandardCharsets.UTF_8));
        // -b takes the password Base64-encoded, which lets a password containing a space and '!'
        // through; the stored hash is of the decoded text.
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-b", b64, "alice"));
        assertTrue(Files.readAllLines(Path.of(f)).contains(userLine("alice", "n3w pass!")));
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-p", "pw", "bob"));

        PrintStream out = System.out;
        ByteArrayOutputStream listed = new ByteArrayOutputStream();
        // System.out is swapped to capture the -lu listing and restored in finally, even if run
        // throws.
        System.setOut(new PrintStream(listed, true));
        try {
            assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-lu"));
        } finally {
            System.setOut(out);
        }
        assertTrue(listed.toString().contains("User: alice") && listed.toString().contains("User: bob"));

        // -e succeeds only while the user exists.
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-e", "alice"));
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-d", "alice"));
        // main exits with this as 255
        assertEquals(InternalUsersRepoTool.ERROR_USER_DOES_NOT_EXIST, run("-f", f, "-e", "alice"));
        // Deleting alice leaves bob in place.
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-e", "bob"));
    }

    @Test
    void exitCodesForBadInput() throws Exception {
        String f = file("version:3.0");
        // -h needs no file and succeeds.
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-h"));
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_USERNAME, run("-f", f, "-p", "pw", "bad#name"));
        // A '#' in a name and an empty name are both invalid.
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_USERNAME, run("-f", f, "-p", "pw", ""));
        // A 129-character name gets its own code, separate from the invalid-name code.
        assertEquals(InternalUsersRepoTool.ERROR_USERNAME_TOO_LONG, run("-f", f, "-p", "pw", "a".repeat(129)));
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_PASS, run("-f", f, "-b", "%%%", "alice"));
        // "%%%" is not valid Base64, and a non-ASCII -p password is refused the same way.
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_PASS, run("-f", f, "-p", "t\u00e4st", "alice"));
        // Deleting an unknown user gives the parameter error, not ERROR_USER_DOES_NOT_EXIST.
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_PARAMETERS, run("-f", f, "-d", "nobody"));
        assertEquals(InternalUsersRepoTool.ERROR_NO_USERNAME, run("-f", f, "-e"));
    }

    @Test
    void usersFileVersionAndLineRules() throws Exception {
        assertEquals(InternalUsersRepoTool.ERROR_NO_VER, run("-f", file("* no version"), "-e", "a"));
        assertEquals(InternalUsersRepoTool.ERROR_MULTIPLE_VER, run("-f", file("version:3.0", "version:3.0"), "-e", "a"));
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_VER, run("-f", file("version:1.0"), "-e", "a"));
        // 1.0 and 3.1 are both out of range, a missing version and a second version have their own
        // codes.
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_VER, run("-f", file("version:3.1"), "-e", "a"));
        assertEquals(InternalUsersRepoTool.ERROR_UNKNOWN, run("-f", file("version:3.0", "user:a:plain"), "-e", "a"));
        assertEquals(InternalUsersRepoTool.ERROR_UNKNOWN, run("-f", file("version:3.0", "user:a:b:c"), "-e", "a"));
        // A hash without "$", an extra field and a bare name all give ERROR_UNKNOWN.
        assertEquals(InternalUsersRepoTool.ERROR_UNKNOWN, run("-f", file("version:3.0", "guest"), "-e", "a"));
        // Unlike the login module, the tool accepts version 2.5 and an old "$6$" line.
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", file("version:2.5", "user:a:$6$old"), "-e", "a"));

        // a user without a password is written back as it was read, and the file stays readable
        String f = file("version:3.0", "user:bob:");
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-p", "pw", "alice"));
        // bob's password-less line survives untouched after alice is added.
        assertTrue(Files.readAllLines(Path.of(f)).contains("user:bob:"));
        assertEquals(InternalUsersRepoTool.NO_ERROR, run("-f", f, "-e", "bob"));
    }
}
