// Stand-in for React Native's Promise (the real bridge can't load on a JVM).
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);
}
