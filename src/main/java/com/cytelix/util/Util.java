/*
 * Static string and temp-file helpers: quoting text as single-quoted literals, collapsing
 * whitespace, turning text into uppercase identifier-like names, comparing optional values, and
 * producing unique temporary file names. The temp-name and temp-dir helpers share one lock, which
 * guards both the cached directory and the last timestamp handed out.
 */
package com.cytelix.util;

import java.io.File;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

public class Util {
	 
	/**
	 * Doubles each embedded quote, so O'Neil becomes 'O''Neil' and null becomes ''.
	 */
	public static String strLiteral (String in) {
		in = (in == null) ? "" : in;
		StringBuffer 
		ret = new StringBuffer ("'");
		char   c;
		
		for (int i = 0; i < in.length (); i ++) {
			c = in.charAt (i);
			if (c == '\'')
				ret.append ("''");
			else
				ret.append (c);
		}
		ret.append ('\'');
		return ret.toString ();
	}
	
	/**
	 * Turns tabs into spaces, then replaces each double space with one and rescans from the same
	 * spot; at the end, one more pass from the start confirms none remain, so "a\t\t b" becomes "a
	 * b".
	 */
	public static String compress(String in) {
		String out = in.replace('\t', ' ');
		int curPos = 0, newPos;
		while (true) {
			newPos = out.indexOf("  ", curPos);
			if (newPos < 0) {
				if (curPos == 0) break;
				else {
					curPos = 0;
					continue;
				}
			}
			out = out.substring(0, newPos) + " " + out.substring(newPos+2);
			curPos = newPos;
		}
		return out;
	}
	
	/**
	 * Negative means unset: returns the smaller value when both are non-negative, otherwise the
	 * non-negative one; (-1, 5) gives 5, (3, 5) gives 3, and two negatives give curVal.
	 */
	public static int minPositive (int newVal, int curVal) {
		int   ret = -1;
		
		if (newVal < 0)
			ret = curVal;
		else if (curVal < 0)
			ret = newVal;
		else if (newVal < curVal)
			ret = newVal;
		else
			ret = curVal;
		
		return ret;
	}
	
	public static boolean nullString (String str) {
		return (str == null || str.length () == 0);
	}
	
	/**
	 * get temporary file name
	 */
	public static String getTempName (String prefix) {
		String
		tmpName = "";
		
		synchronized (tmpFileLock) {
			// never the same millisecond twice, so that no two names are equal
			tmpTime  = Math.max (System.currentTimeMillis (), tmpTime + 1);
			// With thread name main, time 1000 and prefix T, the result is TMAIN1000.
			tmpName  = Thread.currentThread ().getName () +
			           tmpTime;
			tmpName = tmpName.replace ('-', '_').toUpperCase ();
		}
		
		return prefix + tmpName;
	}
	
	/**
	 * get fully-qualified temporary file name
	 */
	public static String getTempFileName (String prefix) {
		String 
		tmpName = getTempName (prefix),
		tmpDir  = getTempDir ();
		
		return new File (tmpDir, tmpName).getPath ();
	}
	
	/**
	 * get temporary directory name, e.g. C:\TEMP
	 */
	public static String 
	getTempDir () {
		synchronized (tmpFileLock) {
			if (tmpDir == null) {
				// The property is read once with privileges and cached for later calls.
				tmpDir = AccessController.doPrivileged(
				        	new GetPropertyAction ("java.io.tmpdir"));
			}
		}
		return tmpDir;
	}
	
	public static String 
	nameLiteral (String in) {
		StringBuffer
		ret = new StringBuffer ();
		boolean  
		replace = false;
		char   c, taboos [] = {
			' ', '\t', '\n', '\r',
			'`', '~', '!', '@', '#',
			'$', '%', '^', '&', '*',
			'(', ')', '-', '=', '+', 
			'\\', '|', '[', ']', '{',
			'}', ';', ':', '\'', '"',
			'<', '>', ',', '.', '?',
			'/'
		};
		
		// Needs non-empty input. A non-letter first character and any later taboo character become
		// '_', then the result is uppercased, so "1st-col x" gives "_ST_COL_X".
		c = in.charAt (0);
		if (Character.isLetter (c))
			ret.append (c);
		else
			ret.append ('_');
		for (int i = 1; i < in.length (); i ++) {
			c = in.charAt (i);
			replace = false;
			for (int j = 0; j < taboos.length; j ++) {
				if (taboos [j] == c) {
					replace = true;
					break;
				}
			}
			if (replace)
				ret.append ('_');
			else
				ret.append (c);
		}
		return ret.toString ().toUpperCase ();
	}
	
	/**
	 * Checks if a value has changed. If one value is undefined and the
	 * other one is defined the value is changed.
	 */
	public static boolean
	isChanged (Object oldValue, Object newValue) {
		// True when both values are non-null and unequal, or when exactly one is null; two nulls
		// count as unchanged.
		return ((oldValue != null && newValue != null && 
		         !oldValue.equals (newValue)) ||
		        ((oldValue == null) ^ (newValue == null)));
	}
	
	/**
	 * Cached temp directory, filled lazily by getTempDir under tmpFileLock.
	 */
	private static String
	tmpDir = null;
	/**
	 * Last timestamp used for a temp name; it only grows and is guarded by tmpFileLock.
	 */
	private static long
	tmpTime = 0;
	private static final Object
	tmpFileLock = new Object ();
}
