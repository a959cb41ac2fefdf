/*
 * Checks small helpers through their visible results: Profiler output captured from System.out,
 * SQL string and identifier quoting, string and number helpers, and temporary names that depend on
 * the current thread's name. Two tests change process-wide state (System.out and the thread name)
 * and put it back in a finally block, so later tests see the normal values even after a failure.
 */
package com.cytelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class LibraryTest {

	@Test
	public void profilerPrintsTheDuration() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			new Profiler("load").measure();
		} finally {
			// Restoring in finally keeps a failing measure from leaving stdout pointed at the
			// buffer for every later test.
			System.setOut(out);
		}
		// The pattern requires two tabs, the label, a whole number of milliseconds and exactly one
		// line ending; \R accepts both \n and \r\n.
		assertTrue(buf.toString(), buf.toString().matches("\t\tload: duration \\d+ ms\\.\\R"));
	}

	@Test
	public void sqlLiterals() {
		assertEquals("'it''s'", Util.strLiteral("it's"));
		assertEquals("''", Util.strLiteral(null));
		// As the expectation shows, "1", "-" and "." each become "_" and the letters are
		// upper-cased, so "1ab-c.d" gives "_AB_C_D".
		assertEquals("_AB_C_D", Util.nameLiteral("1ab-c.d"));
		assertEquals("COL_NAME", Util.nameLiteral("col name"));
	}

	@Test
	public void stringAndValueHelpers() {
		assertEquals("a b c", Util.compress("a  \t b\t\tc"));
		assertTrue(Util.nullString(null));
		assertTrue(Util.nullString(""));
		assertFalse(Util.nullString("x"));
		// A non-positive argument is skipped in favour of the other one; with two positive values
		// the smaller one wins.
		assertEquals(5, Util.minPositive(-1, 5));
		assertEquals(5, Util.minPositive(5, -1));
		assertEquals(3, Util.minPositive(7, 3));
		assertTrue(Util.isChanged(null, "a"));
		assertFalse(Util.isChanged("a", "a"));
		assertTrue(Util.isChanged("a", "b"));
	}

	@Test
	public void temporaryNames() {
		Thread thread = Thread.currentThread();
		String name = thread.getName();
		// Setting a known name fixes the expected prefix: "X" plus "worker-1" with the dash turned
		// into "_" and upper-cased gives "XWORKER_1".
		thread.setName("worker-1");
		try {
			String tmpName = Util.getTempName("X");
			assertTrue(tmpName, tmpName.startsWith("XWORKER_1"));
			assertFalse(tmpName, tmpName.contains("-"));
			assertEquals(tmpName.toUpperCase(), tmpName);
			// Two calls in a row on the same thread must give different names.
			assertFalse(tmpName, tmpName.equals(Util.getTempName("X")));
		} finally {
			thread.setName(name);
		}
		File file = new File(Util.getTempFileName("X"));
		assertEquals(new File(Util.getTempDir()), file.getParentFile());
	}
}
