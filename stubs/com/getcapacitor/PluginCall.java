// Stand-in for Capacitor's PluginCall: one call from the web layer, with its options, and the
// answer that the plugin gives it (resolved data, or a rejection message).
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    private JSObject resolved;
    private String error;

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSONArray getArray(String key) {
        return data.optJSONArray(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        resolved = result;
    }

    public void reject(String message) {
        error = message;
    }

    /** The data the plugin resolved with; null while unresolved or rejected. */
    public JSObject getResolved() {
        return resolved;
    }

    /** The rejection message; null unless rejected. */
    public String getError() {
        return error;
    }
}
