package com.norvelin.skysafari;

import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.PopupWindow;

import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * P59: the app's own keyboard types letters, capitals and the symbols of its two symbol pages into the editor it
 * serves, and turns red in night vision; over another keyboard, night vision lays a red overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

    private SkySafariActivity chart;
    private KeyboardService keyboard;
    private KeyboardView view;

    @Before
    public void start() throws Exception {
        DataInstalled.link();
        chart = AppStart.chart();
    }

    @After
    public void reset() {
        SkySafariActivity.currentInstance = null;
        ShadowSkyChart.reset();
        DataInstalled.forget();
        // Night vision is cached for the process: back to the stored theme.
        CommonActivity.appThemeInited = false;
    }

    @Test
    public void typesIntoTheSearchField() {
        AppStart.tap(chart, R.id.toolbar_search);
        EditText field = chart.findViewById(R.id.search_searchTF);
        attachKeyboardTo(field);

        press("m");
        press("Shift");
        press("a");
        press("Shift");
        press("r");
        press("s");
        press("Del");
        assertEquals("mAr", field.getText().toString());

        press("?123");
        press("4");
        press("=\\<");
        press("°");
        press("?123");
        press("+");
        press("ABC");
        press("Space");
        press("s");
        assertEquals("mAr4°+ s", field.getText().toString());

        // With no editor to serve, a key is dropped.
        ReflectionHelpers.setField(keyboard, "mStartedInputConnection", null);
        press("t");
        assertEquals("mAr4°+ s", field.getText().toString());
    }

    @Test
    public void keyboardAndOverlayAreRedInNightVision() {
        AppStart.tap(chart, R.id.toolbar_nightvision);
        assertTrue(SkySafariActivity.isNightVision());
        AppStart.tap(chart, R.id.toolbar_search);
        attachKeyboardTo(chart.findViewById(R.id.search_searchTF));
        assertEquals(chart.getColor(R.color.key_background_night), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(chart.getColor(R.color.keyboard_background_night), keyboard.getWindow().getWindow().getNavigationBarColor());

        // Over the phone's own keyboard, a red overlay is laid out as the window changes. (Under Robolectric the
        // window's visible frame is always the whole display, so the keyboard's height, and the overlay's, is 0.)
        relayout();
        KeyboardOverlay overlay = overlay();
        assertNotNull(overlay);
        PopupWindow popup = ReflectionHelpers.getField(overlay, "mPopupWindow");
        assertEquals(chart.getColor(R.color.keyboard_overlay), ((ColorDrawable) popup.getContentView().getBackground()).getColor());
        assertFalse(popup.isShowing());
        // With the app's keyboard as the phone's keyboard, none is needed.
        Settings.Secure.putString(chart.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                chart.getPackageName() + "/" + KeyboardService.NAME);
        relayout();
        assertFalse(popup.isShowing());
    }

    @Test
    public void noOverlayOutsideNightVisionOrWhenTurnedOff() {
        relayout();
        assertNull(overlay());
        AppStart.tap(chart, R.id.toolbar_settings);
        SettingsRow.open(chart, "Appearance");
        AppStart.tap(chart, R.id.settingsAppearance_showRedKeyboardOverlay);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(chart).getBoolean(CommonActivity.SHOW_RED_KEYBOARD_OVERLAY, true));
        AppStart.tap(chart, R.id.doneTitleBar_doneButton);
        AppStart.tap(chart, R.id.toolbar_nightvision);
        relayout();
        assertNull(overlay());
    }

    // --- helpers

    private void relayout() {
        chart.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
    }

    /** The red overlay the chart's layout listener has made, if any. */
    private KeyboardOverlay overlay() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(chart, "layoutListener"), "keyboardOverlay");
    }

    /** The system starts the keyboard for the focused editor. */
    private void attachKeyboardTo(EditText field) {
        keyboard = Robolectric.buildService(KeyboardService.class).create().get();
        view = (KeyboardView) keyboard.onCreateInputView();
        EditorInfo info = new EditorInfo();
        InputConnection editor = field.onCreateInputConnection(info);
        ReflectionHelpers.setField(keyboard, "mStartedInputConnection", editor);
        keyboard.onStartInputView(info, false);
    }

    private Keyboard.Key key(String label) {
        for (Keyboard.Key key : view.getKeyboard().getKeys())
            if (key.label != null && label.contentEquals(key.label))
                return key;
        throw new AssertionError("no key " + label);
    }

    /** A tap on the key: the keyboard view reports its press, its codes and its release. */
    private void press(String label) {
        Keyboard.Key key = key(label);
        keyboard.onPress(key.codes[0]);
        keyboard.onKey(key.codes[0], key.codes);
        keyboard.onRelease(key.codes[0]);
        ShadowLooper.idleMainLooper();
    }
}
