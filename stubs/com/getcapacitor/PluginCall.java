// Stand-in for the Capacitor runtime, the host program that loads this plug-in: one call of the web page, with its data,
// answered through resolve or reject to whoever made it.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    /** Takes the call's answer: the data it resolves with, or the message and error it rejects with. */
    public interface Answer { void answer(JSObject data, String message, Exception error); }

    private final JSONObject data;
    private final Answer answer;

    public PluginCall(JSONObject data, Answer answer) { this.data = data; this.answer = answer; }

    public Integer getInt(String name, Integer defaultValue) { Object value = data.opt(name); return value instanceof Integer ? (Integer) value : defaultValue; }
    public Double getDouble(String name, Double defaultValue) { Object value = data.opt(name); return value instanceof Number ? ((Number) value).doubleValue() : defaultValue; }
    public String getString(String name, String defaultValue) { Object value = data.opt(name); return value instanceof String ? (String) value : defaultValue; }

    public void resolve() { resolve(new JSObject()); }
    public void resolve(JSObject data) { answer.answer(data, null, null); }
    public void reject(String message) { reject(message, null); }
    public void reject(String message, Exception error) { answer.answer(null, message, error); }
}
