// Stand-in for React Native's ViewManager (the real bridge can't load on a JVM): creates a view
// under its React tag and sets props through their @ReactProp setters, as the UI manager does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  public void updateProperty(T view, String propName, Object value) throws ReflectiveOperationException {
    for (Method setter : getClass().getMethods()) {
      ReactProp prop = setter.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(propName)) {
        setter.invoke(this, view, value);
      }
    }
  }

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  public void receiveCommand(T root, String commandId, ReadableArray args) {
  }

  public Map getExportedCustomBubblingEventTypeConstants() {
    return null;
  }
}
