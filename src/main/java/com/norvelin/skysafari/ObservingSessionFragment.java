/*
 * Edits a single observing session's name, comments, start and end times and site, and can delete
 * it. onCreateView fills the widgets from observingSession, so the creator must set that field
 * first. The time buttons open a date and time dialog whose picker callbacks keep recomputing
 * editingJD. When the dialog closes, jdChanged writes that value to whichever bound doingStart
 * selects. Text and time edits are only flagged and are saved in onPause, while site changes are
 * saved at once.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSessionArrayMgr;
import com.norvelin.skysafari.scparse.ObservingSite;

public class ObservingSessionFragment extends CustomTitleFragment implements View.OnClickListener, TextWatcher, android.widget.TimePicker.OnTimeChangedListener, android.widget.DatePicker.OnDateChangedListener, ObservingSitePickedListener {

	private Button startTimeBtn;
	private Button endTimeBtn;
	private Button observingSiteBtn;
	private Button deleteSessionBtn;
	private Button clearObservingSiteBtn;
	private EditText nameText;
	private EditText commentsText;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Chooses which bound the open dialog edits; onClick sets it and jdChanged reads it.
	 */
	private boolean doingStart;
	/**
	 * Julian date being edited in the dialog, seeded from the chosen bound and rebuilt on every
	 * picker change.
	 */
	private double editingJD;
	/**
	 * Set by any edit to either text field and never cleared, so every later onPause saves both
	 * texts.
	 */
	private boolean textHasChanged;
	private boolean timesHaveChanged;
	/**
	 * Package-private so the list fragment can assign the session before adding this fragment.
	 */
	ObservingSession observingSession;
	
	@Override
	public void afterTextChanged(Editable edText) {
		textHasChanged = true;
	}

	/**
	 * Removes the session through the manager returned for a null user while the activity
	 * indicator shows. On success it pops this screen; on failure it shows an alert with the
	 * exception's localized message.
	 */
	public void deleteSession() {
		ObservingSessionArrayMgr mgr = ObservingSessionArrayMgr.getArrayMgrForUser(null);
		SkySafariActivity.currentInstance.showActivity(true);
		mgr.removeLoadedObject(observingSession, new DeleteCallback() {
			
			@Override
			public void done(ParseException e) {
				SkySafariActivity.currentInstance.showActivity(false);
				if (e == null) {
					popFragment();
				} else {
					String title = ObservingSessionFragment.this.getString(R.string.sessionFrag_deleteSession);
					String message = ObservingSessionFragment.this.getString(R.string.sessionFrag_deleteSessionFailed) +
										"\n\n" + e.getLocalizedMessage();
					Utility.showAlert(getActivity(), title, message, null); 
				}
			}
		});
	}
	
	
    /**
     * Writes the chosen bound and drags the other one along so start never exceeds end. For
     * example, with start 2460000.5 and end 2460000.6, moving start to 2460000.7 also sets end to
     * 2460000.7. The buttons are then redrawn, and the change is saved in onPause.
     */
    private void jdChanged(double jd) {
    	
    	if (doingStart) {
			observingSession.setStartJD(jd);
			if (observingSession.getEndJD() < jd)
				observingSession.setEndJD(jd);
		} else {
			observingSession.setEndJD(jd);
			if (observingSession.getStartJD() > jd)
				observingSession.setStartJD(jd);
		}
		updateStartEndTimes();
		timesHaveChanged = true;
    }

	@Override
	public void observingSitePicked(ObservingSite site) {
		
		observingSession.setSite(site);
		// Unlike text and time edits, a site change is saved at once.
		observingSession.persistForUserData(null);	
		updateObservingSite();
	}

	@Override
	public void onClick(View clickedView) {
		
		if (clickedView == startTimeBtn || clickedView == endTimeBtn) {
			
		    final Dialog timeDateDlg = new Dialog(getActivity(),
		        R.style.PickerDialog);
		    timeDateDlg.setContentView(R.layout.date_time_dialog);
		    
		    timePicker = (TimePicker)timeDateDlg.findViewById(R.id.timeDatePicker_timePicker);
		    datePicker = (DatePicker)timeDateDlg.findViewById(R.id.timeDatePicker_datePicker);
		    double jd = 0.0;
		    if (clickedView == startTimeBtn) {
		    	jd = observingSession.getStartJD();
		    	timeDateDlg.setTitle(R.string.observingSession_pickStartingTime);
		    	doingStart = true;
		    } else if (clickedView == endTimeBtn) {
		    	jd = observingSession.getEndJD();
		    	timeDateDlg.setTitle(R.string.observingSession_pickEndingTime);
		    	doingStart = false;
		    }
		    
		    // The stored JD is turned into local date and time for the session's site. DatePicker
		    // months count from 0, hence the minus one, and the cast drops any fraction of the
		    // day.
		    DateTime dt = Utility.convertJDToDateTime(jd, observingSession.getSite());
			datePicker.init(dt.year, dt.month - 1, (int)dt.day, this);
				
			timePicker.setCurrentHour(new Integer(dt.hour));
			timePicker.setCurrentMinute(new Integer(dt.minute));
			timePicker.setOnTimeChangedListener(this);
		    String timeFormat = SkyChart.getLocalTimeFormat();
	    	// Uses the 24-hour view unless the local time format has an AM/PM specifier.
	    	timePicker.setIs24HourView(!timeFormat.contains("%p"));
	    	editingJD = jd;
	    	// Every dismissal commits editingJD, so closing the dialog always runs jdChanged and
	    	// marks the times for saving.
	    	timeDateDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					jdChanged(editingJD);
				}
			});
	    	
	    	timeDateDlg.show();

			// The static flag is raised only around this one call and then lowered, so later
			// colorize calls behave as before.
			Utility.dontColorizeEditText = true;
			Utility.colorizeDialog(timeDateDlg);
			Utility.dontColorizeEditText = false;
		    View defaultFocus = timeDateDlg.findViewById(R.id.timeDatePicker);
		    defaultFocus.requestFocus();

		} else if (clickedView == deleteSessionBtn) {
		
			deleteSession();
			
		} else if (clickedView == clearObservingSiteBtn) {
			// Clearing the site is saved at once; from then on the times are formatted with a null
			// site.
			observingSession.setSite(null);
			observingSession.persistForUserData(null);	
			updateObservingSite();
		} else if (clickedView == observingSiteBtn) {
			SettingsLocationsFragment fragment = new SettingsLocationsFragment();
			fragment.locationGroup = 0;
			// The locations list reports the user's choice back through observingSitePicked.
			fragment.observingSitePickedListener = this;
			CommonFragment.addFragment(fragment, R.id.mainContentView);
		}
	}   

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mainView = inflater.inflate(R.layout.session, container, false);
		// The title is taken from the name only here, so renaming does not change it while this
		// screen stays open.
		installCustomTitle(observingSession.getName());
		nameText = (EditText) mainView.findViewById(R.id.session_nameText);
		startTimeBtn = (Button) mainView.findViewById(R.id.session_startTimeButton);
		endTimeBtn = (Button) mainView.findViewById(R.id.session_endTimeButton);
		observingSiteBtn = (Button) mainView.findViewById(R.id.session_siteButton);
		clearObservingSiteBtn = (Button) mainView.findViewById(R.id.session_clearObservingSiteButton);
		deleteSessionBtn = (Button)mainView.findViewById(R.id.session_deleteSessionBtn);
	    commentsText = (EditText) mainView.findViewById(R.id.session_commentsText);
		
		// The fields are filled before the watchers are attached, so the initial text does not set
		// textHasChanged.
		nameText.setText(observingSession.getName());
		commentsText.setText(observingSession.getComments());
		updateObservingSite();
		updateStartEndTimes();
		nameText.addTextChangedListener(this);
		commentsText.addTextChangedListener(this);
		startTimeBtn.setOnClickListener(this);
		endTimeBtn.setOnClickListener(this);
		deleteSessionBtn.setOnClickListener(this);
		observingSiteBtn.setOnClickListener(this);
		clearObservingSiteBtn.setOnClickListener(this);
		Utility.colorize(mainView.getRootView(), true, false);

		return mainView;
	}

	@Override
	public void onDateChanged(DatePicker dp, int year, int month, int day) {

		// The site's time zone offset is taken at the previous editingJD. The new date is then
		// combined with the time picker's current hour and minute, and the 0-based month is
		// shifted to 1-based.
		double gmt = Utility.getAdjustedTimeZone(editingJD, observingSession.getSite());
		editingJD = AstroLib.AADateTimeToJD(year, (short)(month + 1), day,
								(short)timePicker.getCurrentHour().intValue(),
								(short)timePicker.getCurrentMinute().intValue(),
								0.0, gmt);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Name and comments are written together only after a text edit. The time flag persists
		// separately, so both flags set means two persist calls.
		if (textHasChanged) {
			observingSession.setName(nameText.getText().toString());
			observingSession.setComments(commentsText.getText().toString());
			observingSession.persistForUserData(null);
		}
		if (timesHaveChanged) {
			observingSession.persistForUserData(null);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onTimeChanged(TimePicker tp, int hour, int minute) {

		// Mirrors onDateChanged, but takes the date from the date picker and the new hour and
		// minute from this callback.
		double gmt = Utility.getAdjustedTimeZone(editingJD, observingSession.getSite());
		editingJD = AstroLib.AADateTimeToJD(
								datePicker.getYear(), (short)(datePicker.getMonth() + 1), datePicker.getDayOfMonth(),
								(short)hour,
								(short)minute,
								0.0, gmt);		
	}
	
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
	
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
	
	private void updateObservingSite() {
		if (observingSession.getSite() != null)
			observingSiteBtn.setText(observingSession.getSite().getName());
		else
			observingSiteBtn.setText(R.string.observingSession_siteUndefined);
	}
	
	private void updateStartEndTimes() {
		startTimeBtn.setText(Utility.formatLocalDateTime(observingSession.getStartJD(), observingSession.getSite()));
		// Both bounds are shown in local time for the session's current site.
		endTimeBtn.setText(Utility.formatLocalDateTime(observingSession.getEndJD(), observingSession.getSite()));		
	}
}
