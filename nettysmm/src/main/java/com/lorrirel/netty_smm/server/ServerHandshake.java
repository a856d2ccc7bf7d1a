/*
 * Value object for the server's handshake answer, which ServerHandshakeEncoder writes and
 * ServerHandshakeDecoder reads back. Instances are made only through with, since the constructor
 * is private.
 */
package com.lorrirel.netty_smm.server;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;

/**
 * The server's answer: the selected capabilities and its metadata.
 */
public class ServerHandshake {
    private final SelectedCapabilities mSelectedCapabilities;
    private final JsonObject mServerMeta;

    private ServerHandshake(SelectedCapabilities selectedCapabilities, JsonObject serverMeta) {
        mSelectedCapabilities = selectedCapabilities;
        mServerMeta = serverMeta;
    }

    /**
     * Static factory that passes both values straight to the private constructor, without a null
     * check on either.
     */
    public static ServerHandshake with(SelectedCapabilities selectedCapabilities, JsonObject serverMeta) {
        return new ServerHandshake(selectedCapabilities, serverMeta);
    }

    public SelectedCapabilities getSelectedCapabilities() {
        return mSelectedCapabilities;
    }

    public JsonObject getServerMeta() {
        return mServerMeta;
    }
}
