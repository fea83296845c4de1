// Stand-in for the Capacitor runtime, the host program that loads this plug-in: holds the WebView and the app's plug-ins,
// and hands each call of the web page, and each activity result, to the plug-in method it names.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin resultPlugin; private PluginCall resultCall; private String resultCallback;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity; this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance(); plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public WebView getWebView() { return webView; }
    public Activity getActivity() { return activity; }
    public Context getContext() { return activity; }

    /** Calls the {@code @PluginMethod} method of the plug-in named pluginName, as the web page's call arrives. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        try {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Calls the method at once on the calling thread, unlike Capacitor, which posts each
            // plug-in call to its own plug-in thread; an answer given inside the method is
            // therefore in before callPluginMethod returns.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) { call.reject("Cannot call " + pluginName + "." + methodName, error); }
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        resultPlugin = plugin; resultCall = call; resultCallback = callbackName;
        activity.startActivityForResult(intent, 1);
    }

    void onActivityResult(int resultCode, Intent data) throws ReflectiveOperationException {
        Plugin plugin = resultPlugin; resultPlugin = null;
        if (plugin == null) return;
        Method callback = plugin.getClass().getDeclaredMethod(resultCallback, PluginCall.class, ActivityResult.class);
        if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(resultCallback);
        callback.setAccessible(true); callback.invoke(plugin, resultCall, new ActivityResult(resultCode, data));
    }

    void onPause() { for (Plugin plugin : plugins.values()) plugin.handleOnPause(); }
    void onDestroy() { for (Plugin plugin : plugins.values()) plugin.handleOnDestroy(); }
}
