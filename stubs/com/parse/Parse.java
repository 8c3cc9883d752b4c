/*
 * Stand-in for the Parse SDK and its server, which can't be had here (no served version has
 * PushService.subscribe). A small working replacement: the "server" keeps each class's saved objects
 * in the app's files folder, so they outlive an app start as a server's rows would.
 */
package com.parse;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Parse {

	private static Context applicationContext;
	private static String applicationId;

	/**
	 * The client key is ignored and nothing is authenticated.
	 */
	public static void initialize(Context context, String appId, String key) {
		applicationContext = context.getApplicationContext();
		applicationId = appId;
	}

	/** The rows of a class, in the order they were first saved; each row holds its object's fields. */
	@SuppressWarnings("unchecked")
	static synchronized ArrayList<HashMap<String, Object>> rows(String className) {
		File file = classFile(className);
		if (!file.exists())
			return new ArrayList<HashMap<String, Object>>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (ArrayList<HashMap<String, Object>>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Parse store unreadable: " + file, e);
		}
	}

	/** Adds the row, or replaces the one with the same objectId. */
	static synchronized void saveRow(String className, HashMap<String, Object> row) {
		ArrayList<HashMap<String, Object>> rows = rows(className);
		int index = 0;
		while (index < rows.size() && !rows.get(index).get("objectId").equals(row.get("objectId")))
			index++;
		if (index < rows.size())
			rows.set(index, row);
		else
			rows.add(row);
		File file = classFile(className);
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(rows);
		} catch (IOException e) {
			throw new IllegalStateException("Parse store unwritable: " + file, e);
		}
	}

	private static File classFile(String className) {
		if (applicationContext == null)
			throw new IllegalStateException("Parse.initialize was not called");
		return new File(new File(applicationContext.getFilesDir(), "parse-" + applicationId), className);
	}
}
