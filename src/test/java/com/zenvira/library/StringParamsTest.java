/*
 * Tests the key:value;key:value text form of StringParams: encoding and parsing as a round trip,
 * with ';', ':' and backslash surviving inside keys and values, plus first-match lookup and update
 * and a checksum that must fail once a value changes; the last test covers StringUtils.isValid.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringParamsTest {

	@Test
	public void encodeThenDecodeKeepsSpecialCharacters() {
		StringParams params = new StringParams();
		params.add("a;b", "c:d");
		params.add("back\\slash", "x;y:z\\");
		params.add("n", 42);

		// Comparing the two encode results shows that re-encoding the parsed copy reproduces the
		// original text exactly.
		StringParams decoded = new StringParams(params.encode());

		assertEquals("c:d", decoded.get("a;b"));
		assertEquals("x;y:z\\", decoded.get("back\\slash"));
		assertEquals("42", decoded.get("n"));
		assertEquals(params.encode(), decoded.encode());
	}

	@Test
	public void emptyValueDropsColonAndEmptyKeyIsDropped() {
		StringParams params = new StringParams();
		params.add("a", "1");
		params.add("b", "");
		assertEquals("a:1;b", params.encode());

		// ":lost" has an empty key and is dropped, and the empty segments around ";;" add nothing,
		// so only k:v is left.
		StringParams decoded = new StringParams(":lost;k:v;;");
		assertEquals("k:v", decoded.encode());
	}

	@Test
	public void getSetAndRemoveActOnFirstMatch() {
		StringParams params = new StringParams();
		params.add("k", "1");
		params.add("k", "2");

		assertEquals("1", params.get("k"));
		// Only the first "k" is replaced, so "k:2" keeps its place; a missing key returns false
		// and adds nothing.
		assertTrue(params.set("k", "3"));
		assertEquals("k:3;k:2", params.encode());
		assertFalse(params.set("missing", "x"));

		params.setOrAdd("k", "4");
		params.setOrAdd("new", 5);
		assertEquals("k:4;k:2;new:5", params.encode());

		assertTrue(params.remove("k"));
		assertEquals("k:2;new:5", params.encode());
		assertFalse(params.remove("missing"));
		// A missing key reads as an empty string, not null.
		assertEquals("", params.get("missing"));

		// A null value is stored as an empty one
		params.setOrAdd("new", (String) null);
		assertEquals("k:2;new", params.encode());
	}

	@Test
	public void checksumValidUntilAValueChanges() {
		StringParams params = new StringParams();
		params.add("score", "100");
		params.add("level", "3");
		params.applyChecksum();
		assertTrue(params.validChecksum());

		// The checksum survives encoding
		StringParams decoded = new StringParams(params.encode());
		assertTrue(decoded.validChecksum());

		decoded.set("score", "900");
		assertFalse(decoded.validChecksum());

		// Moving a character from key to value changes the checksum
		StringParams moved = new StringParams("scor:e100;level:3");
		// Both strings hold the same characters in the same order, so the checksum must depend on
		// where the key ends, not just the text.
		assertNotEquals(new StringParams("score:100;level:3").getChecksum(), moved.getChecksum());
	}

	@Test(expected = NumberFormatException.class)
	public void validChecksumWithoutChecksumThrows() {
		// The expected NumberFormatException is thrown because no checksum was applied.
		new StringParams("a:1").validChecksum();
	}

	@Test
	public void isValidAcceptsOnlyPrintableAscii() {
		assertTrue(StringUtils.isValid("Hello, World! ~"));
		assertTrue(StringUtils.isValid(""));
		assertFalse(StringUtils.isValid("tab\there"));
		assertFalse(StringUtils.isValid("caf\u00e9"));
		// DEL (0x7f) is rejected like tab and 'é', so only the printable range up to '~' passes.
		assertFalse(StringUtils.isValid("\u007f"));
	}
}
