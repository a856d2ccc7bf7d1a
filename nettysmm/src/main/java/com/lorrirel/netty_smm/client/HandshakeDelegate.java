package com.lorrirel.netty_smm.client;

import com.eclipsesource.json.JsonObject;

/**
 * What the client's HandshakeHandler asks of its owner.
 */
interface HandshakeDelegate {
    JsonObject getClientMeta();
}
