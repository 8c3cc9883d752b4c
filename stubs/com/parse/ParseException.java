/*
 * Stand-in for the Parse SDK's ParseException (see Parse.java).
 */
package com.parse;

public class ParseException extends Exception {

	/**
	 * Carries no error code, unlike the SDK's.
	 */
	public ParseException(String message) {
		super(message);
	}
}
