/*
 * Stand-in for the Parse SDK's ParseQuery (see Parse.java): answers from the stand-in's store.
 */
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseQuery<T extends ParseObject> {

	private final String className;

	private ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	/** The first object saved in the class; throws ParseException when the class holds none. */
	@SuppressWarnings("unchecked")
	public T getFirst() throws ParseException {
		ArrayList<HashMap<String, Object>> rows = Parse.rows(className);
		if (rows.isEmpty())
			throw new ParseException("no results found for query");
		return (T) new ParseObject(className, rows.get(0));
	}
}
