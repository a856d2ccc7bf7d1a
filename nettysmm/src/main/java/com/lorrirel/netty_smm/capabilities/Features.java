/*
 * Holds a peer's features, unique by name, in a list of names plus a map from name to Feature. The
 * Builder checks each name against the map before appending it to the list, which keeps the two in
 * step. build copies both collections.
 */
package com.lorrirel.netty_smm.capabilities;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Features are unique by name; iteration and toString follow insertion order, lookups go through
 * the map.
 */
public class Features implements Iterable<Feature> {
  /**
   * One shared empty instance, built once.
   */
  private static final Features EMPTY = builder().build();

  private final List<String> mNames;
  private final Map<String, Feature> mMap;

  private Features(List<String> featureNames, Map<String, Feature> featuresMap) {
    mNames = featureNames;
    mMap = featuresMap;
  }

  public static Features empty() {
    return EMPTY;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final List<String> names = new ArrayList<>();
    private final Map<String, Feature> map = new HashMap<>();

    public Builder feature(String name, JsonObject params) {
      return safePut(Feature.nonVersioned(name, params));
    }

    /**
     * Copies the varargs into a list, keeping their order, which is the preference order.
     */
    public Builder feature(String name, JsonObject params, int... versions) {
      List<Integer> list = new ArrayList<>();
      for (int version : versions) {
        list.add(version);
      }
      return safePut(Feature.versioned(name, params, list));
    }

    public Builder feature(String name, JsonObject params, List<Integer> versions) {
      // Copies the list so that later changes by the caller do not reach the feature.
      return safePut(Feature.versioned(name, params, new ArrayList<>(versions)));
    }

    /**
     * putIfAbsent both checks and inserts. On a duplicate name the list is left untouched, so
     * adding "a" twice throws and keeps a single "a".
     */
    private Builder safePut(Feature feature) {
      String name = feature.getName();
      if (map.putIfAbsent(name, feature) != null) {
        throw new IllegalArgumentException("Duplicate feature name: " + name);
      }
      names.add(name);
      return this;
    }

    public Features build() {
      // Copies the collections so that the Builder can keep adding without changing Features
      // already built.
      return new Features(new ArrayList<>(names), new HashMap<>(map));
    }
  }

  /**
   * @return the feature with this name, or null when there is none
   */
  public Feature get(String name) {
    return mMap.get(name);
  }

  @Override
  public Iterator<Feature> iterator() {
    // Builds a new list in insertion order on each call, so removing through the iterator never
    // changes this object.
    return CollectionUtils.map(mNames, mMap::get).iterator();
  }

  @Override
  public String toString() {
    return CollectionUtils.map(mNames, mMap::get).toString();
  }
}
