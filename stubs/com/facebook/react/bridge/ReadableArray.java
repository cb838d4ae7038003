// Stand-in for React Native's ReadableArray (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  int getInt(int index);
}
