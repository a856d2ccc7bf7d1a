package com.lorrirel.datasync_netty.sync.smm.codec;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync_netty.peers.NetworkPeer;

/**
 * What a peer tells of itself in the handshake: who it is and its headers. Either may be null.
 */
public class Meta {

	private final NetworkPeer mPeer;
	private final JsonObject  mHeaders;

	public Meta(final NetworkPeer peer, final JsonObject headers) {
		mPeer    = peer;
		mHeaders = headers;
	}

	public NetworkPeer getPeer() {
		return mPeer;
	}

	public JsonObject getHeaders() {
		return mHeaders;
	}

	@Override public String toString() {
		return "Meta{peer=" + mPeer + ", headers=" + mHeaders + "}";
	}
}
