// Stand-in for React Native's DeviceEventManagerModule (the real bridge can't load on a JVM).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
