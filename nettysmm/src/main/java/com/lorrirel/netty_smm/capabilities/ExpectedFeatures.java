/*
 * Acts as a CapabilitiesValidator that accepts a selection only when every expected feature is
 * present and, where constraints were set, its selected version meets them. The Builder keeps one
 * FeatureValidator per feature name, creating it on first mention and then adding allowed versions
 * or a minimum version to it. build wraps that map.
 */
package com.lorrirel.netty_smm.capabilities;

import com.lorrirel.datasync.util.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExpectedFeatures implements CapabilitiesValidator {
  private final Map<String, FeatureValidator> mExpectedFeatures;

  protected ExpectedFeatures(Map<String, FeatureValidator> expectedFeatures) {
    mExpectedFeatures = expectedFeatures;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean validate(SelectedCapabilities caps) {
    SelectedFeatures features = caps.getFeatures();
    // Every constraint on a name must hold, and the first failing check rejects the selection; an
    // empty expectation map accepts any selection.
    for (Map.Entry<String, FeatureValidator> e : mExpectedFeatures.entrySet()) {
      String name = e.getKey();
      FeatureValidator val = e.getValue();
      if (! features.contains(name)) {
        return false;
      }
      if ((val.versions != null) && ! features.containsAny(name, val.versions)) {
        return false;
      }
      // A minimum also requires a versioned feature: a minimum of 2 passes a selected version 3
      // but fails version 1 or an unversioned feature.
      if ((val.minVersion != null) && ! features.containsAtLeast(name, val.minVersion)) {
        return false;
      }
    }
    return true;
  }

  public static class Builder {
    private final Map<String, FeatureValidator> mExpected = new HashMap<>();

    public Builder expect(String name) {
      validator(name);
      return this;
    }

    public Builder expectVersion(String name, int version) {
      // Versions from repeated expectVersion or expectAnyVersion calls accumulate in one set, so
      // expectVersion(x, 1) followed by expectVersion(x, 2) allows either 1 or 2.
      versions(name).add(version);
      return this;
    }

    public Builder expectAnyVersion(String name, int... versions) {
      Set<Integer> v = versions(name);
      for (int version: versions) {
        v.add(version);
      }
      return this;
    }

    public Builder expectAnyVersion(String name, Collection<Integer> versions) {
      versions(name).addAll(versions);
      return this;
    }

    public Builder expectMinVersion(String name, int version) {
      FeatureValidator v = validator(name);
      if ((v.minVersion != null) && (v.minVersion < version)) {
        return this;
      }
      v.minVersion = version;
      return this;
    }

    public ExpectedFeatures build() {
      // The map is handed over without copying, so expectations added to this builder later also
      // reach the built instance.
      return new ExpectedFeatures(mExpected);
    }

    private FeatureValidator validator(String name) {
      FeatureValidator v = mExpected.get(name);
      if (v == null) {
        v = new FeatureValidator(name);
        mExpected.put(name, v);
      }
      return v;
    }

    private Set<Integer> versions(String name) {
      FeatureValidator v = validator(name);
      if (v.versions == null) {
        v.versions = new HashSet<>();
      }
      return v.versions;
    }
  }

  protected static class FeatureValidator {
    final String name;
    Integer minVersion;
    Set<Integer> versions;

    public FeatureValidator(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      // Renders a feature f with minimum 2 as f(v=2+), a single allowed version as f(v=1), and
      // several allowed versions as f(v in [1, 2]).
      StringBuilder sb = new StringBuilder();
      sb.append(name);
      if (minVersion != null) {
        sb.append("(v=").append(minVersion).append("+)");
      }
      if (versions != null) {
        if (versions.size() == 1) {
          sb.append("(v=").append(CollectionUtils.anyObject(versions)).append(")");
        } else {
          sb.append("(v in ").append(versions).append(")");
        }
      }
      return sb.toString();
    }
  }

  @Override
  public String toString() {
    return "{expectedFeatures=" + mExpectedFeatures.values() + "}";
  }
}
