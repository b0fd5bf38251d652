/*
 * Second page of the scope control window, shown over the chart on a fully transparent background.
 * onCreateView fills the RA and Dec fields from the telescope's current position, converted from
 * fundamental to equatorial coordinates, and sets the reverse checkboxes from settings. onClick
 * handles every control. A tap on the background closes the page, and the checkboxes write their
 * state straight back to settings. Go To parses both fields, converts them to radians, hands them
 * to goToListener and closes the page.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norvelin.skysafari.scope.ScopeType;

// Displays a second page of options for scope control window

public class ScopeMoreFragment extends CommonFragment implements View.OnClickListener
{
    /**
     * Receives both coordinates in radians, already converted from the hours and degrees typed in.
     */
    interface GoToListener
    {
        void goToRADec(double ra, double dec);
    }

    /**
     * May stay null; Go To then only closes the page.
     */
    GoToListener goToListener;

    EditText raEditText;
    EditText decEditText;
    Button goToBtn;
    CheckBox reverseEWCB;
    CheckBox reverseNSCB;
    Button aspaBtn;

    // Interface android.view.View.OnClickListener
    @Override
    public void onClick(View v)
    {
        SkySafariActivity currentInstance = SkySafariActivity.currentInstance;

        // The root view is itself a click target, so a tap outside the controls dismisses the
        // page.
        if (v == mainView)
            CommonFragment.popFragment();
        else if (v == goToBtn)
        {
            if (goToListener != null)
            {
                raEditText.clearFocus();
                decEditText.clearFocus();

                String raStr = raEditText.getText().toString();
                // Both fields are read by the same angle parser; RA is treated as hours and Dec as
                // degrees below, so "6" for RA becomes π/2 radians and "90" for Dec also becomes
                // π/2.
                double ra = SkyChart.parseAngle(Utility.replaceDegreeSign(raStr));
                String decStr = decEditText.getText().toString();
                double dec = SkyChart.parseAngle(Utility.replaceDegreeSign(decStr));

                // Convert RA in hours to RAD
                ra = AstroLib.HOUR_TO_RAD(ra);
                // Convert Dec in degrees to RAD
                dec = AstroLib.DEG_TO_RAD(dec);

                goToListener.goToRADec(ra, dec);
            }

            // The page closes after Go To whether or not a listener was set.
            CommonFragment.popFragment();
        }
        else if (v == reverseNSCB)
            currentInstance.settings.setScopeReverseNS(reverseNSCB.isChecked());
        else if (v == reverseEWCB)
            currentInstance.settings.setScopeReverseEW(reverseEWCB.isChecked());
        else if (v == aspaBtn)
        {
            // The page is popped before ASPA starts.
            CommonFragment.popFragment();
            currentInstance.scopeController.startASPA();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        SkySafariActivity currentInstance = SkySafariActivity.currentInstance;

        mainView = inflater.inflate(R.layout.scope_more, container, false);

        // The transparent background is set only when the inflated root is a FragmentLayout.
        if (mainView instanceof FragmentLayout)
        {
            FragmentLayout fragLayout = (FragmentLayout)mainView;

            // Fully transparent white
            fragLayout.backgroundColor = 0x00FFFFFF;
        }

        raEditText = mainView.findViewById(R.id.scopeMore_RATextField);
        decEditText = mainView.findViewById(R.id.scopeMore_DecTextField);
        reverseNSCB = mainView.findViewById(R.id.scopeMore_reverseNS);
        reverseEWCB = mainView.findViewById(R.id.scopeMore_reverseEW);
        goToBtn = mainView.findViewById(R.id.scopeMore_goToBtn);
        aspaBtn = mainView.findViewById(R.id.scopeMore_aspaBtn);

        goToBtn.setOnClickListener(this);
        aspaBtn.setOnClickListener(this);
        mainView.setOnClickListener(this);
        reverseNSCB.setOnClickListener(this);
        reverseEWCB.setOnClickListener(this);

        // Only show the ASPA button for a Celestron telescope that has an EQ mount
        boolean hasASPA = false;

        if (currentInstance.settings.getScopeType() == ScopeType.CELESTRON_AUX)
            hasASPA = currentInstance.scopeController.getTelescopeConfig().telIsEqAlignB;

        aspaBtn.setVisibility((hasASPA) ? View.VISIBLE : View.GONE);

        MutableDouble raObj = new MutableDouble();
        MutableDouble decObj = new MutableDouble();

        // The telescope's fundamental-frame position is converted to equatorial RA and Dec, which
        // the fields show through the chart's formatters.
        SkyChart.fundamental2Equatorial(Telescope.getTelescopeRA(), Telescope.getTelescopeDec(), raObj, decObj);

        double ra = raObj.value;
        double dec = decObj.value;

        String str = SkyChart.formatRightAscension(ra);
        raEditText.setText(str);

        str = SkyChart.formatDeclination(dec);
        decEditText.setText(str);

        Settings settings = SkySafariActivity.currentInstance.settings;

        // The checkboxes start from the saved settings, and onClick writes any change back at
        // once.
        reverseNSCB.setChecked(settings.isScopeReverseNS());
        reverseEWCB.setChecked(settings.isScopeReverseEW());

        Utility.colorize(mainView, true, false);

        return mainView;
    }
}
