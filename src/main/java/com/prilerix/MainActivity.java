/*
 * Hosts the "prilerix" React Native component, shows the boot splash at creation and ignores
 * orientation change requests.
 */
package com.prilerix;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "prilerix";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null means the activity never restores saved view state.
    super.onCreate(null);
    RNBootSplash.init(R.drawable.bootsplash, this);
  }

  // 忽略所有屏幕方向修改请求
  @Override
  public void setRequestedOrientation(int requestedOrientation) {
  }
}
