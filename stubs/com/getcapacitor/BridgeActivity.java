// Stand-in for the Capacitor runtime, the host program that loads this plug-in: an activity whose content is the
// WebView. It makes the registered plug-ins when it is created and tells them of pause, destroy and activity results.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    protected Bridge bridge;

    /** Registers a plug-in of the app; called before onCreate. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) { pluginClasses.add(pluginClass); }

    public Bridge getBridge() { return bridge; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare WebView that loads no page, where Capacitor's loads the app's web content.
        WebView webView = new WebView(this); setContentView(webView);
        try { bridge = new Bridge(this, webView, pluginClasses); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    @Override protected void onPause() { super.onPause(); bridge.onPause(); }
    @Override protected void onDestroy() { bridge.onDestroy(); super.onDestroy(); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try { bridge.onActivityResult(resultCode, data); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }
}
