package com.lorrirel.netty_smm.client;

import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.protocol.HandshakeResult;
import com.lorrirel.netty_smm.protocol.SmmPeer;
import com.lorrirel.netty_smm.server.ServerHandshake;
import com.lorrirel.netty_smm.server.ServerHandshakeDecoder;
import com.lorrirel.netty_smm.utils.DecoderStrictness;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

/**
 * Client side of the handshake:
 * + On activation, sends the magic bytes and the offer (capabilities and client meta).
 * + Then decodes the server's selection and returns it as a HandshakeResult via
 *   {@link #process(ChannelHandlerContext, ByteBuf)}.
 */
class HandshakeHandler {

    private final Capabilities mCapabilities;
    private final HandshakeDelegate mDelegate;
    private final ClientHandshakeEncoder mOfferEncoder;
    private final ServerHandshakeDecoder mSelectionDecoder;

    public HandshakeHandler(DecoderStrictness strictness,
            Capabilities capabilities, HandshakeDelegate delegate) {
        mCapabilities = capabilities;
        mDelegate = delegate;
        mOfferEncoder = new ClientHandshakeEncoder();
        mSelectionDecoder = new ServerHandshakeDecoder(strictness);
    }

    public void activate(ChannelHandlerContext ctx) {
        ClientHandshake offer = ClientHandshake.with(mCapabilities, mDelegate.getClientMeta());
        ctx.write(SmmPeer.MAGIC_BYTES);
        ctx.writeAndFlush(mOfferEncoder.encode(offer));
    }

    /**
     * @return the server's selection and meta, or null while the selection is incomplete
     */
    public HandshakeResult process(ChannelHandlerContext ctx, ByteBuf in) {
        ServerHandshake h = mSelectionDecoder.decode(in);
        if (h == null) {
            return null;
        }
        return new HandshakeResult(h.getSelectedCapabilities(), h.getServerMeta());
    }
}
