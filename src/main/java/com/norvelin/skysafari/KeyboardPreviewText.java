/*
 * A text view that swaps its rounded background between night-vision and normal drawables each
 * time its visibility changes.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class KeyboardPreviewText extends AppCompatTextView {

    public KeyboardPreviewText(Context context) {
        super(context);
    }

    public KeyboardPreviewText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardPreviewText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Re-reading the mode on every visibility change lets a preview shown after a mode switch
        // pick up the current drawable.
        setBackgroundSkysafari();
    }

    private void setBackgroundSkysafari() {
        // Below Lollipop the background is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (SkySafariActivity.isNightVision()) {
                setBackground(getResources().getDrawable(R.drawable.rounded_corner_night));
            } else if (!SkySafariActivity.isNightVision()) {
                setBackground(getResources().getDrawable(R.drawable.rounded_corner));
            }
        }
    }
}
