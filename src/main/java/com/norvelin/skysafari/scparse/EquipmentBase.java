/*
 * Each field is stored as a key-value pair on the underlying SCParseObject through put and read
 * back with getStringValue or getDoubleValue. String getters turn a missing value into "", and
 * numeric getters narrow the stored double to float. Static helpers map TYPE_* strings to label
 * resources, and any unknown type falls back to the telescope label. getDetailText picks a format
 * for each type, and persistForUserData skips the save for items that are not editable.
 */
package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.R;
import com.parse.SaveCallback;

/**
 * A telescope, eyepiece, binocular, camera or barlow/reducer: the user's own (Equipment) or one
 * from the server's catalogue (StaticEquipment). "type" is one of the TYPE_* strings. Lengths are
 * in millimetres, fields of view in degrees, camera pixel sizes in micrometres and sensor offsets
 * in millimetres.
 */
public abstract class EquipmentBase extends SCParseObject {
    /**
     * Values are saved under these keys, so renaming one would stop the getters from finding
     * values already stored under the old key.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_MAKE = "make";
    public static final String KEY_APERTURE = "aperture";
    public static final String KEY_FOCAL_LENGTH = "focalLength";
    public static final String KEY_APPARENT_FOV = "apparentFOV";
    public static final String KEY_FIELD_OF_VIEW = "fieldOfView";
    public static final String KEY_MAGNIFICATION = "magnification";
    public static final String KEY_SENSOR_WIDTH_IN_PIXELS = "sensorWidthInPixels";
    public static final String KEY_SENSOR_HEIGHT_IN_PIXELS = "sensorHeightInPixels";
    public static final String KEY_SENSOR_PIXEL_WIDTH = "sensorPixelWidth";
    public static final String KEY_SENSOR_PIXEL_HEIGHT = "sensorPixelHeight";
    public static final String KEY_SENSOR_OFFSET_X = "sensorOffsetX";
    public static final String KEY_SENSOR_OFFSET_Y = "sensorOffsetY";

    // The types are also the FOVIndicator keys that point to equipment of that type.
    public static final String TYPE_TELESCOPE = "telescope";
    public static final String TYPE_EYEPIECE = "eyepiece";
    public static final String TYPE_BINOCULARS = "binoculars";
    public static final String TYPE_CAMERA = "camera";
    public static final String TYPE_BARLOW_REDUCER = "barlowReducer";

    /**
     * The list heading for a type, e.g. "Telescopes".
     */
    public static String getPluralLabelForType(String type) {
        return SCParse.inst().getStringFromOwner(getPluralLabelResourceForType(type));
    }

    /**
     * A type matching no constant falls through to the telescope heading, and so does null, since
     * equals is called on the constants.
     */
    private static int getPluralLabelResourceForType(String type) {
        if (TYPE_EYEPIECE.equals(type))
            return R.string.setscopeequipment_eyepieces;
        if (TYPE_BINOCULARS.equals(type))
            return R.string.setscopeequipment_binocularsandfinders;
        if (TYPE_CAMERA.equals(type))
            return R.string.setscopeequipment_cameras;
        if (TYPE_BARLOW_REDUCER.equals(type))
            return R.string.setscopeequipment_barlowsandfocals;
        return R.string.setscopeequipment_telescopes;
    }

    /**
     * The name of one item of a type, e.g. "Telescope".
     */
    static String getLabelForType(String type) {
        // Starting from the telescope label means any unrecognised type, including null, is
        // labelled as a telescope.
        int resId = R.string.setscopeequipment_telescope;
        if (TYPE_EYEPIECE.equals(type))
            resId = R.string.setscopeequipment_eyepiece;
        else if (TYPE_BINOCULARS.equals(type))
            resId = R.string.setscopeequipment_binocular;
        else if (TYPE_CAMERA.equals(type))
            resId = R.string.setscopeequipment_camera;
        else if (TYPE_BARLOW_REDUCER.equals(type))
            resId = R.string.setscopeequipment_barloworfocal;
        return SCParse.inst().getStringFromOwner(resId);
    }

    /**
     * The label of the button that adds a custom item of a type.
     */
    public static String getCreateCustomLabelForType(String type) {
        // The resource string is a format with one argument, the singular label from
        // getLabelForType.
        return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_createcustomformat), getLabelForType(type));
    }

    /**
     * Equipment.createForType uses this to reject unknown types; null gives false because equals
     * is called on the constants.
     */
    static boolean isKnownType(String type) {
        return TYPE_TELESCOPE.equals(type) || TYPE_EYEPIECE.equals(type) || TYPE_BINOCULARS.equals(type)
                || TYPE_CAMERA.equals(type) || TYPE_BARLOW_REDUCER.equals(type);
    }

    public String getType() {
        // When getStringValue gives null the getter returns "", so callers such as
        // getEquipmentOfType can call equals on the result without a null check.
        String type = getStringValue(KEY_TYPE);
        return type != null ? type : "";
    }

    void setType(String type) {
        put(KEY_TYPE, type);
    }

    public String getName() {
        String name = getStringValue(KEY_NAME);
        return name != null ? name : "";
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public String getMake() {
        String make = getStringValue(KEY_MAKE);
        return make != null ? make : "";
    }

    public void setMake(String make) {
        put(KEY_MAKE, make);
    }

    private float getFloat(String key) {
        // Every numeric getter goes through here, reading the value as a double and narrowing it
        // to float.
        return (float) getDoubleValue(key);
    }

    public float getAperture() {
        return getFloat(KEY_APERTURE);
    }

    public void setAperture(float aperture) {
        put(KEY_APERTURE, aperture);
    }

    public float getFocalLength() {
        return getFloat(KEY_FOCAL_LENGTH);
    }

    public void setFocalLength(float focalLength) {
        put(KEY_FOCAL_LENGTH, focalLength);
    }

    public float getApparentFOV() {
        return getFloat(KEY_APPARENT_FOV);
    }

    public void setApparentFOV(float apparentFOV) {
        put(KEY_APPARENT_FOV, apparentFOV);
    }

    public float getFieldOfView() {
        return getFloat(KEY_FIELD_OF_VIEW);
    }

    public void setFieldOfView(float fieldOfView) {
        put(KEY_FIELD_OF_VIEW, fieldOfView);
    }

    public float getMagnification() {
        return getFloat(KEY_MAGNIFICATION);
    }

    public void setMagnification(float magnification) {
        put(KEY_MAGNIFICATION, magnification);
    }

    public float getSensorWidthInPixels() {
        return getFloat(KEY_SENSOR_WIDTH_IN_PIXELS);
    }

    public void setSensorWidthInPixels(float pixels) {
        put(KEY_SENSOR_WIDTH_IN_PIXELS, pixels);
    }

    public float getSensorHeightInPixels() {
        return getFloat(KEY_SENSOR_HEIGHT_IN_PIXELS);
    }

    public void setSensorHeightInPixels(float pixels) {
        put(KEY_SENSOR_HEIGHT_IN_PIXELS, pixels);
    }

    /**
     * The width of one pixel, in micrometres.
     */
    public float getSensorPixelWidth() {
        return getFloat(KEY_SENSOR_PIXEL_WIDTH);
    }

    public void setSensorPixelWidth(float micrometres) {
        put(KEY_SENSOR_PIXEL_WIDTH, micrometres);
    }

    public float getSensorPixelHeight() {
        return getFloat(KEY_SENSOR_PIXEL_HEIGHT);
    }

    public void setSensorPixelHeight(float micrometres) {
        put(KEY_SENSOR_PIXEL_HEIGHT, micrometres);
    }

    public float getSensorOffsetX() {
        return getFloat(KEY_SENSOR_OFFSET_X);
    }

    public void setSensorOffsetX(float offset) {
        put(KEY_SENSOR_OFFSET_X, offset);
    }

    public float getSensorOffsetY() {
        return getFloat(KEY_SENSOR_OFFSET_Y);
    }

    public void setSensorOffsetY(float offset) {
        put(KEY_SENSOR_OFFSET_Y, offset);
    }

    /**
     * The sensor's width: pixels times pixel size.
     */
    public float getSensorWidthInMm() {
        // Pixel sizes are in micrometres, so dividing by 1000 gives millimetres: 6000 pixels ×
        // 3.76 µm = 22560 µm, which is 22.56 mm.
        return getSensorWidthInPixels() * getSensorPixelWidth() / 1000.0f;
    }

    public float getSensorHeightInMm() {
        return getSensorHeightInPixels() * getSensorPixelHeight() / 1000.0f;
    }

    /**
     * Whether the user may change the item.
     */
    public boolean isEditable() {
        // This is true in this class; persistForUserData checks it, so a subclass that returns
        // false is never saved.
        return true;
    }

    /**
     * A summary of the item's optics for its type.
     */
    @Override
    public String getDetailText() {
        String type = getType();
        if (TYPE_TELESCOPE.equals(type)) {
            // The focal ratio is focal length over aperture, e.g. 1200 / 200 = 6.0. An aperture of
            // 0 or less gives 0 rather than the infinity or NaN a float division would give.
            float focalRatio = getAperture() > 0 ? getFocalLength() / getAperture() : 0;
            // The format receives aperture, focal length and focal ratio in that order, so the
            // resource's placeholders must follow that order.
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_telescopedetailformat), getAperture(), getFocalLength(), focalRatio);
        } else if (TYPE_EYEPIECE.equals(type)) {
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_eyepiecedetailformat), getFocalLength(), getApparentFOV());
        } else if (TYPE_BINOCULARS.equals(type)) {
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_binoculardetailformat), getMagnification(), getAperture(), getFieldOfView());
        } else if (TYPE_CAMERA.equals(type)) {
            // Camera details show the sensor size in millimetres, derived from pixel counts and
            // pixel sizes.
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cameradetailformat), getSensorWidthInMm(), getSensorHeightInMm());
        } else if (TYPE_BARLOW_REDUCER.equals(type)) {
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_barlowdetailformat), getMagnification());
        }
        // A type that matches no constant, including the "" of a missing type, gets empty detail
        // text.
        return "";
    }

    /**
     * Catalogue items are not the user's to save, so for them this only calls back.
     */
    @Override
    public void persistForUserData(SaveCallback callback) {
        // Items that are not editable report success at once by calling back with a null error,
        // and no save is made; a null callback is allowed.
        if (!isEditable()) {
            if (callback != null)
                callback.done(null);
            return;
        }
        super.persistForUserData(callback);
    }
}
