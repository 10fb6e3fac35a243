// Stand-in for Capacitor's Plugin base class: a plugin reaches its activity through the Bridge that
// loaded it, and sends events to the web layer's listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    private Bridge bridge;
    private String name;

    void load(Bridge bridge, String name) {
        this.bridge = bridge;
        this.name = name;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(name, eventName, data);
    }
}
