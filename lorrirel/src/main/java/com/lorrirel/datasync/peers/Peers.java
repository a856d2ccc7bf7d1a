package com.lorrirel.datasync.peers;

/**
 * The peers known to this program.
 */
public class Peers {

	private final LocalPeer mLocal;

	public Peers(final LocalPeer local) {
		mLocal = local;
	}

	public LocalPeer getLocal() {
		return mLocal;
	}
}
