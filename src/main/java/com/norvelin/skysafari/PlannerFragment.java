/*
 * Builds the planner's object search screen from category checkboxes, min/max range rows, a
 * catalog field, a constellation spinner and an optional time window. onCreateView wires the
 * widgets and computes the starting window; button clicks and the Enter key lead to doSearch,
 * which runs _doSearch on a worker thread. _doSearch turns every field into a SkyDatabase filter,
 * runs one find per checked category into a shared ID array, sorts the hits and posts a result
 * list fragment back on the UI thread. The time window lives in beginJD, endJD and dateJD, edited
 * through picker dialogs whose changes always pass through rectifyTimes and then
 * updateTimeSearchBtns.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * The fragment is itself the listener for clicks, editor actions and both pickers, so each handler
 * tells its sources apart by comparing the view or by the doingStartTime flag.
 */
public class PlannerFragment extends CustomTitleFragment 
implements Constants, View.OnClickListener, TextView.OnEditorActionListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener
{
	/**
	 * Each range view is an included row holding a label (searchRangeRow_mainText) and min and max
	 * edit fields (searchRangeRow_minTF, searchRangeRow_maxTF), read and written only through the
	 * get/set helpers near the end of the class.
	 */
	private View magRangeView, sizeRangeView, raRangeView, decRangeView, altRangeView, 
	azmRangeView, distRangeView, sepRangeView;
	
	private CheckBox starsCB;
	private CheckBox doubleStarsCB;
	private CheckBox variableStarsCB;
	private CheckBox openClustersCB;
	private CheckBox globularClustersCB;
	private CheckBox brightNebulaeCB;
	private CheckBox darkNebulaeCB;
	private CheckBox planetaryNebulaeCB;
	private CheckBox galaxiesCB;
	private CheckBox quasarsCB;
	private CheckBox planetsCB;
	private CheckBox moonsCB;
	private CheckBox asteroidsCB;
	private CheckBox cometsCB;
	private CheckBox satellitesCB;

	private EditText catalogET;
	
	private CheckBox specificTimeCB;
	private Button specificDateBtn;
	private Button specificTimeBeginBtn;
	private Button specificTimeEndBtn;

	private Spinner constellationSpinner;

	private Button resetSearchBtn;
	private Button selectAllBtn;
	private Button selectNoneBtn;
	private Button doSearchBtn;

	/**
	 * One entry per category checkbox; _doSearch walks this list in order, so the list order is
	 * also the order in which hits are appended before sorting.
	 */
	private ArrayList<CategoryInfo> categories;

	private Settings settings;
	
	/**
	 * These point at the widgets of the most recently opened picker dialog, including the hidden
	 * one; onTimeChanged reads datePicker and onDateChanged reads timePicker, so both must come
	 * from the same dialog.
	 */
	private TimePicker timePicker;
	private DatePicker datePicker;
	
	/**
	 * Julian dates of the search window; rectifyTimes keeps beginJD and endJD on dateJD's calendar
	 * day, with endJD moved one day later when it would fall before beginJD.
	 */
	private double beginJD;
	private double endJD;
	private double dateJD;
	/**
	 * Set when a time dialog opens, it tells onTimeChanged whether to overwrite beginJD or endJD.
	 */
	private boolean doingStartTime;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// helpFilename and mainView belong to the parent fragment class.
		helpFilename = "Planner Help.html";
		mainView = inflater.inflate(R.layout.planner, container,false);
		installCustomTitle(getString(R.string.plannerfrag_title));
		
		starsCB = (CheckBox)mainView.findViewById(R.id.planner_starsCB);
		doubleStarsCB = (CheckBox)mainView.findViewById(R.id.planner_doubleStarsCB);
		variableStarsCB = (CheckBox)mainView.findViewById(R.id.planner_variableStarsCB);
		openClustersCB = (CheckBox)mainView.findViewById(R.id.planner_openClustersCB);
		globularClustersCB = (CheckBox)mainView.findViewById(R.id.planner_globularClustersCB);
		brightNebulaeCB = (CheckBox)mainView.findViewById(R.id.planner_brightNebulaeCB);
		darkNebulaeCB = (CheckBox)mainView.findViewById(R.id.planner_darkNebulaeCB);
		planetaryNebulaeCB = (CheckBox)mainView.findViewById(R.id.planner_planetaryNebulaeCB);
		galaxiesCB = (CheckBox)mainView.findViewById(R.id.planner_galaxiesCB);
		quasarsCB = (CheckBox)mainView.findViewById(R.id.planner_quasarsCB);
		planetsCB = (CheckBox)mainView.findViewById(R.id.planner_planetsCB);
		moonsCB = (CheckBox)mainView.findViewById(R.id.planner_moonsCB);
		asteroidsCB = (CheckBox)mainView.findViewById(R.id.planner_asteroidsCB);
		cometsCB = (CheckBox)mainView.findViewById(R.id.planner_cometsCB);
		satellitesCB = (CheckBox)mainView.findViewById(R.id.planner_satellitesCB);
		
		catalogET = (EditText)mainView.findViewById(R.id.planner_catalogET);
		
		specificTimeCB = (CheckBox)mainView.findViewById(R.id.planner_specificTimeCB);
		specificDateBtn = (Button)mainView.findViewById(R.id.planner_dateBtn);
		specificTimeBeginBtn = (Button)mainView.findViewById(R.id.planner_beginTimeBtn);
		specificTimeEndBtn = (Button)mainView.findViewById(R.id.planner_endTimeBtn);

		// Capacity 100 is only a starting size; fifteen categories are added below.
		categories = new ArrayList<CategoryInfo>(100);
		// The last two arguments form an inclusive type range passed to setTypeFilter, so a
		// category like stars covers every SkyObject type code from TYPE_SINGLE_STAR to
		// TYPE_NON_STAR, while a pair such as TYPE_OPEN_CLUSTER twice selects just one type.
		categories.add(new CategoryInfo(getString(R.string.generic_stars),starsCB,SkyObject.TYPE_SINGLE_STAR,SkyObject.TYPE_NON_STAR));
		categories.add(new CategoryInfo(getString(R.string.generic_doubleStars),doubleStarsCB,SkyObject.TYPE_DOUBLE_STAR,SkyObject.TYPE_BIN_VAR_STAR));
		categories.add(new CategoryInfo(getString(R.string.generic_variableStars),variableStarsCB,SkyObject.TYPE_DBL_VAR_STAR,SkyObject.TYPE_VARIABLE_STAR));
		categories.add(new CategoryInfo(getString(R.string.generic_openClusters),openClustersCB,SkyObject.TYPE_OPEN_CLUSTER,SkyObject.TYPE_OPEN_CLUSTER));
		categories.add(new CategoryInfo(getString(R.string.generic_globularClusters),globularClustersCB,SkyObject.TYPE_GLOBULAR_CLUSTER,SkyObject.TYPE_GLOBULAR_CLUSTER));
		categories.add(new CategoryInfo(getString(R.string.generic_brightNebulae),brightNebulaeCB,SkyObject.TYPE_BRIGHT_NEBULA,SkyObject.TYPE_BRIGHT_NEBULA));
		categories.add(new CategoryInfo(getString(R.string.generic_darkNebulae),darkNebulaeCB,SkyObject.TYPE_DARK_NEBULA,SkyObject.TYPE_DARK_NEBULA));
		categories.add(new CategoryInfo(getString(R.string.generic_planetaryNebulae),planetaryNebulaeCB,SkyObject.TYPE_PLANETARY_NEBULA,SkyObject.TYPE_PLANETARY_NEBULA));
		categories.add(new CategoryInfo(getString(R.string.generic_galaxies),galaxiesCB,SkyObject.TYPE_GALAXY,SkyObject.TYPE_IRREGULAR_GALAXY));
		categories.add(new CategoryInfo(getString(R.string.generic_quasars),quasarsCB,SkyObject.TYPE_QUASAR,SkyObject.TYPE_QUASAR));
		categories.add(new CategoryInfo(getString(R.string.generic_planets),planetsCB,SkyObject.TYPE_PLANET,SkyObject.TYPE_PLANET));
		categories.add(new CategoryInfo(getString(R.string.generic_moons),moonsCB,SkyObject.TYPE_MOON,SkyObject.TYPE_MOON));
		categories.add(new CategoryInfo(getString(R.string.generic_asteroids),asteroidsCB,SkyObject.TYPE_ASTEROID,SkyObject.TYPE_ASTEROID));
		categories.add(new CategoryInfo(getString(R.string.generic_comets),cometsCB,SkyObject.TYPE_COMET,SkyObject.TYPE_COMET));
		categories.add(new CategoryInfo(getString(R.string.generic_satellites),satellitesCB,SkyObject.TYPE_SATELLITE,SkyObject.TYPE_SATELLITE));

		magRangeView = mainView.findViewById(R.id.planner_magRange);
		sizeRangeView   = mainView.findViewById(R.id.planner_sizeRange);
		raRangeView   = mainView.findViewById(R.id.planner_raRange);
		decRangeView   = mainView.findViewById(R.id.planner_decRange);
		altRangeView  = mainView.findViewById(R.id.planner_altRange);
		azmRangeView  = mainView.findViewById(R.id.planner_azmRange);
		distRangeView  = mainView.findViewById(R.id.planner_distRange);
		sepRangeView  = mainView.findViewById(R.id.planner_sepRange);

		((TextView)magRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_magnitude);
		((TextView)sizeRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_sizearc);
		((TextView)raRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_aschours);
		((TextView)decRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_decldegree);
		((TextView)altRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_altdegree);
		((TextView)azmRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_azimdegree);
		((TextView)distRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_distlightyears);
		((TextView)sepRangeView.findViewById(R.id.searchRangeRow_mainText)).setText(R.string.plannerfrag_separcsec);
		
		// Both the min and max field of every row get this fragment as editor listener, so Enter
		// in any range field starts a search.
		setOnEditorActionListener(magRangeView);
		setOnEditorActionListener(sizeRangeView);
		setOnEditorActionListener(raRangeView);
		setOnEditorActionListener(decRangeView);
		setOnEditorActionListener(altRangeView);
		setOnEditorActionListener(azmRangeView);
		setOnEditorActionListener(distRangeView);
		setOnEditorActionListener(sepRangeView);

		doSearchBtn = (Button) mainView.findViewById(R.id.planner_doSearchBtn);
		resetSearchBtn = (Button) mainView.findViewById(R.id.planner_resetSearchBtn);
		selectAllBtn = (Button) mainView.findViewById(R.id.planner_selectAllBtn);
		selectNoneBtn = (Button) mainView.findViewById(R.id.planner_selectNoneBtn);

		doSearchBtn.setOnClickListener(this);
		resetSearchBtn.setOnClickListener(this);
		selectAllBtn.setOnClickListener(this);
		selectNoneBtn.setOnClickListener(this);

		specificTimeCB.setOnClickListener(this);
		specificDateBtn.setOnClickListener(this);
		specificTimeBeginBtn.setOnClickListener(this);
		specificTimeEndBtn.setOnClickListener(this);
		
		catalogET.setOnEditorActionListener(this);
		
		// initialize times
		double oldJD = SkyChart.getJulianDate();
		// beginJD comes from getRiseSetTime with second argument 1 at the chart's current date;
		// the chart date is then moved forward one day so endJD, computed with -1, refers to the
		// following day, and the original date is put back so the sky chart is not left shifted.
		beginJD = Utility.getRiseSetTime(0,(short)1,-1080.0);
		SkyChart.setJulianDate(oldJD + 1);
		endJD = Utility.getRiseSetTime(0,(short)-1,-1080.0);
		SkyChart.setJulianDate(oldJD);
		// The date button starts on the same day as the window's beginning.
		dateJD = beginJD;
		updateTimeSearchBtns();
	
		constellationSpinner = (Spinner)mainView.findViewById(R.id.planner_constellationSpinner);

		// setPopupBackgroundDrawable is looked up by reflection, so on platform levels that lack
		// it the exception is caught and only logged, and the spinner keeps its default popup.
		if (SkySafariActivity.isNightVision())
		{
		       try {
		           Method method = Spinner.class.getMethod("setPopupBackgroundDrawable", Drawable.class);
		           method.invoke(constellationSpinner, new ColorDrawable(0xffff0000));
		       }
		       catch (Exception e) {
		           Log.d("PlannerFragment","couldn't invoke setPopupBackgroundDrawable");
		       }
		}
		
		// build array of constellation names
		ArrayList<String> arrayList = new ArrayList<String>(100); 
		// add special entry for all constellations
		
		arrayList.add(getString(R.string.plannerfrag_allconst));
		// Position 0 holds the all-constellations entry, so constellation index i sits at spinner
		// position i + 1; _doSearch passes the raw position to setConstellationFilter.
		for (int i = 0; i < 88; i++)
			arrayList.add(SkyDatabase.getConstellationName(i));
		
		// Night vision uses the red row layout so the list matches the red screen.
		int resID = SkySafariActivity.isNightVision()?R.layout.spinner_row_red:R.layout.spinner_row; 
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), resID, arrayList);
		constellationSpinner.setAdapter(arrayAdapter);
		
		Utility.colorize(mainView, true, false);
		return mainView;
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	public void onResume()
	{
		super.onResume();

		// The settings reference is taken again on every resume from the activity's current
		// instance.
		settings = SkySafariActivity.currentInstance.settings;
	}	

	/**
	 * Only a key-down Enter event with a non-null KeyEvent starts a search and is consumed;
	 * soft-keyboard actions that arrive with a null event return false and get the default
	 * handling.
	 */
	public boolean onEditorAction(TextView view, int actionId, KeyEvent ev)
	{
		if (ev != null)
		{
			if (ev.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					Utility.hideKeyboard(this);
					doSearch();
					return true;
				}
				else
					return false;
			}
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * specificTimeCB only toggles the enabled state of the three time buttons; the checkbox's own
	 * checked state is read later by _doSearch.
	 */
	public void onClick(View self)
	{
		if (self == doSearchBtn)
			doSearch();
		
		else if (self == resetSearchBtn)
			resetSearch();

		else if (self == selectAllBtn)
			setAllCheckBoxes(true);
		else if (self == selectNoneBtn)
			setAllCheckBoxes(false);

		else if (self == specificTimeCB)
			enableTimeSearchBtns();
		else if (self == specificDateBtn)
			setSearchDate();
		else if (self == specificTimeBeginBtn || self == specificTimeEndBtn)
			setSearchTimeBeginEnd(self);
	}
	
	/**
	 * Opens the shared date/time dialog with the time picker and now button hidden, primed with
	 * dateJD; DatePicker months are 0-based, hence month - 1, and date changes arrive in
	 * onDateChanged.
	 */
	private void setSearchDate()
	{
		Dialog dialog = new Dialog(getActivity(),R.style.PickerDialog);
		dialog.setContentView(R.layout.date_time_dialog);
		timePicker = (TimePicker)dialog.findViewById(R.id.timeDatePicker_timePicker);
		datePicker = (DatePicker)dialog.findViewById(R.id.timeDatePicker_datePicker);
		
		Button nowBtn = (Button)dialog.findViewById(R.id.timeDatePicker_nowBtn);
		
		timePicker.setVisibility(View.GONE);
		nowBtn.setVisibility(View.GONE);
		
		DateTime dt = Utility.convertJDToDateTime(dateJD);
		dialog.setTitle(R.string.plannerfrag_pickStartingDate);
		datePicker.init(dt.year,dt.month-1,(int)dt.day,this);
		
		dialog.show();
		
		// The static colorize flag is set only around colorizeDialog and cleared right after, so
		// later colorize calls still recolor edit text.
		Utility.dontColorizeEditText = true;
		Utility.colorizeDialog(dialog);
		Utility.dontColorizeEditText = false;
		
		// Focus goes to the dialog container so no picker edit field starts with a cursor.
		dialog.findViewById(R.id.timeDatePicker).requestFocus(); // don't put cursor in edit field

	}
	
	/**
	 * Opens the same dialog with the date picker hidden, primed with the begin or end time
	 * depending on which button was pressed.
	 */
	private void setSearchTimeBeginEnd(View self)
	{
		// hide the date picker, only show the time picker
		Dialog dialog = new Dialog(getActivity(),R.style.PickerDialog);
		dialog.setContentView(R.layout.date_time_dialog);
		timePicker = (TimePicker)dialog.findViewById(R.id.timeDatePicker_timePicker);
		datePicker = (DatePicker)dialog.findViewById(R.id.timeDatePicker_datePicker);
		Button nowBtn = (Button)dialog.findViewById(R.id.timeDatePicker_nowBtn);
		
		datePicker.setVisibility(View.GONE);
		nowBtn.setVisibility(View.GONE);
		
		// The chart's Julian date is set to the chosen instant while it is converted to a DateTime
		// and restored at the end of the branch, before the picker is filled.
		double oldJD = SkyChart.getJulianDate();
		DateTime dt;
		if (self == specificTimeBeginBtn)
		{
			SkyChart.setJulianDate(beginJD);
			doingStartTime = true;
			dt = Utility.convertJDToDateTime(beginJD);
			dialog.setTitle(R.string.plannerfrag_pickStartingTime);
		}
		else
		{
			SkyChart.setJulianDate(endJD);
			doingStartTime = false;
			dt = Utility.convertJDToDateTime(endJD);
			dialog.setTitle(R.string.plannerfrag_pickEndingTime);
		}
		
		SkyChart.setJulianDate(oldJD);
		
		timePicker.setCurrentHour(new Integer(dt.hour));
		timePicker.setCurrentMinute(new Integer(dt.minute));
		timePicker.setOnTimeChangedListener(this);
		
		String localTimeFormat = SkyChart.getLocalTimeFormat();
		// A local time format without an AM/PM marker means a 24-hour clock.
		timePicker.setIs24HourView(!localTimeFormat.contains("%p"));

		dialog.show();
		
		Utility.dontColorizeEditText = true;
		Utility.colorizeDialog(dialog);
		Utility.dontColorizeEditText = false;
		
		dialog.findViewById(R.id.timeDatePicker).requestFocus(); // don't put cursor in edit field

	}
	
	/**
	 * The date used here comes from the hidden date picker, which this dialog never initializes;
	 * rectifyTimes then replaces it with dateJD's day, so only the hour and minute picked survive.
	 */
	public void onTimeChanged(TimePicker view,int hourOfDay,int minute)
	{
		double oldJD = SkyChart.getJulianDate();
	
		if (doingStartTime)
		{
			SkyChart.setJulianDate(beginJD);
			// DatePicker months run 0 to 11 while AADateTimeToJD takes 1 to 12, hence the + 1.
			beginJD = AstroLib.AADateTimeToJD(datePicker.getYear(),(short)(datePicker.getMonth()+1),(double)datePicker.getDayOfMonth(),
					(short)hourOfDay,(short)minute,0,Utility.getAdjustedTimeZone());
		}
		else
		{
			SkyChart.setJulianDate(endJD);
			endJD = AstroLib.AADateTimeToJD(datePicker.getYear(),(short)(datePicker.getMonth()+1),(double)datePicker.getDayOfMonth(),
					(short)hourOfDay,(short)minute,0,Utility.getAdjustedTimeZone());
		}
		
		SkyChart.setJulianDate(oldJD);
		
		rectifyTimes();
		updateTimeSearchBtns();
	}
	
	/**
	 * The time part comes from the hidden time picker; rectifyTimes uses only the calendar day of
	 * dateJD, so that time does not affect the window.
	 */
	public void onDateChanged(DatePicker view,int year,int monthOfYear,int dayOfMonth)
	{
		dateJD = AstroLib.AADateTimeToJD(year,(short)(monthOfYear + 1),dayOfMonth,
				(short)timePicker.getCurrentHour().intValue(),(short)timePicker.getCurrentMinute().intValue(),0,Utility.getAdjustedTimeZone());
		
		rectifyTimes();
		updateTimeSearchBtns();
	}
	
	/**
	 * Refreshes the three button labels from the current Julian dates, then re-syncs their enabled
	 * state with the checkbox, which also disables them on first display when the box starts
	 * unchecked.
	 */
	private void updateTimeSearchBtns()
	{
		String localTimeFormat = SkyChart.getLocalTimeFormat();
		String localDateFormat = SkyChart.getLocalDateFormat();
		
		// true when the local time format has no AM/PM marker (24-hour clock)
		boolean amPM = !localTimeFormat.contains("%p");
		
		String dateStr = SkyChart.formatLocalDateTime(localDateFormat,dateJD); 
		// Times are shown as %H:%M on a 24-hour clock, otherwise as %I:%M %p.
		String startStr = SkyChart.formatLocalDateTime(amPM?"%H:%M":"%I:%M %p",beginJD);
		String endStr = SkyChart.formatLocalDateTime(amPM?"%H:%M":"%I:%M %p",endJD);
		
		specificDateBtn.setText(dateStr);
		specificTimeBeginBtn.setText(startStr);
		specificTimeEndBtn.setText(endStr);
		
		enableTimeSearchBtns();
	}
	
	// make sure time values are consistent
	private void rectifyTimes()
	{
		// All three dates are split in the same adjusted time zone so the calendar day of dateJD
		// and the clock times of the window line up.
		double timeZone = Utility.getAdjustedTimeZone();
		DateTime dtDate = AstroLib.AAJDToDateTime(dateJD,timeZone);
		DateTime dtBegin = AstroLib.AAJDToDateTime(beginJD,timeZone);
		DateTime dtEnd = AstroLib.AAJDToDateTime(endJD,timeZone);
		
		// Rebuilds both ends on dateJD's day, keeping each end's hour, minute and second;
		// Math.floor drops the fractional day that DateTime carries.
		beginJD = AstroLib.AADateTimeToJD(dtDate.year,(short)dtDate.month,Math.floor(dtDate.day),
				(short)dtBegin.hour,(short)dtBegin.minute,dtBegin.second,timeZone);
		endJD    = AstroLib.AADateTimeToJD(dtDate.year,(short)dtDate.month,Math.floor(dtDate.day),
				(short)dtEnd.hour,(short)dtEnd.minute,dtEnd.second,timeZone);
		
		// Example: begin 21:30 and end 02:00 on the chosen day give endJD below beginJD, so end
		// becomes 02:00 the next day and the window spans four and a half hours.
		if (endJD < beginJD)
			endJD += 1.0;
	}

	private void enableTimeSearchBtns()
	{
		boolean isEnabled = specificTimeCB.isChecked();
		specificDateBtn.setEnabled(isEnabled);
		specificTimeBeginBtn.setEnabled(isEnabled);
		specificTimeEndBtn.setEnabled(isEnabled);
	}
	
	/**
	 * dontFreeRegions doubles as a busy flag: while a search runs it stays true and further
	 * requests are ignored; it is set here on the UI thread before the worker starts and cleared
	 * in _doSearch's finally block.
	 */
	private void doSearch()
	{
		if (!SkySafariActivity.currentInstance.chartView.dontFreeRegions)
		{
			SkySafariActivity.currentInstance.showActivity(true);
			SkySafariActivity.currentInstance.chartView.dontFreeRegions = true;	
			Runnable searchTask = new Runnable()
			{
				public void run()
				{
					_doSearch();
				}
			};
			new Thread(searchTask).start();
		}
	}

	/**
	 * Runs on the worker thread; every filter is set after clearAllFilters, and every result or
	 * alert is posted back through runOnUiThread, which also hides the activity indicator shown by
	 * doSearch.
	 */
	private void _doSearch()
	{
		boolean anySelected = false;
		// Holds the text of the last field read, so the catch block can quote the entry that
		// failed to parse.
		String value="";
		float magMin, magMax;
		float sizeMin, sizeMax;
		float raMin, raMax;
		float decMin, decMax;
		float altMin, altMax;
		float azmMin, azmMax;
		float distMin, distMax;
		float sepMin, sepMax;
		
		// The default-locale NumberFormat accepts that locale's decimal separator; parse reads a
		// leading number, so "12abc" gives 12 and only text with no leading number, such as "abc",
		// throws ParseException.
		NumberFormat nf = NumberFormat.getInstance();
		
		try
		{
			SkyDatabase.clearAllFilters();
			SkyDatabase.setFindDuplicates(true);
			
			if (specificTimeCB.isChecked())
			{
				SkyDatabase.setRiseSetFilter(beginJD,endJD);
				Log.i("doSearch",String.format("beginJD = %s; endJD = %s",SkyChart.formatLocalDateTime(beginJD),SkyChart.formatLocalDateTime(endJD)));
			}
			
			// Each range starts from the limit the database reports just after clearAllFilters,
			// and a field overrides it only when its trimmed text is not empty.
			magMin = SkyDatabase.getFindMagnitudeMinimum();
			magMax = SkyDatabase.getFindMagnitudeMaximum();
			value = getMinValue(magRangeView);
			if (value.length() > 0) magMin = nf.parse(value).floatValue();
			value = getMaxValue(magRangeView);
			if (value.length() > 0) magMax = nf.parse(value).floatValue();
			SkyDatabase.setMagnitudeFilter(magMin,magMax);
			
			distMin = SkyDatabase.getFindDistanceMinimum();
			distMax = SkyDatabase.getFindDistanceMaximum();
			value = getMinValue(distRangeView);
			if (value.length() > 0) distMin = nf.parse(value).floatValue();
			value = getMaxValue(distRangeView);
			if (value.length() > 0) distMax = nf.parse(value).floatValue();
			// light years to parsecs
			double distMinPC = distMin / 3.261563761905889;
			double distMaxPC = distMax / 3.261563761905889;
			SkyDatabase.setDistanceFilter(distMinPC, distMaxPC);

			decMin = SkyDatabase.getFindDecMinimum();
			decMax = SkyDatabase.getFindDecMaximum();
			value = getMinValue(decRangeView);
			if (value.length() > 0) decMin = nf.parse(value).floatValue();
			value = getMaxValue(decRangeView);
			if (value.length() > 0) decMax = nf.parse(value).floatValue();
			// Declination, altitude and azimuth are entered in degrees and converted to radians,
			// e.g. 30 degrees becomes about 0.5236.
			SkyDatabase.setDecFilter(AstroLib.DEG_TO_RAD(decMin), AstroLib.DEG_TO_RAD(decMax));

			raMin = SkyDatabase.getFindRAMinimum();
			raMax = SkyDatabase.getFindRAMaximum();
			value = getMinValue(raRangeView);
			if (value.length() > 0) raMin = nf.parse(value).floatValue();
			value = getMaxValue(raRangeView);
			if (value.length() > 0) raMax = nf.parse(value).floatValue();
			// Right ascension is entered in hours; at 15 degrees per hour, 6 hours becomes pi/2
			// radians.
			SkyDatabase.setRAFilter(AstroLib.HOUR_TO_RAD(raMin), AstroLib.HOUR_TO_RAD(raMax));

			sizeMin = SkyDatabase.getFindSizeMinimum();
			sizeMax = SkyDatabase.getFindSizeMaximum();
			value = getMinValue(sizeRangeView);
			if (value.length() > 0) sizeMin = nf.parse(value).floatValue();
			value = getMaxValue(sizeRangeView);
			if (value.length() > 0) sizeMax = nf.parse(value).floatValue();
			// Size is entered in arcminutes and separation, below, in arcseconds, each converted
			// to radians for the filter.
			SkyDatabase.setSizeFilter(AstroLib.ARCMIN_TO_RAD(sizeMin), AstroLib.ARCMIN_TO_RAD(sizeMax));

			sepMin = SkyDatabase.getFindSeparationMinimum();
			sepMax = SkyDatabase.getFindSeparationMaximum();
			value = getMinValue(sepRangeView);
			if (value.length() > 0) sepMin = nf.parse(value).floatValue();
			value = getMaxValue(sepRangeView);
			if (value.length() > 0) sepMax = nf.parse(value).floatValue();
			SkyDatabase.setSeparationFilter(AstroLib.ARCSEC_TO_RAD(sepMin), AstroLib.ARCSEC_TO_RAD(sepMax));

			altMin = SkyDatabase.getFindAltitudeMinimum();
			altMax = SkyDatabase.getFindAltitudeMaximum();
			value = getMinValue(altRangeView);
			if (value.length() > 0) altMin = nf.parse(value).floatValue();
			value = getMaxValue(altRangeView);
			if (value.length() > 0) altMax = nf.parse(value).floatValue();
			SkyDatabase.setAltitudeFilter(AstroLib.DEG_TO_RAD(altMin), AstroLib.DEG_TO_RAD(altMax));

			azmMin = SkyDatabase.getFindAzimuthMinimum();
			azmMax = SkyDatabase.getFindAzimuthMaximum();
			value = getMinValue(azmRangeView);
			if (value.length() > 0) azmMin = nf.parse(value).floatValue();
			value = getMaxValue(azmRangeView);
			if (value.length() > 0) azmMax = nf.parse(value).floatValue();
			SkyDatabase.setAzimuthFilter(AstroLib.DEG_TO_RAD(azmMin), AstroLib.DEG_TO_RAD(azmMax));

			SkyDatabase.setConstellationFilter(constellationSpinner.getSelectedItemPosition());
			SkyDatabase.setFindCatalogs(catalogET.getText().toString());
			
			// Every category's hits go into this one array: each find call writes from offset
			// count with room for length - count entries and returns how many it added.
			SkyObjectID[] skyObjectIDs = ObjectListMgr.getSkyObjectIDs();

			int count = 0;
			for (CategoryInfo categoryInfo : categories)
			{
				if (categoryInfo.checkBox.isChecked())
				{
					anySelected = true;
					SkyDatabase.setTypeFilter(categoryInfo.minType, categoryInfo.maxType);
					// Example: if stars add 40 IDs, the galaxy search then writes from index 40
					// with 40 fewer free slots; once the array is full, later categories get zero
					// room.
					count += SkyChart.findSkyObjects(skyObjectIDs, count, skyObjectIDs.length - count);
				}			
			}
			// Filters are cleared again so later database searches do not inherit the planner's
			// criteria.
			SkyDatabase.clearAllFilters();			
			if (!anySelected) // nothing selected!
			{
				Runnable alertTask = new Runnable()
				{
					public void run()
					{
						SkySafariActivity.currentInstance.showActivity(false);

						Utility.showAlert(getActivity(),
								getString(R.string.plannerfrag_searchalert_title),
								getString(R.string.plannerfrag_searchalert_mes),
								null);
					}
				};
				getActivity().runOnUiThread(alertTask);
			}
			else
			{
				// sort the search results
				SkyChart.sortSearchResults(skyObjectIDs, count, 2);

				// Declared final so the UI-thread task can capture it.
				final ObjectList objectList = new ObjectList();

				objectList.skyObjectIDs = skyObjectIDs;
				objectList.count = count;
				objectList.title = getString(R.string.plannerfrag_searchres);
				objectList.indexed = false;
				objectList.showCommonName = true;

				Runnable resultsTask = new Runnable()
				{
					public void run()
					{
						SkySafariActivity.currentInstance.showActivity(false);

						ObjectListFragment fragment = new ObjectListFragment();
						fragment.objectList = objectList;
						fragment.showSettings = false;
						fragment.searchResults = true;
						// containerResourceID belongs to the parent fragment class and names the
						// container the list fragment is added to.
						CommonFragment.addFragment(fragment, containerResourceID);
					}
				};
				getActivity().runOnUiThread(resultsTask);

			}

		}
		catch (final ParseException pe)
		{
			final String badRange = value;
			
			// Get rid of any filters we set
			SkyDatabase.clearAllFilters(); 
			
			// Put up an alert
			Runnable alertTask = new Runnable()
			{
				public void run()
				{
					SkySafariActivity.currentInstance.showActivity(false);
					// The alert quotes the bad field text, with the closing quote added after it.
					Utility.showAlert(getActivity(),
							getString(R.string.plannerfrag_alert_badrange) + badRange + "\"",
							null);
				}
			};
			getActivity().runOnUiThread(alertTask);
		}
		finally
		{
			// Runs on every exit from the try block, so the next doSearch is accepted again.
			SkySafariActivity.currentInstance.chartView.dontFreeRegions = false;
		}
	}

	/**
	 * Clears the category boxes, every range field and the constellation choice; the catalog text
	 * and time window are left as they are.
	 */
	private void resetSearch()
	{
		setAllCheckBoxes(false);
		setMinValue(magRangeView, "");
		setMaxValue(magRangeView, "");
		setMinValue(sizeRangeView, "");
		setMaxValue(sizeRangeView, "");
		setMinValue(raRangeView, "");
		setMaxValue(raRangeView, "");
		setMinValue(decRangeView, "");
		setMaxValue(decRangeView, "");
		setMinValue(altRangeView, "");
		setMaxValue(altRangeView, "");
		setMinValue(azmRangeView, "");
		setMaxValue(azmRangeView, "");
		setMinValue(distRangeView, "");
		setMaxValue(distRangeView, "");
		setMinValue(sepRangeView, "");
		setMaxValue(sepRangeView, "");
		constellationSpinner.setSelection(0);
	}

	private void setAllCheckBoxes(boolean isChecked)
	{
		for (CategoryInfo categoryInfo : categories)
			categoryInfo.checkBox.setChecked(isChecked);
	}

	/**
	 * Trimming makes a whitespace-only field count as empty, so it keeps the database's default
	 * limit.
	 */
	private String getMinValue(View rangeView)
	{
		EditText editText = (EditText)rangeView.findViewById(R.id.searchRangeRow_minTF);
		return editText.getText().toString().trim();
	}

	private void setMinValue(View rangeView, String value)
	{
		EditText editText = (EditText)rangeView.findViewById(R.id.searchRangeRow_minTF);
		editText.setText(value);
	}

	private String getMaxValue(View rangeView)
	{
		EditText editText = (EditText)rangeView.findViewById(R.id.searchRangeRow_maxTF);
		return editText.getText().toString().trim();
	}

	private void setMaxValue(View rangeView, String value)
	{
		EditText editText = (EditText)rangeView.findViewById(R.id.searchRangeRow_maxTF);
		editText.setText(value);
	}
	
	private void setOnEditorActionListener(View rangeView)
	{
		EditText editText = (EditText)rangeView.findViewById(R.id.searchRangeRow_minTF);
		editText.setOnEditorActionListener(this);
		editText = (EditText)rangeView.findViewById(R.id.searchRangeRow_maxTF);
		editText.setOnEditorActionListener(this);
	}
	
	/**
	 * Pairs a category's label and checkbox with the inclusive type range used as its type filter.
	 */
	private class CategoryInfo
	{
		String name;
		CheckBox checkBox;
		int minType;
		int maxType;
		
		public CategoryInfo(String name, CheckBox checkBox, int minType, int maxType)
		{
			this.name = name;
			this.checkBox = checkBox;
			this.minType = minType;
			this.maxType = maxType;
		}
	}
	
	public void onFocusChange(View view, boolean hasFocus){}

}
