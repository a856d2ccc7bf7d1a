/*
 * Holds the result of a handshake: the single protocol version agreed on and the SelectedFeatures.
 */
package com.lorrirel.netty_smm.capabilities;

/**
 * The protocol version and the features selected in the handshake.
 */
public class SelectedCapabilities {
  private final int mVersion;
  private final SelectedFeatures mFeatures;

  private SelectedCapabilities(int version, SelectedFeatures features) {
    mVersion = version;
    mFeatures = features;
  }

  /**
   * The version is not checked against any offer here.
   */
  public static SelectedCapabilities with(int version, SelectedFeatures features) {
    return new SelectedCapabilities(version, features);
  }

  public int getVersion() {
    return mVersion;
  }

  public SelectedFeatures getFeatures() {
    return mFeatures;
  }

  @Override
  public String toString() {
    return "{version=" + mVersion + ", features=" + mFeatures + "}";
  }
}
