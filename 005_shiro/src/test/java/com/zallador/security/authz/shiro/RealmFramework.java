package com.zallador.security.authz.shiro;

import com.zallador.platform.jaas.LoginRealm;
import com.zallador.security.authz.shiro.internal.AuthorizationServiceImpl;
import com.zallador.security.authz.store.jaas.login.RoleLoginModule;
import com.zallador.security.jaas.login.internal.InternalLoginModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.URIParameter;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * An Equinox framework started in the test's JVM with the JAAS realm "Default" registered as a
 * LoginRealm service (realm=Default), as the runtime has it: InternalLoginModule, then
 * RoleLoginModule. Classes on the class path count as the system bundle's (a FrameworkUtilHelper,
 * named in META-INF/services), so SINRealm finds the realm through FrameworkUtil as in a bundle.
 */
public class RealmFramework implements FrameworkUtilHelper {

    /** The runtime's shiro.ini. */
    public static final String[] SHIRO_INI = { "[main]", "sinRealm = " + SINRealm.class.getName(),
        "sinRealm.defaultRealm = Default", "securityManager.realms = $sinRealm" };

    private static volatile Bundle systemBundle;

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(systemBundle);
    }

    /**
     * Writes the realm's files to dir (alice/secret in group admins with the '*' role admin, bob/pw
     * with the role reader), starts the framework and registers the realm.
     */
    public static Framework start(Path dir) throws Exception {
        Path users = Files.write(dir.resolve("users.txt"), List.of("version:3.0", user("alice", "secret"), user("bob", "pw")));
        Path groups = Files.write(dir.resolve("groups.txt"), List.of("admins:1:alice"));
        Path store = Files.write(dir.resolve("authz.txt"), List.of("permission:allow=report:*,user:admin",
                "role:admin=*", "role:reader=report:read", "group:\"admins\"=admin", "user:\"bob\"=reader"));
        Path jaas = Files.writeString(dir.resolve("jaas.config"), "Default {\n  " + InternalLoginModule.class.getName()
                + " required internalRepository=\"" + users + "\" groupRepositoryPath=\"" + groups
                + "\" create_group_principal=\"true\";\n  " + RoleLoginModule.class.getName()
                + " required storage_location=\"" + store + "\";\n};\n");
        Configuration config = Configuration.getInstance("JavaLoginConfig", new URIParameter(jaas.toUri()));

        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString()));
        framework.start();
        systemBundle = framework;
        LoginRealm realm = (subject, handler) -> new LoginContext("Default",
                subject == null ? new Subject() : subject, handler, config);
        framework.getBundleContext().registerService(LoginRealm.class, realm, new Hashtable<>(Map.of("realm", "Default")));
        return framework;
    }

    /** Activates the authorization service with a shiro.ini of these lines, given as a file URL. */
    public static AuthorizationServiceImpl service(Path dir, String... ini) throws Exception {
        Path file = Files.write(dir.resolve("shiro.ini"), List.of(ini));
        AuthorizationServiceImpl service = new AuthorizationServiceImpl();
        service.activate(Map.of(AuthorizationServiceImpl.PROP_SHIRO_URL, file.toUri().toString()));
        return service;
    }

    public static void stop(Framework framework) throws Exception {
        systemBundle = null;
        framework.stop();
        framework.waitForStop(10_000);
    }

    /** A users file line of InternalLoginModule: the SHA-512 of name and password. */
    private static String user(String name, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest((name + password).getBytes(StandardCharsets.UTF_8));
        return "user:" + name + ":$6a$" + Base64.getEncoder().encodeToString(digest);
    }
}
