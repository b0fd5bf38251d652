/*
 * Opens files in the app as another app would. open() resolves an intent against the manifest,
 * builds that activity with Robolectric and runs the looper, and dialogOf then finds the alert
 * that activity showed. Tests write their input into a temporary folder, then check the dialog
 * text and the file left in the saved settings or observing lists directory. Web links are polled
 * until their download ends. The @After undoes the static state the tests change: currentInstance,
 * the SkyChart shadow, the linked data and the two edition flags.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.norvelin.skysafari.stubs.ShadowSkyChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * O57: a .skyset or .skylist opened from another app (a file, a content URI or a web link) is copied into the
 * app's saved settings or observing lists. O58: imported settings open in a second chart that only shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {

    /**
     * The version line comes first: a .skyset without it is refused in onlyKnownFilesAreImported.
     * The viewer test reads back ColorStyle 1 and StarMagLimit 7.5.
     */
    private static final String DARK_SKY = "SkySafariSettingsVersion=3.0\nSavedSettingsName=Dark Sky\n"
            + "ColorStyle=1\nStarMagLimit=7.5\n";

    /**
     * A fresh folder for each test, removed after it, so names such as "Dark Sky.skyset" never
     * clash across tests.
     */
    @Rule
    public TemporaryFolder downloads = new TemporaryFolder();

    private SkySafariActivity chart;
    /**
     * Copied when the test instance is built, before any test changes the flags, so reset can
     * restore them.
     */
    private final boolean lite = CommonActivity.SKY_SAFARI_LITE, pro = CommonActivity.SKY_SAFARI_PRO;

    @Before
    public void start() throws Exception {
        DataInstalled.link();
        chart = AppStart.chart();
    }

    @After
    public void reset() {
        SkySafariActivity.currentInstance = null;
        // Clears what the SkyChart shadow kept, so the next test starts from its defaults.
        ShadowSkyChart.reset();
        DataInstalled.forget();
        CommonActivity.SKY_SAFARI_LITE = lite;
        CommonActivity.SKY_SAFARI_PRO = pro;
    }

    @Test
    public void filesFromElsewhereAreImported() throws Exception {
        Activity imported = open(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(write("Dark Sky.skyset", DARK_SKY)), "application/octet-stream"));
        AlertDialog dialog = dialogOf(imported);
        assertEquals("Settings Imported", shadowOf(dialog).getTitle().toString());
        assertEquals("The settings \"Dark Sky\" were imported.", shadowOf(dialog).getMessage().toString());
        // The copy in the saved settings directory matches the source byte for byte.
        assertEquals(DARK_SKY, read(new File(Utility.savedSettingsDir(), "Dark Sky.skyset")));
        // The negative button closes the import activity without starting another.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(imported.isFinishing());
        // Null means no activity was started after the dialog closed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A content URI has no file name: the copy is named by the time of the import.
        Uri content = Uri.parse("content://com.example.files/document/42");
        byte[] bytes = DARK_SKY.getBytes(StandardCharsets.UTF_8);
        // Registering a stream for this URI lets the content resolver open it as if another app
        // provided it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(content, () -> new ByteArrayInputStream(bytes));
        dialog = dialogOf(open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/octet-stream")));
        // Only the prefix is checked, because the rest of the name comes from the time of the
        // import.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The settings \"Imported Settings ["));

        Activity list = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(write("Galaxies.skylist",
                "SkySafariObservingListVersion=1.0\nSkyObject {\n    Name=M 31\n}\n")), "application/x-skysafari_list"));
        // The list is named from its file name, "Galaxies".
        assertEquals("The observing list \"Galaxies\" was imported.", shadowOf(dialogOf(list)).getMessage().toString());
        assertTrue(new File(Utility.observingListsDir(), "Galaxies.skylist").isFile());

        // A web link is downloaded first, then imported by the name it has on the server.
        Activity web = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://data.example/calendar/prod/files/Winter%20Solstice.skyset")));
        // Polls up to 200 times at 50 ms, about ten seconds, idling the looper each time so the
        // download's callback can show its dialog; if none appears, the assert below fails.
        for (int i = 0; i < 200 && dialogOf(web) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("The settings \"Winter Solstice\" were imported.", shadowOf(dialogOf(web)).getMessage().toString());
        // Only the name line is checked; the rest of the downloaded file is not compared.
        assertTrue(read(new File(Utility.savedSettingsDir(), "Winter Solstice.skyset")).contains("SavedSettingsName=Winter Solstice"));
    }

    @Test
    public void onlyKnownFilesAreImported() throws Exception {
        // The header, not the name, says what a file is.
        Activity notes = open(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(write("Notes.skyset", "Seeing 3/5, transparency good\n")), "application/octet-stream"));
        // A file whose header is not recognised gets a dialog, and no copy is written.
        assertEquals(notes.getString(R.string.import_unrecognizedfiletype), shadowOf(dialogOf(notes)).getMessage().toString());
        assertFalse(new File(Utility.savedSettingsDir(), "Notes.skyset").exists());
        // Other files are not the app's: nothing in it offers to open a photo.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(write("Moon.jpg", "JFIF")), "image/jpeg"), 0).isEmpty());

        Activity missing = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://data.example/calendar/prod/files/Missing.skyset")));
        // A failed download shows a toast, not a dialog, so this loop polls the toasts instead.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(missing.getString(R.string.generic_app_unabletodownloadfile), ShadowToast.getTextOfLatestToast());

        // Editions without observing lists take no list (as checkAppFlavor sets the flags for SkySafari Lite).
        CommonActivity.SKY_SAFARI_PRO = false;
        CommonActivity.SKY_SAFARI_LITE = true;
        // The list is refused here because of the edition flags set just above; the same file
        // passed in the first test.
        Activity list = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(write("Comets.skylist",
                "SkySafariObservingListVersion=1.0\n")), "application/x-skysafari_list"));
        assertEquals(list.getString(R.string.import_datanotsupported), shadowOf(dialogOf(list)).getMessage().toString());
        // The refused list leaves no file behind.
        assertFalse(new File(Utility.observingListsDir(), "Comets.skylist").exists());
    }

    @Test
    public void importedSettingsAreViewedInASecondChart() throws Exception {
        // The user's own current settings file; saveToDefaults writes it now so its contents can
        // be compared after the viewer closes.
        File current = new File(Utility.savedSettingsDir(), "[CurrentSettings].skyset");
        chart.settings.saveToDefaults();
        String before = read(current);
        Activity imported = open(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(write("Dark Sky.skyset", DARK_SKY)), "application/octet-stream"));
        // The positive button asks to view the settings, starting another chart.
        dialogOf(imported).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(imported.isFinishing());

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SkySafariActivity.class.getName(), view.getComponent().getClassName());
        // The extra that makes the new chart only show the imported settings.
        assertTrue(view.getBooleanExtra("ViewSettingsMode", false));
        // A second chart, even while the user's chart runs.
        assertTrue(AppStart.startsNewActivity(view, false));
        // Built from the recorded intent so the new activity sees the ViewSettingsMode extra.
        SkySafariActivity viewer = Robolectric.buildActivity(SkySafariActivity.class, view).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(1, viewer.settings.getColorStyle());
        // The star limit is static SkyChart state, so it is read from SkyChart, not from the
        // viewer.
        assertEquals(7.5f, SkyChart.getStarMagnitudeLimit(), 0.0f);
        // The viewer hides the main toolbar.
        assertEquals(View.GONE, viewer.findViewById(R.id.main_toolbar_content).getVisibility());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        // The viewer saves nothing over the user's own settings.
        viewer.onPause();
        assertEquals(before, read(current));
    }

    // --- helpers

    /** Opens an intent as another app does: the system picks the activity from the manifest. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        // resolveActivity gives null when no manifest entry matches; the assert turns that into a
        // failure naming the intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing takes " + intent, info);
        // The unchecked cast is why the method carries @SuppressWarnings.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The latest alert shown by this activity (the chart's own dialogs may come and go meanwhile). */
    private static AlertDialog dialogOf(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks newest first, so the latest matching dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            // A dialog's context may wrap its activity, so wrappers are peeled off until an
            // Activity, or a context that is no wrapper, is reached.
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            // An identity comparison, so a dialog from another activity, such as the chart, is
            // skipped.
            if (c == activity && shown.get(i) instanceof AlertDialog)
                return (AlertDialog) shown.get(i);
        }
        // Null when the activity has shown no alert yet; the web-link tests poll on this.
        return null;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(downloads.getRoot(), name);
        // Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
