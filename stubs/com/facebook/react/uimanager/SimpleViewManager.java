// Stand-in for React Native's SimpleViewManager (the real bridge can't load on a JVM).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
