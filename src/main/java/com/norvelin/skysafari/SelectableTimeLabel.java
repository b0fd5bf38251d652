/*
 * Draws a date-time string and underlines the selected field (year, month, day, hour, minute or
 * second), and lets a tap choose the field. onDraw measures each character, splits the text into
 * at most nine runs separated by spaces, commas, colons and slashes, and stores each field's
 * x-range in fields. onTouchEvent reads those ranges, so taps only resolve after a draw. Units are
 * numbered 0 for years up to 5 for seconds, and a tap reports the new unit to the activity through
 * timeFlowUnitsChanged.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SelectableTimeLabel extends TextView implements Constants {

	private boolean drawUnderline = true;

	/**
	 * Index of the underlined field: 0 years, 1 months, 2 days, 3 hours, 4 minutes, 5 seconds.
	 */
	private int selectedTimeUnit;
	/**
	 * Left and right x positions of each field in view pixels, refreshed on every draw and read by
	 * onTouchEvent.
	 */
	private float yearsStart, yearsEnd;
	private float monthsStart, monthsEnd;
	private float daysStart, daysEnd;
	private float hoursStart, hoursEnd;
	private float minutesStart, minutesEnd;
	private float secondsStart, secondsEnd;

	public SelectableTimeLabel(Context context) {
		super(context);
		init();
	}

    public SelectableTimeLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableTimeLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        float scaleFactor = SkySafariActivity.currentInstance.chartView.getScaleFactor();

		String dateStr = getText().toString();

		Paint textPaint = this.getPaint();
		float[] charWidths = new float[dateStr.length()];
		float currentLocationX;
		float[] segmentsStartPositionX = new float[9];
		float[] segmentsEndPositionX = new float[9];
		boolean insideNumber = false;
		int currentSegment = 0;

		textPaint.getTextWidths(dateStr, charWidths);

		// Positions start after the left padding, so they share coordinates with MotionEvent.getX.
		currentLocationX = getPaddingLeft();

		// split the text into segments separated by spaces, commas, colons and slashes
		for (int x = 0; x < dateStr.length() && currentSegment < 9; x++) {

			char thisChar = dateStr.charAt(x);

			// A separator closes any open run and records its end; consecutive separators such as
			// ", " produce no empty segment.
			if (thisChar == ' ' || thisChar == ',' || thisChar == ':' || thisChar == '/') {

				if (insideNumber) {
					segmentsEndPositionX[currentSegment] = currentLocationX;
					insideNumber = false;
					currentSegment++;
				}

			} else {
				if (insideNumber == false) {
					segmentsStartPositionX[currentSegment] = currentLocationX;
					insideNumber = true;
				}
			}

			currentLocationX += charWidths[x];
		}

		// Closes the last run when the text ends without a separator.
		if (insideNumber) {

			segmentsEndPositionX[currentSegment] = currentLocationX;
			insideNumber = false;
			currentSegment++;
		}

		// Example: "Mon 03/15/2024 10:30:00" gives seven runs (weekday, month, day, year, hour,
		// minute, second), so hours come from run 4; when nine runs are found, the time fields
		// come from runs 5 to 7 instead.
		boolean sevenFields = (currentSegment == 9);

		// Only the listed format strings set the date ranges, and run 0 (the weekday) is never
		// used. With any other format the date ranges keep their values from the previous draw.
		String dateFormat = SkyChart.getLocalDateFormat();
		
		if (dateFormat.equals("%a %b %d, %Y BC") ||
			dateFormat.equals("%a %m/%d/%Y BC")) {
			yearsStart = segmentsStartPositionX[3];
			yearsEnd = segmentsEndPositionX[3];
			monthsStart = segmentsStartPositionX[1];
			monthsEnd = segmentsEndPositionX[1];
			daysStart = segmentsStartPositionX[2];
			daysEnd = segmentsEndPositionX[2];
		}

		else if (dateFormat.equals("%a %d/%m/%Y BC")) {
			
			daysStart = segmentsStartPositionX[1];
			daysEnd = segmentsEndPositionX[1];
			monthsStart = segmentsStartPositionX[2];
			monthsEnd = segmentsEndPositionX[2];
			yearsStart = segmentsStartPositionX[3];
			yearsEnd = segmentsEndPositionX[3];
		}
		
		else if (dateFormat.equals("%a %Y/%m/%d BC") ||
				 dateFormat.equals("%a %Y, %b %d BC")) {
			
			yearsStart = segmentsStartPositionX[1];
			yearsEnd = segmentsEndPositionX[1];
			monthsStart = segmentsStartPositionX[2];
			monthsEnd = segmentsEndPositionX[2];
			daysStart = segmentsStartPositionX[3];
			daysEnd = segmentsEndPositionX[3];
		}
		
		
		else if (dateFormat.equals("%a %Y/%d/%m BC")) {

			yearsStart = segmentsStartPositionX[1];
			yearsEnd = segmentsEndPositionX[1];
			daysStart = segmentsStartPositionX[2];
			daysEnd = segmentsEndPositionX[2];
			monthsStart = segmentsStartPositionX[3];
			monthsEnd = segmentsEndPositionX[3];
		}

		if (sevenFields) {

			hoursStart = segmentsStartPositionX[5];
			hoursEnd = segmentsEndPositionX[5];
			minutesStart = segmentsStartPositionX[6];
			minutesEnd = segmentsEndPositionX[6];
			secondsStart = segmentsStartPositionX[7];
			secondsEnd = segmentsEndPositionX[7];
		}
		else {

			hoursStart = segmentsStartPositionX[4];
			hoursEnd = segmentsEndPositionX[4];
			minutesStart = segmentsStartPositionX[5];
			minutesEnd = segmentsEndPositionX[5];
			secondsStart = segmentsStartPositionX[6];
			secondsEnd = segmentsEndPositionX[6];
		}

		if (drawUnderline) {
			float lineStart = -1.0f;
			float lineEnd = -1.0f;
			
			if (selectedTimeUnit == 5) {

				lineStart = secondsStart;
				lineEnd = secondsEnd;
			}
			
			else if (selectedTimeUnit == 4) {
				
				lineStart = minutesStart;
				lineEnd = minutesEnd;
			}
			
			else if (selectedTimeUnit == 3) {

				lineStart = hoursStart;
				lineEnd = hoursEnd;
				
			}else if (selectedTimeUnit == 2) {
				
				lineStart = daysStart;
				lineEnd = daysEnd;
			}
			
			else if (selectedTimeUnit == 1) {
				
				lineStart = monthsStart;
				lineEnd = monthsEnd;
			}
			
			else if (selectedTimeUnit == 0) {

				lineStart = yearsStart;
				lineEnd = yearsEnd;
				
			}


			Paint linePaint = new Paint();
			// The bar is 2 units tall times the chart scale factor and sits 1 unit above the
			// bottom edge; e.g. with scale 2 and height 60 it spans y 54 to 58.
			float lineHeight = 2.0f * scaleFactor;
			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setColor(CommonActivity.getTintColor());
			canvas.drawRect(lineStart, getHeight() - lineHeight - 1.0f * scaleFactor, lineEnd,
					getHeight() - 1.0f * scaleFactor, linePaint);

		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	super.onTouchEvent(event);
    	
    	// Only the first pointer's down event picks a field, and the first range containing x
    	// wins. A tap between fields leaves the selection unchanged but still redraws and notifies
    	// the activity.
    	if ( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

			float touchXPos = event.getX(0);

			if (touchXPos >= yearsStart && touchXPos <= yearsEnd) {

				selectedTimeUnit = 0;
			} else if (touchXPos >= monthsStart && touchXPos <= monthsEnd) {
				
				selectedTimeUnit = 1;
			} else if (touchXPos >= daysStart && touchXPos <= daysEnd) {
				
				selectedTimeUnit = 2;
			} else if (touchXPos >= hoursStart && touchXPos <= hoursEnd) {
				
				selectedTimeUnit = 3;
			} else if (touchXPos >= minutesStart && touchXPos <= minutesEnd) {
				
				selectedTimeUnit = 4;
			} else if (touchXPos >= monthsStart && touchXPos <= monthsEnd) {
				
				selectedTimeUnit = 1;
			} else if (touchXPos >= secondsStart && touchXPos <= secondsEnd) {
				
				selectedTimeUnit = 5;
			}
			
			invalidate();
			SkySafariActivity.currentInstance.timeFlowUnitsChanged(selectedTimeUnit);
        }
    	// Always returns true so the view keeps receiving the rest of the gesture.
    	return true;
    	
    }
    
    public void setDrawUnderline(boolean bool) {

    	drawUnderline = bool;
    	invalidate();
    }
    
	/**
	 * Unlike setDrawUnderline, this does not call invalidate, so the underline moves at the next
	 * redraw.
	 */
	public void setSelectedTimeUnit(int timeUnit) {
		this.selectedTimeUnit = timeUnit;
	}
    
	private void init() {
	}
}
