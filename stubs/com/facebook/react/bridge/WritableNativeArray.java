// Stand-in for React Native's WritableNativeArray, whose real storage is native: a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
  @Override
  public int getInt(int index) {
    return ((Number) get(index)).intValue();
  }

  @Override
  public void pushString(String value) {
    add(value);
  }
}
