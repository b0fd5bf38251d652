package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
Popup overlay over the bottom of the screen. The popup window starts when
the layoutChangedForActivity() method is triggered by the keyboard being opened
in KeyboardLayoutListener. A red color is used and the popup takes the height
of the keyboard, so keyboards of varying size are covered.
The delayed checks are repeated several times after a layout change.
*/

public class KeyboardOverlay {
    private PopupWindow mPopupWindow;
    private View mRootLayout;
    /**
     * This is true while a hidePopupRunnable is queued, so repeated checks queue at most one hide.
     */
    private boolean pendingHide;

    //Delayed hiding of popup window when on screen keyboard closes
    private Runnable hidePopupRunnable = new Runnable() {
        @Override
        public void run() {
            // The navigation buttons are re-themed once the overlay is gone.
            pendingHide = false;
            mPopupWindow.dismiss();
            SkySafariActivity.currentInstance.adjustNavButtonsForTheme();
        }
    };

    //Delayed checking for on screen keyboard
    private Runnable checkPopupWindowRunnable = new Runnable() {
        @Override
        public void run() {
            checkPopupWindow();
        }
    };

    public KeyboardOverlay(Activity activity){
        View popupView = new View(activity);
        popupView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        popupView.setBackgroundColor(activity.getResources().getColor(R.color.keyboard_overlay));

        //Popup height is 0 at first
        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, 0, false);
        // The overlay is not touchable, so touches reach the windows beneath it.
        mPopupWindow.setTouchable(false);

        mRootLayout = activity.getWindow().getDecorView();
        pendingHide = false;
    }

    //Dismisses the popup window
    public void destroy(){
        mPopupWindow.dismiss();
    }

    //Get screen height of the device
    private int getScreenHeight() {
        Context context = mRootLayout.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        //Get Screen Height
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;

        return screenHeight;
    }

    //Get height of the keyboard
    private int getHeightDifference() {
        Rect rect = new Rect();
        mRootLayout.getWindowVisibleDisplayFrame(rect);
        // This estimates keyboard height as display height minus the bottom of the visible frame.
        // For example, a 2000 px display with the frame ending at 1200 gives 800. Zero or less
        // means no keyboard.
        return getScreenHeight() - rect.bottom;
    }

    //On activity layout changed, check if keyboard opened and handle popup window
    void layoutChangedForActivity() {
        checkPopupWindow();

        //Re-check several times after short delays
        mRootLayout.postDelayed(checkPopupWindowRunnable, 10);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 20);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 50);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 100);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 200);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 500);
    }

    //Add popup window at height of keyboard
    private void showPopupWindow(int height) {
        // If the popup is already showing at the same height, nothing happens. At a new height it
        // is dismissed and shown again, because setHeight alone does not resize a showing popup.
        if (mPopupWindow.isShowing()) {
            //Make sure that we are not trying to display an already shown Popup window
            if (mPopupWindow.getHeight() == height) {
                return;
            }
            mPopupWindow.dismiss();
        }

        //Cancel pending hide and check callbacks
        mRootLayout.removeCallbacks(hidePopupRunnable);
        mRootLayout.removeCallbacks(checkPopupWindowRunnable);

        mPopupWindow.setHeight(height);
        mPopupWindow.showAtLocation(mRootLayout, Gravity.BOTTOM, 0, 0);
    }

    //Show popup window if keyboard is open, otherwise hide it after a delay (see hidePopupRunnable)
    private void checkPopupWindow() {
        int heightError = getHeightDifference();

        //If keyboard opened show popup window
        if (heightError > 0) {
            // The keyboard is open again, so a queued hide no longer applies.
            if (pendingHide) {
                mRootLayout.removeCallbacks(hidePopupRunnable);
                pendingHide = false;
            }
            // showPopupWindow applies a height change while the popup is already showing.
            showPopupWindow(heightError);
        } else {
            //Else hide popup window
            if(mPopupWindow.isShowing()) {
                if (!pendingHide) {
                    pendingHide = true;
                    // The popup is hidden after a 250 ms delay, not at once. pendingHide keeps
                    // this to one queued hide.
                    mRootLayout.postDelayed(hidePopupRunnable, 250);
                }
            }

        }
    }
}
