// Stand-in for smack-android's AndroidSmackInitializer: Maven Central serves smack-android at 4.3.4
// only, whose initializer does not fit Smack 4.4 (its Base64 encoder lacks 4.4's methods). On a JVM
// smack-java8 sets Smack up and DNS comes from the system, so there is nothing Android-specific to do.
package org.jivesoftware.smack.android;

import android.content.Context;

public class AndroidSmackInitializer {
  public static void initialize(Context context) {
  }
}
