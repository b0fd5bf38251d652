/*
 * Builds a panel with a digit keypad and a list of time flow units, attached above the time flow
 * view. Keypad taps go to the activity one character at a time. A unit tap passes the mapped time
 * flow index to the activity, then redraws the list so the highlight follows the new setting. Two
 * parallel static tables map each list row to a label and to a time flow index; edition flags
 * choose either fourteen or six rows. showTimeFlowUnitsView must run before hide, dismiss or
 * getTimeFlowUnitsView have a view to work on.
 */
package com.norvelin.skysafari;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Controller for the time flow units view
 * 
 */
public class TimeFlowUnitsController implements View.OnClickListener, AdapterView.OnItemClickListener, Constants
{
	/**
	 * Row labels in display order. Each entry must line up with the same row in unitIndexes.
	 */
	private static int unitLabels[];
	static {
		if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO
				|| CommonActivity.STARRY_NIGHT_EDU || CommonActivity.STELLA_ACCESS || CommonActivity.STAR_SEEK)
		{
			unitLabels = new int[] { R.string.generic_seconds, R.string.generic_minutes, R.string.generic_hours,
					R.string.generic_days, R.string.generic_months, R.string.generic_years,
					R.string.generic_siderealdays, R.string.generic_siderealmonths, R.string.generic_synodicmonths, R.string.generic_lunaryyears,
					R.string.generic_julianyears, R.string.generic_siderealyears, R.string.generic_saros, R.string.generic_xrealtime };
		} // if
		else
		{
			unitLabels = new int[] { R.string.generic_seconds, R.string.generic_minutes, R.string.generic_hours,
					R.string.generic_days, R.string.generic_months, R.string.generic_years };
		} // else
	} // static

	private static int unitIndexes[];
	static {
		if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO
				|| CommonActivity.STARRY_NIGHT_EDU || CommonActivity.STELLA_ACCESS || CommonActivity.STAR_SEEK)
		{
			// Row i selects time flow index unitIndexes[i]. For example, row 0 (seconds) maps to
			// 5, row 5 (years) maps to 0, and the last extended row maps to 100. Both tables are
			// built under the same condition, so their lengths always match.
			unitIndexes = new int[] { 5, 4, 3, 2, 1, 0, 6, 7, 8, 9, 10, 11, 12, 100 };
		}
		else
		{
			unitIndexes = new int[] { 5, 4, 3, 2, 1, 0 };
		}
	}

	private SkySafariActivity skySafari;

	private Settings settings;

	private View timeFlowUnitsView;

	private ListView unitsList;

	private UnitsListAdapter listAdapter;

	/**
	 * The list's highlight colour, recomputed each time the panel is shown.
	 */
	private int selectedTintColor;
	
	private class UnitsListAdapter extends BaseAdapter
	{
		public boolean areAllItemsEnabled()
		{
			return true;
		} // areAllItemsEnabled

		public int getCount()
		{
			return unitLabels.length;
		} // getCount

		public Object getItem(int position)
		{
			return null;
		} // getItem

		public long getItemId(int position)
		{
			return position;
		} // getItemId

		public int getItemViewType(int position)
		{
			// Returns -1, which is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle
			// these rows. getView inflates a fresh row every time and ignores convertView.
			return -1;
		} // getItemViewType

		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView itemView;

			itemView = (TextView)SkySafariActivity.currentInstance.getLayoutInflater().inflate(R.layout.simple_list_item, null, false);
			itemView.setText(MyApplication.retrieveString(unitLabels[position]));
			// The selected row is worked out from the current setting on every call, so redrawing
			// the rows is enough to move the highlight.
			if (position == rowForTimeFlowIndex(settings.getTimeFlowIndex()))
			{
				itemView.setBackgroundColor(selectedTintColor);
				itemView.setTextColor(Color.BLACK);
			} // if
			else Utility.colorize(itemView, true, true);

			return itemView;
		} // getView

		public boolean hasStableIds()
		{
			return false;
		} // hasStableIds

		public boolean isEmpty()
		{
			return unitLabels.length == 0;
		} // isEmpty

		public boolean isEnabled(int position)
		{
			return true;
		} // isEnabled

		/**
		 * Observer registration does nothing, so notifyDataSetChanged reaches no listener.
		 */
		public void registerDataSetObserver(DataSetObserver observer)
		{
		} // registerDataSetObserver

		public void unregisterDataSetObserver(DataSetObserver observer)
		{
		} // unregisterDataSetObserver

		public int getViewTypeCount()
		{
			return 1;
		} // getViewTypeCount
	} // class UnitsListAdapter

	/**
	 * Linear search of unitIndexes. Returns the first matching row, or -1 when the index is not in
	 * the table.
	 */
	public static int rowForTimeFlowIndex(int index)
	{
		int i;

		for (i=0; i<unitIndexes.length; i++)
			if (unitIndexes[i] == index) return i;
		
		return -1;
	} // rowForTimeFlowIndex
	
	/** Return the unit label for a given time flow unit index. */
	public static String unitLabelForTimeFlowIndex(int index)
	{
		int row;
		
		row = rowForTimeFlowIndex(index);
		
		// index must be one of the unitIndexes values. Otherwise row is -1 and the array access
		// throws ArrayIndexOutOfBoundsException.
		return MyApplication.retrieveString(unitLabels[row]);
	} // unitLabelForTimeFlowIndex
	
	public TimeFlowUnitsController(SkySafariActivity skySafari)
	{
		this.skySafari = skySafari;
		settings = skySafari.settings;
	} // TimeFlowUnitsController

	private void dismissTimeFlowUnitsView()
	{
		// In these editions the panel is left as is, and the keypad is hidden anyway.
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) return; // nothing to dismiss

		timeFlowUnitsView.setVisibility(View.GONE);
	}

	public View getTimeFlowUnitsView()
	{
		return timeFlowUnitsView;
	} // getTimeFlowUnitsView

	private void handleDismiss()
	{
		String str;
		float f;

		str = skySafari.getTimeFlowMultiplierStr();

		// An empty or "0" multiplier becomes "1". For example, "" gives 1.0 and "2.5" gives 2.5.
		// Float.valueOf throws NumberFormatException on text it can't parse.
		if (str.length() == 0 || str.equals("0")) str = "1";

		f = Float.valueOf(str);

		settings.setTimeFlowMultiplier(f);
	} // handleDismiss

	public void hideTimeFlowUnitsView()
	{
		timeFlowUnitsView.setVisibility(View.GONE);
	} // hideTimeFlowUnitsView

	public void onClick(View view)
	{
		String str;
		char c;

		str = (String)view.getTag();
		
		// Button tags carry their character. The tag "delete" becomes a backspace, and any other
		// tag sends its first character, so the tag "7" sends '7'.
		if (str.equals("delete")) c = '\b';
		else c = str.charAt(0);

		skySafari.timeFlowCharacterPressed(c);
	} // onClick

	public void onDismiss(DialogInterface dialog)
	{
		handleDismiss();
	} // onDismiss

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		skySafari.timeFlowUnitsChanged(unitIndexes[position]);
		// Because the adapter ignores observers, invalidateViews is the step that makes the rows
		// redraw with the new highlight.
		listAdapter.notifyDataSetChanged();
		unitsList.invalidateViews();
	} // onItemClick

	public void showTimeFlowUnitsView(ViewGroup parentView)
	{
		RelativeLayout.LayoutParams layoutParams;
		float hsb[];
		int color;

		selectedTintColor = CommonActivity.getTintColor();
		hsb = new float[3];
		Color.colorToHSV(selectedTintColor, hsb);
		// Scales the HSV value to 70% to darken the tint; a value of 1.0 becomes 0.7, while hue
		// and saturation stay the same.
		hsb[2] *= 0.70f;
		selectedTintColor = Color.HSVToColor(hsb);
		
		timeFlowUnitsView = skySafari.getLayoutInflater().inflate(R.layout.time_flow_units, null, false);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_1Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_2Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_3Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_4Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_5Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_6Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_7Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_8Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_9Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_DotButton).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_0Button).setOnClickListener(this);
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_DelButton).setOnClickListener(this);

		color = SkySafariActivity.getTintColor();
		// An alpha of 178 out of 255 makes the separator about 70% opaque in the tint colour.
		color = Color.argb(178, Color.red(color), Color.green(color), Color.blue(color));
		timeFlowUnitsView.findViewById(R.id.timeFlowUnits_separator).setBackgroundColor(color);
		unitsList = (ListView)timeFlowUnitsView.findViewById(R.id.timeFlowUnits_unitsList);
		unitsList.setOnItemClickListener(this);
		listAdapter = new UnitsListAdapter();
		unitsList.setAdapter(listAdapter);
		Utility.removeOverscroll(unitsList);

		Utility.colorize(timeFlowUnitsView, true, true);
		
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL)
		{
			// These editions use a fixed height of 250 scaled by the chart's scale factor, and
			// hide the keypad.
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)(SkySafariActivity.currentInstance.chartView.getScaleFactor() * 250.0f));
			timeFlowUnitsView.findViewById(R.id.timeFlowUnits_keyPadView).setVisibility(View.GONE);
		} // if
		else layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Placed directly above the time flow view and centred horizontally, which requires the
		// parent to be a RelativeLayout containing that view.
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.timeFlowView);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parentView.addView(timeFlowUnitsView, layoutParams);
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) timeFlowUnitsView.findViewById(R.id.timeFlowUnits_keyPadView).setVisibility(View.GONE);
	} // showTimeFlowUnitsView
} // class TimeFlowUnitsController
