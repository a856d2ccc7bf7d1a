package com.lorrirel.datasync_netty.sync.smm.codec;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lorrirel.datasync.sync.codec.json.JsonMessageDecoder;
import com.lorrirel.datasync_netty.peers.NetworkPeer;
import com.lorrirel.netty_smm.message.DecodedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Requests and Responses from SMM messages, and a Meta from the handshake's meta. Keeps
 * track of the temp files of the parts it received until {@link #clean()}.
 */
public class MessageDecoder {

	private final JsonMessageDecoder mDecoder;
	private final List<File>         mTemporaryFiles = new ArrayList<>();

	/**
	 * @param temporaryFilesDir where the SMM layer writes the parts kept in files
	 */
	public MessageDecoder(final JsonMessageDecoder decoder, final File temporaryFilesDir) {
		mDecoder = decoder;
	}

	public <T> T decodeMessage(final DecodedMessage msg, final Class<T> type) {
		for (DecodedMessage.Part part : msg.getParts()) {
			if (part.getFile() != null) {
				mTemporaryFiles.add(part.getFile());
			}
		}
		return mDecoder.decode(msg.getMessage(), type);
	}

	/**
	 * A meta without peer or headers, such as the {} of a default delegate, gives nulls there.
	 */
	public Meta decodeMeta(final JsonObject meta) {
		final JsonValue peer    = meta.get("peer");
		final JsonValue headers = meta.get("headers");
		return new Meta((peer != null) ? NetworkPeer.clientOnlyPeer(peer.asObject().get("id").asString()) : null,
		                (headers != null) ? headers.asObject() : null);
	}

	/**
	 * Deletes the temp files of the parts received.
	 */
	public void clean() {
		for (File file : mTemporaryFiles) {
			file.delete();
		}
		mTemporaryFiles.clear();
	}
}
