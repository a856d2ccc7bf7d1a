package com.lorrirel.datasync.sync.operations.messages;

import com.eclipsesource.json.JsonObject;

/**
 * The answer to a Request: a result, or an error message when the request could not be served.
 */
public class Response {

	private final JsonObject mResult;
	private final String     mError;

	private Response(final JsonObject result, final String error) {
		mResult = result;
		mError  = error;
	}

	public static Response result(final JsonObject result) {
		return new Response(result, null);
	}

	public static Response error(final String error) {
		return new Response(null, error);
	}

	/**
	 * @return the result, or null for an error
	 */
	public JsonObject getResult() {
		return mResult;
	}

	/**
	 * @return the error message, or null for a result
	 */
	public String getError() {
		return mError;
	}

	@Override public String toString() {
		return (mError != null) ? "error: " + mError : "result: " + mResult;
	}
}
