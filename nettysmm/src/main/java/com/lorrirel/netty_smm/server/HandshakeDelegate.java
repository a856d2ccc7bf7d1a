package com.lorrirel.netty_smm.server;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.protocol.FeaturesSelector;

/**
 * What the server's HandshakeHandler asks of its owner.
 */
interface HandshakeDelegate {
    JsonObject getServerMeta();

    FeaturesSelector getFeaturesSelector();
}
