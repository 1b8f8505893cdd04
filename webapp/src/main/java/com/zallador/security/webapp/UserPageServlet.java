/*
 * Writes four text/plain lines naming who the request runs as. The Subject comes from the current
 * access-control context and is null when none is bound. Role names are printed only when the
 * container also confirms them through isUserInRole. Group names are printed as the Subject holds
 * them. TreeSets sort both lists, so output such as roles=admin,viewer is the same on every run.
 */
package com.zallador.security.webapp;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.Principal;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page behind the login filters: the remote user and the roles of the request, the groups of
 * the logged-in Subject, and the user of the Subject the page runs under.
 */
public class UserPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings("removal")
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The Subject attached to the calling AccessControlContext, or null when the request does
        // not run inside one.
        Subject running = Subject.getSubject(AccessController.getContext());
        Set<String> roles = new TreeSet<String>();
        Set<String> groups = new TreeSet<String>();
        if (running != null) {
            for (Principal role : running.getPrincipals(SagRolePrincipal.class)) {
                // A role principal the container does not confirm for this request is left out.
                if (request.isUserInRole(role.getName())) {
                    roles.add(role.getName());
                }
            }
            for (Principal group : running.getPrincipals(SagGroupPrincipal.class)) {
                groups.add(group.getName());
            }
        }
        // With no Subject, an empty set makes the last line print subject=null.
        Set<SagUserPrincipal> users = running == null ? Set.of() : running.getPrincipals(SagUserPrincipal.class);
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("user=" + request.getRemoteUser());
        out.println("roles=" + String.join(",", roles));
        out.println("groups=" + String.join(",", groups));
        // If several user principals exist, the first one the set iterates over is printed.
        out.println("subject=" + (users.isEmpty() ? null : users.iterator().next().getName()));
    }
}
