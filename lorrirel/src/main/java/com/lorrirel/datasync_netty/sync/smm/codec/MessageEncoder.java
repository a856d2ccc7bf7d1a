package com.lorrirel.datasync_netty.sync.smm.codec;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync.sync.codec.json.JsonMessageEncoder;
import com.lorrirel.netty_smm.message.Message;

/**
 * Turns Requests and Responses into SMM messages, and a Meta into the handshake's meta:
 * {"peer":{"id":".."},"headers":{..}}.
 */
public class MessageEncoder {

	private final JsonMessageEncoder mEncoder;

	public MessageEncoder(final JsonMessageEncoder encoder) {
		mEncoder = encoder;
	}

	public Message encodeMessage(final Object message) {
		return new Message(mEncoder.encode(message));
	}

	public JsonObject encodeMeta(final Meta meta) {
		final JsonObject json = new JsonObject();
		if (meta.getPeer() != null) {
			json.add("peer", new JsonObject().add("id", meta.getPeer().getId()));
		}
		if (meta.getHeaders() != null) {
			json.add("headers", meta.getHeaders());
		}
		return json;
	}

	/**
	 * The messages it makes carry their parts in memory, so there is nothing to release.
	 */
	public void clean() {
	}
}
