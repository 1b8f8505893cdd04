/*
 * Runs one JAAS login through two required modules in order. InternalLoginModule checks alice's
 * password against a users file made by the repository tool and, with create_group_principal set,
 * takes her groups from a groups file. RoleLoginModule then reads the file-based store and adds
 * roles and permissions to the same Subject. The assertions read the role principals and the
 * permissions attribute of the user principal.
 */
package com.zallador.security.authz.store.jaas.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.login.internal.InternalLoginModule;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.tools.internaluserrepo.InternalUsersRepoTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.URIParameter;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RoleLoginModule stacked after InternalLoginModule, with the file-based store. */
class RoleLoginModuleTest {

    @Test
    void subjectGetsTheRolesAndPermissionsOfUserAndGroups(@TempDir Path dir) throws Exception {
        String users = dir.resolve("users.txt").toString();
        // Creates the users file with alice and the password "secret".
        InternalUsersRepoTool.run(new String[] {"-f", users, "-c", "-p", "secret", "alice"});
        // Each line reads name:id:members, so alice belongs only to admins.
        Path groups = Files.write(dir.resolve("groups.txt"), List.of("admins:1:alice", "guests:2:bob"));
        // admin is a '*' role and so receives both permission lines; alice reaches admin through
        // her group and auditor directly, while guest is tied to a group she is not in.
        Path store = Files.write(dir.resolve("authz.txt"), List.of("permission:allow=report:read,report:write",
                "role:admin=*", "role:auditor=audit:read", "role:guest=site:view",
                "group:\"admins\"=admin", "group:\"guests\"=guest", "user:\"alice\"=auditor"));
        // RoleLoginModule comes second in the entry, after InternalLoginModule.
        Path jaas = Files.writeString(dir.resolve("jaas.config"), "Default {\n  " + InternalLoginModule.class.getName()
                + " required internalRepository=\"" + users + "\" groupRepositoryPath=\"" + groups
                + "\" create_group_principal=\"true\";\n  " + RoleLoginModule.class.getName() + " required "
                + RoleLoginModule.STORAGE_LOCATION + "=\"" + store + "\";\n};\n");
        SagCredentials creds = new SagCredentials();
        creds.setUserName("alice");
        creds.setPassword("secret".toCharArray());
        Subject subject = new Subject();
        new LoginContext("Default", subject, new SagCallbackHandler(creds),
                Configuration.getInstance("JavaLoginConfig", new URIParameter(jaas.toUri()))).login();

        // guest is missing because alice is not in guests.
        assertEquals(Set.of("admin", "auditor"), subject.getPrincipals(SagRolePrincipal.class).stream()
                .map(SagRolePrincipal::getName).collect(Collectors.toSet()));
        String permissions = subject.getPrincipals(SagUserPrincipal.class).iterator().next().getPropertyAttribute("permissions");
        // Permissions arrive as one comma-separated string: the union of admin's report:read and
        // report:write with auditor's audit:read.
        assertEquals(Set.of("report:read", "report:write", "audit:read"), Set.of(permissions.split(",")));
    }
}
