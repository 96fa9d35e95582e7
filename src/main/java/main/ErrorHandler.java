package main;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * A stream into error.log in the working directory, appended to and flushed as it goes.
 */
public class ErrorHandler {
	
	private PrintStream stream;
	
	public ErrorHandler() {
		try {
			stream = new PrintStream(new FileOutputStream("error.log", true), true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// With no log file, errors go to System.err, so getStream never returns null.
			stream = System.err;
		}
	}
	
	public PrintStream getStream() {
		return stream;
	}
}
