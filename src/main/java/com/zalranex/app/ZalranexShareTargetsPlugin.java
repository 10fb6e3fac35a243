package com.zalranex.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JS bridge for Android's sharing shortcuts: the web layer names the targets (for example recent
 * chats) that the share sheet offers, and reads the text that a share opened the app with.
 */
@CapacitorPlugin(name = "ZalranexShareTargets")
public class ZalranexShareTargetsPlugin extends Plugin {

    /**
     * The category that the share-target in res/xml/shortcuts.xml names.
     */
    private static final String SHARE_CATEGORY = "com.zalranex.app.category.SHARE_TARGET";

    // Replaces the dynamic sharing shortcuts with the given targets; an empty list removes them.
    // A target without id or label rejects the call before anything changes.
    @PluginMethod
    public void setTargets(PluginCall call) {
        JSONArray targets = call.getArray("targets");
        if (targets == null) {
            call.reject("targets must be a list");
            return;
        }
        Context context = getContext();
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            String id = target == null ? "" : target.optString("id");
            String label = target == null ? "" : target.optString("label");
            if (id.isEmpty() || label.isEmpty()) {
                call.reject("Each target needs an id and a label");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setClass(context, MainActivity.class)
                    .setType("text/plain");
            shortcuts.add(new ShortcutInfoCompat.Builder(context, id)
                    .setShortLabel(label)
                    .setLongLived(true)
                    .setCategories(Collections.singleton(SHARE_CATEGORY))
                    .setIntent(intent)
                    .build());
        }
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
        call.resolve();
    }

    // Resolves the shared text and the chosen shortcut's id when MainActivity was opened by a
    // share, else nothing.
    @PluginMethod
    public void getShared(PluginCall call) {
        Intent intent = getActivity().getIntent();
        JSObject result = new JSObject();
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            result.put("text", intent.getStringExtra(Intent.EXTRA_TEXT));
            result.put("shortcutId", intent.getStringExtra(ShortcutManagerCompat.EXTRA_SHORTCUT_ID));
        }
        call.resolve(result);
    }
}
