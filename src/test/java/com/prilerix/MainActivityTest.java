/*
 * Checks app start-up under Robolectric. The activity is taken through its full create, start and
 * resume setup, and the test asserts four things: the app object is MainApplication, a splash
 * image lies on top of the content view, three native modules and the WebRTC view manager are
 * registered under their names, and the React context knows the current activity.
 */
package com.prilerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilerix.NativeManager.ClearCacheModule;
import com.prilerix.NativeManager.InstantMessagingManager;
import com.prilerix.NativeManager.VideoPlayerManager;
import com.prilerix.WebRtc.WebRtcVideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as Android launches it from the manifest; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithSplashAndRegistersModulesAndView() {
    // setup runs create, start and resume, so the module registration in onCreate and the host
    // resume both happen before the asserts.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertEquals(MainApplication.class, activity.getApplication().getClass());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The splash is expected as the last child of the content view, the one drawn on top of
    // everything else.
    ImageView splash = (ImageView) content.getChildAt(content.getChildCount() - 1);
    // Compares the resource id that Robolectric's shadow recorded for the drawable, not its
    // pixels.
    assertEquals(R.drawable.bootsplash, shadowOf(splash.getDrawable()).getCreatedFromResId());
    System.out.println("Splash shown: " + activity.getResources().getResourceName(R.drawable.bootsplash));

    // Each lookup is by the module's getName, so a renamed module fails here.
    assertEquals(InstantMessagingManager.class, activity.getNativeModule("InstantMessagingManager").getClass());
    assertEquals(VideoPlayerManager.class, activity.getNativeModule("VideoPlayerManager").getClass());
    assertEquals(ClearCacheModule.class, activity.getNativeModule("ClearCacheModule").getClass());
    assertEquals(WebRtcVideoManager.class, activity.getViewManager("WebRtcVideoView").getClass());
    // Modules that need an activity get it from this context, so it must be set during creation.
    assertNotNull(activity.getReactContext().getCurrentActivity());

    // The test expects a landscape request to be dropped: the requested orientation stays
    // unspecified afterwards.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }
}
