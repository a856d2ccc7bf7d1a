package com.lorrirel.netty_smm.capabilities;

import com.eclipsesource.json.JsonObject;

import java.util.List;

/**
 * A feature offered by a peer: non-versioned, or versioned with its versions in the peer's own
 * order of preference.
 */
public class Feature {
  private final String mName;
  private final JsonObject mParams;
  /**
   * Null for a non-versioned feature.
   */
  private final List<Integer> mVersions;

  private Feature(String name, JsonObject params, List<Integer> versions) {
    mName = name;
    mParams = params;
    mVersions = versions;
  }

  public static Feature nonVersioned(String name, JsonObject params) {
    return new Feature(name, params, null);
  }

  public static Feature versioned(String name, JsonObject params, List<Integer> versions) {
    return new Feature(name, params, versions);
  }

  public String getName() {
    return mName;
  }

  public JsonObject getParams() {
    return mParams;
  }

  public boolean isVersioned() {
    return mVersions != null;
  }

  public boolean hasVersion(int version) {
    return isVersioned() && mVersions.contains(version);
  }

  public List<Integer> getVersions() {
    return mVersions;
  }

  @Override
  public String toString() {
    return isVersioned() ? mName + "(v in " + mVersions + ")" : mName;
  }
}
