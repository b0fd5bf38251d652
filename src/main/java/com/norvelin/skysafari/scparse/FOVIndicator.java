/*
 * Holds one field-of-view indicator as a Parse object: references to a telescope, eyepiece,
 * camera, guide chip, binoculars and barlow/reducer, or a custom angular size, plus color,
 * rotation and an on flag. The equipment setters keep the slots consistent by clearing conflicting
 * slots and the custom flag, and most of them switch the indicator off when
 * hasValidEquipmentCombination fails. The text methods and getFOVWidth read the slots in the same
 * priority: custom FOV, then a telescope with an eyepiece or camera, then binoculars. Equipment
 * that is referenced but not yet fetched is either skipped or reported as fetching.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;
import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.R;

@ParseClassName("FOVIndicator")
public class FOVIndicator extends SCParseObject {
	public static final String KEY_BARLOW_REDUCER = EquipmentBase.TYPE_BARLOW_REDUCER;
	public static final String KEY_BINOCULARS = EquipmentBase.TYPE_BINOCULARS;
	public static final String KEY_CAMERA = EquipmentBase.TYPE_CAMERA;
	public static final String KEY_COLORBLUE = "colorBlue";
	public static final String KEY_COLORGREEN = "colorGreen";
	public static final String KEY_COLORRED = "colorRed";
	public static final String KEY_CUSTOMFOV = "customFOV";
	public static final String KEY_CUSTOMFOVHEIGHT = "customFOVHeight";
	public static final String KEY_EYEPIECE = EquipmentBase.TYPE_EYEPIECE;
	public static final String KEY_FOVON = "fovOn";
	public static final String KEY_GUIDECHIP = "guideChip";
	public static final String KEY_ROTATIONANGLE = "rotationAngle";
	public static final String KEY_TELESCOPE = EquipmentBase.TYPE_TELESCOPE;
	public static final String KEY_USECUSTOMFOV = "useCustomFOV";

	public static String getDataUpdateKey() {
		return UserData.getDataUpdateKeyForClass(FOVIndicator.class);
	}
	
	/**
	 * Factory to use instead of the constructor, so that initialize() runs before any field is
	 * set; makeCustomWithFOV builds on it.
	 */
	public static FOVIndicator create() {
		FOVIndicator fv = new FOVIndicator();
		fv.initialize();
		return fv;
	}
	
	/**
	 * Example: makeCustomWithFOV(0.5f) yields an indicator with no equipment, a custom FOV of 0.5
	 * and fovOn true, by way of initAsCustomWithFOV.
	 */
	static FOVIndicator makeCustomWithFOV(float degrees){
		return FOVIndicator.create().initAsCustomWithFOV(degrees);
	}
	
	public Equipment getBarlowReducer() {
		return getEquipmentByKey(KEY_BARLOW_REDUCER);
	}
	
	public void setBarlowReducer(Equipment eq) {
		put(KEY_BARLOW_REDUCER, eq);
		if (eq != null) {
			// A barlow only matters with a telescope. It clears no other slot.
			super.put(KEY_USECUSTOMFOV, false);
			// Validity is rechecked only when a barlow is added. A barlow never counts toward
			// validity, so unless binoculars or a telescope with an eyepiece or camera is set, the
			// indicator is turned off.
			if (!hasValidEquipmentCombination()) {
				setFOVOn(false);
			}
		}	
	}
	
	public Equipment getBinoculars() {
		return getEquipmentByKey(KEY_BINOCULARS);
	}

	public void setBinoculars(Equipment eq) {
		put(KEY_BINOCULARS, eq);
		// Binoculars replace the whole telescope chain, including the guide chip and barlow. fovOn
		// is not rechecked here because non-null binoculars always make the combination valid.
		if (eq != null) {
			// automatically remove telescope-related equipment
			super.put(KEY_TELESCOPE, null);
			super.put(KEY_EYEPIECE, null);
			super.put(KEY_CAMERA, null);
			super.put(KEY_GUIDECHIP, null);
			super.put(KEY_BARLOW_REDUCER, null);
			// automatically set supersedes custom FOV
			super.put(KEY_USECUSTOMFOV, false);
		}
	}


	public Equipment getCamera() {
		return getEquipmentByKey(KEY_CAMERA);
	}

	public void setCamera(Equipment eq) {
		put(KEY_CAMERA, eq);
		// Camera and eyepiece are exclusive; the telescope, guide chip and barlow are kept.
		if (eq != null) {
			// automatically remove eyepiece and binoculars
			super.put(KEY_EYEPIECE, null);
			super.put(KEY_BINOCULARS, null);
			// automatically set supersedes custom FOV
			super.put(KEY_USECUSTOMFOV, false);
		}
		// This check runs even when eq is null, so removing the camera from a telescope that has
		// no eyepiece turns the indicator off.
		if (!hasValidEquipmentCombination()) {
			setFOVOn(false);
		}
	}

	
	public Equipment getGuideChip() {
		return getEquipmentByKey(KEY_GUIDECHIP);
	}

	public void setGuideChip(Equipment eq) {
		put(KEY_GUIDECHIP, eq);
		if (eq != null) {
			// automatically set supersedes custom FOV
			super.put(KEY_USECUSTOMFOV, false);
		}
		// A guide chip never counts toward validity, so this check reflects only the other slots.
		if (!hasValidEquipmentCombination()) {
			setFOVOn(false);
		}
	}

	public float getColorBlue() {
		return getNumber(KEY_COLORBLUE).floatValue();
	}

	public void setColorBlue(float val) {
		put(KEY_COLORBLUE, val);
	}

	public float getColorGreen() {
		return getNumber(KEY_COLORGREEN).floatValue();
	}

	public void setColorGreen(float val) {
		put(KEY_COLORGREEN, val);
	}

	public float getColorRed() {
		return getNumber(KEY_COLORRED).floatValue();
	}

	public void setColorRed(float val) {
		put(KEY_COLORRED, val);
	}

	public float getCustomFOV() {
		return getNumber(KEY_CUSTOMFOV).floatValue();
	}

	public float getCustomFOVHeight() {
		Number height = getNumber(KEY_CUSTOMFOVHEIGHT);
		// A missing height reads as 0, which the text methods treat as a width-only custom field
		// and which getFOVWidth passes on as height 0.
		return (height != null ? height.floatValue() : 0);
	}

	public void setCustomFOV(float val) {
		put(KEY_CUSTOMFOV, val);
	}

	public void setCustomFOVHeight(float val) {
		put(KEY_CUSTOMFOVHEIGHT, val);
	}

	public String getDescriptionText() {
		// Checks run in priority order: own data not yet fetched, invalid combination, custom FOV,
		// then a telescope with an eyepiece or else a camera, each optionally with a barlow, then
		// binoculars. For example, a fetched telescope, eyepiece and barlow give the three-name
		// format, while a fetched telescope with no fetched eyepiece or camera shows the telescope
		// name alone.
		if (!isDataAvailable())
			return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
		else if (!hasValidEquipmentCombination())
			return SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_chooseequipment);
		else if (getUseCustomFOV())
			return SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_custom);
		else if (getTelescope() != null && getTelescope().isDataAvailable()) {
			if (getEyepiece() != null && getEyepiece().isDataAvailable()) {
				if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_telescopeeyepiecebarlow_format), getTelescope().getName(), getEyepiece().getName(), getBarlowReducer().getName());
				} else {
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_telescopeeyepiece_format), getTelescope().getName(), getEyepiece().getName());
				}
			} else if (getCamera() != null && getCamera().isDataAvailable()) {
				if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_telescopecamerabarlow_format), getTelescope().getName(), getCamera().getName(), getBarlowReducer().getName());
				} else {
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_telescopecamera_format), getTelescope().getName(), getCamera().getName());
				}
			} else {
				return getTelescope().getName();
			}
		} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
			return getBinoculars().getName();
		} else {
			// Reached when the combination is valid but its equipment is referenced and not yet
			// fetched.
			return SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_chooseequipment);
		}
	}

	@Override
	public String getDetailText() {
		// The non-short-circuit | evaluates every clause; the result is "fetching" if this object
		// or any referenced equipment is not yet loaded, so the numbers below are computed only
		// from fetched equipment.
		if (!isDataAvailable() | (getBarlowReducer() != null && !getBarlowReducer().isDataAvailable()) | (getBinoculars() != null && !getBinoculars().isDataAvailable()) | (getCamera() != null && !getCamera().isDataAvailable()) | (getEyepiece() != null && !getEyepiece().isDataAvailable()) | (getTelescope() != null && !getTelescope().isDataAvailable()))
			return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
		else if (!hasValidEquipmentCombination())
			return SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_invalidequipmentcombo);
		else {
			// Calculate the magnification of the barlow reducer, if there is one
			double barlowMag = 1;
			if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable())
				barlowMag = getBarlowReducer().getMagnification();
			if (getUseCustomFOV())
				if (getCustomFOVHeight() != 0)
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_customfovwithheightformat), getCustomFOV(), getCustomFOVHeight());
				else
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_customfovformat), getCustomFOV());
			else if (getTelescope() != null && getTelescope().isDataAvailable()) {
				// The eyepiece focal length must be positive because it is the divisor. An
				// eyepiece with zero focal length falls through to the camera branch, and failing
				// that to the choose-eyepiece-or-camera message.
				if (getEyepiece() != null && getEyepiece().isDataAvailable() && getEyepiece().getFocalLength() > 0) {
					// Worked example: a 1000 mm focal length, a 25 mm eyepiece and a 2x barlow
					// give mag 80. A 50 degree apparent field then gives a 0.625 degree true
					// field, and a 200 mm aperture gives a 2.5 mm exit pupil.
					double mag = barlowMag * getTelescope().getFocalLength() / (double)getEyepiece().getFocalLength();
					double fov = getEyepiece().getApparentFOV() / mag;
					double exitPupil = getTelescope().getAperture() / mag;
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_scopefovandmagformat), fov, mag, exitPupil);
				}
				else if (getCamera() != null && getCamera().isDataAvailable() && getTelescope().getFocalLength() > 0) {
					// sensorXp is twice the effective focal length, so atan(size / sensorXp) is
					// the angle subtended by half the sensor. Example: a 22.3 mm width at 1000 mm
					// with no barlow gives 2 * atan(0.01115), about 1.28 degrees.
					double sensorXp = 2.0f * barlowMag * getTelescope().getFocalLength();
					
					double fovwidth = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getCamera().getSensorWidthInMm() / sensorXp));
					double fovheight = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getCamera().getSensorHeightInMm() / sensorXp));
					return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_camerawidthandheightformat), fovwidth, fovheight);
				} else
					return SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_mustchooseeyepieceorcam);
			} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
			final Equipment eq = getBinoculars();
			// Exit pupil is aperture over magnification, e.g. 50 mm / 10 = 5 mm. The casts make
			// every argument a double for the format.
			return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_fovindicator_binocularfovandmagformat), (double)eq.getFieldOfView(), (double)eq.getMagnification(), (double)eq.getAperture() / eq.getMagnification());
		}
			else
				return super.getDetailText();
		}
	}
	
	/**
	 * Returns null when the slot is absent or null, and otherwise casts the stored value. The
	 * object may still be unfetched, which is why callers also check isDataAvailable.
	 */
	private Equipment getEquipmentByKey(String key) {
		if (propertyByKeyIsNull(key))
			return null;
		return (Equipment)get(key);
	}

	public Equipment getEyepiece() {
		return getEquipmentByKey(KEY_EYEPIECE);
	}

	public void setEyepiece(Equipment eq) {
		put(KEY_EYEPIECE, eq);
		// Eyepiece and camera are exclusive; the telescope, guide chip and barlow are kept.
		if (eq != null) {
			// automatically remove camera and binoculars
			super.put(KEY_CAMERA, null);
			super.put(KEY_BINOCULARS, null);
			// automatically set supersedes custom FOV
			super.put(KEY_USECUSTOMFOV, false);
		}
		if (!hasValidEquipmentCombination()) {
			setFOVOn(false);
		}
	}

	public String getFOVLabel() {
		// Uses the same priority as getDescriptionText but skips the validity check and uses fixed
		// formats. A telescope without a fetched eyepiece or camera, or no fetched equipment at
		// all, falls through to the empty string at the end.
		if (!isDataAvailable())
			return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
		else if (getUseCustomFOV()) {
			// One decimal place: a custom 2.0 by 1.5 prints both values, while a custom 0.5 with
			// height 0 prints only 0.5.
			if (getCustomFOVHeight() == 0)
				return String.format("%.1f\u00ba", getCustomFOV());
			else
				return String.format("%.1f\u00ba x %.1f\u00ba  ", getCustomFOV(), getCustomFOVHeight());
		} else if (getTelescope() != null && getTelescope().isDataAvailable()) {
			if (getEyepiece() != null && getEyepiece().isDataAvailable()) {
				if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
					return String.format("%s, %s, %s", getTelescope().getName(), getEyepiece().getName(), getBarlowReducer().getName());
				} else {
					return String.format("%s, %s", getTelescope().getName(), getEyepiece().getName());
				}
			} else if (getCamera() != null && getCamera().isDataAvailable()) {
				if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable()) {
					return String.format("%s, %s, %s", getTelescope().getName(), getCamera().getName(), getBarlowReducer().getName());
				} else {
					return String.format("%s, %s", getTelescope().getName(), getCamera().getName());
				}
			} 
		} else if (getBinoculars() != null && getBinoculars().isDataAvailable())
			return getBinoculars().getName();
		return "";
	}

	/**
	 * Returns only the width; the height and offsets are computed and then discarded.
	 */
	public double getFOV() {
		double[] outFOVWidth = {0.};
		double[] outFOVHeight = {0.};
		double[] outFOVOffX = {0.};
		double[] outFOVOffY = {0.};
		getFOVWidth(outFOVWidth, outFOVHeight, outFOVOffX, outFOVOffY);
		return outFOVWidth[0];
	}
	
	/**
	 * Results come back through the one-element arrays, each of which must have length at least 1;
	 * the return value is 0 on every path. All four outputs are zeroed first, so unfetched data or
	 * a case that matches nothing reports a zero field.
	 */
	public double getFOVWidth(double[] outFOVWidth, double[] outFOVHeight, double[] outFOVOffX, double[] outFOVOffY) {
		outFOVWidth[0] = 0;
		outFOVHeight[0] = 0;
		outFOVOffX[0] = 0;
		outFOVOffY[0] = 0;
		if (!isDataAvailable())
			return 0;
		// Calculate the magnification of the barlow reducer, if there is one
		double barlowMag = 1;
		if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable())
			barlowMag = getBarlowReducer().getMagnification();
		
		if (getUseCustomFOV()) {
			outFOVWidth[0] = getCustomFOV();
			outFOVHeight[0] = getCustomFOVHeight();
		} else if (getTelescope() != null && getTelescope().isDataAvailable() && getTelescope().getFocalLength() > 0) {
			// For an eyepiece only the width is set and the height stays 0. The positive
			// focal-length guards on the telescope and eyepiece keep both divisions finite.
			if (getEyepiece() != null && getEyepiece().isDataAvailable() && getEyepiece().getFocalLength() > 0){
				double mag = barlowMag * getTelescope().getFocalLength() / getEyepiece().getFocalLength();
				outFOVWidth[0] = getEyepiece().getApparentFOV() / mag;
			} else if (getCamera() != null && getCamera().isDataAvailable()) {
				double sensorXp = 2.0f * barlowMag * getTelescope().getFocalLength();
				
				// field size = 2 * (angle subtended by half the sensor)
				outFOVWidth[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getCamera().getSensorWidthInMm() / sensorXp));
				outFOVHeight[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getCamera().getSensorHeightInMm() / sensorXp));
				
				// Offsets go through the same 2 * atan(x / sensorXp) conversion as the sizes,
				// turning millimetres on the sensor into degrees.
				outFOVOffX[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getCamera().getSensorOffsetX() / sensorXp));
				outFOVOffY[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getCamera().getSensorOffsetY() / sensorXp));
			}
		} else if (getBinoculars() != null && getBinoculars().isDataAvailable()) {
			final Equipment eq = getBinoculars();
			// Binoculars supply their field directly, and the height stays 0.
			outFOVWidth[0] = eq.getFieldOfView();
		}
		
		return 0;
	}

	/**
	 * Applies the same camera math as getFOVWidth to the guide chip, regardless of the custom FOV
	 * flag. The outputs stay 0 unless a fetched telescope with a positive focal length and a
	 * fetched guide chip are both set, and the return value is always 0.
	 */
	public double getGuideChipFOVWidth(double[] outFOVWidth, double[] outFOVHeight, double[] outFOVOffX, double[] outFOVOffY) {
		outFOVWidth[0] = 0;
		outFOVHeight[0] = 0;
		outFOVOffX[0] = 0;
		outFOVOffY[0] = 0;
		if (!isDataAvailable())
			return 0;
		// Calculate the magnification of the barlow reducer, if there is one
		double barlowMag = 1;
		if (getBarlowReducer() != null && getBarlowReducer().isDataAvailable())
			barlowMag = getBarlowReducer().getMagnification();
		if (getTelescope() != null && getTelescope().isDataAvailable() && getTelescope().getFocalLength() > 0) {
			if (getGuideChip() != null && getGuideChip().isDataAvailable()) {
				double sensorXp = 2.0f * barlowMag * getTelescope().getFocalLength();
				
				outFOVWidth[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getGuideChip().getSensorWidthInMm() / sensorXp));
				outFOVHeight[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getGuideChip().getSensorHeightInMm() / sensorXp));
				
				outFOVOffX[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getGuideChip().getSensorOffsetX() / sensorXp));
				outFOVOffY[0] = AstroLib.RAD_TO_DEG(2.0f * Math.atan(getGuideChip().getSensorOffsetY() / sensorXp));
			}	
		}
				
		return 0;
	}
	
	public boolean getFOVOn() {
		return getBoolean(KEY_FOVON);
	}

	public void setFOVOn(boolean val) {
		put(KEY_FOVON, val);
	}

	public void getMag(float[] outTotalMag, float[] outBarlowMag, float[] outObjMag) {
	}

	public float getRotationAngle() {
		return getNumber(KEY_ROTATIONANGLE).floatValue();
	}

	public void setRotationAngle(float val) {
		put(KEY_ROTATIONANGLE, val);
	}

	public Equipment getTelescope() {
		return getEquipmentByKey(KEY_TELESCOPE);
	}

	public void setTelescope(Equipment eq) {
		put(KEY_TELESCOPE, eq);
		// Telescope and binoculars are exclusive; the eyepiece, camera, guide chip and barlow are
		// kept.
		if (eq != null) {
			// Automatically remove binoculars
			super.put(KEY_BINOCULARS, null);
			// automatically set supersedes custom FOV
			super.put(KEY_USECUSTOMFOV, false);
		}
		if (!hasValidEquipmentCombination()) {
			setFOVOn(false);
		}
 	}

	public boolean getUseCustomFOV() {
		return getBoolean(KEY_USECUSTOMFOV);
	}

	public void setUseCustomFOV(boolean val) {
		put(KEY_USECUSTOMFOV, val);
		// if we're setting custom FOV then null out all other fov values
		if (val) {
			// Turning custom FOV on empties all six equipment slots, whereas turning it off clears
			// nothing.
			put(KEY_TELESCOPE, null);
			put(KEY_EYEPIECE, null);
			put(KEY_CAMERA, null);
			put(KEY_GUIDECHIP, null);
			put(KEY_BINOCULARS, null);
			put(KEY_BARLOW_REDUCER, null);
		}
	}

	public boolean hasValidEquipmentCombination() {
		// Uses propertyByKeyIsNull rather than fetch state, so equipment that is referenced but
		// not yet fetched still counts. Barlow and guide chip never count: a telescope needs an
		// eyepiece or a camera, while binoculars or custom FOV suffice on their own.
		if (getUseCustomFOV())
			return true;
		else if (!propertyByKeyIsNull(KEY_BINOCULARS))
			return true;
		else if (!propertyByKeyIsNull(KEY_TELESCOPE)) {
			// need eyepiece or camera
			if (!propertyByKeyIsNull(KEY_EYEPIECE))
				return true;
			else if (!propertyByKeyIsNull(KEY_CAMERA))
				return true;
		} 
		return false;
	}
	
	public FOVIndicator initAsCustomWithFOV(float degrees){
		// setUseCustomFOV(true) runs first so that it clears the equipment; then the size is
		// stored and the indicator is switched on. Returns this so the call can be chained.
		setUseCustomFOV(true);
		setCustomFOV(degrees);
		setFOVOn(true);
		return this;
	}

	@Override
	public void prepareForDeletion() {
		// Drops the six equipment references after the superclass step; the color, rotation and
		// custom values are left in place.
		super.prepareForDeletion();
		remove(KEY_BARLOW_REDUCER);
		remove(KEY_BINOCULARS);
		remove(KEY_CAMERA);
		remove(KEY_GUIDECHIP);
		remove(KEY_EYEPIECE);
		remove(KEY_TELESCOPE);
	}

	@Override
	public boolean referencesObj(SCParseObject obj) {
		// True when obj equals the object in any of the six equipment slots; the order of the
		// checks does not change the result.
		if (obj == null)
			return false;
		if (obj.equals(getBarlowReducer()))
			return true;
		if (obj.equals(getBinoculars()))
			return true;
		if (obj.equals(getCamera()))
			return true;
		if (obj.equals(getGuideChip()))
			return true;
		if (obj.equals(getEyepiece()))
			return true;
		if (obj.equals(getTelescope()))
			return true;
		return false;
	}

}
