package com.lorrirel.datasync.peers;

/**
 * The peer this program runs as.
 */
public class LocalPeer {

	private final String mId;

	public LocalPeer(final String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
