/*
 * Checks the encoder, validator, randomizer and extended-validator services against exact outputs
 * and exact ValidationException messages. Encoders, validators and randomizer run once per factory
 * kind through bothFactories. Path and zip checks build their inputs under a JUnit temporary
 * directory or in memory. Property loading is driven by two system properties that applicationName
 * sets and then clears, so no later test inherits them. The files behind the services are read
 * when a service is first fetched, not when the factory is made, which is why several tests fetch
 * a service before reading esapiProperties.
 */
package com.zallador.security.sin.esapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test gets the services from factories of a FreshEsapi loader, so that no test sees the
 * configuration another one loaded.
 */
class SinEsapiTest {

	/**
	 * System-type name passed to serviceFactory wherever a test wants the variant the comment of
	 * bothFactories calls UNIX.
	 */
	private static final String UNIX = "Linux";

	/**
	 * Holds the five getters of one factory, so each loop can run the same assertions on a
	 * ServiceFactory and a SanitizationFactory.
	 */
	record Services(IEncoder encoder, IEncoderExtended encoderExtended, IValidator validator,
			IValidatorExtended validatorExtended, IRandomizer randomizer) {
	}

	/** The services of a ServiceFactory for UNIX and of a SanitizationFactory for WIN. */
	private static List<Services> bothFactories() throws Exception {
		// Two separate FreshEsapi instances are needed: as systemTypeSelection shows, the first
		// system type an instance gets holds for its later factories too.
		IServiceFactory s = new FreshEsapi().serviceFactory(UNIX);
		ISanitizationFactory z = new FreshEsapi().sanitizationFactory("Windows 10");
		return List.of(
				new Services(s.getEncoder(), s.getEncoderExtended(), s.getValidator(), s.getValidatorExtended(), s.getRandomizer()),
				new Services(z.getEncoder(), z.getEncoderExtended(), z.getValidator(), z.getValidatorExtended(), z.getRandomizer()));
	}

	@Test
	void encoders() throws Exception {
		for (Services s : bothFactories()) {
			IEncoder e = s.encoder();
			// The HTML encoder writes the apostrophe as &#39;, while the attribute and XML
			// encoders below give &#34; for the double quote and the XPath encoder uses hex forms
			// such as &#x27;.
			assertEquals("&lt;a href=&#39;x&#39;&gt;&amp;", e.encodeForHTML("<a href='x'>&"));
			assertEquals("<b>&", e.decodeForHTML("&lt;b&gt;&amp;"));
			assertEquals("a&#34;b/", e.encodeForHTMLAttribute("a\"b/"));
			assertEquals("a%20b%3Cc%3E", e.encodeForURL("a b<c>"));
			// The separators &, = and / are escaped as well, so an encoded value cannot end a
			// query parameter or add a path segment.
			assertEquals("a%26b%3Dc%2Fd", e.encodeForURL("a&b=c/d"));
			assertEquals("a b&c", e.decodeFromURL("a%20b%26c"));
			assertEquals("&lt;a&gt;&amp;&#34;", e.encodeForXML("<a>&\""));
			assertEquals("a&#34;&lt;", e.encodeForXMLAttribute("a\"<"));
			// CSS escapes are a backslash plus lowercase hex digits, for example 0x27 becomes \27,
			// while JavaScript uses \x and uppercase digits, giving \x3C for <.
			assertEquals("\\27\\3c", e.encodeForCSS("'<"));
			assertEquals("\\x27\\x3C", e.encodeForJavaScript("'<"));
			// Only a fragment is asserted: the apostrophe, code 39, must appear as a chrw call
			// joined in with &.
			assertTrue(e.encodeForVBScript("a'b").contains("&chrw(39)&"));
			// Oracle and ANSI-mode MySQL double the apostrophe; STANDARD mode escapes it with a
			// backslash instead.
			assertEquals("O''Brien", e.encodeForOracle("O'Brien"));
			assertEquals("O''Brien", e.encodeForMySQL(IEncoder.MySQLMode.ANSI, "O'Brien"));
			assertEquals("O\\'Brien", e.encodeForMySQL(IEncoder.MySQLMode.STANDARD, "O'Brien"));
			// Unix shell escaping puts a backslash before space and semicolon; Windows puts a
			// caret before space and &.
			assertEquals("a\\ b\\;c", e.encodeForShellUnix("a b;c"));
			assertEquals("a^ b^&c", e.encodeForShellWindows("a b&c"));
			// LDAP filter escaping turns *, (, ) and \ into a backslash and two hex digits,
			// whereas the DN encoder escapes a leading # and the , and + separators with a plain
			// backslash.
			assertEquals("a\\2a\\28b\\29\\5c", e.encodeForLDAP("a*(b)\\"));
			assertEquals("\\#a\\,b\\+c", e.encodeForDN("#a,b+c"));
			assertEquals("a&#x27; or &#x27;1&#x27;&#x3d;&#x27;1", e.encodeForXPath("a' or '1'='1"));
			assertEquals("aGVsbG8=", e.encodeForBase64("hello".getBytes(StandardCharsets.UTF_8), false));
			assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), e.decodeFromBase64("aGVsbG8="));
			// CR and LF are dropped, not escaped. The header name also loses the colon and space,
			// and the value keeps "Set-Cookie: x" as text on the same line, so no second header
			// comes out.
			assertEquals("X-ABc", e.encodeForHTTPHeaderName("X-A\r\nB: c"));
			assertEquals("vSet-Cookie: x", e.encodeForHTTPHeaderValue("v\r\nSet-Cookie: x"));
			// The mail header name loses its space and trailing colon.
			assertEquals("Subject", e.encodeForMailHeaderName("Sub ject:"));
			// CR and LF become the visible markers <CR> and <LF>, so one log message cannot become
			// two lines.
			assertEquals("a<CR><LF>b", s.encoderExtended().encodeForLog("a\r\nb"));
		}
	}

	@Test
	void validators() throws Exception {
		for (Services s : bothFactories()) {
			IValidator v = s.validator();
			// Input that passes is returned, or parsed into the requested type.
			assertEquals("john.doe@example.com", v.getValidEmail("john.doe@example.com"));
			assertEquals("https://example.com/a?b=c", v.getValidURL("https://example.com/a?b=c"));
			assertEquals("Hello World.", v.getValidString("Hello World.", 20));
			assertEquals(42, v.getValidInteger("42", 0, 100));
			assertEquals(4.5, v.getValidDouble("4.5", 0, 10));
			assertEquals(42L, v.getValidLong("42", 0, 100));
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31"),
					v.getValidDate("2024-01-31", new SimpleDateFormat("yyyy-MM-dd")));

			// The failure message names the validator method as context and a type label such as
			// type(Email).
			assertTrue(assertThrows(ValidationException.class, () -> v.getValidEmail("john@")).getMessage()
					.startsWith("Invalid input: context=getValidEmail, type(Email)="));
			assertTrue(assertThrows(ValidationException.class, () -> v.getValidURL("javascript:alert(1)")).getMessage()
					.startsWith("Invalid input: context=getValidURL, type(URL)="));
			assertTrue(assertThrows(ValidationException.class, () -> v.getValidString("<b>", 20)).getMessage()
					.startsWith("Invalid input: context=getValidString, type(SafeString)="));
			// "Hello World." has 12 characters, more than the limit of 5.
			assertThrows(ValidationException.class, () -> v.getValidString("Hello World.", 5));
			// The empty string is rejected as well, even though it is under the limit.
			assertThrows(ValidationException.class, () -> v.getValidString("", 5));
			// 420 lies outside 0..100, and the message states that range.
			assertTrue(assertThrows(ValidationException.class, () -> v.getValidInteger("420", 0, 100)).getMessage()
					.startsWith("Invalid number input must be between 0 and 100"));
			assertThrows(ValidationException.class, () -> v.getValidDouble("x", 0, 10));
			// A decimal text is refused for a long with this exact message, not rounded.
			assertEquals("Number 2.5 is no valid Long number",
					assertThrows(ValidationException.class, () -> v.getValidLong("2.5", 0, 100)).getMessage());
			// A date in another pattern than the given format is rejected.
			assertThrows(ValidationException.class, () -> v.getValidDate("31/01/2024", new SimpleDateFormat("yyyy-MM-dd")));
		}
	}

	@Test
	void randomizer() throws Exception {
		for (Services s : bothFactories()) {
			IRandomizer r = s.randomizer();
			// Only characters of the given set are drawn; the regex demands exactly 16 of a or b.
			assertTrue(r.getRandomString(16, Set.of('a', 'b')).matches("[ab]{16}"));
			int i = r.getRandomInteger(5, 10);
			// The integer bounds are checked as lower inclusive and upper exclusive, while the
			// real at 119 may equal either bound.
			assertTrue(i >= 5 && i < 10);
			float f = r.getRandomReal(1f, 2f);
			assertTrue(f >= 1f && f <= 2f);
			// The name is an alphanumeric stem, a dot, and the given extension.
			assertTrue(r.getRandomFilename("txt").matches("[A-Za-z0-9]+\\.txt"));
			// An extension containing a dot, or one of 33 characters, is refused with
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> r.getRandomFilename("t.xt"));
			assertThrows(IllegalArgumentException.class, () -> r.getRandomFilename("x".repeat(33)));
			String guid = r.getRandomGUID();
			// The GUID is lowercase hex in groups of 8-4-4-4-12.
			assertTrue(guid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
			// Differing draws are only a sanity check; an equal pair of random values would fail
			// it by chance.
			assertNotEquals(guid, r.getRandomGUID());
			assertEquals(16, r.getRandomBytes(16).length);
			assertNotEquals(r.getRandomLong(), r.getRandomLong());
		}
	}

	@Test
	void canonicalisationAndDoubleEncoding() throws Exception {
		IServiceFactory f = new FreshEsapi().serviceFactory(UNIX);
		IValidator v = f.getValidator();
		// the canonical form is returned
		assertEquals("john.doe@example.com", v.getValidEmail("john%2edoe@example.com"));
		// %3Cb%3E decodes once to <b>, which fails SafeString and throws, unlike the null answers
		// below.
		assertThrows(ValidationException.class, () -> v.getValidString("%3Cb%3E", 20));
		// double and mixed encoding are intrusions: rejected with null
		assertNull(v.getValidString("%253Cb%253E", 20));
		// %2526lt; mixes schemes: URL decoding gives &lt;, an HTML entity.
		assertNull(v.getValidEmail("john%2526lt;@example.com"));
		// the encoders encode what they get, an entity too
		IEncoder e = f.getEncoder();
		// The encoder does not canonicalise first, so the & of an existing entity is encoded
		// again, and decoding removes only that one layer.
		assertEquals("&amp;lt;", e.encodeForHTML("&lt;"));
		assertEquals("&lt;", e.decodeForHTML("&amp;lt;"));
	}

	@Test
	void pathChecks(@TempDir Path tmp) throws Exception {
		Path parent = Files.createDirectory(tmp.resolve("data"));
		Files.createDirectory(parent.resolve("d"));
		Files.writeString(parent.resolve("f.txt"), "x");
		Files.createDirectory(tmp.resolve("data2"));
		// p ends with the separator, so p + "d" names a child of data.
		String p = parent.toString() + File.separator;
		IValidatorExtended v = new FreshEsapi().serviceFactory(UNIX).getValidatorExtended();

		assertEquals(p + "d", v.getValidExistingDirectoryPathLocalOS(p + "d", p));
		// The ".." segment is resolved, and the canonical path is returned.
		assertEquals(p + "d", v.getValidExistingDirectoryPathLocalOS(p + "d/../d", p));
		// Paths that do not exist yet are accepted by the variants without Existing in their name.
		assertEquals(p + "new", v.getValidDirectoryPathLocalOS(p + "new", p));
		assertEquals(p + "f.txt", v.getValidExistingFilePathLocalOS(p + "f.txt", p));
		assertEquals(p + "new.txt", v.getValidFilePathLocalOS(p + "new.txt", p));

		// The Existing variants reject a missing path and one of the wrong kind, file or
		// directory.
		assertThrows(ValidationException.class, () -> v.getValidExistingDirectoryPathLocalOS(p + "new", p));
		assertThrows(ValidationException.class, () -> v.getValidExistingDirectoryPathLocalOS(p + "f.txt", p));
		assertThrows(ValidationException.class, () -> v.getValidExistingFilePathLocalOS(p + "d", p));
		assertThrows(ValidationException.class, () -> v.getValidExistingFilePathLocalOS(p + "new.txt", p));
		// "../x" resolves to a sibling of data, outside the parent.
		assertTrue(assertThrows(ValidationException.class, () -> v.getValidFilePathLocalOS(p + "../x", p)).getMessage()
				.startsWith("Invalid directory, not inside specified parent"));
		// The encoded dots are decoded to "..", which is then caught as a way out of the parent.
		assertThrows(ValidationException.class, () -> v.getValidFilePathLocalOS(p + "%2e%2e/x", p));
		// data2 begins with the same characters as data, yet lies outside it.
		assertThrows(ValidationException.class, () -> v.getValidDirectoryPathLocalOS(tmp.resolve("data2/x").toString(), p));
		assertThrows(ValidationException.class, () -> v.getValidFilePathLocalOS(p + "a;b", p));
		// A blank path is rejected.
		assertThrows(ValidationException.class, () -> v.getValidFilePathLocalOS(" ", p));
		// The parent itself must exist and be a directory.
		assertThrows(ValidationException.class, () -> v.getValidDirectoryPathLocalOS(p + "d", tmp.resolve("none").toString()));
		assertThrows(ValidationException.class, () -> v.getValidDirectoryPathLocalOS(p + "d", p + "f.txt"));
		// double encoding is an intrusion here too
		RuntimeException intrusion = assertThrows(RuntimeException.class, () -> v.getValidFilePathLocalOS(p + "%252e%252e/x", p));
		assertEquals("IntrusionException", intrusion.getClass().getSimpleName());
	}

	/**
	 * Takes alternating entry names and contents; an odd count makes the i + 1 lookup throw
	 * ArrayIndexOutOfBoundsException. A name ending in / with empty content is a directory entry.
	 */
	private static InputStream zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		// The bytes are taken only after try-with-resources has closed the stream, since closing
		// writes the archive's central directory.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	void zipChecks() throws Exception {
		IValidatorExtended v = new FreshEsapi().serviceFactory(UNIX).getValidatorExtended();
		String hundred = "x".repeat(100);

		// A 100-byte entry passes a limit of 100, and the 99 below fails, so the limit itself is
		// allowed.
		v.checkIsZipFileSafe(zip("a.txt", hundred), 100);
		assertTrue(assertThrows(ValidationException.class, () -> v.checkIsZipFileSafe(zip("a.txt", hundred), 99)).getMessage()
				.endsWith("is larger than the maximum allowed size 99 bytes"));
		// The two entries hold 1 + 100 = 101 bytes, one over the limit, though neither exceeds it
		// alone.
		assertThrows(ValidationException.class, () -> v.checkIsZipFileSafe(zip("a.txt", "a", "b.txt", hundred), 100));
		// A limit of 0 rejects even a single byte.
		assertThrows(ValidationException.class, () -> v.checkIsZipFileSafe(zip("a.txt", "a"), 0));

		// Three entries, one of them the directory dir/, pass a count of 3 but fail 2, so the
		// directory counts.
		v.checkZipFileWithFileCount(zip("a", "1", "dir/", "", "b", "2"), 3);
		assertThrows(ValidationException.class, () -> v.checkZipFileWithFileCount(zip("a", "1", "dir/", "", "b", "2"), 2));

		// The result is the total content size, 100 + 2 = 102.
		assertEquals(102, v.checkZipSlipSafe(zip("a.txt", hundred, "sub/b.txt", "bb")));
		assertTrue(assertThrows(ValidationException.class, () -> v.checkZipSlipSafe(zip("a.txt", "a", "../evil.txt", "e")))
				.getMessage().contains("is outside the extraction of target directory"));
		// checkIsZipFileSafe also rejects this name, because sub/../../ resolves one level above
		// the target.
		assertThrows(ValidationException.class, () -> v.checkIsZipFileSafe(zip("sub/../../evil.txt", "e"), 100));
	}

	@Test
	void systemTypeSelection(@TempDir Path tmp) throws Exception {
		// A path whose last name contains a backslash, which the Windows-type validator accepts
		// and the Unix one rejects.
		String backslashed = tmp.resolve("a\\b").toString();

		FreshEsapi win = new FreshEsapi();
		IServiceFactory winFactory = win.serviceFactory("windows server");
		assertEquals("a^ b", winFactory.getEncoder().encodeForShellLocalOS("a b"));
		assertEquals("validation_win.properties", win.esapiProperties().getProperty("Validator.ConfigurationFile"));
		assertEquals(backslashed, winFactory.getValidatorExtended().getValidDirectoryPathLocalOS(backslashed, tmp.toString()));
		// the first system type holds for every later factory
		assertEquals("a^ b", win.serviceFactory(UNIX).getEncoder().encodeForShellLocalOS("a b"));

		FreshEsapi unix = new FreshEsapi();
		IServiceFactory unixFactory = unix.serviceFactory("Mac OS X");
		assertEquals("a\\ b", unixFactory.getEncoder().encodeForShellLocalOS("a b"));
		assertEquals("validation_unix.properties", unix.esapiProperties().getProperty("Validator.ConfigurationFile"));
		assertThrows(ValidationException.class,
				() -> unixFactory.getValidatorExtended().getValidDirectoryPathLocalOS(backslashed, tmp.toString()));
	}

	/**
	 * Sets the two source properties, the area as a file URI, then loads a fresh instance and
	 * reads the application name; finally clears both, so later loads see neither.
	 */
	private static String applicationName(Path resources, Path area) throws Exception {
		try {
			if (resources != null) {
				System.setProperty("com.zallador.sin.esapi.resources", resources.toString());
			}
			if (area != null) {
				System.setProperty("osgi.configuration.area", area.toUri().toString());
			}
			FreshEsapi esapi = new FreshEsapi();
			// A service is fetched first so that the properties are loaded before they are read.
			esapi.serviceFactory(UNIX).getRandomizer();
			return esapi.esapiProperties().getProperty("Logger.ApplicationName");
		} finally {
			System.clearProperty("com.zallador.sin.esapi.resources");
			System.clearProperty("osgi.configuration.area");
		}
	}

	@Test
	void esapiPropertiesLoadingOrder(@TempDir Path tmp) throws Exception {
		Path resources = Files.createDirectory(tmp.resolve("resources"));
		Path area = Files.createDirectory(tmp.resolve("area"));
		Path empty = Files.createDirectory(tmp.resolve("empty"));
		Files.writeString(resources.resolve("ESAPI.properties"), "Logger.ApplicationName=FromResources\n");
		Files.writeString(area.resolve("ESAPI.properties"), "Logger.ApplicationName=FromArea\n");

		// The resources directory wins over the configuration area; without it the area is used.
		// With neither, or with an area that lacks the file, the built-in name SIN remains.
		assertEquals("FromResources", applicationName(resources, area));
		assertEquals("FromArea", applicationName(null, area));
		assertEquals("SIN", applicationName(null, empty));
		assertEquals("SIN", applicationName(null, null));
		// a resources directory without the file is an error, not a fallback
		assertThrows(ConfigurationException.class, () -> applicationName(empty, area));
	}

	@Test
	void missingPropertyFilesAreConfigurationExceptions() throws Exception {
		// The error comes at getEncoder, not at serviceFactory, with the file's name behind a
		// slash.
		IServiceFactory noEsapi = new FreshEsapi("ESAPI.properties").serviceFactory(UNIX);
		assertEquals("/ESAPI.properties not found", assertThrows(ConfigurationException.class, noEsapi::getEncoder).getMessage());
		// For the Windows type, only getValidator needs validation_win.properties, so the error
		// comes from that call.
		IServiceFactory noValidation = new FreshEsapi("validation_win.properties").serviceFactory("Windows 10");
		assertEquals("/validation_win.properties not found",
				assertThrows(ConfigurationException.class, noValidation::getValidator).getMessage());
	}
}
