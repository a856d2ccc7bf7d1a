/*
 * Reads one JSON frame and rebuilds the client's Capabilities and meta from it. The "versions",
 * "features" and "meta" keys must be present, so a frame without one of them throws instead of
 * returning. Each feature becomes versioned or non-versioned depending on whether it has a
 * "versions" array. Duplicate feature names make the Features builder throw.
 */
package com.lorrirel.netty_smm.client;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.capabilities.Features;
import com.lorrirel.netty_smm.utils.DecoderStrictness;
import com.lorrirel.netty_smm.utils.JsonFrameReader;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the client's offer, as {@link ClientHandshakeEncoder} writes it.
 */
public class ClientHandshakeDecoder {
    private final JsonFrameReader mReader;

    public ClientHandshakeDecoder(DecoderStrictness strictness) {
        // Uses the reader's default maximum frame size.
        mReader = new JsonFrameReader(strictness, JsonFrameReader.DEFAULT_MAX_SIZE);
    }

    /**
     * @return the offer, or null while it is incomplete
     */
    public ClientHandshake decode(ByteBuf in) {
        JsonObject json = mReader.read(in);
        // Null means the frame is not complete yet, so the caller should call decode again once
        // more bytes arrive.
        if (json == null) {
            return null;
        }
        Features.Builder features = Features.builder();
        for (JsonValue value : json.get("features").asArray()) {
            JsonObject f = value.asObject();
            JsonValue params = f.get("params");
            // "params" is optional and becomes null when absent.
            JsonObject paramsObject = (params != null) ? params.asObject() : null;
            JsonValue versions = f.get("versions");
            // The presence of "versions" decides the type: {"name":"x","versions":[2,1]} gives a
            // versioned feature with [2,1], while without that key it is non-versioned.
            if (versions != null) {
                features.feature(f.get("name").asString(), paramsObject, toList(versions));
            } else {
                features.feature(f.get("name").asString(), paramsObject);
            }
        }
        // The top-level versions keep their order, which is the order of preference.
        Capabilities caps = Capabilities.with(toList(json.get("versions")), features.build());
        return ClientHandshake.with(caps, json.get("meta").asObject());
    }

    private static List<Integer> toList(JsonValue array) {
        List<Integer> list = new ArrayList<>();
        for (JsonValue v : array.asArray()) {
            // asInt throws for any entry that is not an integer.
            list.add(v.asInt());
        }
        return list;
    }
}
