package com.lorrirel.datasync.sync.codec.json;

/**
 * Maps Requests and Responses to and from JSON.
 */
public class JsonMessageCodec {

	public JsonMessageDecoder createDecoder() {
		return new JsonMessageDecoder();
	}

	public JsonMessageEncoder createEncoder() {
		return new JsonMessageEncoder();
	}
}
