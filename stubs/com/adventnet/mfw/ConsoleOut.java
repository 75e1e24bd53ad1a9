// Stand-in for the framework's console output of its tools: prints to standard output.
package com.adventnet.mfw;

public class ConsoleOut {

	public static void print(String message) {
		System.out.print(message);
	}

	public static void println(String message) {
		System.out.println(message);
	}
}
