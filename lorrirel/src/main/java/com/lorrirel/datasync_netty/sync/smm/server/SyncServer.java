/*
 * Runs a Netty server that builds, for each accepted connection, a pipeline of an SMM server
 * handler followed by a Handler for that connection. The DataOperations, the temp directory, the
 * discovery listener and the handshake headers are shared by all connections. start binds the port
 * and records the event loop groups and the channel. stop closes that channel and shuts the groups
 * down, so stop must follow a successful start.
 */
package com.lorrirel.datasync_netty.sync.smm.server;

import com.eclipsesource.json.JsonValue;
import com.lorrirel.datasync.sync.operations.DataOperations;
import com.lorrirel.datasync_netty.discovery.DiscoveryListener;
import com.lorrirel.netty_smm.SmmFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Accepts sync connections: each gets an SMM server peer and, after it, its own {@link Handler}.
 */
public class SyncServer {

	private final DataOperations         mData;
	private final File                   mTemporaryFilesDir;
	private final DiscoveryListener      mDiscoveryListener;
	private final Map<String, JsonValue> mHeaders;

	/**
	 * Null until start runs; stop dereferences these fields.
	 */
	private EventLoopGroup mBossGroup;
	private EventLoopGroup mWorkerGroup;
	private Channel        mChannel;

	public SyncServer(final DataOperations         data,
	                  final File                   temporaryFilesDir,
	                  final DiscoveryListener      discoveryListener,
	                  final Map<String, JsonValue> headers
	) {
		mData              = data;
		mTemporaryFilesDir = temporaryFilesDir;
		mDiscoveryListener = discoveryListener;
		mHeaders           = headers;
	}

	/**
	 * @param port the port to listen on; 0 for any free one
	 * @return the port bound
	 */
	public int start(final int port) throws InterruptedException {
		// One boss thread accepts connections, and the worker group uses Netty's default thread
		// count to serve them.
		mBossGroup   = new NioEventLoopGroup(1);
		mWorkerGroup = new NioEventLoopGroup();
		mChannel = new ServerBootstrap()
				.group(mBossGroup, mWorkerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override protected void initChannel(final SocketChannel ch) {
						// The Handler acts both as the SMM delegate and as the next handler in the
						// pipeline.
						final Handler handler = new Handler(mData, mTemporaryFilesDir, mDiscoveryListener, mHeaders);
						// The SMM handler has to come first so that the Handler receives
						// already-decoded messages; it writes parts to the temp directory.
						ch.pipeline().addLast(SmmFactory.serverBuilder().tempFilesDir(mTemporaryFilesDir).delegate(handler).build(),
						                      handler);
					}
				})
				.bind(port).sync().channel();
		// bind(0) lets the system pick the port, so the port is read back from the bound address.
		return ((InetSocketAddress) mChannel.localAddress()).getPort();
	}

	public void stop() throws InterruptedException {
		// Waits for the listening channel to close before releasing both event loop groups.
		mChannel.close().sync();
		mBossGroup.shutdownGracefully();
		mWorkerGroup.shutdownGracefully();
	}
}
