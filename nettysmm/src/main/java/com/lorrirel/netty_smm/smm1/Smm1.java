package com.lorrirel.netty_smm.smm1;

import com.lorrirel.netty_smm.utils.DecoderStrictness;

import io.netty.channel.ChannelHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SMM protocol version 1: each message is a header frame {"message":{..},"parts":[n1,n2]}
 * followed by the raw bytes of each part.
 */
public class Smm1 {
    private final DecoderStrictness mStrictness;
    private final File mTempFilesDir;
    private final int mMaxHeaderSize;
    private final int mMaxInMemoryPartSize;

    public Smm1(DecoderStrictness strictness, File tempFilesDir, int maxHeaderSize, int maxInMemoryPartSize) {
        mStrictness = strictness;
        mTempFilesDir = tempFilesDir;
        mMaxHeaderSize = maxHeaderSize;
        mMaxInMemoryPartSize = maxInMemoryPartSize;
    }

    /**
     * @return a new modifiable list: the decoder, then the encoder
     */
    public List<ChannelHandler> createChannelHandlers() {
        List<ChannelHandler> handlers = new ArrayList<>();
        handlers.add(new Smm1Decoder(mStrictness, mTempFilesDir, mMaxHeaderSize, mMaxInMemoryPartSize));
        handlers.add(new Smm1Encoder());
        return handlers;
    }
}
