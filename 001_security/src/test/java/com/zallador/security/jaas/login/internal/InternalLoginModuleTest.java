/*
 * Runs InternalLoginModule through a real JAAS LoginContext. Configs are written to a temp file,
 * and a callback handler answers only name and password. Shared helpers build SHA-512 users files
 * and groups files that other tests reuse. The tests check the user and group principals, the
 * domain handling, which failures are FailedLoginException, and the users-file format rules. Those
 * rules surface as plain LoginException, not FailedLoginException.
 */
package com.zallador.security.jaas.login.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.jaas.principals.LightWeightPrincipal;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.URIParameter;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InternalLoginModuleTest {

    @TempDir
    Path dir;

    /**
     * Hashes the user name and password joined together: alice/secret hashes "alicesecret", and
     * the digest is Base64-encoded after the "$6a$" prefix.
     */
    public static String userLine(String user, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest((user + password).getBytes(StandardCharsets.UTF_8));
        return "user:" + user + ":$6a$" + Base64.getEncoder().encodeToString(digest);
    }

    /** A users file (alice/secret, bob/pw) and a groups file, as the realm reads them. */
    public static Path[] files(Path dir) throws Exception {
        Path users = Files.write(dir.resolve("users.txt"),
                List.of("* users", "version:3.0", userLine("alice", "secret"), userLine("bob", "pw")));
        // Group lines are name:id:members. admins holds alice and bob, Admins2 holds alice, carol
        // exists only as a group member, and empty has no members.
        Path groups = Files.write(dir.resolve("groups.txt"),
                List.of("* groups", "version:3.0", "admins:1:alice,bob", "Admins2:2:alice", "users:3:carol", "empty:4:"));
        return new Path[] {users, groups};
    }

    private Configuration jaas(Path users, String options) throws Exception {
        // Options are pasted in raw inside the "Internal" entry, so each caller's text must
        // already be name="value" pairs.
        Path conf = Files.writeString(dir.resolve("jaas.conf"), "Internal {\n"
                + "  com.zallador.security.jaas.login.internal.InternalLoginModule required\n"
                + "  internalRepository=\"" + users + "\"\n" + options + ";\n};\n");
        // The config comes from this file through the JavaLoginConfig provider, not from the
        // JVM-wide login configuration.
        return Configuration.getInstance("JavaLoginConfig", new URIParameter(conf.toUri()));
    }

    private static Subject login(Configuration config, String name, String password) throws LoginException {
        // Only NameCallback and PasswordCallback are answered; any other callback the module asks
        // for makes login fail.
        CallbackHandler handler = callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(name);
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(cb);
                }
            }
        };
        Subject subject = new Subject();
        // A successful login adds its principals to the fresh Subject passed in, and that Subject
        // is returned.
        new LoginContext("Internal", subject, handler, config).login();
        return subject;
    }

    @Test
    void logsInWithUserAndGroupPrincipals() throws Exception {
        Path[] f = files(dir);
        Configuration config = jaas(f[0], "  groupRepositoryPath=\"" + f[1] + "\" create_user_principal=\"true\"\n"
                + "  create_group_principal=\"true\" domain=\"corp\" applyDomain=\"true\"");

        // With applyDomain the module strips the "corp\" prefix, so the user principal is named
        // plain "alice".
        Subject subject = login(config, "corp\\alice", "secret");
        Set<SagUserPrincipal> user = subject.getPrincipals(SagUserPrincipal.class);
        assertEquals(1, user.size());
        SagUserPrincipal alice = user.iterator().next();
        assertEquals("alice", alice.getName());
        Set<SagGroupPrincipal> groups = subject.getPrincipals(SagGroupPrincipal.class);
        // Only groups listing alice come back: admins and Admins2. The group name case is kept as
        // written in the file.
        assertEquals(Set.of("admins", "Admins2"), groups.stream().map(SagGroupPrincipal::getName).collect(Collectors.toSet()));
        assertTrue(groups.stream().allMatch(g -> "corp".equals(g.getDomain())));
        // the repository manager the module hands on reads the same files
        List<?> all = alice.getRepositoryManager().getAllUsers(null);
        // getAllUsers(null) returns every user in the users file.
        assertEquals(Set.of("alice", "bob"), all.stream().map(p -> ((LightWeightPrincipal) p).getName()).collect(Collectors.toSet()));

        assertThrows(FailedLoginException.class, () -> login(config, "corp\\alice", "wrong"));
        // A wrong password and an unknown user both give FailedLoginException.
        assertThrows(FailedLoginException.class, () -> login(config, "corp\\nobody", "secret"));
    }

    @Test
    void loginRules() throws Exception {
        Path[] f = files(dir);
        // no group file, no group principals; another domain is ignored by the module
        Configuration config = jaas(f[0], "  create_group_principal=\"true\" domain=\"corp\"");
        // "CORP" matches the configured "corp" regardless of case. No groupRepositoryPath is
        // given, so no group principals appear even with create_group_principal set.
        Subject subject = login(config, "CORP\\bob", "pw");
        assertTrue(subject.getPrincipals(SagGroupPrincipal.class).isEmpty());
        LoginException ignored = assertThrows(LoginException.class, () -> login(config, "dev\\bob", "pw"));
        // With its only module ignored, the LoginContext fails with a plain LoginException, not
        // FailedLoginException.
        assertTrue(!(ignored instanceof FailedLoginException));

        // users file rules of the login: version first, in range; old-style hashes are not accepted
        for (List<String> lines : List.of(List.of(userLine("bob", "pw"), "version:3.0"), List.of("version:1.0", userLine("bob", "pw")),
                List.of("version:3.0", "user:bob"), List.of("version:3.0", "user:bob:abc"), List.of("version:3.0", "bob"))) {
            Files.write(f[0], lines);
            // The cases are a version line after a user, version 1.0, a user with no hash, a hash
            // without a prefix, and a bare name. Each is a file error, not a credential failure.
            LoginException e = assertThrows(LoginException.class, () -> login(jaas(f[0], ""), "bob", "pw"), lines.toString());
            assertTrue(!(e instanceof FailedLoginException), lines.toString());
        }
        Files.write(f[0], List.of("version:2.0", "user:bob:$6$old", userLine("alice", "secret")));
        // Version 2.0 is accepted, but bob's "$6$" hash never matches, so he fails as for a wrong
        // password.
        assertThrows(FailedLoginException.class, () -> login(jaas(f[0], ""), "bob", "pw"));
        // alice's "$6a$" line in the same file still logs her in.
        login(jaas(f[0], ""), "alice", "secret");

        // a line of blanks is skipped like an empty one
        Files.write(f[0], List.of("version:3.0", " \t", userLine("bob", "pw")));
        // A line of only spaces and tabs is skipped and does not break parsing.
        login(jaas(f[0], ""), "bob", "pw");
    }
}
