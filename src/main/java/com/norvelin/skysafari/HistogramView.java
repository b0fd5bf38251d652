/*
 * Draws a bar chart of an int array: one vertical line per bin, scaled so the largest value
 * reaches fullHeight pixels, with bin-index labels underneath. updateData stores the array and
 * triggers a new measure and redraw. onSizeChanged sets the plot width, 90% of the view, inside
 * which onDraw centres the bars.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class HistogramView extends View {
    int [] data;
    /**
     * Pixel height of the tallest bar; onMeasure reserves 60 px more below it for the labels.
     */
    int fullHeight = 400;

    private int plotHeight;
    private int plotWidth;
    private Paint paint;

    public HistogramView(Context context) {
        super(context);
        initialize();
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        int color = ContextCompat.getColor(getContext(), R.color.btn_text_celestron);
        paint.setColor(color);
        paint.setStrokeWidth(1);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until updateData supplies a non-empty array.
        if (data == null || data.length == 0)
            return;

        // Find max value.
        int maxValue = -1;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > maxValue)
                maxValue = data[i];
        }

        // Each bin's x spreads the bins evenly across plotWidth, centred in the view. For example,
        // with width 1000, plotWidth 900 and 256 bins, bin 128 lands at 50 + 450 = 500. A bin
        // equal to maxValue draws a line fullHeight tall, ending at the baseline.
        for (int i = 0; i < data.length; i++) {
            int xPos = (getWidth() - plotWidth) / 2 + (int)(1f * i / data.length * plotWidth);
            int yPos = (int)(fullHeight * 1f * data[i] / maxValue);
            canvas.drawLine(xPos, fullHeight - yPos, xPos, fullHeight, paint);
        }

        // Labels mark every 51st bin, for example 0, 51, 102, 153, 204 and 255 for 256 bins. Each
        // label is centred on its bar, 40 px below the baseline.
        for (int i = 0; i < data.length; i += 51) {
            int xPos = (getWidth() - plotWidth) / 2 + (int)(1f * i / data.length * plotWidth);
            int yPos = fullHeight + 40;
            canvas.drawText(i + "", xPos, yPos, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed on every resize, so onDraw always centres the bars in the current width.
        plotWidth = (int)(getWidth() * 0.9f);
        plotHeight = (int)(getHeight() * 0.9f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);

        // Asks for the bar area plus 60 px of label room and padding, although the parent's spec
        // may still override this height.
        int minh = fullHeight + 60 + getPaddingBottom() + getPaddingTop();
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(w, h);
    }

    public void updateData(int [] data) {
        this.data = data;
        requestLayout();
        invalidate();
    }
}
