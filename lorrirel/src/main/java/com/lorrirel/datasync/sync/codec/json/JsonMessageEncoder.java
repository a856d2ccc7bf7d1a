/*
 * Turns a Request or a Response into a JSON object that JsonMessageDecoder can read back.
 */
package com.lorrirel.datasync.sync.codec.json;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync.sync.operations.messages.Request;
import com.lorrirel.datasync.sync.operations.messages.Response;

/**
 * Writes {"operation":"sum","params":{..}} for a Request, {"result":{..}} or {"error":".."} for a
 * Response.
 */
public class JsonMessageEncoder {

	/**
	 * Dispatches with instanceof; for a Response the error takes precedence, so an error Response
	 * never carries "result".
	 */
	public JsonObject encode(final Object message) {
		if (message instanceof Request) {
			final Request req = (Request) message;
			return new JsonObject().add("operation", req.getOperation()).add("params", req.getParams());
		}
		if (message instanceof Response) {
			final Response resp = (Response) message;
			return (resp.getError() != null) ? new JsonObject().add("error", resp.getError())
			                                 : new JsonObject().add("result", resp.getResult());
		}
		// Any other type, including null, is rejected here.
		throw new IllegalArgumentException("Cannot encode " + message);
	}
}
