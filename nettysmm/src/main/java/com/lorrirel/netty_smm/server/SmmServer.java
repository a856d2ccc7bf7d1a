/*
 * Runs the server side of the handshake by passing each step to a HandshakeHandler built from the
 * config's strictness and capabilities. Incoming bytes go to the handler until it has read the
 * magic bytes and the client's offer, and finishing then writes the server's selection.
 */
package com.lorrirel.netty_smm.server;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.protocol.FeaturesSelector;
import com.lorrirel.netty_smm.protocol.HandshakeResult;
import com.lorrirel.netty_smm.protocol.SmmConfig;
import com.lorrirel.netty_smm.protocol.SmmPeer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * SMM Server implementation.
 */
public class SmmServer extends SmmPeer {
    
    private final HandshakeHandler mHandshakeHandler;
    
    public SmmServer(SmmConfig config, SmmServerDelegate delegate) {
        super(config, delegate);
        // Asks the server delegate for meta and selector on each call, so the meta is read when
        // the selection is sent.
        HandshakeDelegate handshakeDelegate = new HandshakeDelegate() {
            @Override
            public JsonObject getServerMeta() {
                return delegate.getMeta();
            }
            @Override
            public FeaturesSelector getFeaturesSelector() {
                return delegate.getFeaturesSelector();
            }
        };
        mHandshakeHandler = new HandshakeHandler(config.getDecoderStrictness(), 
                config.getCapabilities(), handshakeDelegate);
    }
    
    @Override
    public SmmServerDelegate getDelegate() {
        return (SmmServerDelegate)super.getDelegate();
    }
    
    @Override
    protected void initiateHandshake(ChannelHandlerContext ctx) throws Exception {
        // Nothing to do as server.
    }
    
    @Override
    protected HandshakeResult processHandshake(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // Returns null until a full offer is decoded, and throws SmmException when no client
        // version is supported.
        return mHandshakeHandler.process(ctx, in);
    }
    
    @Override
    protected void finishHandshake(ChannelHandlerContext ctx) throws Exception {
        // Writes only once a result was returned; otherwise nothing happens.
        mHandshakeHandler.finish(ctx);
    }
}
