package com.lorrirel.netty_smm.utils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import io.netty.buffer.ByteBuf;
import io.netty.util.ByteProcessor;

/**
 * Reads one JSON frame (a JSON object followed by a newline) from a buffer that may hold only a
 * part of it.
 */
public class JsonFrameReader {
    /**
     * The limit for frames that have no configured one, such as the handshake's.
     */
    public static final int DEFAULT_MAX_SIZE = 1024 * 1024;
    private static final byte[] START_MARKERS = {'{'};

    private final DecoderStrictness mStrictness;
    private final int mMaxSize;

    public JsonFrameReader(DecoderStrictness strictness, int maxSize) {
        mStrictness = strictness;
        mMaxSize = maxSize;
    }

    /**
     * Skips what precedes the frame as the strictness allows.
     * @return the frame's object, or null while the frame is incomplete
     */
    public JsonObject read(ByteBuf in) {
        if (!DecoderStrictnessUtils.skipUntilByteMarker(in, START_MARKERS, mStrictness, false)) {
            return null;
        }
        int end = in.forEachByte(ByteProcessor.FIND_LF);
        int size = (end < 0) ? in.readableBytes() : end - in.readerIndex();
        if (size > mMaxSize) {
            throw new SmmException("JSON frame exceeds " + mMaxSize + " bytes");
        }
        if (end < 0) {
            return null;
        }
        String json = in.readCharSequence(size, Charsets.UTF_8).toString();
        in.skipBytes(1);
        return Json.parse(json).asObject();
    }
}
