/*
 * Adds an "authz" command to the OSGi console that reads a subcommand and its arguments from the
 * interpreter and hands the work to an optionally bound AuthorizationService. The component
 * framework injects that service through the setter, and until it does, every invocation prints an
 * error and returns null. Each subcommand handler reads its own positional arguments, prints its
 * result and returns it. Any exception raised during dispatch is reported as an error line with a
 * false return.
 */
package com.zallador.security.authz.cli.internal;

import com.zallador.security.authz.AuthenticationException;
import com.zallador.security.authz.AuthenticationToken;
import com.zallador.security.authz.AuthorizationService;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.Objects;
import java.util.Set;

import javax.security.auth.Subject;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicyOption;

/**
 * OSGi console commands to get current user, perform role and permission checking
 * and authentication.
 */
@Component
public class AuthorizationCommandProvider implements CommandProvider {
    /**
     * Stays null while no service is bound, because the reference is optional; _authz checks it
     * before any handler runs.
     */
    private AuthorizationService authz;

    /**
     * Optional lets the component activate without the service; greedy lets the framework rebind
     * when a better-ranked service appears.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL, policyOption = ReferencePolicyOption.GREEDY)
    public void setAuthorizationService(AuthorizationService authz) {
        this.authz = authz;
    }

    @Override
    public String getHelp() {
       return "---Authorization---\n"
       + "\tauthz currentUser: print the user bound to the consoe thread.\n"
       + "\tauthz login <username> <password> <realm>: login on the console thread.\n"
       + "\tauthz logout: logout from the console thread.\n"
       + "\tauthz hasPermission <permission>: check if current user has the supplied permission.\n"
       + "\tauthz hasRole <role>: check if the current user has the supplied role.\n";
    }

    /**
     * The leading underscore is the console's convention for exposing a method as the command
     * named after it.
     */
    public Object _authz(CommandInterpreter ci) {
        if (authz == null) {
            ci.println("Error: AuthorizationService is not aviailable");
            return null;
        }
        // With no subcommand this is null, and switching on a null String throws
        // NullPointerException, which the catch below reports.
        String command = ci.nextArgument();
        try {
            switch (command) {
            case "login":
                return login(ci);
            case "logout":
                return logout(ci);
            case "currentUser":
                return currentUser(ci);
            case "hasPermission":
                return hasPermission(ci);
            case "hasRole":
                return hasRole(ci);
            default:
                // Appending the help text shows the valid subcommands in the printed error.
                throw new IllegalArgumentException("Unrecognized subcommand: " + command + "\n" + getHelp());
            }
        } catch (Exception e) {
            ci.println("Error: " + e.getMessage());
            return false;
        }
    }

    private boolean login(CommandInterpreter ci) throws AuthenticationException {
        String username = ci.nextArgument();
        // Arguments are positional, e.g. "authz login user1 secret realm1"; a missing one raises
        // NullPointerException with this message, printed by _authz.
        Objects.requireNonNull(username, "username is required");
        String password = ci.nextArgument();
        Objects.requireNonNull(password, "passowrd is required");
        String realm = ci.nextArgument();
        Objects.requireNonNull(realm, "realm is required");

        SagCredentials creds = new SagCredentials();
        creds.setUserName(username);
        creds.setPassword(password.toCharArray());
        AuthenticationToken token = new AuthenticationToken(creds, realm);
        // If login throws, "OK" is skipped and the error is printed instead.
        authz.login(token);
        ci.println("OK");
        return true;
    }

    private boolean logout(CommandInterpreter ci) {
        authz.logout();
        ci.println("OK");
        return true;
    }

    private String currentUser(CommandInterpreter ci) throws AuthenticationException {
        Subject subject = authz.getCurrentUser();
        // A missing subject and a subject without the expected principal type both end as caught
        // IllegalStateException messages.
        if(subject == null) {
            throw new IllegalStateException("No user is logged in");
        }
        Set<SagUserPrincipal> principals = subject.getPrincipals(SagUserPrincipal.class);
        if(principals.isEmpty()) {
            throw new IllegalStateException("Error getting current user principal");
        }
        // With several matching principals, the set's iteration order decides which name is
        // printed.
        SagUserPrincipal principal = principals.iterator().next();
        String name = principal.getName();
        ci.println(name);
        return name;
    }

    private boolean hasPermission(CommandInterpreter ci) throws AuthenticationException {
        String permission = ci.nextArgument();
        Objects.requireNonNull(permission, "permission is required");
        // Prints and returns the boolean result; a missing permission argument fails before the
        // service is called.
        boolean perm = authz.hasPermission(permission);
        ci.println(perm);
        return perm;
    }

    private Object hasRole(CommandInterpreter ci) throws AuthenticationException {
        String role = ci.nextArgument();
        Objects.requireNonNull(role, "role is required");
        // Same flow as hasPermission, but checks role membership.
        boolean inRole = authz.hasRole(role);
        ci.println(inRole);
        return inRole;
    }
}
