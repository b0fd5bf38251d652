/*
 * A FrameLayout that paints its own background and consumes every touch that reaches it. It fills
 * its area with backgroundColor. When drawFrame is set, it also leaves a strip along the bottom,
 * outlines the rest in light gray, and draws a downward-pointing triangle in that strip, centered
 * at triangleCenter. In night vision the paint is multiplied by a red filter.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FragmentLayout extends FrameLayout
{
	public int backgroundColor;
	public boolean drawFrame;
	
	private PorterDuffColorFilter colorFilter;

	public int triangleCenter;
	
	/**
	 * p0 and p2 form the base along originY, and p1 is the apex at the horizontal midpoint, height
	 * away. For example, origin (100,50), width 17, height 10 and pointDown give a base from x 100
	 * to 117 and an apex at (108,60).
	 */
	private void drawTriangle(int originX, int originY, int width, int height, boolean pointDown, Paint paint, Canvas canvas)
	{
		Point p0 = new Point(originX, originY);
		Point p1 = new Point(originX + width / 2, pointDown ? originY + height : originY - height);
		Point p2 = new Point(originX + width, originY);

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(p0.x, p0.y);
		path.lineTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.close();
		
		canvas.drawPath(path, paint);
	}

	
	private void init()
	{
		backgroundColor = Color.BLACK;
		
		// Night vision is checked only here, at construction, so the filter is fixed for the life
		// of the view.
		if (SkySafariActivity.isNightVision())
			colorFilter = new PorterDuffColorFilter(0xffaa0000, PorterDuff.Mode.MULTIPLY);
		
		drawFrame = true;
		// ViewGroups skip onDraw by default, so this flag is needed for the custom painting to
		// run.
		setWillNotDraw(false);
		invalidate();
	}
	
	public FragmentLayout(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
        init();
    }
	
	public FragmentLayout(Context context) 
	{
        super(context);
        init();
    }

	
	public FragmentLayout(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        init();
    }
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		int triangleHeight = 0;
		if (drawFrame)
		{
			// The triangle height is the bottom padding minus one. With 11 px padding, the height
			// is 10 and the width is (int)16.0 = 16. That is even, so it becomes 17 and the apex
			// lands on triangleCenter exactly, since 17/2 = 8.
			triangleHeight = (int)getResources().getDimension(R.dimen.fragment_padding_bottom) - 1;
		}
		RectF rect = new RectF(0, 0, getWidth(), getHeight() - triangleHeight);
		Paint paint = new Paint();
		if (colorFilter != null)
			paint.setColorFilter(colorFilter);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		
		canvas.drawRect(rect, paint);
				
		// The outline rectangle is one pixel smaller on the right and bottom so the stroke stays
		// inside the filled area.
		rect.set(0, 0, getWidth() - 1, getHeight() - triangleHeight - 1);
		if (drawFrame)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffCCCCCC);
			canvas.drawRect(rect, paint);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			int triangleWidth = (int)((double)triangleHeight * 1.6);
			if (triangleWidth % 2 == 0)
				triangleWidth += 1;
			drawTriangle(triangleCenter - triangleWidth / 2, getHeight() - triangleHeight, triangleWidth, triangleHeight, true, paint, canvas);
		}
	}


	/**
	 * Returning true in every case consumes all touches, so views behind this layout never receive
	 * them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		return true;
	}
}
