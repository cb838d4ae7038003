// Stand-in for React Native's Arguments (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }
}
