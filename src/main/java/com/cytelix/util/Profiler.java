/*
 * Measures wall-clock milliseconds from construction to each measure() call and prints them with
 * the label.
 */
package com.cytelix.util;

import java.util.Date;

public class Profiler {

	private String msg;
	private long startTime;

	public Profiler(String msg) {
		this.msg = msg;
		startTime = new Date().getTime();
	}

	public void measure() {
		long endTime = new Date().getTime();
		System.out.println("\t\t"+msg + ": duration " + (endTime - startTime) + " ms.");
	}

}
