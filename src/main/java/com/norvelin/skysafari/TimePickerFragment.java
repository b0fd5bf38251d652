package com.norvelin.skysafari;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

/**
 * A time picker dialog that starts at initialHour:initialMinute and reports the picked time to
 * listener.onTimeSet. It uses a 24-hour clock unless the chart's time format has an AM/PM field.
 */
public class TimePickerFragment extends DialogFragment
{
    int initialHour;
    int initialMinute;
    SettingsAppearanceFragment listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        boolean is24Hour = !SkyChart.getLocalTimeFormat().contains("%p");
        return new TimePickerDialog(getActivity(), listener, initialHour, initialMinute, is24Hour);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The dialog exists only once it is started, so it is colored here.
        Utility.colorizeDialog(getDialog());
    }
}
