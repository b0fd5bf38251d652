/*
 * Drives the equipment screens under Robolectric as a user would. Each test checks the rendered
 * list rows, and after a reload it checks what EquipmentArrayMgr reads back. Every test starts
 * from a fresh chart and user and opens the list through observe. The private helpers then act on
 * whatever screen top(chart) returns, so each one expects the screen it needs to be on top when
 * called: tapAdd opens a kind's catalogue, addFromCatalogue confirms a catalogue row, createCustom
 * starts a blank item, and type enters text into a field.
 */
package com.norvelin.skysafari;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentArrayMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.norvelin.skysafari.JobScreens.back;
import static com.norvelin.skysafari.JobScreens.chartWithNewUser;
import static com.norvelin.skysafari.JobScreens.observe;
import static com.norvelin.skysafari.JobScreens.reload;
import static com.norvelin.skysafari.JobScreens.rows;
import static com.norvelin.skysafari.JobScreens.tap;
import static com.norvelin.skysafari.JobScreens.tapRow;
import static com.norvelin.skysafari.JobScreens.top;
import static com.norvelin.skysafari.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * F34 equipment (Observe, Equipment) on the Parse server stand-in: items come from the server's
 * catalogue or are made up, are edited, moved within their kind and deleted, and the server keeps
 * what the screen shows. Each test has a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentJobsTest {

    private SkySafariActivity chart;

    @Before
    public void newUser() {
        chart = chartWithNewUser();
    }

    @After
    public void resetChart() {
        // currentInstance is static, so without this it would still point at this test's activity
        // when the next test builds its own chart.
        SkySafariActivity.currentInstance = null;
    }

    private ListView equipmentList() {
        // Looked up in whichever fragment is on top at call time, so callers fetch it again after
        // each navigation instead of keeping an earlier reference.
        return top(chart).getView().findViewById(R.id.editableList_mainList);
    }

    /** Types text into a field of the screen on top, as a user does: focus, then the text. */
    private EditText type(int id, String text) {
        EditText field = top(chart).getView().findViewById(id);
        // Focus is given before the text so focus-driven handlers run in the same order as with a
        // user; a later test moves focus away afterwards and expects the field rewritten.
        field.requestFocus();
        field.setText(text);
        return field;
    }

    /**
     * Taps an Add (kind) button, which is the last row of its section in the list (scrolled to as
     * a user would), and waits for the server's catalogue.
     */
    private ListView tapAdd(int addButtonId) {
        ListView list = equipmentList();
        // Each row view is built from the adapter rather than read from the ListView's children,
        // so rows scrolled off screen are searched too; only the first row holding the button is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View button = list.getAdapter().getView(i, null, list).findViewById(addButtonId);
            if (button != null) {
                button.performClick();
                // Lets the fragment transaction run before the test checks which screen is on top.
                JobScreens.settle();
                assertTrue(top(chart) instanceof AddEquipmentFragment);
                ListView catalogue = top(chart).getView().findViewById(R.id.addEquipment_mainList);
                // The catalogue fills in asynchronously, so this waits for at least one row; a
                // catalogue that stays empty makes the wait fail.
                waitFor("the screen's answer", () -> catalogue.getAdapter().getCount() > 0);
                return catalogue;
            }
        }
        // Reached only when no row holds the button; the resource entry name tells which button id
        // was missing.
        throw new AssertionError("no add button " + chart.getResources().getResourceEntryName(addButtonId));
    }

    /** Add (kind), the catalogue row named name, Add to My Equipment: back on the equipment list. */
    private void addFromCatalogue(int addButtonId, String name) {
        // Tapping a catalogue row opens that item's EquipmentFragment, and the add button there
        // returns to the list only after the server answers, hence the wait.
        tapRow(tapAdd(addButtonId), name);
        assertTrue(top(chart) instanceof EquipmentFragment);
        tap(chart, R.id.equipmentEdit_addToMyEquipmentBtn);
        waitFor("the screen's answer", () -> top(chart) instanceof ScopeEquipmentFragment);
    }

    /** Create Custom (kind) on the catalogue screen: the editor of the new item, once it is saved. */
    private void createCustom() {
        // Must be called while a catalogue screen is on top; the button acts on that screen's
        // kind.
        tap(chart, R.id.addEquipment_addCustomBtn);
        waitFor("the screen's answer", () -> top(chart) instanceof EquipmentFragment);
    }

    /**
     * Keeps only the bare names, without the "Generic" make and the detail text the rows show, so
     * the saved order can be compared by name.
     */
    private static List<String> names(List<Equipment> equipment) {
        List<String> names = new ArrayList<>();
        for (Equipment e : equipment) names.add(e.getName());
        return names;
    }

    @Test
    public void addsFromTheCatalogueAndCustomThenEditsMovesAndDeletes() {
        // observe returns the screen it opened, so the list's type is checked before any Add
        // button is searched.
        assertTrue(observe(chart, R.id.observeMenu_equipmentBtn) instanceof ScopeEquipmentFragment);

        addFromCatalogue(R.id.settingsEquipment_addTelescopeBtn, "203mm f/10 SCT");
        addFromCatalogue(R.id.settingsEquipment_addEyepieceBtn, "25mm Plossl");
        addFromCatalogue(R.id.settingsEquipment_addBinocularOrFinderBtn, "10x50 Binoculars");
        addFromCatalogue(R.id.settingsEquipment_addCameraBtn, "APS-C DSLR");
        addFromCatalogue(R.id.settingsEquipment_addBarlowOrReducerBtn, "2x Barlow");

        // A custom eyepiece; the apparent field typed as a word keeps its value.
        tapAdd(R.id.settingsEquipment_addEyepieceBtn);
        // The catalogue that tapAdd returns is not needed here; createCustom works on whatever
        // catalogue is on top.
        createCustom();
        type(R.id.equipmentEdit_nameTF, "Nagler 13");
        type(R.id.equipmentEdit_eyepieceFocalLengthTF, "13");
        type(R.id.equipmentEdit_eyepieceAFOVTF, "eighty");
        // The first back leaves the editor for the catalogue; the second returns to the equipment
        // list.
        back(chart);
        assertTrue(back(chart) instanceof ScopeEquipmentFragment);
        // Headers and Add rows are rows too, 16 in all. Catalogue items show "Generic" before
        // their name, while the custom eyepiece shows its own name and follows the Plossl in the
        // order of adding.
        assertEquals(Arrays.asList(
                "Telescopes",
                "Generic 203mm f/10 SCT | 203 mm aperture, 2032 mm focal length, f/10.0",
                "Add Telescope",
                "Eyepieces",
                "Generic 25mm Plossl | 25.0 mm focal length, 52° apparent field",
                "Nagler 13 | 13.0 mm focal length, 0° apparent field",
                "Add Eyepiece",
                "Binoculars and Finders",
                "Generic 10x50 Binoculars | 10×50, 6.5° field",
                "Add Binocular or Finder",
                "Cameras",
                "Generic APS-C DSLR | 23.4 × 15.6 mm sensor",
                "Add Camera",
                "Barlows and Focal Reducers",
                "Generic 2x Barlow | 2.00×",
                "Add Barlow or Reducer"), rows(equipmentList()));

        // Edit it.
        tapRow(equipmentList(), "Nagler 13");
        // Only the apparent field is retyped; one back suffices because this editor was opened
        // straight from the list.
        type(R.id.equipmentEdit_eyepieceAFOVTF, "82");
        back(chart);
        // Index 5 counts the Telescopes header, the telescope, Add Telescope, the Eyepieces header
        // and the Plossl as rows 0 to 4.
        assertEquals(5, JobScreens.rowOf(equipmentList(), "Nagler 13 | 13.0 mm focal length, 82° apparent field"));

        // Move it above the Plossl, then delete the barlow.
        tap(chart, R.id.doneTitleBar_editButton);
        tapRow(equipmentList(), "Nagler 13");
        chart.findViewById(R.id.editableList_upBtn).performClick();
        JobScreens.settle();
        // Up moves it from index 5 to 4, ahead of the Plossl, which is the only eyepiece above it.
        assertEquals(4, JobScreens.rowOf(equipmentList(), "Nagler 13"));
        tapRow(equipmentList(), "2x Barlow");
        chart.findViewById(R.id.editableList_trashBtn).performClick();
        // Deleting the barlow takes the row count from 16 to 15; the wait covers the server's
        // answer.
        waitFor("the screen's answer", () -> rows(equipmentList()).size() == 15);
        // Index 14 is the last row: the Barlows section now holds only its header and its Add row.
        assertEquals("Add Barlow or Reducer", rows(equipmentList()).get(14));

        // The server has what the screen shows.
        reload();
        // Read after reload(), so these lists come back from the server and not from the screen.
        EquipmentArrayMgr saved = EquipmentArrayMgr.getArrayMgrForCurrentUser();
        // The saved eyepiece order follows the move: the Nagler first, then the Plossl.
        assertEquals(Arrays.asList("Nagler 13", "25mm Plossl"), names(saved.getEyepieces()));
        // The 82 typed in the edit is what was saved, within a tolerance of 0.001.
        assertEquals(82f, saved.getEyepieces().get(0).getApparentFOV(), 0.001f);
        assertEquals(Arrays.asList("203mm f/10 SCT"), names(saved.getTelescopes()));
        assertEquals(Arrays.asList("10x50 Binoculars"), names(saved.getBinoculars()));
        assertEquals(Arrays.asList("APS-C DSLR"), names(saved.getCameras()));
        assertTrue(saved.getBarlowReducers().isEmpty());
    }

    @Test
    public void theCatalogueIsGroupedByMakeAndFilteredBySearch() {
        observe(chart, R.id.observeMenu_equipmentBtn);
        ListView list = tapAdd(R.id.settingsEquipment_addEyepieceBtn);
        // A catalogue groups its items under a make header, here the single "Generic" group,
        // listed in name order.
        assertEquals(Arrays.asList(
                "Generic",
                "Generic 10mm Plossl | 10.0 mm focal length, 52° apparent field",
                "Generic 25mm Plossl | 25.0 mm focal length, 52° apparent field",
                "Generic 6mm Wide Field | 6.0 mm focal length, 68° apparent field"), rows(list));
        // "WIDE" still finds "Wide Field", so the search ignores case, and the make header stays
        // above its one match.
        type(R.id.addEquipment_searchTF, "WIDE");
        assertEquals(Arrays.asList("Generic", "Generic 6mm Wide Field | 6.0 mm focal length, 68° apparent field"), rows(list));
        type(R.id.addEquipment_searchTF, "zoom");
        // With no match the make header goes too, leaving no rows at all.
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void catalogueItemsAreReadOnlyAndNumbersReadTheirLeadingValue() {
        observe(chart, R.id.observeMenu_equipmentBtn);
        tapRow(tapAdd(R.id.settingsEquipment_addTelescopeBtn), "80mm f/6 Refractor");
        // A catalogue item opens read-only: its aperture field is disabled.
        assertFalse(top(chart).getView().findViewById(R.id.equipmentEdit_scopeApertureTF).isEnabled());
        // Back lands on the telescope catalogue, which is where the Create Custom button lives.
        back(chart);

        createCustom();
        // "200.5 mm" is kept as its leading number, 200.5.
        type(R.id.equipmentEdit_scopeApertureTF, "200.5 mm");
        EditText focalLength = type(R.id.equipmentEdit_scopeFocalLengthTF, "long");
        // Moving focus to the name field commits the focal length, and the non-number "long" is
        // written back as "0.0".
        top(chart).getView().findViewById(R.id.equipmentEdit_nameTF).requestFocus();
        assertEquals("0.0", focalLength.getText().toString());
        // Two backs: the editor, then the catalogue.
        back(chart);
        back(chart);
        reload();
        // Index 0 because the new user had no telescope before this one.
        Equipment scope = EquipmentArrayMgr.getArrayMgrForCurrentUser().getTelescopes().get(0);
        assertEquals(200.5f, scope.getAperture(), 0.001f);
        // Zero tolerance: the saved focal length must be exactly 0.
        assertEquals(0f, scope.getFocalLength(), 0f);
    }

    @Test
    public void itemsMoveOnlyWithinTheirKind() {
        observe(chart, R.id.observeMenu_equipmentBtn);
        addFromCatalogue(R.id.settingsEquipment_addTelescopeBtn, "80mm f/6 Refractor");
        addFromCatalogue(R.id.settingsEquipment_addTelescopeBtn, "130mm f/5 Newtonian");
        addFromCatalogue(R.id.settingsEquipment_addEyepieceBtn, "10mm Plossl");
        // The order before any move, to compare with after.
        List<String> before = rows(equipmentList());

        tap(chart, R.id.doneTitleBar_editButton);
        // Each tapped item sits at an edge of its section: the refractor is the first telescope,
        // the Newtonian the last, the Plossl the only eyepiece. Each move would have to cross a
        // header or an Add row.
        tapRow(equipmentList(), "80mm f/6 Refractor");
        chart.findViewById(R.id.editableList_upBtn).performClick();
        tapRow(equipmentList(), "130mm f/5 Newtonian");
        chart.findViewById(R.id.editableList_downBtn).performClick();
        tapRow(equipmentList(), "10mm Plossl");
        chart.findViewById(R.id.editableList_upBtn).performClick();
        // None of the three moves changed the order.
        assertEquals(before, rows(equipmentList()));
    }
}
