/*
 * Tests the JAAS text reader through JaasConfigUtil: parsing strings into SAGLoginContextEntry
 * objects, the JaasConfigException raised on malformed input, where comments end up, and whether
 * writing entries out and reading them back gives the same text.
 */
package com.zallador.security.sin.jaas.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JaasReaderTest {

	/**
	 * Copies the returned collection into a list so the tests can index contexts in their
	 * iteration order.
	 */
	private static List<SAGLoginContextEntry> read(String text) throws Exception {
		return new ArrayList<>(JaasConfigUtil.getSAGLoginContextEntrys(text));
	}

	/**
	 * Wraps a value in a minimal text with one context and one module and returns the parsed value
	 * of option k, so each case tests only the syntax of the value.
	 */
	private static String option(String value) throws Exception {
		return read("A { x.L required k=" + value + "; };").get(0).getModule(0).getOptionsMap().get("k").getValue();
	}

	private static void assertMalformed(String text) {
		assertThrows(JaasConfigException.class, () -> read(text), text);
	}

	@Test
	void controlFlagsAreCaseInsensitiveAndOnlyTheFourJaasOnes() throws Exception {
		// The flags are written in four different letter cases. The loop compares each one with
		// CONTROL_FLAGS by position, so that collection must iterate as required, requisite,
		// sufficient, optional.
		SAGLoginContextEntry a = read("A { x.L Required; x.M REQUISITE; x.N sufficient; x.O optional; };").get(0);
		for (int i = 0; i < 4; i++) {
			assertEquals(new ArrayList<>(JaasReader.CONTROL_FLAGS).get(i), a.getModule(i).getControlFlag());
		}
		// Any other word in the flag position, or no flag at all, is malformed.
		assertMalformed("A { x.L mandatory; };");
		assertMalformed("A { x.L; };");
	}

	@Test
	void quotedValuesUnescapeAndUnquotedValuesTakeOnlyPlainCharacters() throws Exception {
		// In a quoted value a backslash escapes the next character: the file text "C:\\d\"x" reads
		// as C:\d"x, and a trailing escaped backslash before the closing quote stays a backslash.
		assertEquals("C:\\d\"x", option("\"C:\\\\d\\\"x\""));
		assertEquals("a\\", option("\"a\\\\\""));
		assertEquals("a b;c/d", option("\"a b;c/d\""));
		assertEquals("${home}/v-1.0_x", option("\"${home}/v-1.0_x\""));
		// Unquoted, the characters of v-1.0_$x are accepted but a colon is not; a missing equals
		// sign or a missing closing quote is also malformed.
		assertEquals("v-1.0_$x", option("v-1.0_$x"));
		assertMalformed("A { x.L required k=a:b; };");
		assertMalformed("A { x.L required k \"v\"; };");
		assertMalformed("A { x.L required k=\"v; };");
	}

	@Test
	void aBlockCommentEndingInTwoStarsEnds() throws Exception {
		assertEquals("[A]", read("/** doc **/\nA { x.L required; };").toString());
	}

	@Test
	void structureErrorsAreRejectedAndAnEmptyContextIsAccepted() throws Exception {
		// Both a context with no modules and a completely empty text are accepted.
		assertEquals(0, read("Empty { };").get(0).getModules().size());
		assertEquals(0, read("").size());
		// Rejected, in order: a module name starting with a digit, no semicolon after the closing
		// brace, no semicolon after the module, and no opening brace.
		assertMalformed("A { 1x.L required; };");
		assertMalformed("A { x.L required; }");
		assertMalformed("A { x.L required };");
		assertMalformed("A x.L required; };");
		JaasConfigException e = assertThrows(JaasConfigException.class, () -> read("A {\n  x.L required;\n  y.M never;\n};"));
		assertTrue(e.getMessage().endsWith("Line 3."), e.getMessage());
	}

	@Test
	void commentsAreKeptWhereTheyStand() throws Exception {
		SAGLoginContextEntry a = read("// before A\nA {\n"
				+ "  /* before the module */ x.L /* before the flag */ required\n"
				+ "    // before the option\n    k /* at */ = /* the equals */ \"v\";\n"
				+ "  // inside\n};\n// after A\n").get(0);
		// A line comment before the context becomes its prefix, and the block comment before the
		// module is kept with // in front. The line comment before the option belongs to the
		// option, the last comment inside the braces is the inner one, and one after the closing
		// brace is the suffix. The comments next to the flag and around the equals sign show up in
		// none of the fields checked here.
		assertEquals("// before A", a.getPrefixComment());
		SAGLoginModuleEntry module = a.getModule(0);
		assertEquals("// /* before the module */", module.getComment());
		assertEquals("// before the option", module.getOptionsMap().get("k").getComment());
		assertEquals("v", module.getOptionsMap().get("k").getValue());
		assertEquals("// inside", a.getInnerComment());
		assertEquals("// after A", a.getSuffixComment());
		// Without a comment before the context, the prefix is null rather than an empty string.
		assertNull(read("A { x.L required; };").get(0).getPrefixComment());
	}

	@Test
	void writtenTextReadsBackTheSameAndIsStable() throws Exception {
		String text = "// prefix\nA {\n  // module\n  x.L requisite\n    // option\n    p=\"C:\\\\dir\\\\\" q=\"say \\\"hi\\\"\" r=plain;\n"
				+ "  y.M optional;\n  /* inner */\n};\nB { z.N sufficient; };\n// suffix\n";
		// Writes the parsed entries, reads that text back and writes again; equal text from both
		// writes shows that the output reproduces itself.
		String written = JaasConfigUtil.convertSAGLoginContextEntries(JaasConfigUtil.getSAGLoginContextEntrys(text)).toString();
		List<SAGLoginContextEntry> back = read(written);
		assertEquals(written, JaasConfigUtil.convertSAGLoginContextEntries(new java.util.LinkedHashSet<>(back)).toString());

		assertEquals("[A, B]", back.toString());
		SAGLoginContextEntry a = back.get(0);
		assertEquals("[x.L, y.M]", a.getModules().toString());
		assertEquals("requisite", a.getModule(0).getControlFlag());
		// toString of the options shows each key with its unescaped value in quotes, including r,
		// which was written without quotes.
		assertEquals("[p = \"C:\\dir\\\", q = \"say \"hi\"\", r = \"plain\"]", a.getModule(0).getOptions().toString());
		assertEquals("// prefix", a.getPrefixComment());
		assertEquals("// module", a.getModule(0).getComment());
		assertEquals("// option", a.getModule(0).getOptionsMap().get("p").getComment());
		assertEquals("/* inner */", a.getInnerComment());
		assertEquals("// suffix", back.get(1).getSuffixComment());
	}
}
