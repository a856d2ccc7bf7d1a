package com.lorrirel.netty_smm.protocol;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;

/**
 * Callbacks of an SmmPeer. Every method has a default, so a delegate overrides only what it needs.
 */
public interface SmmDelegate {
    /**
     * @return this side's metadata, sent to the other peer in the handshake
     */
    default JsonObject getMeta() {
        return new JsonObject();
    }

    default void didSelectFeatures(SelectedFeatures features) {
    }

    default void didReceiveRemoteMeta(JsonObject remoteMeta) {
    }
}
