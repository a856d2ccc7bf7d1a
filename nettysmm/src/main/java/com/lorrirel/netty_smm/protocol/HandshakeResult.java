/*
 * Pair returned once a handshake completes: the selection agreed for the connection and the
 * metadata the other peer sent, both held in final fields.
 */
package com.lorrirel.netty_smm.protocol;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;

/**
 * What a completed handshake gives: the selection and the other peer's metadata.
 */
public class HandshakeResult {
    private final SelectedCapabilities mSelectedCapabilities;
    /**
     * On the client this is the server's meta, which the client's HandshakeHandler takes from
     * ServerHandshake.
     */
    private final JsonObject mRemoteMeta;

    public HandshakeResult(SelectedCapabilities selectedCapabilities, JsonObject remoteMeta) {
        mSelectedCapabilities = selectedCapabilities;
        mRemoteMeta = remoteMeta;
    }

    public SelectedCapabilities getSelectedCapabilities() {
        return mSelectedCapabilities;
    }

    public JsonObject getRemoteMeta() {
        return mRemoteMeta;
    }
}
