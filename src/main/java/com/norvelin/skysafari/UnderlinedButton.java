/*
 * A Button that can draw a short bar in the tint colour along its lower edge. setDrawUnderline
 * stores the flag and calls invalidate, so onDraw repaints with or without the bar.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class UnderlinedButton extends Button
{
    private boolean drawUnderline;
    
    public UnderlinedButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public UnderlinedButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public UnderlinedButton(Context context)
    {
        super(context);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint paint;
        
        float thickness, thicknessOffset, y;
        
        super.onDraw(canvas);
        
        // Sizes scale with the chart view's scale factor: at a scale of 2 the bar is 4 px thick
        // with 2 px below it, so a 48 px tall, 200 px wide button gets a bar from y 42 to 46 and x
        // 50 to 150.
        final float scale = SkySafariActivity.currentInstance.chartView.getScaleFactor();
        thickness = 2 * scale;
        thicknessOffset = 1 * scale;
        
        if (drawUnderline)
        {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(CommonActivity.getTintColor());
            
            // Underline spans the middle half of the button, just above the bottom edge.
            y = getHeight() - thickness - thicknessOffset;
            canvas.drawRect((int)(0.25 * getWidth()), y, (int)(0.75 * getWidth()), y + thickness, paint);
        }
    }
    
    public void setDrawUnderline(boolean drawUnderline)
    {
        this.drawUnderline = drawUnderline;
        invalidate();
    }
}
