/*
 * Lets the user choose the equipment behind a field-of-view indicator, or type a custom field
 * size, by filling radio groups from the current user's equipment lists. Each click or text edit
 * writes the choice into fovIndicator and asks the activity settings to apply the FOVs. reloadData
 * then clears and refills every group, so the checked buttons always match fovIndicator. A
 * button's position in its group is the only link back to a list entry, so the fill order in
 * reloadData and the index arithmetic in onClick must stay in step. Custom width and height text
 * is parsed on Done, on focus loss and on pause.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.UserData;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class FOVEquipmentPickerFragment extends CustomTitleFragment implements OnClickListener, OnFocusChangeListener, OnEditorActionListener {

	private static final String PADDING = "    ";	// for radio button padding

	private RadioGroup scopeBinosAndFindersGroup;
	private RadioGroup eyepiecesAndCamerasGroup;
	/**
	 * Cameras appear both in eyepiecesAndCamerasGroup, after the eyepieces, and in this group; the
	 * group that was clicked decides whether a camera sets the camera or the guide chip.
	 */
	private RadioGroup guideChipsGroup;
    private RadioGroup barlowsAndReducersGroup;
	private RadioButton customFOVRB;
	private EditText customFOVText;

	private Button customFOVCircleBtn;
	private Button customFOVRectBtn;
	private TextView customFOVHeightPreLabel;
	private EditText customFOVHeightText;
	private TextView customFOVHeightPostLabel;

	/**
	 * Every selection is written here and every checked state is read from here; reloadData, which
	 * onResume calls, dereferences it, so it must be assigned before the fragment resumes.
	 */
	FOVIndicator fovIndicator;

	@Override
	public void onClick(View view) {

		if (view == customFOVRB) {
			// The custom FOV radio button toggles, so a second click turns the custom field off
			// again.
			boolean newVal = !fovIndicator.getUseCustomFOV();
			fovIndicator.setUseCustomFOV(newVal);
		} else if (view == customFOVCircleBtn) {
            // adjustUIForRectangular reads a height of zero as a circle and hides the height
            // fields.
            fovIndicator.setCustomFOVHeight(0);
		} else if (view == customFOVRectBtn) {
            // Seeds the height with the current width, so a width of 1.5 gives a 1.5 by 1.5
            // rectangle.
            fovIndicator.setCustomFOVHeight(fovIndicator.getCustomFOV()); // 1:1
        } else {
			// Equipment selection radio button
            ViewGroup radioButtonGroup = (ViewGroup)view.getParent();

            // reloadData adds the first list, then the second, so any index at or past the first
            // list's size belongs to the second list.
            int index = radioButtonGroup.indexOfChild(view);

            if (radioButtonGroup == scopeBinosAndFindersGroup) {
                ArrayList<Equipment> telescopeList = UserData.currentUserData().getEquipmentArrayMgr().getTelescopes();
                if (index < telescopeList.size()) {
                    Equipment equipment = telescopeList.get(index);
                    fovIndicator.setTelescope(equipment);
                } else {
                    // Example: with 3 telescopes and 2 binoculars, index 4 selects binoculars
                    // entry 4 - 3 = 1.
                    Equipment equipment = UserData.currentUserData().getEquipmentArrayMgr().getBinoculars().get(index - telescopeList.size());
                    fovIndicator.setBinoculars(equipment);
                }
            } else if (radioButtonGroup == eyepiecesAndCamerasGroup) {
                ArrayList<Equipment> eyepieceList = UserData.currentUserData().getEquipmentArrayMgr().getEyepieces();
                if (index < eyepieceList.size()) {
                    Equipment equipment = eyepieceList.get(index);
                    fovIndicator.setEyepiece(equipment);
                } else {
                    Equipment equipment = UserData.currentUserData().getEquipmentArrayMgr().getCameras().get(index - eyepieceList.size());
                    fovIndicator.setCamera(equipment);
                }
            } else if (radioButtonGroup == guideChipsGroup) {
                Equipment equipment = UserData.currentUserData().getEquipmentArrayMgr().getCameras().get(index);
                // Clicking the guide chip that is already selected clears the selection and
                // unchecks the group; the match is by object identity.
                if (equipment == fovIndicator.getGuideChip()) {
                    fovIndicator.setGuideChip(null);
                    guideChipsGroup.clearCheck();
                } else {
                    fovIndicator.setGuideChip(equipment);
                }
            } else if (radioButtonGroup == barlowsAndReducersGroup) {
                ArrayList<Equipment> barlowAndReducerList = UserData.currentUserData().getEquipmentArrayMgr().getBarlowReducers();
                if (index < barlowAndReducerList.size()) {
                    Equipment equipment = barlowAndReducerList.get(index);
                    Equipment barlowReducerSelected = fovIndicator.getBarlowReducer();
                    // Barlows and reducers toggle the same way but are compared with equals; an
                    // index beyond the list is ignored.
                    if ((barlowReducerSelected != null) && (barlowReducerSelected.equals(equipment))) {
                        fovIndicator.setBarlowReducer(null);
                    } else {
                        fovIndicator.setBarlowReducer(equipment);
                    }
                }
            }

			// If the width field held focus, clearing it fires onFocusChange, which parses the
			// pending text.
			customFOVText.clearFocus();
		}

		// Every click ends here: the settings apply the FOVs, and the reload replaces all buttons,
		// including the one that was clicked.
		SkySafariActivity.currentInstance.settings.applyFOVs();
		reloadData();
	}

    /**
     * Adds one radio button and checks it only when this exact object is the one fovIndicator
     * holds for that equipment type.
     */
    private void addItem(Equipment equipment, RadioGroup group) {
        RadioButton rb = new SSRadioButton(getActivity());
        group.addView(rb);
        rb.setText(PADDING + equipment.getName());
        rb.setOnClickListener(this);

        if (equipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
            rb.setChecked(equipment == fovIndicator.getTelescope());
        } else if (equipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
            rb.setChecked(equipment == fovIndicator.getBinoculars());
        } else if (equipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
            rb.setChecked(equipment == fovIndicator.getEyepiece());
        } else if (equipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
            // Cameras are added to two groups, so the group decides whether the camera selection
            // or the guide-chip selection is shown.
            if (group == eyepiecesAndCamerasGroup) {
                rb.setChecked(equipment == fovIndicator.getCamera());
            } else if (group == guideChipsGroup) {
                rb.setChecked(equipment == fovIndicator.getGuideChip());
            }
        } else if (equipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
            rb.setChecked(equipment == fovIndicator.getBarlowReducer());
        }

        Utility.colorize(rb, true, false);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only builds and wires the views; onResume fills the groups later through reloadData.
		mainView = inflater.inflate(R.layout.equipment_picker, container, false);
		installCustomTitle("");

		scopeBinosAndFindersGroup = (RadioGroup) mainView.findViewById(R.id.equipmentPicker_ScopesBinosAndFindersGroup);
		eyepiecesAndCamerasGroup = (RadioGroup) mainView.findViewById(R.id.equipmentPicker_EyepiecesAndCamerasGroup);
        guideChipsGroup = (RadioGroup) mainView.findViewById(R.id.equipmentPicker_GuideChipsGroup);
        barlowsAndReducersGroup = (RadioGroup) mainView.findViewById(R.id.equipmentPicker_BarlowsAndReducersGroup);
		customFOVRB = (RadioButton) mainView.findViewById(R.id.equipmentPicker_customFOVRB);
		customFOVText  = (EditText) mainView.findViewById(R.id.equipmentPicker_customFOVText);
		customFOVCircleBtn = (Button) mainView.findViewById(R.id.equipmentPicker_customFOVCircleBtn);
		customFOVRectBtn = (Button) mainView.findViewById(R.id.equipmentPicker_customFOVRectBtn);
		customFOVHeightPreLabel = (TextView) mainView.findViewById(R.id.equipmentPicker_customFOVHeightPreLabel);
        customFOVHeightText  = (EditText) mainView.findViewById(R.id.equipmentPicker_customFOVHeightText);
        customFOVHeightPostLabel = (TextView) mainView.findViewById(R.id.equipmentPicker_customFOVHeightPostLabel);

		// Both text fields share these listeners, so focus or Done in either one parses both
		// values.
		customFOVText.setOnFocusChangeListener(this);
		customFOVText.setOnEditorActionListener(this);
		customFOVHeightText.setOnFocusChangeListener(this);
		customFOVHeightText.setOnEditorActionListener(this);

		customFOVRB.setOnClickListener(this);
		customFOVCircleBtn.setOnClickListener(this);
        customFOVRectBtn.setOnClickListener(this);

        Utility.colorize(mainView, true, false);
		return mainView;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Returning false below leaves the editor's default handling of the action in place.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			parseText();
			reloadData();
            // The delayed clearFocus applies only to the width field, after the reload has
            // rewritten the text.
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    customFOVText.clearFocus();
                }
            }, 100);
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// Giving focus to either custom field switches to the custom FOV, and losing focus
			// commits the typed values. The reload then rewrites both fields with one decimal.
			fovIndicator.setUseCustomFOV(true);
		} else {
			parseText();
		}
		reloadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Commits any text still being edited, so leaving the screen does not drop it.
		parseText();
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadData();
	}

	public void finish() {
	}

	private static final int ROUNDNSTEP = 10;

	private void parseText() {
		try {
			NumberFormat nf = NumberFormat.getInstance();

			// NumberFormat uses the default locale, matching the %.1f output of reloadData. It
			// reads a leading number and ignores trailing text. Scaling by ROUNDNSTEP, rounding
			// and dividing keeps one decimal: 2.46 becomes 24.6, rounds to 25 and is stored as
			// 2.5.
			float val = nf.parse(customFOVText.getText().toString().trim()).floatValue() * ROUNDNSTEP;
			val = Math.round(val);
			fovIndicator.setCustomFOV(val/ROUNDNSTEP);

            // Both values share one try block. If the height fails to parse, the width is already
            // stored but applyFOVs is skipped. If the width fails, neither value is changed.
            float val2 = nf.parse(customFOVHeightText.getText().toString().trim()).floatValue() * ROUNDNSTEP;
            val2 = Math.round(val2);
            fovIndicator.setCustomFOVHeight(val2/ROUNDNSTEP);

			SkySafariActivity.currentInstance.settings.applyFOVs();
		} catch (ParseException e) {
			// Parse errors are not reported to the user
			e.printStackTrace();
		}
	}

	/**
	 * Syncs the custom controls from fovIndicator and rebuilds all four groups from scratch, so no
	 * button survives a reload.
	 */
	private void reloadData() {
		customFOVRB.setChecked(fovIndicator.getUseCustomFOV());

        customFOVText.setText(String.format("%.1f", fovIndicator.getCustomFOV()));
        customFOVHeightText.setText(String.format("%.1f", fovIndicator.getCustomFOVHeight()));
        adjustUIForRectangular();

        scopeBinosAndFindersGroup.removeAllViews();
        eyepiecesAndCamerasGroup.removeAllViews();
        guideChipsGroup.removeAllViews();
        barlowsAndReducersGroup.removeAllViews();

        // The order here (telescopes then binoculars, eyepieces then cameras) is what onClick
        // relies on to turn a button index into a list entry.
        for (Equipment equipment : UserData.currentUserData().getEquipmentArrayMgr().getTelescopes()) {
            addItem(equipment, scopeBinosAndFindersGroup);
        }

        for (Equipment equipment : UserData.currentUserData().getEquipmentArrayMgr().getBinoculars()) {
            addItem(equipment, scopeBinosAndFindersGroup);
        }

        for (Equipment equipment : UserData.currentUserData().getEquipmentArrayMgr().getEyepieces()) {
            addItem(equipment, eyepiecesAndCamerasGroup);
        }

        // Fetched once, because the same camera list fills both the eyepieces-and-cameras group
        // and the guide-chip group.
        ArrayList<Equipment> cameraList = UserData.currentUserData().getEquipmentArrayMgr().getCameras();

        for (Equipment equipment : cameraList) {
            addItem(equipment, eyepiecesAndCamerasGroup);
        }

        for (Equipment equipment : cameraList) {
            addItem(equipment, guideChipsGroup);
        }

        for (Equipment equipment : UserData.currentUserData().getEquipmentArrayMgr().getBarlowReducers()) {
            addItem(equipment, barlowsAndReducersGroup);
        }
    }

    private void adjustUIForRectangular() {
        // A zero height means a circular field; any other height shows the height input and
        // highlights the rectangle button instead of the circle.
        boolean isRectangular = fovIndicator.getCustomFOVHeight() != 0;
        int visibilityConstant = isRectangular ? View.VISIBLE : View.GONE;

        customFOVHeightPreLabel.setVisibility(visibilityConstant);
        customFOVHeightText.setVisibility(visibilityConstant);
        customFOVHeightPostLabel.setVisibility(visibilityConstant);

        // highlight rectangle or circle
        customFOVCircleBtn.setSelected(!isRectangular);
        customFOVCircleBtn.setTextColor(isRectangular ? 0xFFBBBBBB : 0xFFFFFFFF);
        customFOVRectBtn.setSelected(isRectangular);
        customFOVRectBtn.setTextColor(isRectangular ? 0xFFFFFFFF : 0xFFBBBBBB);

        Utility.colorize(customFOVCircleBtn, true, false);
        Utility.colorize(customFOVRectBtn, true, false);
    }
}
