// Stand-in for React Native's WritableNativeMap, whose real storage is native: a plain Java map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putMap(String key, WritableMap value) {
    put(key, value);
  }

  @Override
  public void putArray(String key, WritableArray value) {
    put(key, value);
  }
}
