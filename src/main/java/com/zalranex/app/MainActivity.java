/*
 * Hosts the Capacitor web app. It registers the native plugins, then, once the bridge exists,
 * tints the WebView and exposes three JavaScript interfaces. It also filters the text-selection
 * action modes the WebView starts. While ZalranexTextSelection.isSuppressed() is true, a floating
 * mode is stored in mSuppressedMode and kept hidden by a main-thread loop until it finishes,
 * suppression ends or the activity is destroyed. Every other mode keeps only copy, cut, paste and
 * select-all.
 */
package com.zalranex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;

import androidx.annotation.Nullable;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private ActionMode mSuppressedMode;
    private final Handler mReHide = new Handler(Looper.getMainLooper());
    /**
     * Each pass clears the menu and hides the mode for 2500 ms, then reposts itself after 2000 ms,
     * so a new hide begins before the last one lapses. The loop ends once suppression is off, no
     * mode is stored, or a call on the mode throws.
     */
    private final Runnable mReHideTask = new Runnable() {
        @Override public void run() {
            if (!ZalranexTextSelection.isSuppressed()) { mSuppressedMode = null; return; }
            if (mSuppressedMode == null) return;
            try {
                mSuppressedMode.getMenu().clear();
                mSuppressedMode.hide(2500);
            } catch (RuntimeException ignored) {
                mSuppressedMode = null;
                return;
            }
            mReHide.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ZalranexTextSelection.reset();
        // Plugins are registered before super.onCreate because the bridge that loads them is built
        // there.
        registerPlugin(DoNotDisturbPlugin.class);
        registerPlugin(ZalranexMediaSessionPlugin.class);
        registerPlugin(ZalranexWidgetPlugin.class);
        registerPlugin(ZalranexUpdatePlugin.class);
        registerPlugin(ZalranexShareTargetsPlugin.class);
        super.onCreate(savedInstanceState);

        // Match webview background to the app background
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(Color.parseColor("#0f1f45"));
            getBridge().getWebView().addJavascriptInterface(
                new ZalranexSaver(getApplicationContext()),
                "ZalranexSaver"
            );
            getBridge().getWebView().addJavascriptInterface(
                new ZalranexSystemBars(this, getBridge().getWebView()),
                "ZalranexSystemBars"
            );
            getBridge().getWebView().addJavascriptInterface(
                new ZalranexTextSelection(),
                "ZalranexTextSelection"
            );
        }
    }

    // Suppress text-selection action mode(s) while selection is disabled.
    //
    // Regular selection modes are cleared of unknown items. Floating modes
    // are hidden as soon as they appear, then re-hidden on a short loop.
    @Override
    public void onActionModeStarted(@Nullable ActionMode mode) {
        if (mode != null && ZalranexTextSelection.isSuppressed() && mode.getType() == ActionMode.TYPE_FLOATING) {
            // Remember the floating mode and re-hide it on a short loop.
            mSuppressedMode = mode;
            // Dropping any pending pass first keeps a single loop running when another floating
            // mode starts.
            mReHide.removeCallbacks(mReHideTask);
            // Running the pass directly hides the mode at once instead of after the first delay.
            mReHideTask.run();
            super.onActionModeStarted(mode);
            return;
        }
        if (mode != null) {
            Menu menu = mode.getMenu();
            // Walks backwards so removing an item never shifts an index still to be visited.
            for (int i = menu.size() - 1; i >= 0; i--) {
                int id = menu.getItem(i).getItemId();
                boolean safe =
                       id == android.R.id.copy
                    || id == android.R.id.cut
                    || id == android.R.id.paste
                    || id == android.R.id.selectAll;
                if (!safe) menu.removeItem(id);
            }
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(@Nullable ActionMode mode) {
        // Only the stored mode stops the loop; other modes finishing leave it running.
        if (mode == mSuppressedMode) {
            mReHide.removeCallbacks(mReHideTask);
            mSuppressedMode = null;
        }
        super.onActionModeFinished(mode);
    }

    @Override
    public void onDestroy() {
        // The handler is bound to the main looper, so the pending pass is removed here to stop it
        // running against a finished activity's mode.
        mReHide.removeCallbacks(mReHideTask);
        mSuppressedMode = null;
        super.onDestroy();
    }
}
