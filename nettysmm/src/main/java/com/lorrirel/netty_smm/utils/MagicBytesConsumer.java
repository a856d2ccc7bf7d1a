package com.lorrirel.netty_smm.utils;

import io.netty.buffer.ByteBuf;

/**
 * Consumes the magic bytes, which may arrive over several calls.
 */
public class MagicBytesConsumer {
    private final byte[] mMagic;
    private final boolean mSkipNoise;
    /**
     * Number of magic bytes matched so far.
     */
    private int mMatched = 0;

    public MagicBytesConsumer(byte[] magic, boolean skipNoise) {
        mMagic = magic;
        mSkipNoise = skipNoise;
    }

    /**
     * Reads only as far as the end of the magic, so bytes after it stay in the buffer.
     * @return true once the whole magic has been read
     */
    public boolean consumeFrom(ByteBuf in) {
        while ((mMatched < mMagic.length) && in.isReadable()) {
            byte b = in.readByte();
            if (b == mMagic[mMatched]) {
                ++mMatched;
            } else if (mSkipNoise) {
                // Start over; the byte that broke the match may itself begin the magic.
                mMatched = (b == mMagic[0]) ? 1 : 0;
            } else {
                throw new SmmException("Unexpected byte instead of magic: " + b);
            }
        }
        return mMatched == mMagic.length;
    }
}
