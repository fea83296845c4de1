// Stand-in for the WebView's renderer, which can't be had here: a Robolectric shadow of WebView that takes the size
// of its layout, as a real WebView does, where Robolectric's keeps an empty frame.
package com.galbezo.lightfast.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
    @RealObject private WebView webView;

    @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
        // Calls View's setFrame directly, so bounds follow layout.
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class) interface ViewReflector { @Direct boolean setFrame(int left, int top, int right, int bottom); }
}
