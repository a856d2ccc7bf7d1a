/*
 * Parses the server's selection frame back into a ServerHandshake. A JsonFrameReader first waits
 * for a complete newline-ended JSON object, and decode then rebuilds each selected feature and the
 * chosen protocol version. It mirrors ServerHandshakeEncoder, so a feature key is read only where
 * the encoder would have written it.
 */
package com.lorrirel.netty_smm.server;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;
import com.lorrirel.netty_smm.utils.DecoderStrictness;
import com.lorrirel.netty_smm.utils.JsonFrameReader;

import io.netty.buffer.ByteBuf;

/**
 * Reads the server's selection, as {@link ServerHandshakeEncoder} writes it.
 */
public class ServerHandshakeDecoder {
    private final JsonFrameReader mReader;

    public ServerHandshakeDecoder(DecoderStrictness strictness) {
        // Handshake frames have no configured limit, so the reader's DEFAULT_MAX_SIZE applies.
        mReader = new JsonFrameReader(strictness, JsonFrameReader.DEFAULT_MAX_SIZE);
    }

    /**
     * @return the selection, or null while it is incomplete
     */
    public ServerHandshake decode(ByteBuf in) {
        JsonObject json = mReader.read(in);
        if (json == null) {
            return null;
        }
        SelectedFeatures.Builder features = SelectedFeatures.builder();
        for (JsonValue value : json.get("features").asArray()) {
            JsonObject f = value.asObject();
            JsonValue params = f.get("params");
            JsonObject paramsObject = (params != null) ? params.asObject() : null;
            JsonValue version = f.get("version");
            // A version key marks a versioned feature. Without one, as in {"name":"b"}, the
            // feature is added as non-versioned.
            if (version != null) {
                features.feature(f.get("name").asString(), paramsObject, version.asInt());
            } else {
                features.feature(f.get("name").asString(), paramsObject);
            }
        }
        SelectedCapabilities caps = SelectedCapabilities.with(json.get("version").asInt(), features.build());
        return ServerHandshake.with(caps, json.get("meta").asObject());
    }
}
