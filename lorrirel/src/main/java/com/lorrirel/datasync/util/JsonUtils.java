package com.lorrirel.datasync.util;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Map;

public class JsonUtils {

	/**
	 * @return a new JSON object with the map's entries, in the map's iteration order
	 */
	public static JsonObject asJsonObject(final Map<String, JsonValue> map) {
		final JsonObject obj = new JsonObject();
		for (Map.Entry<String, JsonValue> e : map.entrySet()) {
			obj.add(e.getKey(), e.getValue());
		}
		return obj;
	}
}
