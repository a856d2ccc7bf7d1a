package com.lorrirel.netty_smm.protocol;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.Feature;
import com.lorrirel.netty_smm.capabilities.Features;
import com.lorrirel.netty_smm.capabilities.SelectedFeature;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;
import com.lorrirel.netty_smm.utils.SmmException;

/**
 * A simple implementation of FeaturesSelector.
 * This will iterate through all features defined in capabilities and choose
 * the first of the own versions that is also supported by the other peer.
 * The `protected` section contains callbacks for customization (override to customize / extend).
 */
public class DefaultFeaturesSelector implements FeaturesSelector {

    public static final DefaultFeaturesSelector INSTANCE = new DefaultFeaturesSelector();

    @Override
    public SelectedFeatures computeSelectedFeatures(int smmVersion, Features ownFeatures, Features otherFeatures) {
        SelectedFeatures.Builder builder = SelectedFeatures.builder();
        // Preference follows the order of the own features. Features that only the other peer
        // offers are ignored.
        for (Feature own : ownFeatures) {
            Feature other = otherFeatures.get(own.getName());
            if (other != null) {
                computeSelectedFeature(builder, own, other);
            }
        }

        return builder.build();
    }

    protected void computeSelectedFeature(SelectedFeatures.Builder builder, Feature own, Feature other) {
        String name = own.getName();
        // A mismatch throws and aborts the whole selection, so no partial result is built.
        if (own.isVersioned() != other.isVersioned()) {
            throw new SmmException("Incompatible feature definitions (versioned vs. not versioned): " + name);
        } else if (!own.isVersioned()) {
            JsonObject params = computeParamsForNonVersionedFeature(own, other);
            if (!preventSelectionOfNonVersionedFeature(name, params)) {
                SelectedFeature feat = builder.feature(name, params);
                didSelectFeature(feat);
            }
        } else {
            // Null means there is no common version. The feature is then skipped rather than
            // treated as an error.
            Integer version = findBestMatchingFeatureVersion(own, other);
            if (version != null) {
                JsonObject params = computeParamsForVersionedFeature(own, other, version);
                if (!preventSelectionOfVersionedFeature(name, params, version)) {
                    SelectedFeature feat = builder.feature(name, params, version);
                    didSelectFeature(feat);
                }
            } else {
                didNotFindMatchingFeatureVersion(name);
            }
        }
    }

    protected void didSelectFeature(SelectedFeature feature) {
    }

    protected Integer findBestMatchingFeatureVersion(Feature own, Feature other) {
        // The first own version that the other peer also has wins, so own order is the preference.
        // Example: own [3, 2, 1] and other [1, 2] give 2.
        for (int v : own.getVersions()) {
            if (other.hasVersion(v)) {
                return v;
            }
        }
        return null;
    }

    protected void didNotFindMatchingFeatureVersion(String name) {
    }

    /**
     * Return parameter object to be included in SelectedFeature for the versioned feature.
     * @return params for SelectedFeature
     */
    protected JsonObject computeParamsForVersionedFeature(Feature own, Feature other, int version) {
        // The default adds no parameters. Override to pass parameters to the selected feature.
        return null;
    }

    /**
     * Returning true drops the feature silently, and didSelectFeature is not called for it.
     */
    protected boolean preventSelectionOfVersionedFeature(String name, JsonObject params, int version) {
        return false;
    }

    /**
     * Return parameter object to be included in SelectedFeature for the non-versioned feature.
     * @return params for SelectedFeature
     */
    protected JsonObject computeParamsForNonVersionedFeature(Feature own, Feature other) {
        return null;
    }

    /**
     * Returning true drops the feature silently, and didSelectFeature is not called for it.
     */
    protected boolean preventSelectionOfNonVersionedFeature(String name, JsonObject params) {
        return false;
    }

}
