/*
 * Shows one piece of equipment, currentEquipment, and lets the user edit it; its type decides
 * which group of fields is shown. onCreateView finds and wires only that type's fields, then fills
 * them from the object. Whenever a field loses focus, every field of the type is read back into
 * currentEquipment, the object is marked for saving and the fields are reformatted. onPause
 * commits the field that still has focus and saves the object if needed. For a StaticEquipment
 * entry, a button copies it into a new Equipment and adds it to the user's data.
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
import android.widget.TextView;

import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.StaticEquipment;
import com.norvelin.skysafari.scparse.UserData;

import java.text.NumberFormat;
import java.text.ParseException;

public class EquipmentFragment extends CustomTitleFragment implements Constants, View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

    private TextView equipmentNameL;
    private EditText equipmentNameTF;
    private TextView manufacturerL;
    private EditText manufacturerTF;
    /**
     * The type-specific fields are looked up only in onCreateView for the matching type, so the
     * others stay null; any code touching them must use the same type check.
     */
    private EditText scopeApertureTF;
    private EditText scopeFocalLengthTF;
    private EditText eyepieceFocalLengthTF;
    private EditText eyepieceAFOVTF;
    private EditText barlowReducerMagnificationTF;
    private EditText binocularApertureTF;
    private EditText binocularMagnificationTF;
    private EditText binocularTFOVTF;
    private EditText cameraSensorWidthTF;
    private EditText cameraSensorHeightTF;
    private EditText cameraPixelWidthTF;
    private EditText cameraPixelHeightTF;
    private EditText cameraSensorOffsetXTF;
    private EditText cameraSensorOffsetYTF;
    private Button addToMyEquipmentBtn;
    /**
     * Must be assigned before onCreateView runs, because that method reads it right away; it may
     * be a StaticEquipment or a user Equipment.
     */
    public EquipmentBase currentEquipment;
    private Settings settings;
	/**
	 * Set to true on every focus loss, even when no value changed; onPause saves only when it is
	 * true.
	 */
	private boolean needSave;

    @Override
    public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	// Parses a locale-formatted number, falling back to the default when unparseable
	private float getFloatValue(EditText editText, float defaultValue) {
		float retval = defaultValue;
		String text = editText.getText().toString();
        NumberFormat format = NumberFormat.getInstance();
        try {
	        Number number = format.parse(text);
	        retval = number.floatValue();
	        
        } catch (ParseException e) {
        }
        return retval;
	}

	/**
	 * Writes only the fields that belong to currentEquipment's type. Telescope, eyepiece and
	 * binocular values get one decimal and camera and Barlow values two, so an aperture of 203.25
	 * shows as "203.3" and a pixel width of 3.8 shows as "3.80". String.format uses the default
	 * locale, so the decimal separator matches the one getFloatValue parses.
	 */
	private void initializeFields() {
		equipmentNameTF.setText(currentEquipment.getName());
		manufacturerTF.setText(currentEquipment.getMake());
		// A type that matches none of the five branches gets only its name and make filled in.
		if (currentEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
			scopeApertureTF.setText(String.format("%.1f", currentEquipment.getAperture()));
			scopeFocalLengthTF.setText(String.format("%.1f", currentEquipment.getFocalLength()));
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
			eyepieceFocalLengthTF.setText(String.format("%.1f", currentEquipment.getFocalLength()));
			eyepieceAFOVTF.setText(String.format("%.1f", currentEquipment.getApparentFOV()));
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
			binocularApertureTF.setText(String.format("%.1f", currentEquipment.getAperture()));
			binocularMagnificationTF.setText(String.format("%.1f", currentEquipment.getMagnification()));
			binocularTFOVTF.setText(String.format("%.1f", currentEquipment.getFieldOfView()));
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
			cameraSensorWidthTF.setText(String.format("%.2f", currentEquipment.getSensorWidthInPixels()));
			cameraSensorHeightTF.setText(String.format("%.2f", currentEquipment.getSensorHeightInPixels()));
			cameraPixelWidthTF.setText(String.format("%.2f", currentEquipment.getSensorPixelWidth()));
			cameraPixelHeightTF.setText(String.format("%.2f", currentEquipment.getSensorPixelHeight()));
			cameraSensorOffsetXTF.setText(String.format("%.2f", currentEquipment.getSensorOffsetX()));
			cameraSensorOffsetYTF.setText(String.format("%.2f", currentEquipment.getSensorOffsetY()));
		} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
			barlowReducerMagnificationTF.setText(String.format("%.2f", currentEquipment.getMagnification()));
		}
	}

	@Override
	public void onClick(View v) {
		// The listener is only attached for StaticEquipment, but both cases are handled. A static
		// entry is not added directly: a new Equipment of the same type is created and linked to
		// it. An Equipment is added as it is, and any other subclass leaves equipment null so
		// nothing happens.
		if (v == addToMyEquipmentBtn) {

			Equipment equipment = null;
			if (currentEquipment instanceof StaticEquipment) {
				equipment = Equipment.createForType(currentEquipment.getType());
				equipment.setStaticEquipment((StaticEquipment) currentEquipment);
				
			} else if (currentEquipment instanceof Equipment) {
				equipment = (Equipment) currentEquipment;
			}
			if (equipment != null) {
				// The busy indicator stays up until the save callback, which hides it whether the
				// save succeeded or failed.
				SkySafariActivity.currentInstance.showActivity(true);
				
				UserData.currentUserData().addObject(equipment, new SaveCallback() {
					
					@Override
					public void done(com.parse.ParseException e) {
						SkySafariActivity.currentInstance.showActivity(false);
						// On success the back stack returns to ScopeEquipmentFragment. On failure
						// the alert is shown only while the fragment is attached, since getString
						// and getActivity need an attached fragment.
						if (e == null) {
							CommonFragment.popToFragmentNamed(ScopeEquipmentFragment.class.getName());
						} else if (isAdded()) {
				        	String message = EquipmentFragment.this.getString(R.string.setscopeequipment_unableToAddToMyEquipment);
				        	String title = EquipmentFragment.this.getString(R.string.setscopeequipment_addToMyEquipment);
				        	String messageText = message + "\n\n" + e.getLocalizedMessage();
				        	Utility.showAlert(EquipmentFragment.this.getActivity(), title, messageText, null);

						}
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.equipment, container, false);
		installCustomTitle(getString(R.string.setscopeequipment_equipment));
		// Read-only equipment still shows all its fields, but each one is disabled below so it
		// cannot be edited.
		boolean readOnly = !currentEquipment.isEditable();
		
		settings = SkySafariActivity.currentInstance.settings;
        equipmentNameL = (TextView)mainView.findViewById(R.id.equipmentEdit_nameL);
        equipmentNameTF = (EditText)mainView.findViewById(R.id.equipmentEdit_nameTF);
        // The fragment is both the focus listener and the text watcher for each field, but only a
        // focus loss does any work, because the TextWatcher methods are empty.
        equipmentNameTF.setOnFocusChangeListener(this);
        equipmentNameTF.addTextChangedListener(this);
        manufacturerL = (TextView)mainView.findViewById(R.id.equipmentEdit_manufacturerL);
        manufacturerTF = (EditText)mainView.findViewById(R.id.equipmentEdit_manufacturerTF);
        manufacturerTF.setOnFocusChangeListener(this);
        manufacturerTF.addTextChangedListener(this);
        if (readOnly) {
        	equipmentNameTF.setEnabled(false);
        	manufacturerTF.setEnabled(false);
        }
        // This type chain must match the ones in initializeFields and onFocusChange; a branch
        // missing from this one would leave fields null when the others use them.
        if (currentEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
        	setTitle(getString(R.string.setscopeequipment_telescope));
        	mainView.findViewById(R.id.equipmentEdit_scopeEditView).setVisibility(View.VISIBLE);
        	scopeApertureTF = (EditText)mainView.findViewById(R.id.equipmentEdit_scopeApertureTF);
        	scopeFocalLengthTF = (EditText)mainView.findViewById(R.id.equipmentEdit_scopeFocalLengthTF);
        	scopeApertureTF.setOnFocusChangeListener(this);
        	scopeFocalLengthTF.setOnFocusChangeListener(this);
        	scopeApertureTF.addTextChangedListener(this);
        	scopeFocalLengthTF.addTextChangedListener(this);
            equipmentNameL.setText(R.string.setscopeequipment_telescopename);
            if (readOnly) {
            	scopeApertureTF.setEnabled(false);
            	scopeFocalLengthTF.setEnabled(false);
            }
        } else if (currentEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
        	setTitle(getString(R.string.setscopeequipment_eyepiece));
        	mainView.findViewById(R.id.equipmentEdit_eyepieceView).setVisibility(View.VISIBLE);
        	eyepieceAFOVTF = (EditText)mainView.findViewById(R.id.equipmentEdit_eyepieceAFOVTF);
        	eyepieceFocalLengthTF = (EditText)mainView.findViewById(R.id.equipmentEdit_eyepieceFocalLengthTF);
        	eyepieceAFOVTF.setOnFocusChangeListener(this);
        	eyepieceFocalLengthTF.setOnFocusChangeListener(this);
        	eyepieceAFOVTF.addTextChangedListener(this);
        	eyepieceFocalLengthTF.addTextChangedListener(this);
            equipmentNameL.setText(R.string.setscopeequipment_eyepiecename);
            if (readOnly) {
            	eyepieceAFOVTF.setEnabled(false);
            	eyepieceFocalLengthTF.setEnabled(false);
            }
        } else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
        	setTitle(getString(R.string.setscopeequipment_binocular));
        	mainView.findViewById(R.id.equipmentEdit_binocularView).setVisibility(View.VISIBLE);
        	binocularApertureTF = (EditText)mainView.findViewById(R.id.equipmentEdit_binocularApertureTF);
        	binocularMagnificationTF = (EditText)mainView.findViewById(R.id.equipmentEdit_binocularMagnificationTF);
        	binocularTFOVTF = (EditText)mainView.findViewById(R.id.equipmentEdit_binocularTFOVTF);
        	binocularApertureTF.setOnFocusChangeListener(this);
        	binocularMagnificationTF.setOnFocusChangeListener(this);
        	binocularTFOVTF.setOnFocusChangeListener(this);
        	binocularApertureTF.addTextChangedListener(this);
        	binocularMagnificationTF.addTextChangedListener(this);
        	binocularTFOVTF.addTextChangedListener(this);
            equipmentNameL.setText(R.string.setscopeequipment_binocularname);
            if (readOnly) {
            	binocularApertureTF.setEnabled(false);
            	binocularMagnificationTF.setEnabled(false);
            	binocularTFOVTF.setEnabled(false);
            }
        } else if (currentEquipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
        	setTitle(getString(R.string.setscopeequipment_camera));
        	mainView.findViewById(R.id.equipmentEdit_cameraView).setVisibility(View.VISIBLE);
        	cameraSensorWidthTF = (EditText)mainView.findViewById(R.id.equipmentEdit_cameraSensorWidthTF);
        	cameraSensorHeightTF = (EditText)mainView.findViewById(R.id.equipmentEdit_cameraSensorHeightTF);
        	cameraPixelWidthTF = (EditText)mainView.findViewById(R.id.equipmentEdit_cameraPixelWidthTF);
        	cameraPixelHeightTF = (EditText)mainView.findViewById(R.id.equipmentEdit_cameraPixelHeightTF);
        	cameraSensorOffsetXTF = (EditText)mainView.findViewById(R.id.equipmentEdit_cameraSensorXOffsetTF);
        	cameraSensorOffsetYTF = (EditText)mainView.findViewById(R.id.equipmentEdit_cameraSensorYOffsetTF);
        	cameraSensorWidthTF.setOnFocusChangeListener(this);
        	cameraSensorHeightTF.setOnFocusChangeListener(this);
        	cameraPixelWidthTF.setOnFocusChangeListener(this);
        	cameraPixelHeightTF.setOnFocusChangeListener(this);
        	cameraSensorOffsetXTF.setOnFocusChangeListener(this);
        	cameraSensorOffsetYTF.setOnFocusChangeListener(this);
        	cameraSensorWidthTF.addTextChangedListener(this);
        	cameraSensorHeightTF.addTextChangedListener(this);
        	cameraPixelWidthTF.addTextChangedListener(this);
        	cameraPixelHeightTF.addTextChangedListener(this);
        	cameraSensorOffsetXTF.addTextChangedListener(this);
        	cameraSensorOffsetYTF.addTextChangedListener(this);
            equipmentNameL.setText(R.string.setscopeequipment_cameraname);
            if (readOnly) {
            	cameraSensorWidthTF.setEnabled(false);
            	cameraSensorHeightTF.setEnabled(false);
            	cameraPixelWidthTF.setEnabled(false);
            	cameraPixelHeightTF.setEnabled(false);
            	cameraSensorOffsetXTF.setEnabled(false);
            	cameraSensorOffsetYTF.setEnabled(false);
            }
        } else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
        	setTitle(getString(R.string.setscopeequipment_barloworfocal));
        	mainView.findViewById(R.id.equipmentEdit_barlowReducerView).setVisibility(View.VISIBLE);
        	barlowReducerMagnificationTF = (EditText)mainView.findViewById(R.id.equipmentEdit_barlowReducerMagnificationTF);
        	barlowReducerMagnificationTF.setOnFocusChangeListener(this);
        	barlowReducerMagnificationTF.addTextChangedListener(this);
            equipmentNameL.setText(R.string.setscopeequipment_barloworfocalname);
            if (readOnly) {
            	barlowReducerMagnificationTF.setEnabled(false);
            }
        }
        addToMyEquipmentBtn = (Button)mainView.findViewById(R.id.equipmentEdit_addToMyEquipmentBtn);
        // User-owned equipment is already in the user's data, so the button is removed with GONE
        // and takes no layout space.
        if (currentEquipment instanceof StaticEquipment) {
            addToMyEquipmentBtn.setOnClickListener(this);
        } else {
        	addToMyEquipmentBtn.setVisibility(View.GONE);
        }
        // Must come after the lookups above, because initializeFields writes into the fields just
        // found.
        initializeFields();
		Utility.colorize(mainView, true, false);
		
		return mainView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The view argument is ignored, so a focus loss in any field reads back every field of the
		// type, not only the one that lost focus. Each number falls back to the current value, so
		// typing "abc" into a focal length of 1200 keeps 1200, and initializeFields then restores
		// "1200.0" in the field.
		if (hasFocus == false) {
			// Name and make are copied as typed, empty text included; no parsing or fallback
			// applies to them.
			currentEquipment.setName(equipmentNameTF.getText().toString());
			currentEquipment.setMake(manufacturerTF.getText().toString());
			if (currentEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE)) {
				currentEquipment.setAperture(getFloatValue(scopeApertureTF, currentEquipment.getAperture()));
				currentEquipment.setFocalLength(getFloatValue(scopeFocalLengthTF, currentEquipment.getFocalLength()));				
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE)) {
				currentEquipment.setFocalLength(getFloatValue(eyepieceFocalLengthTF, currentEquipment.getFocalLength()));
				currentEquipment.setApparentFOV(getFloatValue(eyepieceAFOVTF, currentEquipment.getApparentFOV()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS)) {
				currentEquipment.setAperture(getFloatValue(binocularApertureTF, currentEquipment.getAperture()));
				currentEquipment.setMagnification(getFloatValue(binocularMagnificationTF, currentEquipment.getMagnification()));
				currentEquipment.setFieldOfView(getFloatValue(binocularTFOVTF, currentEquipment.getFieldOfView()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_CAMERA)) {
				currentEquipment.setSensorWidthInPixels(getFloatValue(cameraSensorWidthTF, currentEquipment.getSensorWidthInPixels()));
				currentEquipment.setSensorHeightInPixels(getFloatValue(cameraSensorHeightTF, currentEquipment.getSensorHeightInPixels()));
				currentEquipment.setSensorPixelWidth(getFloatValue(cameraPixelWidthTF, currentEquipment.getSensorPixelWidth()));
				currentEquipment.setSensorPixelHeight(getFloatValue(cameraPixelHeightTF, currentEquipment.getSensorPixelHeight()));
				currentEquipment.setSensorOffsetX(getFloatValue(cameraSensorOffsetXTF, currentEquipment.getSensorOffsetX()));
				currentEquipment.setSensorOffsetY(getFloatValue(cameraSensorOffsetYTF, currentEquipment.getSensorOffsetY()));
			} else if (currentEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
				currentEquipment.setMagnification(getFloatValue(barlowReducerMagnificationTF, currentEquipment.getMagnification()));
			}
			needSave = true;
			// Reformats every field to its fixed decimals, so an entry of "80" shows as "80.0"
			// once the field loses focus.
			initializeFields();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A field that still has focus has not lost it yet, so its edit is committed here by
		// calling onFocusChange directly before needSave is checked. Any focused view in the
		// activity triggers the read-back, since onFocusChange ignores which view it gets.
		View focusedItem = getActivity().getCurrentFocus();
		if (focusedItem != null)
			onFocusChange(focusedItem, false);
		if (needSave) {
			// The save finishes after the pause. A failure is reported only while the fragment is
			// still attached.
			currentEquipment.persistForUserData(new SaveCallback() {
				@Override
				public void done(com.parse.ParseException e) {
					// The save finishes after the pause. A failure is reported only while the
					// fragment is still attached, because the alert needs getActivity and
					// getString.
					if (e != null && isAdded()) {
						Utility.showAlert(getActivity(), 
								getString(R.string.setscopeequipment_editEquipment), e.getLocalizedMessage(), null);
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

}
