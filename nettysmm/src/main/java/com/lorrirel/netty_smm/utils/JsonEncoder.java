package com.lorrirel.netty_smm.utils;

import com.eclipsesource.json.JsonValue;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Turns a JSON value into its frame: compact JSON followed by a newline. Holds no state, so one
 * instance serves every pipeline.
 */
@Sharable
public class JsonEncoder extends MessageToMessageEncoder<JsonValue> {
    @Override
    protected void encode(ChannelHandlerContext ctx, JsonValue msg, List<Object> out) {
        out.add(msg.toString() + "\n");
    }
}
