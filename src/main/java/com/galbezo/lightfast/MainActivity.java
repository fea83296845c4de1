/*
 * Opens the app's bridge activity with VideoExportPlugin registered before super.onCreate, where
 * the bridge creates the registered plug-ins.
 */
package com.galbezo.lightfast;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(VideoExportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
