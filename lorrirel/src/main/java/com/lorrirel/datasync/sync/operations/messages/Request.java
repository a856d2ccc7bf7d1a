package com.lorrirel.datasync.sync.operations.messages;

import com.eclipsesource.json.JsonObject;

/**
 * Asks the remote peer to run an operation with the given parameters.
 */
public class Request {

	private final String     mOperation;
	private final JsonObject mParams;

	public Request(final String operation, final JsonObject params) {
		mOperation = operation;
		mParams    = params;
	}

	public String getOperation() {
		return mOperation;
	}

	public JsonObject getParams() {
		return mParams;
	}
}
