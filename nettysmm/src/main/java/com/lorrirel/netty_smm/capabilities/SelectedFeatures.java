/*
 * Holds selected features as an insertion-ordered name list plus a name-to-feature map. Lookups go
 * by name, while iteration and toString follow the order in which features were added. Instances
 * come only from the Builder, whose safePut rejects a second feature with the same name. The query
 * methods let validators such as ExpectedFeatures test for presence, an exact version, a version
 * set or a minimum version.
 */
package com.lorrirel.netty_smm.capabilities;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectedFeatures implements Iterable<SelectedFeature> {
  /**
   * One shared instance, returned by empty() and by either with() overload when given no features.
   */
  private static final SelectedFeatures EMPTY = builder().build();

  private final List<String> mNames;
  private final Map<String, SelectedFeature> mMap;

  private SelectedFeatures(List<String> featureNames, Map<String, SelectedFeature> featuresMap) {
    mNames = featureNames;
    mMap = featuresMap;
  }

  public static SelectedFeatures empty() {
    return EMPTY;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static SelectedFeatures with(SelectedFeature... features) {
    if (features.length == 0) {
      return empty();
    }
    Builder b = builder();
    for (SelectedFeature feat: features) {
      b.safePut(feat);
    }
    return b.build();
  }

  public static SelectedFeatures with(List<SelectedFeature> features) {
    if (features.isEmpty()) {
      return empty();
    }
    Builder b = builder();
    for (SelectedFeature feat: features) {
      b.safePut(feat);
    }
    return b.build();
  }

  public static class Builder {
    private final List<String> names = new ArrayList<>();
    private final Map<String, SelectedFeature> map = new HashMap<>();

    public SelectedFeature feature(String name, JsonObject params) {
      return safePut(SelectedFeature.nonVersioned(name, params));
    }

    public SelectedFeature feature(String name, JsonObject params, int version) {
      return safePut(SelectedFeature.versioned(name, params, version));
    }

    private SelectedFeature safePut(SelectedFeature feature) {
      String name = feature.getName();
      // put runs before the duplicate check, so on a duplicate the map already holds the new
      // feature when the exception is thrown, while names keeps a single entry.
      SelectedFeature prev = map.put(name, feature);
      if (prev != null) {
        throw new IllegalArgumentException("Duplicate feature name: " + name);
      }
      names.add(name);
      return feature;
    }

    public SelectedFeatures build() {
      // The list and map are passed without copying, so features added to the builder after build
      // show up in the built instance.
      return new SelectedFeatures(names, map);
    }
  }

  public boolean isEmpty() {
    return mNames.isEmpty();
  }

  public boolean contains(String name) {
    return mMap.containsKey(name);
  }

  public boolean contains(String name, int version) {
    SelectedFeature f = mMap.get(name);
    return (f != null) && f.isVersioned() && (f.getVersion() == version);
  }

  public boolean containsAny(String name, Collection<Integer> versions) {
    SelectedFeature f = mMap.get(name);
    if (f == null) {
      return false;
    }
    // An unversioned feature matches an empty collection; a versioned one matches when its version
    // is in the collection, so version 2 checked against {1, 2} gives true.
    if (! f.isVersioned() && versions.isEmpty()) {
      return true;
    }
    return versions.contains(f.getVersion());
  }

  public boolean containsAtLeast(String name, int minVersion) {
    SelectedFeature f = mMap.get(name);
    // Unversioned features never satisfy a minimum.
    return (f != null) && f.isVersioned() && f.getVersion() >= minVersion;
  }

  @Override
  public Iterator<SelectedFeature> iterator() {
    return new FeaturesIterator(this);
  }

  private static class FeaturesIterator implements Iterator<SelectedFeature> {
    private final SelectedFeatures mInstance;
    private final Iterator<String> mNames;

    private FeaturesIterator(SelectedFeatures instance) {
      mInstance = instance;
      mNames = mInstance.mNames.iterator();
    }

    @Override
    public boolean hasNext() {
      return mNames.hasNext();
    }

    @Override
    public SelectedFeature next() {
      // Each feature is fetched by name in insertion order; remove is not overridden, so the
      // Iterator default throws UnsupportedOperationException.
      String name = mNames.next();
      return mInstance.mMap.get(name);
    }
  }

  @Override
  public String toString() {
    return CollectionUtils.map(mNames, mMap::get).toString();
  }
}
