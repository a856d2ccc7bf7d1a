package com.lorrirel.netty_smm.server;

import com.lorrirel.netty_smm.protocol.DefaultFeaturesSelector;
import com.lorrirel.netty_smm.protocol.FeaturesSelector;
import com.lorrirel.netty_smm.protocol.SmmDelegate;

public interface SmmServerDelegate extends SmmDelegate {
    /**
     * @return the selector that picks the features of a connection from both offers
     */
    default FeaturesSelector getFeaturesSelector() {
        return DefaultFeaturesSelector.INSTANCE;
    }
}
