// Stand-in for the Capacitor runtime, the host program that loads this plug-in: JSON data passed to and from the web page.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override public JSObject put(String name, Object value) {
        try { super.put(name, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return this;
    }
    @Override public JSObject put(String name, int value) { return put(name, (Object) value); }
    @Override public JSObject put(String name, boolean value) { return put(name, (Object) value); }
}
