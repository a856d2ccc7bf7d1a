/*
 * Turns the client's offer into one JSON object. encode walks each offered feature, adds its
 * version list and params only when the feature has them, then wraps the feature list with the
 * protocol versions and the client meta. toArray copies each integer list into a JSON array in its
 * given order.
 */
package com.lorrirel.netty_smm.client;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.capabilities.Feature;

import java.util.List;

/**
 * Writes the client's offer as JSON:
 * {"versions":[1],"features":[{"name":"a","versions":[2,1],"params":{..}}],"meta":{..}}
 */
public class ClientHandshakeEncoder {
    public JsonObject encode(ClientHandshake handshake) {
        Capabilities caps = handshake.getClientCapabilities();
        JsonArray features = new JsonArray();
        for (Feature feat : caps.getFeatures()) {
            JsonObject f = new JsonObject().add("name", feat.getName());
            // A non-versioned feature carries no versions key at all, not an empty array.
            if (feat.isVersioned()) {
                f.add("versions", toArray(feat.getVersions()));
            }
            if (feat.getParams() != null) {
                f.add("params", feat.getParams());
            }
            features.add(f);
        }
        return new JsonObject()
                .add("versions", toArray(caps.getVersions()))
                .add("features", features)
                .add("meta", handshake.getClientMeta());
    }

    private static JsonArray toArray(List<Integer> values) {
        JsonArray array = new JsonArray();
        for (int v : values) {
            array.add(v);
        }
        return array;
    }
}
