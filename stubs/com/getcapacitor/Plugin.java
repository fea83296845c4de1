// Stand-in for the Capacitor runtime, the host program that loads this plug-in: the base of a plug-in, handed the bridge
// when the host makes it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    Bridge bridge;

    public Bridge getBridge() { return bridge; }
    public Context getContext() { return bridge.getContext(); }
    public Activity getActivity() { return bridge.getActivity(); }

    /** Starts the activity; its result goes to this plug-in's {@code @ActivityCallback} method named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void handleOnPause() {}
    protected void handleOnDestroy() {}
}
