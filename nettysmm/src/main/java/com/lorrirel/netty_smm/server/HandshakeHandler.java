package com.lorrirel.netty_smm.server;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;
import com.lorrirel.netty_smm.client.ClientHandshake;
import com.lorrirel.netty_smm.client.ClientHandshakeDecoder;
import com.lorrirel.netty_smm.protocol.FeaturesSelector;
import com.lorrirel.netty_smm.protocol.HandshakeResult;
import com.lorrirel.netty_smm.protocol.SmmPeer;
import com.lorrirel.netty_smm.utils.DecoderStrictness;
import com.lorrirel.netty_smm.utils.MagicBytesConsumer;
import com.lorrirel.netty_smm.utils.SmmException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

/**
 * Handshake protocol handler. Processes handshake from
 * start to finish.
 * 
 * Think of it as a protocol negotiation state machine.
 * 
 * Currently operates as follows:
 * + Consumes magic bytes
 * + Listens and decodes the client's handshake offer
 * + Responds with selected features and version
 *   in a handshake response.
 * 
 * Contract:
 * + When sufficient handshake bytes are available,
 *   will return a HandshakeResult via {@link #process(ChannelHandlerContext, ByteBuf)}.
 * + {@link #finish(ChannelHandlerContext)} then writes
 *   the server handshake.
 * 
 */
class HandshakeHandler {
    
    private final Capabilities mCapabilities;
    private final MagicBytesConsumer mMagicConsumer;
    private final ClientHandshakeDecoder mOfferDecoder;
    private final ServerHandshakeEncoder mSelectionEncoder;
    private final HandshakeDelegate mDelegate;
    
    // Handshake states
    private static final int 
        ST_CONSUME_MAGIC = 0,
        ST_DECODE_OFFER = 1,
        ST_FINISH = 2,
        ST_DONE = 3;
    
    private int mState = ST_CONSUME_MAGIC;
    
    // Intermediate state
    private HandshakeResult mResult;

    public HandshakeHandler(DecoderStrictness strictness, 
            Capabilities capabilities, HandshakeDelegate delegate) {
        mCapabilities = capabilities;
        mDelegate = delegate;
        
        mMagicConsumer = new MagicBytesConsumer(SmmPeer.MAGIC_BYTES, false);
        mOfferDecoder = new ClientHandshakeDecoder(strictness);
        mSelectionEncoder = new ServerHandshakeEncoder(); 
    }
    
    /**
     * Returns null until the client offer is fully decoded, then returns the result once; later
     * calls return null because the state has moved past ST_DECODE_OFFER.
     */
    public HandshakeResult process(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if(mState == ST_CONSUME_MAGIC) { 
            processMagic(ctx, in);
        } 
        // This is deliberately not an else-if. When the magic bytes and the offer arrive in the
        // same buffer, the offer is decoded in the same call.
        if(mState == ST_DECODE_OFFER) {
            // Expecting client handshake.
            mResult = processClientHandshake(ctx, in);
            // We need to await completion, then we can proceed.
            return mResult;
        } 
        // Still nothing to do...
        return null;
    }
    
    /**
     * Does nothing unless an offer has been decoded. Once it runs, the state is ST_DONE, so repeat
     * calls send nothing.
     */
    public void finish(ChannelHandlerContext ctx) throws Exception {
        if(mState == ST_FINISH) {
            processFinish(ctx);
        }
    }
    
    private void processMagic(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        if(mMagicConsumer.consumeFrom(in)) {
            mState = ST_DECODE_OFFER;
        } 
    }
    
    private HandshakeResult processClientHandshake(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // A null result means the offer is incomplete. The state stays unchanged and decoding is
        // retried on the next call.
        ClientHandshake h = mOfferDecoder.decode(in);
        if(h != null) {
            mState = ST_FINISH;
            Capabilities clientCaps = h.getClientCapabilities();
            int protocolVersion = computeProtocolVersion(clientCaps.getVersions());
            SelectedFeatures selectedFeatures = computeFeatures(protocolVersion, clientCaps);
            SelectedCapabilities selectedCapabilities = SelectedCapabilities.with(protocolVersion, selectedFeatures);
            
            return new HandshakeResult(selectedCapabilities, h.getClientMeta());
        }
        return null;
    }
    
    private void processFinish(ChannelHandlerContext ctx) throws Exception {
        // The state is set before writing, so the selection can be sent at most once.
        mState = ST_DONE;
        SelectedCapabilities caps = mResult.getSelectedCapabilities();
        // Ensure memory is free.
        mResult = null;
        sendSelection(ctx, caps);
    }
    
    private void sendSelection(ChannelHandlerContext ctx, SelectedCapabilities caps) {
        // The metadata is fetched from the delegate at send time, not when the handler is
        // constructed.
        JsonObject meta = mDelegate.getServerMeta();
        ServerHandshake h = ServerHandshake.with(caps, meta);
        ctx.writeAndFlush(mSelectionEncoder.encode(h));
    }
    
    // Picks the first client-preferred version this server supports.
    private int computeProtocolVersion(List<Integer> preferredVersions) {
        // The client's list order decides which version wins. Example: client [3, 2, 1] against a
        // server that supports 1 and 2 selects 2.
        for(int clientVersion : preferredVersions) {
            if(mCapabilities.hasVersion(clientVersion)) {
                return clientVersion;
            }
        }
        // This is also reached when the client sends an empty version list.
        throw new SmmException("Failed negotiating protocol version.");
    }

    private SelectedFeatures computeFeatures(int protocolVersion, Capabilities clientCaps) {
        FeaturesSelector featuresSelector = mDelegate.getFeaturesSelector();
        return featuresSelector.computeSelectedFeatures(protocolVersion, mCapabilities.getFeatures(), 
                clientCaps.getFeatures());
    }

}
