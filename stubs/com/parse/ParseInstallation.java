/*
 * Stand-in for the Parse SDK's ParseInstallation (see Parse.java): the app's one installation, the
 * first row of the store's "_Installation" class once saved.
 */
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseInstallation extends ParseObject {

	private static final String CLASS_NAME = "_Installation";

	private ParseInstallation(HashMap<String, Object> fields) {
		super(CLASS_NAME, fields);
	}

	public static ParseInstallation getCurrentInstallation() {
		ArrayList<HashMap<String, Object>> rows = Parse.rows(CLASS_NAME);
		return new ParseInstallation(rows.isEmpty() ? new HashMap<String, Object>() : rows.get(0));
	}
}
