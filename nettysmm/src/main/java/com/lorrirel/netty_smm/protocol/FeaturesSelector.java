package com.lorrirel.netty_smm.protocol;

import com.lorrirel.netty_smm.capabilities.Features;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;

/**
 * Chooses, on the server, the features used on a connection from both peers' offers.
 */
public interface FeaturesSelector {
    SelectedFeatures computeSelectedFeatures(int smmVersion, Features ownFeatures, Features otherFeatures);
}
