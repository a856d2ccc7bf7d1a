/*
 * Turns the JSON objects that JsonMessageEncoder writes back into Requests or Responses, choosing
 * the shape from the requested class.
 */
package com.lorrirel.datasync.sync.codec.json;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lorrirel.datasync.sync.operations.messages.Request;
import com.lorrirel.datasync.sync.operations.messages.Response;

/**
 * Reads a Request or a Response from the JSON that {@link JsonMessageEncoder} writes.
 */
public class JsonMessageDecoder {

	/**
	 * The dispatch compares classes exactly, so a subclass of either message type falls through to
	 * the exception. A Response object holding "error" becomes an error Response; otherwise
	 * "result" must be present.
	 */
	public <T> T decode(final JsonObject json, final Class<T> type) {
		if (type == Request.class) {
			return type.cast(new Request(json.get("operation").asString(), json.get("params").asObject()));
		}
		if (type == Response.class) {
			final JsonValue error = json.get("error");
			return type.cast((error != null) ? Response.error(error.asString())
			                                 : Response.result(json.get("result").asObject()));
		}
		throw new IllegalArgumentException("Cannot decode " + type.getName());
	}
}
