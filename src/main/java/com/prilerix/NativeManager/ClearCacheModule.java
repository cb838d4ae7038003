/*
 * Declares a native module that holds only its React context and the name ClearCacheModule, under
 * which the activity registers it and JS looks it up.
 */
package com.prilerix.NativeManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ClearCacheModule extends ReactContextBaseJavaModule {
    public ClearCacheModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ClearCacheModule";
    }
}
