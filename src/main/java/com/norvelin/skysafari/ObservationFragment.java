/*
 * Builds the editing screen for currentObservation: the title is the object's catalog-then-common
 * name, or the stored name when the object is no longer valid, and the seeing buttons, comments,
 * session and date come from the observation. Seeing and comment edits only raise the changed
 * flag, and onPause writes both back and persists them. The session button opens the sessions list
 * in picker mode with this fragment as its delegate. Its sessionPicked callback stores and
 * persists the choice, then refreshes the button and date.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SkyObjectObservation;

/**
 * Shows and edits one observation; currentObservation must be set before the view is built. The
 * seeing (1 poor to 5 excellent, 0 not rated) and comments are saved on pause if changed; a
 * picked session is saved at once.
 */
public class ObservationFragment extends CustomTitleFragment implements View.OnClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener, SessionPickerDelegate {

    /** The observation shown most recently, for the sessions screen's "last observation" button. */
    static SkyObjectObservation lastObservation;

    /**
     * It is read as soon as onCreateView starts, so it must be non-null by then.
     */
    SkyObjectObservation currentObservation;

    /**
     * Index i holds the button for seeing i + 1 in both directions, so reordering this array
     * changes the values stored. For example, a seeing of 3 checks index 2, which is
     * observation_seeing3.
     */
    private static final int[] SEEING_BUTTON_IDS = {
            R.id.observation_seeing1, R.id.observation_seeing2, R.id.observation_seeing3,
            R.id.observation_seeing4, R.id.observation_seeing5 };

    private TextView dateText;
    private Button sessionBtn;
    private RadioGroup seeingGroup;
    private EditText commentsText;
    /**
     * Raised by any seeing or comment edit and cleared once onPause has saved them.
     */
    private boolean changed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is set on every view build, so it follows the observation most recently opened.
        lastObservation = currentObservation;

        mainView = inflater.inflate(R.layout.observation, container, false);

        String name;
        // An invalid object can't be named from the chart, so its hash map's stored name is used
        // instead.
        if (currentObservation.getSkyObjectIsValid())
            name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), currentObservation.getSkyObjectHashMap().getSkyObjectID(), SkyObject.kObjectNameStyleCatalogThenCommon);
        else
            name = currentObservation.getSkyObjectHashMap().getNameForInvalidObject();
        installCustomTitle(name);

        dateText = (TextView) mainView.findViewById(R.id.observation_dateText);
        sessionBtn = (Button) mainView.findViewById(R.id.observation_sessionBtn);
        seeingGroup = (RadioGroup) mainView.findViewById(R.id.observation_seeingGroup);
        commentsText = (EditText) mainView.findViewById(R.id.observation_commentsText);

        int seeing = currentObservation.getSeeing();
        // Any value outside 1 to 5, including 0, leaves every button unchecked, and
        // getCheckedSeeing then saves 0.
        if (seeing >= 1 && seeing <= 5)
            seeingGroup.check(SEEING_BUTTON_IDS[seeing - 1]);
        commentsText.setText(currentObservation.getComments());
        updateSession();

        // Listeners are added after the fields are filled, so filling them is no change.
        seeingGroup.setOnCheckedChangeListener(this);
        commentsText.addTextChangedListener(this);
        sessionBtn.setOnClickListener(this);

        Utility.colorize(mainView.getRootView(), true, false);

        return mainView;
    }

    @Override
    public void onClick(View v) {
        if (v == sessionBtn) {
            ObservingSessionsFragment fragment = new ObservingSessionsFragment();
            fragment.pickerMode = true;
            fragment.sessionPickerDelegate = this;
            // The picker opens in this fragment's own container.
            CommonFragment.addFragment(fragment, containerResourceID);
        }
    }

    @Override
    public void sessionPicked(ObservingSession session) {
        currentObservation.setSession(session);
        // This save does not depend on the changed flag, so a pick is kept even if the screen is
        // never paused with edits.
        currentObservation.persistForUserData(null);
        updateSession();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        changed = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
        changed = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onPause() {
        super.onPause();

        if (changed) {
            // Seeing and comments are written together, even when only one of them was edited.
            currentObservation.setSeeing(getCheckedSeeing());
            currentObservation.setComments(commentsText.getText().toString());
            currentObservation.persistForUserData(null);
            // It is cleared so that a later pause without new edits writes nothing.
            changed = false;
        }
    }

    /** The seeing of the checked button, or 0 when none is checked. */
    private int getCheckedSeeing() {
        int checkedId = seeingGroup.getCheckedRadioButtonId();
        // When nothing is checked, getCheckedRadioButtonId returns -1, which matches no id and
        // gives 0. A checked observation_seeing4 is found at i = 3 and gives 4.
        for (int i = 0; i < SEEING_BUTTON_IDS.length; i++)
            if (SEEING_BUTTON_IDS[i] == checkedId)
                return i + 1;
        return 0;
    }

    /** The session button names the session, and the date is shown in its site's time zone. */
    private void updateSession() {
        ObservingSession session = currentObservation.getSession();
        // With no session there is no site, and null is passed on to the date formatting.
        ObservingSite site = (session != null) ? session.getSite() : null;

        if (session != null)
            sessionBtn.setText(session.getName());
        else
            sessionBtn.setText(R.string.observation_noSession);

        // A begin date of zero or less counts as unset and clears the date text.
        if (currentObservation.getBeginJD() > 0.0)
            dateText.setText(Utility.formatLocalDateTime(currentObservation.getBeginJD(), site));
        else
            dateText.setText("");
    }
}
