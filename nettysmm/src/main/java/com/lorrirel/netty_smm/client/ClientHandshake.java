/*
 * Holds what the client offers in the handshake: its Capabilities and its meta JSON object.
 */
package com.lorrirel.netty_smm.client;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.Capabilities;

/**
 * The client's offer: its capabilities and its metadata.
 */
public class ClientHandshake {
    private final Capabilities mClientCapabilities;
    private final JsonObject mClientMeta;

    private ClientHandshake(Capabilities clientCapabilities, JsonObject clientMeta) {
        mClientCapabilities = clientCapabilities;
        mClientMeta = clientMeta;
    }

    public static ClientHandshake with(Capabilities clientCapabilities, JsonObject clientMeta) {
        return new ClientHandshake(clientCapabilities, clientMeta);
    }

    public Capabilities getClientCapabilities() {
        return mClientCapabilities;
    }

    /**
     * Holds the client meta, a plain JSON object the SMM layer leaves unparsed.
     */
    public JsonObject getClientMeta() {
        return mClientMeta;
    }
}
