/*
 * An input method that types into the focused field using four XML layouts: letters, shifted
 * letters and two symbol pages. onCreateInputView builds the view and the layouts and records the
 * locale language. onKey then routes each key: character codes are committed, special codes switch
 * layouts or caps, delete removes text and done sends Enter. mKeyboardSelected tracks the shown
 * layout and setKeyboard applies it. onPress turns the key preview on for character keys, and the
 * special-key cases in onKey turn it off. onStartInputView colors the navigation bar and keyboard
 * for night vision before each input session.
 */
package com.norvelin.skysafari;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Locale;

/**
 * Custom SkySafari input method with letter, shift and two symbol keyboards.
 */

public class KeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    private String mCurrentLanguage;
    private KeyboardView mKeyboardView;
    /**
     * Compared elsewhere with the text after the last "/" of the default input method setting.
     */
    public static final String NAME = "com.norvelin.skysafari.KeyboardService";

    private Keyboard mKeyboard;
    private Keyboard mKeyboardShift;
    private Keyboard mKeyboardSymbols;
    private Keyboard mKeyboardSymbolsTwo;

    /**
     * Caps state for non-Korean locales. It affects only letters in commitText and the shifted
     * look of the current keyboard, and layout switches don't reset it.
     */
    private boolean isCaps = false;

    /**
     * These four values need only be distinct; setKeyboard uses them to pick the layout.
     */
    private final int NORMAL_KEYBOARD = 100;
    private final int SYMBOL_KEYBOARD = 200;
    private final int SYMBOL_KEYBOARD_TWO = 300;
    private final int SHIFT_KEYBOARD = 400;
    private int mKeyboardSelected = NORMAL_KEYBOARD;


    @Override
    public void onPress(int primaryCode) {
        // Enable keyboard popup preview
        // But purposely do not enable for any characters that are handled individually or
        // do not require preview popup
        if(primaryCode != Keyboard.KEYCODE_DELETE && primaryCode != Keyboard.KEYCODE_SHIFT
                && primaryCode != Keyboard.KEYCODE_DONE && primaryCode != 32
                && primaryCode != Keyboard.KEYCODE_MODE_CHANGE && primaryCode != -101
                && !mKeyboardView.isPreviewEnabled()) {
            mKeyboardView.setPreviewEnabled(true);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();

        // With no input connection there is nowhere to send text, so the key is ignored.
        if(ic == null){
            return;
        }

        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                mKeyboardView.setPreviewEnabled(false);
                // With no selection, one character before the cursor is deleted. With a selection,
                // committing empty text replaces it.
                if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                    ic.deleteSurroundingText(1, 0);
                } else {
                    ic.commitText("",1);
                }

                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                // The mode-change key switches between letter and symbol layouts; the shift key
                // below handles caps.
                handleShiftPress();
                break;

            case -101:
                // Toggle between the two symbol keyboards
                mKeyboardView.setPreviewEnabled(false);
                // Like the other special keys, it turns preview off, and onPress skips it.
                handleModeChangePress();
                break;

            case Keyboard.KEYCODE_DONE:
                mKeyboardView.setPreviewEnabled(false);
                // Send enter key event
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;

            case Keyboard.KEYCODE_SHIFT:
                mKeyboardView.setPreviewEnabled(false);
                handleCapsLockPress();
                break;

            case 32:
                //Space key
                mKeyboardView.setPreviewEnabled(false);
                commitText(primaryCode, ic);
                break;

            default:
                // Every other code reaches commitText, as does 32 above.
                commitText(primaryCode,ic);
        }
    }

    @Override
    public void onRelease(int i) {

    }

    @Override
    public void onText(CharSequence charSequence) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    private void handleShiftPress(){
        /**
         * Switch between the letter keyboards and the symbol keyboards
         */
        mKeyboardView.setPreviewEnabled(false);

        switch (mKeyboardSelected) {
            // Either letter layout moves to the first symbol page, and either symbol page returns
            // to the plain letter layout, so the shift layout is not restored.
            case NORMAL_KEYBOARD:
            case SHIFT_KEYBOARD:
                mKeyboardSelected = SYMBOL_KEYBOARD;
                setKeyboard();
                break;
            case SYMBOL_KEYBOARD:
            case SYMBOL_KEYBOARD_TWO:
                mKeyboardSelected=NORMAL_KEYBOARD;
                setKeyboard();
                break;

            default:
                break;
        }
    }

    private void handleModeChangePress(){
        /**
         * Switch between the first and second symbol keyboards
         */
        switch (mKeyboardSelected) {
            case SYMBOL_KEYBOARD:
                mKeyboardSelected = SYMBOL_KEYBOARD_TWO;
                setKeyboard();
                break;
            case SYMBOL_KEYBOARD_TWO:
                mKeyboardSelected = SYMBOL_KEYBOARD;
                setKeyboard();
                break;

            default:
                break;
        }
    }

    private void handleCapsLockPress() {
        // mCurrentLanguage is set in onCreateInputView, which has already run because key events
        // come from the view it creates.
        if (mCurrentLanguage.equals("ko")) {
            // Korean: switch between normal and shift keyboards
            if (mKeyboardSelected == NORMAL_KEYBOARD) {
                mKeyboardSelected = SHIFT_KEYBOARD;
            } else {
                mKeyboardSelected = NORMAL_KEYBOARD;
            }
            setKeyboard();
        } else {
            // Other languages: toggle caps
            isCaps = !isCaps;
            // setShifted changes only the current keyboard, and redrawing all keys shows the new
            // state.
            mKeyboardView.getKeyboard().setShifted(isCaps);
            mKeyboardView.invalidateAllKeys();

        }

    }

    private void commitText(int primaryCode, InputConnection ic) {
        /**
         * Append character in InputConnection
         * Capitalize if letter and caps is on
         */
        char code = (char) primaryCode;

        if (Character.isLetter(code) && isCaps) {
            code = Character.toUpperCase(code);
        }

        ic.commitText(String.valueOf(code),1);
    }

    @Override
    public View onCreateCandidatesView() {
        return super.onCreateCandidatesView();
    }

    @Override
    public View onCreateInputView() {
        // The language is captured once for each created input view.
        mCurrentLanguage = Locale.getDefault().getLanguage();

        //Inflate our custom keyboard view
        mKeyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_keyboard, null);
        mKeyboard = new Keyboard(this, R.xml.keys_layout);

        mKeyboardShift = new Keyboard(this, R.xml.keys_layout_shift);
        mKeyboardSymbols = new Keyboard(this, R.xml.keys_symbols_layout);
        mKeyboardSymbolsTwo = new Keyboard(this, R.xml.keys_symbols_two_layout);

        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setOnKeyboardActionListener(this);

        return mKeyboardView;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isDarkMode = SkySafariActivity.isNightVision();
            // setSystemUiVisibility replaces all flags. Night mode sets the light navigation bar
            // flag, and day mode replaces it with the stable-layout flag, which clears it.
            if (isDarkMode) {
                getWindow().getWindow().setNavigationBarColor(getResources().getColor(R.color.keyboard_background_night));
                getWindow().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                mKeyboardView.setBackgroundColor(getResources().getColor(R.color.key_background_night));
            }
            else {
                getWindow().getWindow().setNavigationBarColor(getResources().getColor(R.color.keyboard_background));
                getWindow().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                mKeyboardView.setBackgroundColor(getResources().getColor(R.color.key_background));
            }
        }

        // The superclass is called after the colors are applied.
        super.onStartInputView(attribute,restarting);
    }

    private void setKeyboard() {
        /**
         * Switch the keyboard view to the selected keyboard
         **/
        switch (mKeyboardSelected) {
            case NORMAL_KEYBOARD:
                mKeyboardView.setKeyboard(mKeyboard);
                // Shift and second-symbol layouts get no bottom padding; the other two get 10
                // pixels at top and bottom.
                mKeyboardView.setPadding(0, 10, 0, 10);
                break;

            case SHIFT_KEYBOARD:
                mKeyboardView.setKeyboard(mKeyboardShift);
                mKeyboardView.setPadding(0, 10, 0, 0);
                break;

            case SYMBOL_KEYBOARD:
                mKeyboardView.setKeyboard(mKeyboardSymbols);
                mKeyboardView.setPadding(0, 10, 0, 10);
                break;

            case SYMBOL_KEYBOARD_TWO:
                mKeyboardView.setKeyboard(mKeyboardSymbolsTwo);
                mKeyboardView.setPadding(0, 10, 0, 0);
                break;
            default:
                break;
        }
    }

}
