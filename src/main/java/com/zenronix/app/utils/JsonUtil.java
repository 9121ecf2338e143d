/*
 * Holds one Gson for turning beans and maps into JSON and back, and reads a single member out of a
 * JSON object as text.
 */
package com.zenronix.app.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON conversion over one shared Gson. Map keys that are objects (the cart is keyed by
 * ServicePackageConfig) are written as [key, value] pairs, so such a map reads back whole.
 */
public class JsonUtil {

	/**
	 * Without complex map key serialization, Gson writes an object key through its toString, and
	 * such a map could not be read back.
	 */
	private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

	public static String objectToJson(Object obj) {
		return gson.toJson(obj);
	}

	/**
	 * @return null for an empty text, and for one that is no JSON of that type
	 */
	public static <T> T jsonToBean(String json, Class<T> cls) {
		try {
			// Only JsonSyntaxException is caught; any other failure reaches the caller.
			return gson.fromJson(json, cls);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/**
	 * @param type the map's full type, e.g. from a TypeToken
	 */
	public static <K, V> Map<K, V> jsonToMap(String json, Type type) {
		// Nothing is caught here, so malformed JSON throws to the caller.
		return gson.fromJson(json, type);
	}

	/**
	 * Reads one member of a JSON object. A plain value comes back as its text (a string without
	 * quotes); an object or array as its JSON; a missing or null member as null.
	 */
	public static String getJsonValue(String json, String key) {
		// Throws when the text is not a JSON object, for example a bare array.
		JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(key);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		// Example: in {"a":1,"b":{"c":2}}, key a gives "1" and key b gives {"c":2}.
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

}
