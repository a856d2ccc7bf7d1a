package com.lorrirel.netty_smm.smm1;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.message.Message;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Turns a Message into its header (a JSON value) and its parts (byte arrays), which the peer's
 * JSON and byte array encoders, earlier in the pipeline, write out.
 */
class Smm1Encoder extends MessageToMessageEncoder<Message> {
    @Override
    protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) {
        JsonArray sizes = new JsonArray();
        for (byte[] part : msg.getParts()) {
            sizes.add(part.length);
        }
        out.add(new JsonObject().add("message", msg.getMessage()).add("parts", sizes));
        out.addAll(msg.getParts());
    }
}
