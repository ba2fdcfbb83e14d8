// Stand-in for duktape-android's DuktapeException (com.squareup.duktape): a script error raised from evaluate.
package com.squareup.duktape;

public final class DuktapeException extends RuntimeException {
	public DuktapeException(String message) {
		// Keeps the message only; the library also turns the script's stack lines into stack trace
		// elements.
		super(message);
	}
}
