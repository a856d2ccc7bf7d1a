/*
 * Client side of the SMM peer: the handshake hooks that SmmPeer calls from channelActive and
 * decode are forwarded to one HandshakeHandler, built from the config's decoder strictness and
 * capabilities. That handler gets the client's meta object through an inner adapter that reads it
 * from the SmmClientDelegate.
 */
package com.lorrirel.netty_smm.client;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.protocol.HandshakeResult;
import com.lorrirel.netty_smm.protocol.SmmConfig;
import com.lorrirel.netty_smm.protocol.SmmPeer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

public class SmmClient extends SmmPeer {
    private final HandshakeHandler mHandshakeHandler;

    public SmmClient(SmmConfig config, SmmClientDelegate delegate) {
        super(config, delegate);
        // The adapter keeps the handshake handler's callback interface apart from the public
        // delegate and only forwards getMeta.
        HandshakeDelegate handshakeDelegate = new HandshakeDelegateImpl(delegate);
        mHandshakeHandler = new HandshakeHandler(config.getDecoderStrictness(), config.getCapabilities(), handshakeDelegate);
    }

    @Override
    public SmmClientDelegate getDelegate() {
        // The cast holds because the only constructor hands an SmmClientDelegate to the
        // superclass.
        return (SmmClientDelegate) super.getDelegate();
    }

    @Override
    protected void initiateHandshake(ChannelHandlerContext ctx) throws Exception {
        mHandshakeHandler.activate(ctx);
    }

    @Override
    protected HandshakeResult processHandshake(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        return mHandshakeHandler.process(ctx, in);
    }

    @Override
    protected void finishHandshake(ChannelHandlerContext ctx) {
        // nothing to do
    }

    private class HandshakeDelegateImpl implements HandshakeDelegate {

        private final SmmClientDelegate mDelegate;

        public HandshakeDelegateImpl(SmmClientDelegate delegate) {
            mDelegate = delegate;
        }

        @Override
        public JsonObject getClientMeta() {
            return mDelegate.getMeta();
        }
    }

}
