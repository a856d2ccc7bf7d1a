/*
 * Opens one real TCP connection over loopback between a server pipeline and a client pipeline,
 * both driven by one shared two-thread NIO event loop group, so tests can run peers end to end.
 * The constructor binds a listener to a free port, waits for the bind, then connects the client to
 * that address and waits for the connection. Recorder turns pipeline events into a queue that the
 * test thread drains one at a time with a timeout. RecordingDelegate hands out a fixed meta and
 * keeps what the peer reports in fields the test thread can read. Closing shuts down the group,
 * which ends the listener and both channels.
 */
package com.lorrirel.netty_smm;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;
import com.lorrirel.netty_smm.client.SmmClientDelegate;
import com.lorrirel.netty_smm.server.SmmServerDelegate;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One connection over this machine's loopback, each end's pipeline made of the given handlers.
 */
class Loopback implements AutoCloseable {
    /**
     * Two threads serve the listener, the accepted channel and the client channel together.
     */
    private final EventLoopGroup mGroup = new NioEventLoopGroup(2);

    Loopback(ChannelHandler[] serverHandlers, ChannelHandler... clientHandlers) throws InterruptedException {
        // Port 0 lets the system pick a free port; sync() waits for the bind so localAddress()
        // below is the real bound address.
        Channel listener = new ServerBootstrap().group(mGroup).channel(NioServerSocketChannel.class)
                .childHandler(pipeline(serverHandlers)).bind("localhost", 0).sync().channel();
        // sync() returns once the client has connected; the accepted server channel may become
        // active slightly later, so tests wait for its "active" event instead of assuming it.
        new Bootstrap().group(mGroup).channel(NioSocketChannel.class).handler(pipeline(clientHandlers))
                .connect(listener.localAddress()).sync();
    }

    /**
     * The given handler instances themselves are added, not copies; each end gets one channel
     * here, so each instance lands in one pipeline.
     */
    private static ChannelInitializer<Channel> pipeline(ChannelHandler... handlers) {
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                // Handlers go in array order, so the first one sees inbound bytes first.
                ch.pipeline().addLast(handlers);
            }
        };
    }

    @Override
    public void close() {
        // The returned future is not waited on, so close() can return before the channels have
        // finished closing.
        mGroup.shutdownGracefully();
    }

    /**
     * Records what reaches the end of a pipeline: "active", each message, each exception (and then
     * closes the channel), "inactive".
     */
    static class Recorder extends ChannelInboundHandlerAdapter {
        private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();

        /**
         * Returns null when nothing arrives within 5 seconds, so a missing event shows up as a
         * failed assertion rather than a hung test.
         */
        Object next() throws InterruptedException {
            return mEvents.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            mEvents.add("active");
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The message is only queued, not passed further, since this handler is meant to sit
            // last.
            mEvents.add(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            mEvents.add(cause);
            // Closing the channel fires channelInactive, so "inactive" follows the exception in
            // the queue.
            ctx.close();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            mEvents.add("inactive");
        }
    }

    /**
     * Gives its meta and keeps what the peer reports.
     */
    static class RecordingDelegate implements SmmClientDelegate, SmmServerDelegate {
        private final JsonObject mMeta;
        /**
         * Volatile because the peer sets these on an event loop thread and the test reads them on
         * its own thread.
         */
        volatile SelectedFeatures selected;
        volatile JsonObject remoteMeta;

        RecordingDelegate(JsonObject meta) {
            mMeta = meta;
        }

        @Override
        public JsonObject getMeta() {
            return mMeta;
        }

        @Override
        public void didSelectFeatures(SelectedFeatures features) {
            selected = features;
        }

        @Override
        public void didReceiveRemoteMeta(JsonObject meta) {
            remoteMeta = meta;
        }
    }
}
