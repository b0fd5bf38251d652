package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Implementation of OnLayoutChangeListener to add red keyboard overlay.
 */

public class KeyboardLayoutListener implements android.view.View.OnLayoutChangeListener {
    /**
     * This is created on first need and reused afterwards. destroy only dismisses it, so the same
     * instance can show again.
     */
    private KeyboardOverlay keyboardOverlay;

    public void destroyKeyboardOverlay(){
        if(keyboardOverlay != null){
            keyboardOverlay.destroy();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Check if in night mode
        // Check if current keyboard is our defined SkySafari keyboard
        // (We dont want to add the red overlay if they are using standard keyboard)
        // Screens such as SkyWeek's login can be laid out before any chart exists: then the view's own context.
        android.content.Context context = SkySafariActivity.currentInstance != null ? SkySafariActivity.currentInstance : v.getContext();
        String defaultKeyboard = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds "package/class", and only the text after the last slash is compared.
        // With no slash, lastIndexOf gives -1 and the whole string is compared.
        String currentKeyboard = defaultKeyboard.substring(defaultKeyboard.lastIndexOf("/") + 1);
        boolean isSkySafariKeyboard = KeyboardService.NAME.equals(currentKeyboard);

        // Outside night vision neither branch runs, so an existing overlay is left as it is.
        if (SkySafariActivity.isNightVision() && !isSkySafariKeyboard) {
            // Check to see if user wants the red keyboard overlay
            // Defaulting to true
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean(com.norvelin.skysafari.CommonActivity.SHOW_RED_KEYBOARD_OVERLAY, true)) {
                if (keyboardOverlay == null && SkySafariActivity.currentInstance != null) {
                    keyboardOverlay = new KeyboardOverlay(SkySafariActivity.currentInstance);
                }
                if(keyboardOverlay != null) {
                    keyboardOverlay.layoutChangedForActivity();
                }
            }
        } else if(SkySafariActivity.isNightVision() && isSkySafariKeyboard){
            // Using the SkySafari keyboard, remove overlay
            if(keyboardOverlay != null) {
                keyboardOverlay.destroy();
            }
        }
    }
}
