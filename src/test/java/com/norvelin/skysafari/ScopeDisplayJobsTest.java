package com.norvelin.skysafari;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.stubs.ShadowTelescope;
import com.parse.ParseException;
import com.parse.SaveCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.chartWithNewUser;
import static com.norvelin.skysafari.JobScreens.observe;
import static com.norvelin.skysafari.JobScreens.rows;
import static com.norvelin.skysafari.JobScreens.settle;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.top;
import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * F35 scope display (Observe, Scope Display) on the Parse server stand-in: field of view
 * indicators made from the user's equipment show their field and magnification and are pushed to
 * the engine (the telescope stand-in's field slots), with labels, crosshairs, Telrad and field
 * rotation. Each test has a new user, who starts with the three default custom fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeDisplayJobsTest {

    /**
     * The chart of the current test's new user; the helpers read its top fragment.
     */
    private SkySafariActivity chart;

    @Before
    public void newUser() {
        // A new user each time, so there are exactly three rows before a test adds any.
        chart = chartWithNewUser();
    }

    @After
    public void resetEngine() {
        // currentInstance is static and would otherwise carry this chart into the next test.
        SkySafariActivity.currentInstance = null;
        ShadowTelescope.reset();
    }

    /** Puts an item in the user's equipment on the server (as Observe, Equipment would). */
    private static void own(String type, String name, float aperture, float focalLength, float apparentFOV,
                            float magnification, float fieldOfView) {
        // Zero means "not set" for fields the type doesn't use; the eyepieces pass only a focal
        // length and an apparent field.
        Equipment e = Equipment.createForType(type);
        e.setName(name);
        e.setAperture(aperture);
        e.setFocalLength(focalLength);
        e.setApparentFOV(apparentFOV);
        e.setMagnification(magnification);
        e.setFieldOfView(fieldOfView);
        // A one-element array lets the anonymous callback mark completion.
        final boolean[] saved = {false};
        UserData.currentUserData().addObject(e, new SaveCallback() {
            @Override
            public void done(ParseException error) {
                // The assertion runs inside the callback, so a save error fails the test where it
                // happens.
                assertNull(error);
                saved[0] = true;
            }
        });
        // The save completes asynchronously, so the equipment would not be in the picker without
        // this wait.
        waitFor("the screen's answer", () -> saved[0]);
    }

    private ListView fovList() {
        // Reads the list from whatever fragment is on top, so it is only valid while Scope Display
        // is showing.
        return top(chart).getView().findViewById(R.id.editableList_mainList);
    }

    /** Add Field of View: the equipment picker for the new indicator, once it is saved. */
    private void addField() {
        tap(chart, R.id.settingsScopeDisplay_addFOVBtn);
        // Waits for the picker, because adding a field saves the new indicator before the picker
        // opens.
        waitFor("the screen's answer", () -> top(chart) instanceof FOVEquipmentPickerFragment);
    }

    /** Taps the radio button at index in one of the picker's groups. */
    private void pick(int groupId, int index) {
        ((RadioGroup) top(chart).getView().findViewById(groupId)).getChildAt(index).performClick();
        // Lets the selection take effect before the next pick or Back.
        settle();
    }

    /** Ticks the checkbox of the indicator row at position. */
    private void tick(int position) {
        // getChildAt counts only rows that are laid out, so position is right only while the list
        // starts at its first row.
        fovList().getChildAt(position).findViewById(R.id.fovRow_checkBox).performClick();
        settle();
    }

    /**
     * The engine holds fields in radians; the checks compare in degrees.
     */
    private static float degrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    @Test
    public void fieldsFromEquipmentReachTheEngineWithLabelsCrosshairsTelradAndRotation() {
        own(EquipmentBase.TYPE_TELESCOPE, "Dob 254", 254, 1200, 0, 0, 0);
        own(EquipmentBase.TYPE_EYEPIECE, "Plossl 25", 0, 25, 52, 0, 0);
        own(EquipmentBase.TYPE_EYEPIECE, "Plossl 10", 0, 10, 52, 0, 0);
        assertTrue(observe(chart, R.id.observeMenu_scopeDisplayBtn) instanceof ScopeDisplayFragment);
        // The three default custom fields, 0.5°, 1° and 2°, which start in slots 0 to 2.
        assertEquals(Arrays.asList("Custom | Custom 0.50°", "Custom | Custom 1.00°", "Custom | Custom 2.00°"), rows(fovList()));
        // Default fields are already in their slots without a tick.
        assertEquals(0.5f, degrees(ShadowTelescope.getTelescopeField(0)[0]), 1e-4f);
        assertEquals(2.0f, degrees(ShadowTelescope.getTelescopeField(2)[0]), 1e-4f);

        addField();
        // Index 0 is Dob 254, the only telescope.
        pick(R.id.equipmentPicker_ScopesBinosAndFindersGroup, 0);
        // Index 1 is Plossl 10, the second eyepiece saved, which matches the row checked below.
        pick(R.id.equipmentPicker_EyepiecesAndCamerasGroup, 1);
        back(chart);
        // Worked example: 1200 mm ÷ 10 mm = 120×; 52° ÷ 120 = 0.433°, shown as 0.43°; 254 mm ÷ 120
        // = 2.12 mm exit pupil, shown as 2.1.
        assertEquals("Dob 254 + Plossl 10 | 0.43° field, 120×, 2.1 mm exit pupil", rows(fovList()).get(3));
        // An unticked indicator does not reach the engine, so its slot stays at 0.
        assertEquals(0f, ShadowTelescope.getTelescopeField(3)[0], 0f);
        tick(3);
        assertEquals(52f / 120f, degrees(ShadowTelescope.getTelescopeField(3)[0]), 1e-4f);
        // Labels are still off, so the slot has a field but no label.
        assertNull(ShadowTelescope.getTelescopeFieldLabel(3));

        View screen = top(chart).getView();
        // The setting is read first so the crosshair check below holds whichever way it started,
        // since the click toggles it.
        boolean crosshairs = chart.settings.isScopeDrawCrosshairs();
        screen.findViewById(R.id.settingsScopeDisplay_drawLabelsOn).performClick();
        screen.findViewById(R.id.settingsScopeDisplay_crosshairsOn).performClick();
        screen.findViewById(R.id.settingsScopeDisplay_telradOn).performClick();
        // With labels on, an equipment indicator is labelled with its names joined by a comma, and
        // a custom one with its size followed by a star.
        assertEquals("Dob 254, Plossl 10", ShadowTelescope.getTelescopeFieldLabel(3));
        assertEquals("0.5*", ShadowTelescope.getTelescopeFieldLabel(0));
        assertEquals(!crosshairs, Telescope.getDrawCrosshairs());
        assertTrue(chart.settings.isScopeDrawTelrad());

        // Field rotation needs the display when no scope is connected.
        Button rotation = screen.findViewById(R.id.settingsScopeDisplay_fieldRotation);
        // Rotation stays disabled until the display is shown with no scope connected.
        assertFalse(rotation.isEnabled());
        screen.findViewById(R.id.settingsScopeDisplay_showWhenNotConnectedOn).performClick();
        assertTrue(rotation.isEnabled());
        assertTrue(tap(chart, R.id.settingsScopeDisplay_fieldRotation) instanceof LiveAdjustFragment);
        SeekBar slider = top(chart).getView().findViewById(R.id.liveAdjust_seekBar);
        // A drag to a quarter of the bar, reported as the user's.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, slider, "setProgressInternal",
                ClassParameter.from(int.class, slider.getMax() / 4), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        // Leaving the adjust screen applies the angle.
        back(chart);
        // A quarter of the bar gives 90°, which means the full bar is 360° if the scale is linear.
        assertEquals(90f, ShadowTelescope.getFieldRotation(), 0.01f);
        assertEquals("Field Rotation: 90°", ((Button) top(chart).getView().findViewById(R.id.settingsScopeDisplay_fieldRotation)).getText().toString());
    }

    @Test
    public void eachEquipmentTrainGivesItsFieldAndATelescopeAloneIsNotShown() {
        own(EquipmentBase.TYPE_TELESCOPE, "Refractor 80", 80, 480, 0, 0, 0);
        own(EquipmentBase.TYPE_EYEPIECE, "Plossl 20", 0, 20, 50, 0, 0);
        own(EquipmentBase.TYPE_BARLOW_REDUCER, "Barlow 2x", 0, 0, 0, 2, 0);
        own(EquipmentBase.TYPE_BINOCULARS, "Bino 10x50", 50, 0, 0, 10, 6.5f);
        observe(chart, R.id.observeMenu_scopeDisplayBtn);

        addField();
        pick(R.id.equipmentPicker_ScopesBinosAndFindersGroup, 0);
        pick(R.id.equipmentPicker_EyepiecesAndCamerasGroup, 0);
        // The Barlow doubles the magnification: 480 × 2 ÷ 20 = 48×, 50° ÷ 48 = 1.04°, 80 mm ÷ 48 =
        // 1.7 mm exit pupil.
        pick(R.id.equipmentPicker_BarlowsAndReducersGroup, 0);
        back(chart);
        addField();
        // Index 1 of the scope group is the binoculars, which need no eyepiece: their own 6.5° and
        // 10×, with 50 ÷ 10 = 5.0 mm exit pupil.
        pick(R.id.equipmentPicker_ScopesBinosAndFindersGroup, 1);
        back(chart);
        // The mistake: a telescope without an eyepiece or camera.
        addField();
        // The row is still saved, but it is marked invalid and is given no field.
        pick(R.id.equipmentPicker_ScopesBinosAndFindersGroup, 0);
        back(chart);
        assertEquals(Arrays.asList(
                "Refractor 80 + Plossl 20 + Barlow 2x | 1.04° field, 48×, 1.7 mm exit pupil",
                "Bino 10x50 | 6.5° field, 10×, 5.0 mm exit pupil",
                "Choose Equipment | Invalid equipment combination"), rows(fovList()).subList(3, 6));

        // Each tick pushes its row to the slot at the same position.
        tick(3);
        tick(4);
        tick(5);
        assertEquals(50f / 48f, degrees(ShadowTelescope.getTelescopeField(3)[0]), 1e-4f);
        assertEquals(6.5f, degrees(ShadowTelescope.getTelescopeField(4)[0]), 1e-4f);
        // The telescope alone takes no slot.
        assertEquals(0f, ShadowTelescope.getTelescopeField(5)[0], 0f);
    }

    @Test
    public void aCustomFieldIsRoundedToATenthAndTextThatIsNoNumberIsIgnored() {
        observe(chart, R.id.observeMenu_scopeDisplayBtn);
        addField();
        EditText width = top(chart).getView().findViewById(R.id.equipmentPicker_customFOVText);
        // Focus is taken and then dropped, because the field checks its text when it loses focus.
        width.requestFocus();
        width.setText("2.37");
        width.clearFocus();
        // 2.37 rounds to the nearest tenth, 2.4.
        assertEquals("2.4", width.getText().toString());
        width.requestFocus();
        width.setText("wide");
        width.clearFocus();
        // Text that isn't a number is replaced by the last good value instead of being stored.
        assertEquals("2.4", width.getText().toString());
        tap(chart, R.id.equipmentPicker_customFOVRectBtn);
        // The rectangle choice shows a height field; it isn't typed into, and the row below shows
        // 2.40° for both sides.
        assertEquals(View.VISIBLE, top(chart).getView().findViewById(R.id.equipmentPicker_customFOVHeightText).getVisibility());
        back(chart);
        assertEquals("Custom | Custom 2.40° × 2.40°", rows(fovList()).get(3));
        tick(3);
        float[] field = ShadowTelescope.getTelescopeField(3);
        assertEquals(2.4f, degrees(field[0]), 1e-4f);
        // Both axes of the rectangle go to the engine, width at index 0 and height at index 1.
        assertEquals(2.4f, degrees(field[1]), 1e-4f);
    }
}
