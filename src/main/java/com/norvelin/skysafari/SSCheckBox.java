/*
 * A check box whose three constructors all apply the same text size and vertical padding, and
 * which recolors any button drawable to match the current display mode before installing it.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class SSCheckBox extends AppCompatCheckBox
{
    public SSCheckBox(Context context)
    {
        super(context);
        commonInit();
    }

    public SSCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    public SSCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit()
    {
        // Text size is in sp; the padding is 15 raw pixels at top and bottom and is not scaled for
        // density.
        setTextSize(18);
        setPadding(0,15,0,15);
    }

    @Override
    public void setButtonDrawable(Drawable d)
    {
        // Only the first matching mode applies. SKY_BOX uses the shared filter; otherwise night
        // vision tints the drawable with a fixed color using SRC_IN, which keeps its shape.
        // Failing both, Lollipop and later clear any filter, and older versions leave the drawable
        // unchanged.
        if (CommonActivity.SKY_BOX)
            Utility.applyColorFilter(d, false, true);
        else if (SkySafariActivity.isNightVision())
            d.setColorFilter(0xffAA0000, android.graphics.PorterDuff.Mode.SRC_IN);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Utility.clearColorFilter(d);
        super.setButtonDrawable(d);
    }
}
