/*
 * Netty decoder that runs the SMM handshake and then hands the pipeline over to protocol handlers.
 * When added, it puts shared encoders and an optional idle timeout handler in front of itself. On
 * channelActive the subclass starts the handshake, and each decode call feeds bytes to the
 * subclass until it returns a result. That result is checked against this peer's own capabilities;
 * then version 1 handlers are inserted after this decoder, the decoder removes itself and the
 * delegate is notified. Any exception reaching exceptionCaught closes the channel.
 */
package com.lorrirel.netty_smm.protocol;

import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.capabilities.CapabilitiesValidator;
import com.lorrirel.netty_smm.capabilities.Feature;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;
import com.lorrirel.netty_smm.capabilities.SelectedFeature;
import com.lorrirel.netty_smm.smm1.Smm1;
import com.lorrirel.netty_smm.utils.Charsets;
import com.lorrirel.netty_smm.utils.IdleTimeoutHandler;
import com.lorrirel.netty_smm.utils.JsonEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.codec.string.StringEncoder;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SmmPeer extends ByteToMessageDecoder {
    private static final Logger logger = Logger.getLogger(SmmPeer.class.getName());

    public static final String MAGIC = "SMM";
    public static final byte[] MAGIC_BYTES = MAGIC.getBytes(Charsets.US_ASCII);
    /**
     * Holds only version 1, the one version configureForSelectedCapabilities can set up.
     */
    public static final List<Integer> SUPPORTED_VERSIONS = Collections.singletonList(1);

    private final SmmConfig mConfig;
    private final SmmDelegate mDelegate;

    private static final int ST_FAILURE = -1;
    private static final int ST_HANDSHAKE = 0;
    private static final int ST_DONE = 1;

    /**
     * Starts in handshake, and decode acts only in that state. handleHandshake moves it to done
     * and exceptionCaught moves it to failure; nothing moves it back.
     */
    private int mState = ST_HANDSHAKE;

    protected SmmPeer(SmmConfig config, SmmDelegate delegate) {
        mConfig = config;
        mDelegate = delegate;
    }

    public SmmConfig getConfig() {
        return mConfig;
    }

    public SmmDelegate getDelegate() {
        return mDelegate;
    }

    protected abstract void initiateHandshake(ChannelHandlerContext ctx) throws Exception;
    protected abstract HandshakeResult processHandshake(ChannelHandlerContext ctx, ByteBuf in) throws Exception;
    protected abstract void finishHandshake(ChannelHandlerContext ctx) throws Exception;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        // The encoders sit before this handler, so writes made through this context during the
        // handshake pass through them.
        addCommonChannelHandlers(ctx);
    }

    /**
     * Does not pass channelActive on; later handlers receive it only when
     * configureForSelectedCapabilities fires it after the handshake.
     */
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.info("channelActive");
        initiateHandshake(ctx);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        logger.info("decode");
        if (mState == ST_HANDSHAKE) {
            handleHandshake(ctx, in);
        }

        // Failure is set only by exceptionCaught, which has already closed the channel; this
        // closes it again if more bytes are decoded later.
        if (mState == ST_FAILURE) {
            // failure has been caught, close the channel
            ctx.close();
        }
    }

    private void handleHandshake(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // A null result means the handshake needs more bytes, so the state stays in handshake and
        // the next decode call retries.
        HandshakeResult res = processHandshake(ctx, in);
        if (res != null) {
            SelectedCapabilities caps = res.getSelectedCapabilities();
            // Validation runs before the state changes, so a rejected selection throws while still
            // in handshake state and no handlers get configured.
            validateSelectedCapabilities(caps);

            mState = ST_DONE;
            finishHandshake(ctx);
            configureForSelectedCapabilities(ctx, res);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The state is set first so that a later decode call cannot resume the handshake.
        mState = ST_FAILURE;
        logger.log(Level.SEVERE, "SMM protocol handshake/configuration did fail.", cause);
        ctx.close();
    }

    /**
     * One instance of each encoder goes into every peer's pipeline, so these encoders must keep no
     * per-channel state.
     */
    private static final ByteArrayEncoder SHARED_BYTES_ENCODER = new ByteArrayEncoder();
    private static final StringEncoder SHARED_STRING_ENCODER = new StringEncoder(Charsets.UTF_8);
    private static final JsonEncoder SHARED_JSON_ENCODER = new JsonEncoder();

    private void addCommonChannelHandlers(ChannelHandlerContext ctx) {
        ChannelPipeline pipeline = ctx.pipeline();
        ChannelHandlerContext thisCtx = pipeline.context(this);
        String thisName = thisCtx.name();
        // Each addBefore inserts directly ahead of this handler, giving the order string, bytes,
        // JSON, timeout handler, then this peer.
        pipeline.addBefore(thisName, "smm.string-encoder", SHARED_STRING_ENCODER);
        pipeline.addBefore(thisName, "smm.bytes-encoder", SHARED_BYTES_ENCODER);
        pipeline.addBefore(thisName, "smm.json-encoder", SHARED_JSON_ENCODER);
        if (hasTimeoutHandler()) {
            pipeline.addBefore(thisName, "smm.timeout", mTimeoutHandler);
        }
    }

    /**
     * Created lazily on first use and reused after that; it stays null when the idle timeout is
     * zero or negative.
     */
    private ChannelHandler mTimeoutHandler;

    private boolean hasTimeoutHandler() {
        if ((mTimeoutHandler == null) && (mConfig.getIdleTimeoutSeconds() > 0)) {
            mTimeoutHandler = new IdleTimeoutHandler(mConfig.getIdleTimeoutSeconds());
        }
        return mTimeoutHandler != null;
    }

    /**
     * Checks the other peer's choice in this order: protocol version, then each feature's
     * presence, versioned flag and version, then the optional validator. For example, a feature
     * selected at version 3, where the own definition lists only 1 and 2, fails with
     * HandshakeException.
     */
    private void validateSelectedCapabilities(SelectedCapabilities selected) {
        Capabilities caps = mConfig.getCapabilities();

        if (!caps.hasVersion(selected.getVersion())) {
            throw new HandshakeException("Unsupported protocol version: " + selected.getVersion());
        }

        for (SelectedFeature selectedFeat : selected.getFeatures()) {
            Feature feat = caps.getFeatures().get(selectedFeat.getName());
            if (feat == null) {
                throw new HandshakeException("Unsupported feature: " + selectedFeat.getName());
            }
            if (selectedFeat.isVersioned() != feat.isVersioned()) {
                throw new HandshakeException("Incompatible feature definitions (versioned vs. non versioned): " + selectedFeat.getName());
            }
            if ((feat.isVersioned()) && !(feat.hasVersion(selectedFeat.getVersion()))) {
                throw new HandshakeException("Unsupported feature version: " + selectedFeat.getName() + " (" + selectedFeat.getVersion() + ")");
            }
        }

        CapabilitiesValidator validator = mConfig.getCapabilitiesValidator();
        if (validator != null) {
            if (!validator.validate(selected)) {
                throw new HandshakeException("Configured capabilities validator did reject selection: " + selected + " (validator: " + validator + ")");
            }
        }
    }

    private void configureForSelectedCapabilities(ChannelHandlerContext ctx, HandshakeResult res) {
        final SelectedCapabilities caps = res.getSelectedCapabilities();

        int protocolVersion = caps.getVersion();

        switch (protocolVersion) {
            case 1:
                Smm1 configurator = new Smm1(mConfig.getDecoderStrictness(), mConfig.getTempFilesDir(), mConfig.getMaxHeaderSize(), mConfig.getMaxInMemoryPartSize());
                List<? extends ChannelHandler> channelHandlers = configurator.createChannelHandlers();
                ChannelPipeline pipeline = ctx.pipeline();
                ChannelHandlerContext thisCtx = pipeline.context(this);
                String thisName = thisCtx.name();

                // Adding each handler right after this one, in reversed order, restores the
                // original order. For example, [A, B, C] reverses to [C, B, A], and the pipeline
                // grows this+C, then this+B+C, then this+A+B+C. A null name lets Netty generate
                // one.
                Collections.reverse(channelHandlers);
                for (ChannelHandler ch : channelHandlers) {
                    pipeline.addAfter(thisName, null, ch);
                }

                // Removing this decoder lets ByteToMessageDecoder pass any accumulated but
                // unconsumed bytes on to the new handlers.
                pipeline.remove(this);

                mDelegate.didSelectFeatures(caps.getFeatures());
                mDelegate.didReceiveRemoteMeta(res.getRemoteMeta());

                ctx.fireChannelActive(); // fire channel active after handlers are configured
                return;
        }

        throw new IllegalStateException("Unable to configure protocol with selected capabilities: " + caps);
    }

}
