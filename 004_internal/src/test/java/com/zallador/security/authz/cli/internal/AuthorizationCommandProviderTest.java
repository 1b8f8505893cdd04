/*
 * Runs the authz console command against a real AuthorizationServiceImpl. The service is backed by
 * RealmFramework's OSGi framework and its realm "Default". Each command line goes through a Line
 * object that hands out space-split arguments and collects the printed text. Commands run in
 * sequence on one thread, because login state is kept per thread: login, then queries, then
 * logout.
 */
package com.zallador.security.authz.cli.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.authz.shiro.RealmFramework;
import com.zallador.security.authz.shiro.internal.AuthorizationServiceImpl;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Dictionary;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The authz command over the real authorization service (the runtime's shiro.ini, the realm
 * "Default" as a service of a running framework), every command on this one thread.
 */
class AuthorizationCommandProviderTest {

    /** One typed command line: its arguments in order, what the command prints. */
    static class Line implements CommandInterpreter {
        /**
         * Arguments are taken from the front in typed order, the subcommand name first.
         */
        final Deque<String> args;
        final StringBuilder out = new StringBuilder();

        Line(String line) {
            // Split on single spaces, so no argument can contain a space.
            args = new ArrayDeque<>(Arrays.asList(line.split(" ")));
        }

        public String nextArgument() {
            // poll returns null once the arguments run out, which is how the command sees a
            // missing argument.
            return args.poll();
        }

        public Object execute(String cmd) {
            // The command under test must never call execute; if it does, the test fails.
            throw new UnsupportedOperationException(cmd);
        }

        public void print(Object o) {
            out.append(o);
        }

        public void println() {
            out.append('\n');
        }

        public void println(Object o) {
            out.append(o).append('\n');
        }

        public void printStackTrace(Throwable t) {
            out.append(t).append('\n');
        }

        public void printDictionary(Dictionary<?, ?> dic, String title) {
            out.append(title).append(dic).append('\n');
        }

        public void printBundleResource(Bundle bundle, String resource) {
            out.append(resource).append('\n');
        }
    }

    private static String authz(AuthorizationCommandProvider command, String line) {
        Line ci = new Line(line);
        command._authz(ci);
        // trim drops the trailing newline of println, so single-line results compare directly.
        return ci.out.toString().trim();
    }

    @Test
    void consoleSession(@TempDir Path dir) throws Exception {
        Framework framework = RealmFramework.start(dir);
        AuthorizationServiceImpl service = RealmFramework.service(dir, RealmFramework.SHIRO_INI);
        AuthorizationCommandProvider command = new AuthorizationCommandProvider();
        // The service is set by hand, standing in for injection.
        command.setAuthorizationService(service);
        try {
            // A wrong password is reported as printed text starting with this prefix, not as a
            // thrown exception.
            assertTrue(authz(command, "login alice wrong Default").startsWith("Error: Authentication failed - Login error: "));
            // Arguments are user, password and realm name.
            assertEquals("OK", authz(command, "login alice secret Default"));
            assertEquals("alice", authz(command, "currentUser"));
            assertEquals("true", authz(command, "hasRole admin"));
            // reader is bob's role, not alice's.
            assertEquals("false", authz(command, "hasRole reader"));
            // granted through the role admin ('*') of her group admins: report:*
            assertEquals("true", authz(command, "hasPermission report:read"));
            // A permission outside report:* is denied to alice.
            assertEquals("false", authz(command, "hasPermission audit:read"));
            // missing arguments give the command's own messages
            assertEquals("Error: role is required", authz(command, "hasRole"));
            assertEquals("Error: permission is required", authz(command, "hasPermission"));
            assertEquals("Error: username is required", authz(command, "login"));
            assertEquals("OK", authz(command, "logout"));
            // After logout the thread has no user, so currentUser prints this error.
            assertEquals("Error: No user is logged in", authz(command, "currentUser"));
        } finally {
            // Cleanup runs whatever the outcome: log out the thread, deactivate the service, then
            // stop the framework.
            service.logout();
            service.deactivate();
            RealmFramework.stop(framework);
        }
    }
}
