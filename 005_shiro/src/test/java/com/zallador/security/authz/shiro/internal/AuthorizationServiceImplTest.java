/*
 * Tests the Shiro-backed authorization service against one OSGi framework that is started before
 * the tests and stopped after them. Each test builds a service from ini lines and logs users in
 * with credential tokens. It then checks the current user, roles, permissions and the messages of
 * failed logins. Every test deactivates its service in a finally block, so no service outlives the
 * test that made it.
 */
package com.zallador.security.authz.shiro.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.authz.AuthenticationException;
import com.zallador.security.authz.AuthenticationToken;
import com.zallador.security.authz.shiro.RealmFramework;
import com.zallador.security.authz.shiro.SINRealm;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.nio.file.Path;

import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

/**
 * The Shiro service with the runtime's shiro.ini: SINRealm logs in through the LoginRealm service
 * "Default" of a running framework, roles and permissions come from the JAAS subject.
 */
class AuthorizationServiceImplTest {

    @TempDir
    static Path dir;
    static Framework framework;

    @BeforeAll
    static void start() throws Exception {
        // A single framework serves both tests, so any state a test leaves in a service must be
        // undone in its finally block.
        framework = RealmFramework.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        RealmFramework.stop(framework);
    }

    /**
     * The password is handed over as a char array; "Default" is the realm name the token carries
     * to the login.
     */
    private static AuthenticationToken token(String user, String password) {
        SagCredentials creds = new SagCredentials();
        creds.setUserName(user);
        creds.setPassword(password.toCharArray());
        return new AuthenticationToken(creds, "Default");
    }

    @Test
    void logsInThroughTheRealmAndChecksRolesAndPermissions() throws Exception {
        AuthorizationServiceImpl service = RealmFramework.service(dir, RealmFramework.SHIRO_INI);
        try {
            // A wrong password must fail, and the message must carry the realm's login error after
            // the fixed prefix.
            AuthenticationException wrong = assertThrows(AuthenticationException.class,
                    () -> service.login(token("alice", "wrong")));
            assertTrue(wrong.getMessage().startsWith("Authentication failed - Login error: "), wrong.getMessage());

            Subject alice = service.login(token("alice", "secret"));
            assertEquals("alice", alice.getPrincipals(SagUserPrincipal.class).iterator().next().getName());
            // getCurrentUser returns the Subject that the last successful login produced.
            assertEquals(alice, service.getCurrentUser());
            // the role of her group; permissions of the '*' role, as Shiro wildcards
            assertTrue(service.hasRole("admin"));
            assertFalse(service.hasRole("reader"));
            assertTrue(service.hasPermission("report:delete:42"));
            assertTrue(service.hasPermission("user:admin:create"));
            // Holding "user:admin:create" must not make the bare "user" permission pass.
            assertFalse(service.hasPermission("user"));

            // a second login changes the user (loginAfterLoginChangesUser defaults to true)
            service.login(token("bob", "pw"));
            // From here on, the checks see bob's grants rather than alice's: he may read reports
            // but not write them.
            assertTrue(service.hasPermission("report:read"));
            assertFalse(service.hasPermission("report:write"));

            service.logout();
            assertNull(service.getCurrentUser());
            // Once no one is logged in, a role check throws instead of returning false.
            assertThrows(AuthenticationException.class, () -> service.hasRole("reader"));
        } finally {
            // Logs out again so that a failed assertion leaves no user logged in before the
            // service is deactivated.
            service.logout();
            service.deactivate();
        }
    }

    @Test
    void failureWithoutCauseGivesShirosMessage() throws Exception {
        // With two realms Shiro reports that none of them logged the user in, with no cause.
        AuthorizationServiceImpl service = RealmFramework.service(dir, "[main]", "a = " + SINRealm.class.getName(),
                "b = " + SINRealm.class.getName(), "securityManager.realms = $a, $b");
        try {
            AuthenticationException e = assertThrows(AuthenticationException.class,
                    () -> service.login(token("alice", "wrong")));
            // With no underlying cause, the message is Shiro's own text rather than the "Login
            // error" form that the first test checks.
            assertTrue(e.getMessage().contains("could not be authenticated by any configured realms"), e.getMessage());
        } finally {
            service.deactivate();
        }
    }
}
