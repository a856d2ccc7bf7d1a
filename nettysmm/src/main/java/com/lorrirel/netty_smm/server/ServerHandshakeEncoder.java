/*
 * Writes the server's chosen protocol version, the selected features and the server meta into one
 * JSON object, as the counterpart of ServerHandshakeDecoder.
 */
package com.lorrirel.netty_smm.server;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;
import com.lorrirel.netty_smm.capabilities.SelectedFeature;

/**
 * Writes the server's selection as JSON:
 * {"version":1,"features":[{"name":"a","version":2,"params":{..}}],"meta":{..}}
 */
public class ServerHandshakeEncoder {
    public JsonObject encode(ServerHandshake handshake) {
        SelectedCapabilities caps = handshake.getSelectedCapabilities();
        JsonArray features = new JsonArray();
        for (SelectedFeature feat : caps.getFeatures()) {
            JsonObject f = new JsonObject().add("name", feat.getName());
            // Only a versioned feature gets a version key, and the decoder relies on its absence
            // to rebuild a non-versioned one.
            if (feat.isVersioned()) {
                f.add("version", feat.getVersion());
            }
            // Params are left out when null, so the decoder finds no params key and passes null
            // back.
            if (feat.getParams() != null) {
                f.add("params", feat.getParams());
            }
            features.add(f);
        }
        return new JsonObject()
                .add("version", caps.getVersion())
                .add("features", features)
                .add("meta", handshake.getServerMeta());
    }
}
