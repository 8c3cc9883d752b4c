/*
 * Stand-in for the Parse SDK's ParseObject (see Parse.java): a class name and its fields, kept in
 * the stand-in's store by saveInBackground.
 */
package com.parse;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ParseObject {

	private final String className;
	final HashMap<String, Object> fields;

	public ParseObject(String className) {
		this(className, new HashMap<String, Object>());
	}

	ParseObject(String className, HashMap<String, Object> fields) {
		this.className = className;
		this.fields = fields;
	}

	public void put(String key, Object value) {
		fields.put(key, value);
	}

	public int getInt(String key) {
		Object value = fields.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public Date getCreatedAt() {
		return (Date) fields.get("createdAt");
	}

	/** Keeps the object in the store at once; its first save gives it an objectId and createdAt. */
	public void saveInBackground() {
		if (!fields.containsKey("objectId")) {
			fields.put("objectId", UUID.randomUUID().toString());
			fields.put("createdAt", new Date());
		}
		Parse.saveRow(className, new HashMap<String, Object>(fields));
	}
}
