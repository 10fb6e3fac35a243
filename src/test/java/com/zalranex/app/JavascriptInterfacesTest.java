/*
 * Exercises the three JavaScript interface objects MainActivity registers on its WebView, fetching
 * each by its registered name and calling it as page script would. A fresh MainActivity per test
 * resets the shared text-selection flag, and the main looper is idled by hand, so posted UI work
 * and repeated hides run only when a test chooses.
 */
package com.zalranex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The three objects that MainActivity attaches to its WebView, used as the web layer uses them. */
@RunWith(RobolectricTestRunner.class)
public class JavascriptInterfacesTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // setupActivity drives the activity through create, start and resume, so the Bridge and
        // its WebView exist before any test reads them.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private Object attached(String name) {
        // Reads the object registered under that name on the Bridge's WebView through its
        // Robolectric shadow.
        return shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
    }

    /** A floating or primary action mode that counts how often it is hidden. */
    private static class Mode extends ActionMode {
        final Menu menu;
        /**
         * Counts calls to hide(long), which together with menu edits is what the tests observe of
         * the activity's handling.
         */
        int hides;

        Mode(Menu menu, int type) {
            this.menu = menu;
            setType(type);
        }

        @Override public void hide(long duration) { hides++; }
        @Override public Menu getMenu() { return menu; }
        @Override public void setTitle(CharSequence title) {}
        @Override public void setTitle(int resId) {}
        @Override public void setSubtitle(CharSequence subtitle) {}
        @Override public void setSubtitle(int resId) {}
        @Override public void setCustomView(View view) {}
        @Override public void invalidate() {}
        @Override public void finish() {}
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public MenuInflater getMenuInflater() { return null; }
    }

    /**
     * Five items stand for a text-selection toolbar; Share is the one expected to go when
     * selection is allowed.
     */
    private Menu menuWithShare() {
        Menu menu = new RoboMenu(activity);
        menu.add(0, android.R.id.copy, 0, "Copy");
        menu.add(0, android.R.id.cut, 0, "Cut");
        menu.add(0, android.R.id.paste, 0, "Paste");
        menu.add(0, android.R.id.selectAll, 0, "Select all");
        menu.add(0, android.R.id.shareText, 0, "Share");
        return menu;
    }

    @Test
    public void selectionOffKeepsFloatingModeHiddenUntilOnAgain() {
        ZalranexTextSelection selection = (ZalranexTextSelection) attached("ZalranexTextSelection");
        selection.setEnabled(false);
        Mode mode = new Mode(menuWithShare(), ActionMode.TYPE_FLOATING);
        // With selection off, the activity empties the menu and hides the mode at once, so one
        // hide is counted before any idling.
        activity.onActionModeStarted(mode);
        assertEquals(0, mode.menu.size());
        assertEquals(1, mode.hides);

        // Each two-second idle is expected to add one more hide, giving 1 + 2 = 3, so hiding
        // repeats while selection stays off.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, mode.hides);

        selection.setEnabled(true);
        // Ten more seconds with selection on leave the count at 3, so the repeat checks the flag
        // before hiding again.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, mode.hides);
    }

    @Test
    public void finishedModeStopsTheLoop() {
        ((ZalranexTextSelection) attached("ZalranexTextSelection")).setEnabled(false);
        Mode mode = new Mode(menuWithShare(), ActionMode.TYPE_FLOATING);
        activity.onActionModeStarted(mode);
        // Finishing the mode before any idle must end the repeat; the count stays at the single
        // hide from the start.
        activity.onActionModeFinished(mode);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, mode.hides);
    }

    @Test
    public void selectionOnFiltersMenuToFourItems() {
        Mode mode = new Mode(menuWithShare(), ActionMode.TYPE_FLOATING);
        activity.onActionModeStarted(mode);
        // Selection was never turned off in this activity, so the menu is filtered, not emptied:
        // five items minus Share leave 4, and nothing is hidden.
        assertEquals(4, mode.menu.size());
        assertNull(mode.menu.findItem(android.R.id.shareText));
        assertEquals(0, mode.hides);
    }

    @Test
    public void saverWritesDecodedFilesAndRefusesBadInput() throws Exception {
        ZalranexSaver saver = (ZalranexSaver) attached("ZalranexSaver");
        byte[] text = "flashcards".getBytes("UTF-8");
        byte[] binary = {0, 1, 2, (byte) 0xff};
        // DEFAULT wraps lines and ends with a newline while NO_WRAP does not; both must decode
        // back to the original bytes.
        String first = saver.save("notes.txt", Base64.encodeToString(text, Base64.DEFAULT));
        String second = saver.save("deck.bin", Base64.encodeToString(binary, Base64.NO_WRAP));
        assertArrayEquals(text, Files.readAllBytes(new File(first).toPath()));
        assertArrayEquals(binary, Files.readAllBytes(new File(second).toPath()));
        // The returned path ends with the requested name as its last segment.
        assertTrue(first.endsWith("/notes.txt"));

        assertNull(saver.save("", Base64.encodeToString(text, Base64.DEFAULT)));
        // An empty name and a string that Base64.decode rejects both give null rather than an
        // exception.
        assertNull(saver.save("bad.txt", "Zm9v=YmFy"));
    }

    @Test
    public void systemBarsTakeColourIconsAndVisibilityAndIgnoreBadColour() {
        ZalranexSystemBars bars = (ZalranexSystemBars) attached("ZalranexSystemBars");
        Window window = activity.getWindow();
        bars.setColor("#123456", true);
        ShadowLooper.idleMainLooper();
        // parseColor supplies full alpha, so "#123456" reads back as 0xff123456 on both bars.
        assertEquals(0xff123456, window.getStatusBarColor());
        assertEquals(0xff123456, window.getNavigationBarColor());
        // A controller over the decor view reads the same window appearance that the interface set
        // through its WebView-based controller.
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(window, window.getDecorView());
        assertTrue(controller.isAppearanceLightStatusBars());

        // A colour that fails to parse returns before anything is posted, so colour and icon
        // appearance keep their previous values.
        bars.setColor("blue-ish", false);
        ShadowLooper.idleMainLooper();
        assertEquals(0xff123456, window.getStatusBarColor());
        assertTrue(controller.isAppearanceLightStatusBars());

        bars.setColor("#ffffff", false);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isAppearanceLightNavigationBars());

        int bothBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        bars.setVisible(false);
        ShadowLooper.idleMainLooper();
        // After hiding, neither status nor navigation bars remain among the requested visible
        // types; showing puts both back.
        assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & bothBars);
        bars.setVisible(true);
        ShadowLooper.idleMainLooper();
        assertEquals(bothBars, window.getInsetsController().getRequestedVisibleTypes() & bothBars);
    }
}
