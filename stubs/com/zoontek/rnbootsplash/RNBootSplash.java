// Stand-in for react-native-bootsplash (not served): shows the splash drawable over the activity.
package com.zoontek.rnbootsplash;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RNBootSplash {
  public static void init(int drawableResId, Activity activity) {
    ImageView splash = new ImageView(activity);
    splash.setImageResource(drawableResId);
    splash.setScaleType(ImageView.ScaleType.CENTER);
    splash.setBackgroundColor(Color.WHITE);
    // Stays shown; the library removes it when JS calls hide.
    activity.addContentView(splash, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }
}
