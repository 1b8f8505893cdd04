/*
 * Checks that JAASLDAPServersConfigurationFilter takes the LDAP server options out of a realm's
 * login module entry and puts that server into the LDAPServerManager. Only an alias and the other
 * options are left behind. Options of other modules are not touched. The leftover options are then
 * written to a JAAS file and used to log in against the directory that the LdapDirectory extension
 * runs for the class.
 */
package com.zallador.security.config.filter.jaas.ldap.lm.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.sin.is.ldap.LDAPServerManager;
import com.zallador.security.sin.is.ldap.LDAPServerManagerImpl;
import com.zallador.security.sin.is.ldap.LdapDirectory;
import com.zallador.security.sin.is.ldap.lm.LDAPLoginModule;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

class JAASLDAPServersConfigurationFilterTest {

    @TempDir
    static File dir;

    /**
     * Supplies the directory URL that the server options name and that the login reaches.
     */
    @RegisterExtension
    static final LdapDirectory ldap = new LdapDirectory();

    @Test
    void realmServerMovesIntoManagerAndRealmLogsInByAlias() throws Exception {
        LDAPServerManager manager = new LDAPServerManagerImpl();
        // the activator's tracker hands the filter the manager; OSGi itself is left to the runtime
        BundleContext noFramework = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
        ServiceTracker<LDAPServerManager, LDAPServerManager> tracker = new ServiceTracker<>(noFramework,
                LDAPServerManager.class, null) {
            @Override
            public LDAPServerManager getService() {
                return manager;
            }
        };

        // a realm configuration as the config loader hands it to the filters
        Map<String, Object> config = new HashMap<>();
        // The PID and factory PID make the map look like one factory configuration of the JAAS
        // realm PID.
        config.put(Constants.SERVICE_PID, Utils.JAAS_REALM_PID + ".ldap");
        config.put(ConfigurationAdmin.SERVICE_FACTORYPID, Utils.JAAS_REALM_PID);
        config.put("realm", "LDAPRealm");
        config.put("1.module", LDAPLoginModule.class.getName());
        config.put("1.flag", "required");
        // The server options carry "realm-directory" as their name; the filter should register the
        // server under it.
        LdapDirectory.serverOptions(ldap.url(), "realm-directory").forEach((key, value) -> config.put("1.option." + key, value));
        config.put("1.option.CreateGroups", "true");
        // A second module with its own url option, which must survive because it is not an LDAP
        // login module.
        config.put("2.module", "com.example.OtherLoginModule");
        config.put("2.option.url", "kept");

        // The filter changes the map in place; the assertions below read the same map.
        new JAASLDAPServersConfigurationFilter(tracker).modifyConfiguration(config);

        assertEquals(ldap.url(), manager.getConfiguredServer("realm-directory").getURL());
        Map<String, String> options = new TreeMap<>();
        config.forEach((key, value) -> {
            if (key.startsWith("1.option.")) {
                options.put(key.substring("1.option.".length()), (String) value);
            }
        });
        // After the filter runs, only the alias and CreateGroups are left among module 1's
        // options.
        assertEquals(Map.of("alias", "realm-directory", "CreateGroups", "true"), options);
        assertEquals("kept", config.get("2.option.url"));

        // The login gets only the leftover options, so no server URL reaches it directly; alice
        // must still log in and receive her groups.
        LoginContext context = LdapDirectory.loginContext(LdapDirectory.jaasFile(dir, options), "alice",
                () -> "alice-secret");
        context.login();
        Subject subject = context.getSubject();
        Set<String> groups = new TreeSet<>();
        subject.getPrincipals(SagGroupPrincipal.class).forEach(group -> groups.add(group.getName()));
        assertEquals(Set.of("developers", "everyone", "staff"), groups);
    }
}
