/*
 * Converts org.json trees into plain Java collections. toMap turns a JSONObject into a HashMap and
 * toList turns a JSONArray into an ArrayList, and each recurses into the other for nested values,
 * so the result holds only maps, lists and leaf values.
 */
package com.weldator.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
class JsonUtil {

	private ArrayList<Object> toList(JSONArray jsonArray) {
		Object element;
		ArrayList<Object> result = new ArrayList<Object>();

		for (int i = 0; i < jsonArray.length(); ++i) {
			try {
				element = jsonArray.get(i);
			} catch (JSONException e) {
				Logger.error("JSON UTIL", "Error while accessing element in JSON Array; index: " + i + "; " + e.getMessage());
				// One unreadable element makes the whole list null. Inside toMap, that null is
				// stored under its key rather than aborting the outer map.
				return null;
			}

			// An exact class match, so only JSONObject and JSONArray themselves are converted;
			// every other value, including JSONObject.NULL, is added unchanged.
			if (element.getClass() == JSONObject.class) {
				result.add(toMap((JSONObject) element));
			} else if (element.getClass() == JSONArray.class) {
				result.add(toList((JSONArray) element));
			} else {
				result.add(element);
			}
		}

		return result;
	}

	HashMap<String, Object> toMap(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		Object object;
		String key;

		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			key = iterator.next();

			try {
				object = jsonObject.get(key);
			} catch (JSONException e) {
				Logger.error("JSON UTIL", "Error while accessing key in JSON object; key: " + key + "; " + e.getMessage());
				// An unreadable key discards the whole map, while a failure nested deeper only
				// nulls that one value.
				return null;
			}

			if (object.getClass() == JSONObject.class) {
				result.put(key, toMap((JSONObject) object));
			} else if (object.getClass() == JSONArray.class) {
				result.put(key, toList((JSONArray) object));
			} else {
				result.put(key, object);
			}
		}

		return result;
	}
}
