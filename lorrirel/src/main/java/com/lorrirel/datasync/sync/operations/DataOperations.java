package com.lorrirel.datasync.sync.operations;

import com.lorrirel.datasync.peers.Peers;
import com.lorrirel.datasync.sync.codec.MessageCodecFactory;

/**
 * What a sync server works with: the peers, the message codecs and the request handlers.
 */
public class DataOperations {

	private final Peers               mPeers;
	private final MessageCodecFactory mMessageCodecFactory;
	private final RequestHandlers     mHandlers = new RequestHandlers();

	public DataOperations(final Peers peers, final MessageCodecFactory messageCodecFactory) {
		mPeers               = peers;
		mMessageCodecFactory = messageCodecFactory;
	}

	public Peers getPeers() {
		return mPeers;
	}

	public MessageCodecFactory getMessageCodecFactory() {
		return mMessageCodecFactory;
	}

	/**
	 * @return the registry that answers requests; the caller registers its operations there
	 */
	public RequestHandlers handlers() {
		return mHandlers;
	}
}
