/*
 * Serves one request per network connection on the server side of the sync protocol. During the
 * handshake it hands the protocol layer a meta object, built from the local peer id and the
 * configured headers, and decodes the meta the remote side sends back. Each incoming decoded
 * message is turned into a Request and passed to the data operations' handlers. The encoded
 * Response is written, and the channel is closed once that write completes. When the channel goes
 * inactive, both codecs are cleaned.
 */
package com.lorrirel.datasync_netty.sync.smm.server;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lorrirel.datasync.peers.LocalPeer;
import com.lorrirel.datasync.sync.codec.json.JsonMessageCodec;
import com.lorrirel.datasync.sync.operations.DataOperations;
import com.lorrirel.datasync.sync.operations.messages.Request;
import com.lorrirel.datasync.sync.operations.messages.Response;
import com.lorrirel.datasync.util.JsonUtils;
import com.lorrirel.datasync_netty.discovery.DiscoveryListener;
import com.lorrirel.datasync_netty.peers.NetworkPeer;
import com.lorrirel.datasync_netty.sync.smm.codec.MessageDecoder;
import com.lorrirel.datasync_netty.sync.smm.codec.MessageEncoder;
import com.lorrirel.datasync_netty.sync.smm.codec.Meta;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;
import com.lorrirel.netty_smm.message.DecodedMessage;
import com.lorrirel.netty_smm.message.Message;
import com.lorrirel.netty_smm.server.SmmServerDelegate;
import com.lorrirel.netty_smm.utils.IdleTimeoutException;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class Handler extends SimpleChannelInboundHandler<DecodedMessage>
		implements SmmServerDelegate {

	private static final Logger logger = Logger.getLogger(Handler.class.getName());

	private final DataOperations    mData;
	private final MessageDecoder    mDecoder;
	private final MessageEncoder    mEncoder;
	private final DiscoveryListener mDiscoveryListener;
	/**
	 * Kept by reference and converted to JSON on every getMeta call, so changes made to the map
	 * later show up in later meta objects.
	 */
	private final Map<String, JsonValue> mHeaders;

	/**
	 * Stays null until didReceiveRemoteMeta has decoded the peer's meta.
	 */
	private Meta                                   mRemoteMeta;

	Handler(final DataOperations       data,
	        final File                 temporaryFilesDir,
	        final DiscoveryListener    discoveryListener,
	        final Map<String, JsonValue> headers
	) {
		// Encoder and decoder are both created from this one JSON codec, so what is written and
		// what is read use the same JSON message format.
		final JsonMessageCodec jsonCodec = data.getMessageCodecFactory().create(JsonMessageCodec.class);
		mData              = data;
		mDecoder           = new MessageDecoder(jsonCodec.createDecoder(),
		                                        temporaryFilesDir);
		mEncoder           = new MessageEncoder(jsonCodec.createEncoder());
		mDiscoveryListener = discoveryListener;
		mHeaders           = headers;
	}

	// `SmmServerDelegate`
	@Override public JsonObject getMeta() {
		final LocalPeer localPeer = mData.getPeers().getLocal();
		// The advertised peer is built from the local id alone, through the client-only factory,
		// rather than from the full local peer.
		final NetworkPeer peer = NetworkPeer.clientOnlyPeer(localPeer.getId());
		final JsonObject  headers = JsonUtils.asJsonObject(mHeaders);

		final Meta meta = new Meta(peer, headers);
		// The meta is converted back to a JsonObject because the delegate interface exchanges raw
		// JSON.
		return mEncoder.encodeMeta(meta);
	}

	// `SmmServerDelegate`
	@Override public void didReceiveRemoteMeta(final JsonObject remoteMeta) {
		logger.info("did receive remote meta: " + remoteMeta);
		mRemoteMeta = mDecoder.decodeMeta(remoteMeta);
		didContactRemotePeer();
	}

	@Override public void didSelectFeatures(final SelectedFeatures features) {
		logger.info("did select features: " + features);
	}

	private void didContactRemotePeer() {
		//	currently does nothing
	}

	@Override public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		logger.info("Client has connected...");
	}

	@Override protected void channelRead0(final ChannelHandlerContext ctx,
	                                      final DecodedMessage msg) throws Exception {
		logger.info("Did receive message: " + msg.getMessage());
		didContactRemotePeer();

		// Every message on this channel is expected to be a Request; decoding into any other
		// message type is not attempted.
		final Request req = mDecoder.decodeMessage(msg, Request.class);
		final Response resp = mData.handlers().handle(req);

		final Message respMsg = mEncoder.encodeMessage(resp);
		// Replying closes the connection, so a client needs a new connection for each request.
		sendResponseAndClose(ctx, respMsg);
	}

	@Override public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		logger.info("Connection closed.");
		// Cleaning both codecs here ties anything they hold for this connection to the channel's
		// lifetime.
		mEncoder.clean();
		mDecoder.clean();
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx,
	                            final Throwable cause) throws Exception {
		// An already inactive channel has been closed and cleaned in channelInactive. Both
		// branches log the exception and close the channel; it is not passed further down the pipeline.
		if (ctx.channel().isActive()) {
			// An idle timeout differs from other failures only in its log message; the channel is
			// closed in both branches.
			if (cause instanceof IdleTimeoutException) {
				logger.log(Level.SEVERE,
				           "Idle timeout! Did not send nor receive any data within configured interval.",
				           cause);
				ctx.close();
			} else {
				logger.log(Level.SEVERE, "Failed to serve the connection.", cause);
				ctx.close();
			}
		}
	}

	private void sendResponseAndClose(final ChannelHandlerContext ctx, final Message msg) {
		// The listener runs when the write finishes, whether it succeeded or failed, so the
		// channel is closed in either case.
		ctx.writeAndFlush(msg).addListener(f -> closeAfterSendingResponse((ChannelFuture) f));
	}
	private void closeAfterSendingResponse(final ChannelFuture future) {
		didContactRemotePeer();
		future.channel().close();
	}
}
