package com.lorrirel.netty_smm.message;

import com.eclipsesource.json.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * A message to send: a JSON message and its binary parts, none or more.
 */
public class Message {
    private final JsonObject mMessage;
    private final List<byte[]> mParts;

    public Message(JsonObject message, byte[]... parts) {
        mMessage = message;
        mParts = Arrays.asList(parts);
    }

    public JsonObject getMessage() {
        return mMessage;
    }

    public List<byte[]> getParts() {
        return mParts;
    }
}
