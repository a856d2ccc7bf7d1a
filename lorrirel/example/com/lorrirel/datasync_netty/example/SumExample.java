/*
 * Starts a sync server on a free port whose only operation, `sum`, adds the numbers in its
 * `values` param, then acts as a client and sends it one Request built from the command line. The
 * first argument names the operation, and each later argument is parsed as JSON into `values`.
 * Each `send` opens a Netty connection with a one-thread event loop. An SMM client handler sits in
 * front of a handler that writes the request once the channel is active and decodes any reply.
 * `send` blocks until the server closes the connection. The static CODEC supplies the JSON
 * encoders and decoders used by `send` and by MetaDelegate.
 */
package com.lorrirel.datasync_netty.example;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lorrirel.datasync.peers.LocalPeer;
import com.lorrirel.datasync.peers.Peers;
import com.lorrirel.datasync.sync.codec.MessageCodecFactory;
import com.lorrirel.datasync.sync.codec.json.JsonMessageCodec;
import com.lorrirel.datasync.sync.operations.DataOperations;
import com.lorrirel.datasync.sync.operations.messages.Request;
import com.lorrirel.datasync.sync.operations.messages.Response;
import com.lorrirel.datasync_netty.peers.NetworkPeer;
import com.lorrirel.datasync_netty.sync.smm.codec.MessageDecoder;
import com.lorrirel.datasync_netty.sync.smm.codec.MessageEncoder;
import com.lorrirel.datasync_netty.sync.smm.codec.Meta;
import com.lorrirel.datasync_netty.sync.smm.server.SyncServer;
import com.lorrirel.netty_smm.SmmFactory;
import com.lorrirel.netty_smm.client.SmmClientDelegate;
import com.lorrirel.netty_smm.message.DecodedMessage;
import com.lorrirel.netty_smm.message.Message;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts a sync server that can sum numbers, then asks it, as a remote peer, to run the operation
 * given on the command line: `sum 1 2 3`.
 */
public class SumExample {

	public static void main(final String[] args) throws Exception {
		// The server keeps its received part files in this directory.
		final File tempDir = Files.createTempDirectory("sync").toFile();
		final SyncServer server = new SyncServer(createDataOperations("example-server"), tempDir, null,
		                                         Collections.singletonMap("name", Json.value("sum example")));
		// Port 0 lets the system choose a free port, and start returns the port actually bound.
		final int port = server.start(0);
		try {
			final JsonArray values = new JsonArray();
			// Needs at least args[0], the operation name. The values start at index 1, so `sum 1 2
			// 3` gives values [1,2,3]. An argument that is not valid JSON makes Json.parse throw
			// before anything is sent.
			for (int i = 1; i < args.length; ++i) {
				values.add(Json.parse(args[i]));
			}
			final Request request = new Request(args[0], new JsonObject().add("values", values));
			final Meta meta = new Meta(NetworkPeer.clientOnlyPeer("example-client"), new JsonObject());
			// Response.toString prints either "result: " with the JSON result or "error: " with
			// the message.
			System.out.println("Response: " + send(port, new MetaDelegate(meta), request));
		} finally {
			// The finally block stops the server even when sending fails or times out.
			server.stop();
			tempDir.delete();
		}
	}

	/**
	 * @return data operations with a local peer of that id and one operation, `sum`, which adds
	 * the numbers of its `values` param
	 */
	public static DataOperations createDataOperations(final String localPeerId) {
		final DataOperations data = new DataOperations(new Peers(new LocalPeer(localPeerId)), new MessageCodecFactory());
		data.handlers().register("sum", req -> {
			double sum = 0;
			// A request without a `values` array, or with a non-numeric entry, throws here. The
			// exception propagates to the server's Handler, and no Response is built.
			for (JsonValue v : req.getParams().get("values").asArray()) {
				// For values [1,2,3] the sum is 1.0+2.0+3.0 = 6.0, and it is stored as a double.
				sum += v.asDouble();
			}
			return Response.result(new JsonObject().add("sum", sum));
		});
		return data;
	}

	/**
	 * Sends one Request to a sync server on this machine.
	 */
	public static Response send(final int port, final SmmClientDelegate delegate, final Request request) throws Exception {
		// Encodes the Request as {"operation":..,"params":..} and wraps it in an SMM Message.
		return send(port, delegate, new MessageEncoder(CODEC.createEncoder()).encodeMessage(request));
	}

	/**
	 * Sends one message to a sync server on this machine and waits until the server closes the
	 * connection.
	 * @return the Response received, or null when none came
	 */
	public static Response send(final int port, final SmmClientDelegate delegate, final Message request) throws Exception {
		// channelRead0 sets this on the event loop thread, and the calling thread reads it after
		// the close.
		final AtomicReference<Response> response = new AtomicReference<>();
		// A one-thread group per call, shut down in the finally block.
		final EventLoopGroup group = new NioEventLoopGroup(1);
		try {
			final Channel ch = new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<SocketChannel>() {
						@Override protected void initChannel(final SocketChannel ch) {
							// The SMM client handler comes first, so the next handler receives
							// DecodedMessages; the test passes a null delegate.
							ch.pipeline().addLast(SmmFactory.clientBuilder().delegate(delegate).build(),
							                      new SimpleChannelInboundHandler<DecodedMessage>() {
								@Override public void channelActive(final ChannelHandlerContext ctx) {
									ctx.writeAndFlush(request);
								}
								@Override protected void channelRead0(final ChannelHandlerContext ctx, final DecodedMessage msg) {
									// Every decoded message overwrites the reference, so the last
									// one received is returned.
									response.set(new MessageDecoder(CODEC.createDecoder(), null).decodeMessage(msg, Response.class));
								}
							});
						}
					})
					.connect("localhost", port).sync().channel();
			// Waits up to 10 seconds for the server to close the connection; otherwise it throws
			// and the response is discarded.
			if (!ch.closeFuture().await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("The server did not close the connection");
			}
			// Null when the connection closed without a message, as when the handler threw.
			return response.get();
		} finally {
			group.shutdownGracefully();
		}
	}

	/**
	 * Each createEncoder and createDecoder call returns a new instance.
	 */
	private static final JsonMessageCodec CODEC = new JsonMessageCodec();

	/**
	 * Sends a Meta in the handshake and prints the server's.
	 */
	public static class MetaDelegate implements SmmClientDelegate {
		private final Meta mMeta;
		/**
		 * Volatile because didReceiveRemoteMeta writes it on the event loop thread, while the
		 * caller of send reads it afterwards.
		 */
		public volatile Meta serverMeta;

		public MetaDelegate(final Meta meta) {
			mMeta = meta;
		}

		@Override public JsonObject getMeta() {
			// Gives {"peer":{"id":..},"headers":{..}} for the handshake.
			return new MessageEncoder(CODEC.createEncoder()).encodeMeta(mMeta);
		}

		@Override public void didReceiveRemoteMeta(final JsonObject remoteMeta) {
			// A meta without peer or headers gives nulls in those fields.
			serverMeta = new MessageDecoder(CODEC.createDecoder(), null).decodeMeta(remoteMeta);
			System.out.println("Server meta: " + serverMeta);
		}
	}
}
