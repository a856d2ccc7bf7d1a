package com.lorrirel.datasync_netty.peers;

/**
 * A peer reached over the network. A client-only peer connects to others and accepts no
 * connections itself, so it has no address.
 */
public class NetworkPeer {

	private final String mId;

	private NetworkPeer(final String id) {
		mId = id;
	}

	public static NetworkPeer clientOnlyPeer(final String id) {
		return new NetworkPeer(id);
	}

	public String getId() {
		return mId;
	}

	@Override public String toString() {
		return "NetworkPeer{id=" + mId + "}";
	}
}
