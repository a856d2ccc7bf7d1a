/*
 * Holds one feature as agreed in the handshake. A versioned feature carries the single version
 * agreed; a non-versioned one stores false and version 0.
 */
package com.lorrirel.netty_smm.capabilities;

import com.eclipsesource.json.JsonObject;

/**
 * A feature as selected in the handshake: non-versioned, or versioned with the one version agreed.
 */
public class SelectedFeature {
  private final String mName;
  private final JsonObject mParams;
  private final boolean mVersioned;
  private final int mVersion;

  private SelectedFeature(String name, JsonObject params, boolean versioned, int version) {
    mName = name;
    mParams = params;
    mVersioned = versioned;
    mVersion = version;
  }

  public static SelectedFeature nonVersioned(String name, JsonObject params) {
    // Version 0 here is only a filler; isVersioned tells the two cases apart.
    return new SelectedFeature(name, params, false, 0);
  }

  public static SelectedFeature versioned(String name, JsonObject params, int version) {
    return new SelectedFeature(name, params, true, version);
  }

  public String getName() {
    return mName;
  }

  public JsonObject getParams() {
    return mParams;
  }

  public boolean isVersioned() {
    return mVersioned;
  }

  /**
   * Meaningful only for a versioned feature.
   */
  public int getVersion() {
    return mVersion;
  }

  @Override
  public String toString() {
    // Prints, for example, "f(v=2)" for a versioned feature and just "f" for a non-versioned one.
    return mVersioned ? mName + "(v=" + mVersion + ")" : mName;
  }
}
