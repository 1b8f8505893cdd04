/*
 * Checks the JAAS file editor end to end: a resource file is copied into a temporary directory,
 * opened through SAGJaasModifierFactory, edited, saved and closed. The saved file is then parsed
 * by the JDK's own JavaLoginConfig Configuration, so the written syntax is judged by a reader
 * independent of the editor. A second test deletes the file under an open editor and expects the
 * save to fail.
 */
package com.zallador.security.sin.jaas.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.security.sin.jaas.service.SAGJaasModifierService;
import com.zallador.security.sin.jaas.util.JaasConfigException;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleEntry;

import java.io.InputStream;
import java.security.URIParameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SAGJaasModifierFactoryTest {

	/**
	 * Module class name written into the edited entries; the checks below look only at its flag
	 * and options.
	 */
	private static final String ROLE_MODULE = "com.zallador.security.authz.store.jaas.login.RoleLoginModule";

	/**
	 * Public and static so JaasUpdateUtilityTest can import it. The copy keeps the resource's
	 * name, and Files.copy without a replace option fails if that name already exists, so each
	 * resource is copied at most once per directory.
	 */
	public static Path copy(String name, Path dir) throws Exception {
		try (InputStream in = SAGJaasModifierFactoryTest.class.getResourceAsStream("/jaas/" + name)) {
			Path file = dir.resolve(name);
			Files.copy(in, file);
			return file;
		}
	}

	@Test
	void modifiesAndSavesAFileThatTheJdkThenReads(@TempDir Path dir) throws Exception {
		Path file = copy("old.config", dir);
		SAGJaasModifierService jaas = SAGJaasModifierFactory.getInstance().createSAGJaasModifier(file.toString());
		assertEquals(Set.of("Default", "MyApplication"), jaas.getLoginContextsName());

		SAGLoginContextEntry def = jaas.getLoginContext("Default");
		SAGLoginModuleEntry internal = def.getModule(0);
		internal.setControlFlag(SAGLoginModuleEntry.SUFFICIENT);
		// Gives the first option a value holding a backslash and double quotes, which the save
		// must escape so that the JDK reads back the same string.
		internal.changeOptionValue(internal.getOptions().get(0), "C:\\users \"new\".txt");
		SAGLoginModuleEntry role = new SAGLoginModuleEntry(ROLE_MODULE, SAGLoginModuleEntry.REQUIRED);
		role.addOption("storage_location", "config/authz.store");
		def.addModule(role);
		assertTrue(jaas.setLoginContext(def));
		SAGLoginContextEntry other = new SAGLoginContextEntry("Other");
		// A context with no modules is refused; once it holds one module it is accepted.
		assertThrows(JaasConfigException.class, () -> jaas.setLoginContext(other));
		// Built with only a class name; the JDK reads its flag back as OPTIONAL further down.
		other.addModule(new SAGLoginModuleEntry(ROLE_MODULE));
		assertTrue(jaas.setLoginContext(other));
		assertTrue(jaas.removeLoginContext("MyApplication"));
		// Save comes before close, and close releases the file so that it can be opened again at
		// the end of the test.
		jaas.saveConfiguration();
		jaas.close();

		// The JDK parses the saved file from its URI.
		Configuration conf = Configuration.getInstance("JavaLoginConfig", new URIParameter(file.toUri()));
		AppConfigurationEntry[] modules = conf.getAppConfigurationEntry("Default");
		assertArrayEquals(new Object[] { LoginModuleControlFlag.SUFFICIENT, LoginModuleControlFlag.REQUIRED },
				new Object[] { modules[0].getControlFlag(), modules[1].getControlFlag() });
		assertEquals("C:\\users \"new\".txt", modules[0].getOptions().get("internalRepository"));
		assertEquals("config/authz.store", modules[1].getOptions().get("storage_location"));
		assertEquals(LoginModuleControlFlag.OPTIONAL, conf.getAppConfigurationEntry("Other")[0].getControlFlag());
		assertNull(conf.getAppConfigurationEntry("MyApplication"));
		// The comment line at the top of the original file survives the save.
		assertTrue(Files.readString(file).contains("// JAAS configuration of the installed (8.2 SP2) products"));
		assertEquals(1, dir.toFile().list().length, "the backup is removed after the replace");

		// released by close, so the same file opens again (here in its URI form)
		SAGJaasModifierService again = SAGJaasModifierFactory.getInstance().createSAGJaasModifier(file.toUri().toString());
		// Reopening shows that the removal of MyApplication and the added Other context were both
		// written.
		assertEquals(Set.of("Default", "Other"), again.getLoginContextsName());
		again.close();
	}

	@Test
	void aFailedSaveThrows(@TempDir Path dir) throws Exception {
		Path file = copy("old.config", dir);
		SAGJaasModifierService jaas = SAGJaasModifierFactory.getInstance().createSAGJaasModifier(file.toString());
		try {
			// Deleting the file under the open editor makes the save throw JaasConfigException;
			// the finally block still closes the editor.
			Files.delete(file);
			assertThrows(JaasConfigException.class, jaas::saveConfiguration);
		} finally {
			jaas.close();
		}
	}
}
