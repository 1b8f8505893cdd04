/*
 * Runs JaasUpdateUtility.main with two version strings, an old JAAS file and a new one, captures
 * what it prints, and checks the old file afterwards with the JDK's Configuration parser. The
 * printed text is the list of context names copied into the old file, which the tests match
 * against.
 */
package com.zallador.security.sin.jaas.update;

import static com.zallador.security.sin.jaas.manager.SAGJaasModifierFactoryTest.copy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.URIParameter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JaasUpdateUtilityTest {

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, even if main
	 * throws; the trimmed buffer text is what the utility printed.
	 */
	private static String main(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			JaasUpdateUtility.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	@Test
	void copiesBothContextsIntoTheOldFileAndRunsAgainInTheSameJvm(@TempDir Path dir) throws Exception {
		String oldFile = copy("old.config", dir).toString();
		String newFile = copy("new.config", dir).toString();

		// The output must list exactly two names, in either order: PlatformManagement, and Default
		// with an underscore and twelve digits added.
		String first = main("8.2.2.0.123", "9.0.1.2.34", oldFile, newFile);
		assertTrue(first.matches("\\[(Default_\\d{12}, PlatformManagement|PlatformManagement, Default_\\d{12})\\]"), first);
		// Keeps only the suffixed name, e.g. "[Default_123456789012, PlatformManagement]" becomes
		// "Default_123456789012", so that the copied context can be looked up.
		String renamed = first.replaceAll(".*(Default_\\d{12}).*", "$1");

		Configuration conf = Configuration.getInstance("JavaLoginConfig", new URIParameter(Path.of(oldFile).toUri()));
		assertEquals(1, conf.getAppConfigurationEntry("Default").length, "the old Default stays as it was");
		AppConfigurationEntry[] copied = conf.getAppConfigurationEntry(renamed);
		assertEquals("config/groups.txt", copied[0].getOptions().get("groupRepositoryPath"));
		assertEquals(2, conf.getAppConfigurationEntry("PlatformManagement").length);
		assertNotNull(conf.getAppConfigurationEntry("MyApplication"));

		// the old file now has PlatformManagement too, so the second run renames it as well
		String second = main("8.2.2", "9.0.1", oldFile, newFile);
		assertTrue(second.contains("PlatformManagement_"), second);
	}

	@Test
	void aMalformedOldFileIsLeftAsItWas(@TempDir Path dir) throws Exception {
		Path oldFile = dir.resolve("old.config");
		// An unterminated context makes the old file unreadable; the output must then not mention
		// PlatformManagement, and the file text must be left unchanged.
		Files.writeString(oldFile, "Broken {\n");
		String newFile = copy("new.config", dir).toString();

		assertFalse(main("8.2.2", "9.0.1", oldFile.toString(), newFile).contains("PlatformManagement"));
		assertEquals("Broken {\n", Files.readString(oldFile));

		// the failed open freed the file, so it opens again once it is mended
		Files.delete(oldFile);
		copy("old.config", dir);
		assertTrue(main("8.2.2", "9.0.1", oldFile.toString(), newFile).contains("PlatformManagement"));
	}
}
