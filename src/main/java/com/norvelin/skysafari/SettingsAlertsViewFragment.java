/*
 * Lists the stored alerts from AlertMgr, and each row shows the message, its formatted date and
 * the warning lead time, with a delete button. Deleting passes a broadcast PendingIntent built
 * from the alert to AlarmManager.cancel. The list is then replaced with what AlertMgr.deleteAlert
 * returns and the rows are redrawn. Tapping a row does nothing; only the delete button acts.
 */
package com.norvelin.skysafari;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsAlertsViewFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, Constants {

	public static final String INDEX_KEY = "Index";

	ListView mainList;
	AlertListAdapter listAdapter;

	ArrayList<AlertInfo> alerts;

	/**
	 * Builds a new row for each position from alerts and tags the delete button with that
	 * position, which onClick uses as the index into alerts and into AlertMgr.deleteAlert.
	 */
	private class AlertListAdapter extends BaseAdapter {

		public int getCount() { return alerts.size(); }
    	public Object getItem(int position) { return null; }
    	public long getItemId(int position) { return position; }
    	public boolean hasStableIds() { return false; }
    	public int getViewTypeCount() { return 1; }
    	public int getItemViewType(int position) { return -1; }
 	    public boolean isEmpty() { return false; }
 	    /**
 	     * Observers are passed to BaseAdapter so that notifyDataSetChanged in onClick reaches the
 	     * ListView.
 	     */
 	    public void registerDataSetObserver(DataSetObserver observer) { super.registerDataSetObserver(observer); }
 	    public void unregisterDataSetObserver(DataSetObserver observer) { super.unregisterDataSetObserver(observer); }
 	    
 	    public boolean areAllItemsEnabled() { return true; }
    	public boolean isEnabled(int position) { return true; }

		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
        	View row = inflater.inflate(R.layout.settings_alerts_view_row, null, true);
        	
        	Button deleteBtn = (Button) row.findViewById(R.id.settingsAlertsViewRow_deleteBtn);
        	TextView mainText = (TextView) row.findViewById(R.id.settingsAlertsViewRow_mainText);
        	TextView subText = (TextView) row.findViewById(R.id.settingsAlertsViewRow_subText);

        	AlertInfo thisAlert = alerts.get(position);
        	mainText.setText(thisAlert.message);
        	String thisAlertTimeStr = SkyChart.formatLocalDateTime(thisAlert.jd);

        	// The warning time is truncated to whole minutes, so 1.9 becomes 1 and picks the first
        	// format string; any other value, including 0, uses the second.
        	int warnTimeInMins = (int) thisAlert.warningTimeInMinutes;
        	String subTextStr;
        	
        	if (warnTimeInMins == 1) {
        		subTextStr = String.format(getString(R.string.set_alertwarnminutesbefore), thisAlertTimeStr, warnTimeInMins);
        	}
        	else { 
        		subTextStr = String.format(getString(R.string.set_alertwarnminutes), thisAlertTimeStr, warnTimeInMins);
        	}
        	subText.setText(subTextStr);
        	
			deleteBtn.setTag(Integer.valueOf(position));
			deleteBtn.setOnClickListener(SettingsAlertsViewFragment.this);
        	
			
        	Utility.colorize(row, true, false);
        	return row;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.settings_alerts_view, container, false);

		// install the custom title
		
		installCustomTitle(getString(R.string.set_alertstitle));

		alerts = AlertMgr.readFromDefaults();
		mainList = (ListView) mainView.findViewById(R.id.settingsAlertsView_mainList);
		mainList.setOnItemClickListener(this);

		listAdapter = new AlertListAdapter();
		mainList.setAdapter(listAdapter);
        
        Utility.removeOverscroll(mainList);

		Utility.colorize(mainView, true, false);
		
		return mainView;
	}
	
	public void onClick(View view) {
        // The tag is the row position set in getView, and it matches the current list because the
        // rows are redrawn after each deletion.
        int rowPosition = ((Integer) view.getTag()).intValue();
		AlertInfo thisAlert = alerts.get(rowPosition);

		// Builds a broadcast intent to AlarmHandler carrying the alert's time, message and warning
		// amount, wrapped with request code 0, and passes it to AlarmManager.cancel before the
		// alert is removed from storage.
		Intent intent = new Intent(getActivity().getApplicationContext(), AlarmHandler.class);
		
		Bundle bundle = new Bundle();
		bundle.putDouble("com.norvelin.satellitesafari.AlarmJD", thisAlert.jd);
		bundle.putString("com.norvelin.satellitesafari.AlarmMessage", thisAlert.message);
		bundle.putDouble("com.norvelin.satellitesafari.AlarmWarningAmt", thisAlert.warningTimeInMinutes);
		
		intent.putExtras(bundle);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

		am.cancel(pendingIntent);

		// deleteAlert returns the updated list, which replaces the adapter's source before the
		// adapter is notified.
		alerts = AlertMgr.deleteAlert(rowPosition);

		listAdapter.notifyDataSetChanged();
		// Redraw the rows so their position tags are rebuilt.
		mainList.invalidateViews();
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
