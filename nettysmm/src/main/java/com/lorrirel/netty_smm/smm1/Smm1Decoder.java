package com.lorrirel.netty_smm.smm1;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.message.DecodedMessage;
import com.lorrirel.netty_smm.utils.DecoderStrictness;
import com.lorrirel.netty_smm.utils.JsonFrameReader;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a header frame, then each part: up to maxInMemoryPartSize into memory, a larger one into a
 * temp file as its bytes arrive. Emits a DecodedMessage once all parts are read. A decoding error
 * closes the channel, since the stream cannot be read on from there.
 */
class Smm1Decoder extends ByteToMessageDecoder {
    private final JsonFrameReader mHeaderReader;
    private final File mTempFilesDir;
    private final int mMaxInMemoryPartSize;

    // The message being read: null until its header is read.
    private JsonObject mMessage;
    private JsonArray mPartSizes;
    private List<DecodedMessage.Part> mParts;

    // The part being streamed to a file.
    private File mPartFile;
    private OutputStream mPartStream;
    private int mPartRemaining;

    Smm1Decoder(DecoderStrictness strictness, File tempFilesDir, int maxHeaderSize, int maxInMemoryPartSize) {
        mHeaderReader = new JsonFrameReader(strictness, maxHeaderSize);
        mTempFilesDir = tempFilesDir;
        mMaxInMemoryPartSize = maxInMemoryPartSize;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        try {
            if (mMessage == null) {
                JsonObject header = mHeaderReader.read(in);
                if (header == null) {
                    return;
                }
                mMessage = header.get("message").asObject();
                mPartSizes = header.get("parts").asArray();
                mParts = new ArrayList<>();
            }
            while (mParts.size() < mPartSizes.size()) {
                if (!readPart(in, mPartSizes.get(mParts.size()).asInt())) {
                    return;
                }
            }
            out.add(new DecodedMessage(mMessage, mParts));
            mMessage = null;
        } catch (Exception e) {
            in.skipBytes(in.readableBytes());
            ctx.close();
            throw e;
        }
    }

    /**
     * @return true once the whole part is read
     */
    private boolean readPart(ByteBuf in, int size) throws Exception {
        if (size <= mMaxInMemoryPartSize) {
            if (in.readableBytes() < size) {
                return false;
            }
            byte[] bytes = new byte[size];
            in.readBytes(bytes);
            mParts.add(DecodedMessage.Part.inMemory(bytes));
            return true;
        }
        if (mPartFile == null) {
            mPartFile = File.createTempFile("smm-part", null, mTempFilesDir);
            mPartStream = new FileOutputStream(mPartFile);
            mPartRemaining = size;
        }
        int n = Math.min(mPartRemaining, in.readableBytes());
        in.readBytes(mPartStream, n);
        mPartRemaining -= n;
        if (mPartRemaining > 0) {
            return false;
        }
        mPartStream.close();
        mParts.add(DecodedMessage.Part.inFile(mPartFile));
        mPartFile = null;
        return true;
    }
}
