/*
 * Stand-in for the Facebook SDK's Response (see Request.java): the stand-in's requests never fail.
 */
package com.facebook;

public class Response {

	public FacebookRequestError getError() {
		// Always null, unlike the SDK on failure.
		return null;
	}
}
