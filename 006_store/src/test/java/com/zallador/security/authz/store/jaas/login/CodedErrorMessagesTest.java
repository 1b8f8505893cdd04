/*
 * Checks that two coded error paths log readable text through the real LogMgr. One is the internal
 * users tool given an invalid user name; the other is a role login whose store file does not
 * exist. Before each test a handler that keeps only ERROR messages is added to the LogMgr
 * singleton, and after each test it is removed. Each test then looks for one exact message among
 * those collected.
 */
package com.zallador.security.authz.store.jaas.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.util.logger.LogHandler;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.tools.internaluserrepo.InternalUsersRepoTool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Coded error paths of two parts go through the real logger and its message bundle: the error
 * lines name the cause instead of failing with MissingResourceException.
 */
class CodedErrorMessagesTest {

    /**
     * Collects only messages logged at ERROR level; open and close have nothing to do.
     */
    static class Lines implements LogHandler {
        final List<String> errors = new ArrayList<>();
        public void log(String aName, String aLevel, String aMessage) {
            if (LogMgr.ERROR.equals(aLevel)) errors.add(aMessage);
        }
        public void open() {}
        public void close() {}
    }

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty list.
     */
    final Lines lines = new Lines();

    @BeforeEach
    void addHandler() {
        LogMgr.getInstance().addLogHandler(lines);
    }

    @AfterEach
    void removeHandler() {
        // Removal goes by handler class, not by this instance.
        LogMgr.getInstance().removeLogHandler(Lines.class);
    }

    @Test
    void usersToolRejectsBadUserNameWithExitCodeAndMessage(@TempDir Path dir) {
        String file = dir.resolve("users.txt").toString();
        // Creates (-c) the file given by -f with the password from -p; the user name contains a
        // space.
        int exit = InternalUsersRepoTool.run(new String[] {"-f", file, "-c", "-p", "secret", "bad user"});
        // The tool reports the rejection through its return value rather than by throwing.
        assertEquals(InternalUsersRepoTool.ERROR_INVALID_USERNAME, exit);
        assertTrue(lines.errors.contains("Invalid user name: the user name contains invalid characters."), lines.errors.toString());
    }

    @Test
    void roleLoginWithMissingStoreNamesTheFile(@TempDir Path dir) throws Exception {
        String store = new File(dir.toFile(), "missing-authz.txt").getPath();
        Path jaas = dir.resolve("jaas.config");
        // Backslashes become slashes because the JAAS config syntax reads a backslash in a quoted
        // value as an escape, which would break Windows paths.
        Files.writeString(jaas, "Roles {\n  " + RoleLoginModule.class.getName()
                + " required storage_location=\"" + store.replace("\\", "/") + "\";\n};\n");
        Configuration config = Configuration.getInstance("JavaLoginConfig", new URIParameter(jaas.toUri()));
        SagCredentials creds = new SagCredentials();
        creds.setUserName("alice");
        LoginContext lc = new LoginContext("Roles", new Subject(), new SagCallbackHandler(creds), config);

        // The login must fail, and the logged line must name the path exactly as the config gave
        // it, with forward slashes.
        assertThrows(LoginException.class, lc::login);
        assertTrue(lines.errors.contains("Cannot open the authorization store file " + store.replace("\\", "/")
                + ": the file does not exist."), lines.errors.toString());
    }
}
