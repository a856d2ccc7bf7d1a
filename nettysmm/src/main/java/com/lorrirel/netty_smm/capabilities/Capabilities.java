/*
 * Holds the protocol versions a peer offers, in order of preference, together with its Features.
 */
package com.lorrirel.netty_smm.capabilities;

import java.util.List;

/**
 * The protocol versions (in order of preference) and the features a peer offers.
 */
public class Capabilities {
  private final List<Integer> mVersions;
  private final Features mFeatures;

  private Capabilities(List<Integer> versions, Features features) {
    mVersions = versions;
    mFeatures = features;
  }

  public static Capabilities with(List<Integer> versions, Features features) {
    return new Capabilities(versions, features);
  }

  public List<Integer> getVersions() {
    return mVersions;
  }

  /**
   * The int is boxed and matched with equals, so list order does not affect the result.
   */
  public boolean hasVersion(int version) {
    return mVersions.contains(version);
  }

  public Features getFeatures() {
    return mFeatures;
  }

  @Override
  public String toString() {
    return "{versions=" + mVersions + ", features=" + mFeatures + "}";
  }
}
