package com.zallador.security.sin.esapi;

import com.zallador.security.sin.internal.esapi.ESAPIConfigurator;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.Set;

import org.owasp.esapi.ESAPI;

/**
 * Loads ESAPI, the internal wrappers and the two factories anew, so that ESAPIConfigurator's
 * once-only state (and ESAPI's) starts empty in every test. The API interfaces and exceptions stay
 * those of the test's own class loader. Resources named in hidden are not found.
 */
final class FreshEsapi extends URLClassLoader {

	private final Set<String> hidden;

	FreshEsapi(String... hidden) {
		super(new URL[] { location(ESAPI.class), location(ESAPIConfigurator.class) }, FreshEsapi.class.getClassLoader());
		this.hidden = Set.of(hidden);
	}

	private static URL location(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	IServiceFactory serviceFactory(String sysType) throws ReflectiveOperationException {
		return (IServiceFactory) loadClass(ServiceFactory.class.getName()).getConstructor(String.class).newInstance(sysType);
	}

	ISanitizationFactory sanitizationFactory(String sysType) throws ReflectiveOperationException {
		return (ISanitizationFactory) loadClass(SanitizationFactory.class.getName()).getConstructor(String.class).newInstance(sysType);
	}

	/** The properties this loader's ESAPIConfigurator has loaded. */
	Properties esapiProperties() throws ReflectiveOperationException {
		return (Properties) loadClass(ESAPIConfigurator.class.getName()).getMethod("getESAPIproperties").invoke(null);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith("org.owasp.esapi.") && !name.startsWith("com.zallador.security.sin.internal.")
				&& !name.equals(ServiceFactory.class.getName()) && !name.equals(SanitizationFactory.class.getName())) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			return c != null ? c : findClass(name);
		}
	}

	@Override
	public URL getResource(String name) {
		return hidden.contains(name) ? null : super.getResource(name);
	}
}
