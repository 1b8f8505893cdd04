/*
 * Stand-in for the maker's platform JAAS realm service, which cannot be had. For each factory
 * configuration of PID com.zallador.jaas.realm.pid (keys realm, <n>.module, <n>.flag,
 * <n>.option.<name>) it registers a LoginRealm service with the property realm=<name>.
 */
package com.zallador.platform.jaas;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;

@Component(service = LoginRealm.class, configurationPid = "com.zallador.jaas.realm.pid",
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class JaasRealm implements LoginRealm {

    private static final Pattern KEY = Pattern.compile("([0-9]+)\\.(module|flag|option\\.(.+))");

    private String realm;
    private Configuration configuration;

    @Activate
    void activate(Map<String, Object> config) {
        realm = (String) config.get("realm");
        Map<Integer, String> modules = new TreeMap<>();
        Map<Integer, String> flags = new HashMap<>();
        Map<Integer, Map<String, Object>> options = new HashMap<>();
        for (Map.Entry<String, Object> e : config.entrySet()) {
            Matcher m = KEY.matcher(e.getKey());
            if (!m.matches()) {
                continue;
            }
            int n = Integer.parseInt(m.group(1));
            if (m.group(3) != null) {
                options.computeIfAbsent(n, k -> new HashMap<>()).put(m.group(3), e.getValue());
            } else if ("module".equals(m.group(2))) {
                modules.put(n, (String) e.getValue());
            } else {
                flags.put(n, (String) e.getValue());
            }
        }
        AppConfigurationEntry[] entries = modules.entrySet().stream()
                .map(e -> new AppConfigurationEntry(e.getValue(), flag(flags.get(e.getKey())),
                        options.getOrDefault(e.getKey(), new HashMap<>())))
                .toArray(AppConfigurationEntry[]::new);
        configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return realm.equals(name) ? entries : null;
            }
        };
    }

    private static LoginModuleControlFlag flag(String flag) {
        switch (flag == null ? "required" : flag.toLowerCase()) {
            case "requisite":
                return LoginModuleControlFlag.REQUISITE;
            case "sufficient":
                return LoginModuleControlFlag.SUFFICIENT;
            case "optional":
                return LoginModuleControlFlag.OPTIONAL;
            default:
                return LoginModuleControlFlag.REQUIRED;
        }
    }

    @Override
    public LoginContext createLoginContext(Subject subject, CallbackHandler handler) throws LoginException {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The login modules are loaded through this bundle, which imports every exported package.
        thread.setContextClassLoader(getClass().getClassLoader());
        try {
            return new LoginContext(realm, subject == null ? new Subject() : subject, handler, configuration);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
