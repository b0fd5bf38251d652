/*
 * Checks the static helpers of Utility under Robolectric: the folder layout under the app's
 * external files directory, rewriting of file names and URL paths, lookups inside the OBB zip,
 * local time from the chart's time zone, e-mail checks, clipping and compass names. The zip tests
 * write the OBB file at the path obbFile gives, then create and initialize the SkySafariData
 * singleton so that Utility can open it. tearDown destroys that singleton after each test, so the
 * next onCreateInstance starts over. writeStoredZip builds that zip by hand from localHeader,
 * centralHeader and le, at an exact total size.
 */
package com.norvelin.skysafari;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of Utility that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Julian date whose UT time of day is noon; with the -5 hour zone used below it reads 07:00
     * local, and half a day less reads 19:00 local on the day before.
     */
    private static final double J2000 = 2451545.0;   // 2000-01-01 12:00 UT

    /**
     * Robolectric's application, used both for the external files directory and to create
     * SkySafariData.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, including those that never created the singleton.
        SkySafariData.destroyInstance();
    }

    @Test
    public void documentsFolderLayout() {
        // The docs folder is the app's external files directory joined with
        // appExternalStorageName, and every other folder sits directly inside it; getDocsDir and
        // localSkyImagesDirectory return absolute path strings while the rest return File objects.
        File docs = Utility.getExternalStorageDirForSkySafari();
        assertEquals(new File(context.getExternalFilesDir(null), SkySafariActivity.appExternalStorageName()), docs);
        assertEquals(docs.getAbsolutePath(), Utility.getDocsDir());
        assertEquals(new File(docs, "Saved Settings"), Utility.savedSettingsDir());
        assertEquals(new File(docs, "Observing Lists"), Utility.observingListsDir());
        assertEquals(new File(docs, "Horizon Panoramas"), Utility.panoramasDir());
        assertEquals(new File(docs, "SkyImages").getAbsolutePath(), Utility.localSkyImagesDirectory());
    }

    @Test
    public void fileNameHelpers() {
        // Each of : / ? * \ " < > | becomes one underscore, one for one, so the length is
        // unchanged; spaces, dots and existing underscores are kept as they are.
        assertEquals("M 31_ Andromeda_Galaxy__", Utility.makeNameFileSystemSafe("M 31: Andromeda/Galaxy?*"));
        assertEquals("a_b_c_d_e_f", Utility.makeNameFileSystemSafe("a\\b\"c<d>e|f"));
        assertEquals("NGC 224_45x30.gif", Utility.makeNameFileSystemSafe("NGC 224_45x30.gif"));

        // Returns the text after the last slash, the whole string when there is no slash, and an
        // empty string when the path ends in a slash.
        assertEquals("Rain.mp3", Utility.lastPathComponent("AmbientSounds/Rain.mp3"));
        assertEquals("Rain.mp3", Utility.lastPathComponent("Rain.mp3"));
        assertEquals("", Utility.lastPathComponent("AmbientSounds/"));

        // The extension is dropped only when the last dot is inside the last path component, so
        // the dot in "dir.v2" is left alone.
        assertEquals("${Documents}/rain", Utility.removeExtention("${Documents}/rain.mp3"));
        assertEquals("Apollo 8", Utility.removeExtention("Apollo 8"));
        assertEquals("dir.v2/name", Utility.removeExtention("dir.v2/name"));
    }

    @Test
    public void dataPathsFromUrls() {
        // stripZip_Asset removes the data prefix, the appended CSS query string and any '#'
        // fragment; a path that never had the prefix comes back unchanged.
        String prefix = SkySafariData.SKYSAFARIDATA_PREFIX;
        assertEquals("Help/EN/Stars.html", Utility.stripZip_Asset(prefix + "Help/EN/Stars.html" + Utility.getCSSFileString()));
        assertEquals("Help/EN/Object Info.html", Utility.stripZip_Asset(prefix + "Help/EN/Object Info.html#GalaxyView"));
        assertEquals("SkyGuide/Lesson1", Utility.stripZip_Asset(prefix + "SkyGuide/Lesson1"));
        assertEquals("SkyInfo/Onyx.css", Utility.stripZip_Asset("SkyInfo/Onyx.css"));
        // The CSS query string points at the prefixed Onyx.css, which is why the first check above
        // strips exactly this suffix.
        assertEquals("?cssfile=" + prefix + "SkyInfo/Onyx.css", Utility.getCSSFileString());
        // Encoding escapes '&' as %26 but leaves the space as it is; decoding turns %20 back into
        // a space as well.
        assertEquals("A B%26C.html", Utility.urlEncodeKeepingSpaces("A B&C.html"));
        assertEquals("A B&C.html", Utility.urlDecode("A%20B%26C.html"));
    }

    @Test
    public void zipResourcesWithoutDataAreMissing() {
        // With the OBB deleted, initialize finds no data, and all three lookups answer false or
        // null instead of throwing.
        obbFile().delete();
        SkySafariData.onCreateInstance(context);
        SkySafariData.getInstance().initialize();

        assertFalse(Utility.zipResourceExists("SkyInfo/Onyx.css"));
        assertNull(Utility.inputStreamForZipResource("SkyInfo/Onyx.css"));
        assertNull(Utility.copyOBBFileToTempFile("SkyInfo/Onyx.css"));
    }

    @Test
    public void zipResourcesAreFoundInTheObb() throws IOException {
        String css = "body { color: white; }";
        File obb = obbFile();
        obb.getParentFile().mkdirs();
        // The zip is written at the size SkySafariDataFileConfig lists for this OBB; a padding
        // entry makes up whatever the real entry leaves over.
        writeStoredZip(obb, SkySafariDataFileConfig.SIZE_FOR_OBB_STUB[0], "SkyInfo/Onyx.css", css.getBytes(StandardCharsets.UTF_8));
        try {
            SkySafariData.onCreateInstance(context);
            SkySafariData.getInstance().initialize();

            // Paths are found with or without the data prefix, while a missing file in a known
            // folder and a folder absent from the zip both report false.
            assertTrue(Utility.zipResourceExists("SkyInfo/Onyx.css"));
            assertTrue(Utility.zipResourceExists(SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx.css"));
            assertFalse(Utility.zipResourceExists("SkyInfo/Missing.css"));
            assertFalse(Utility.zipResourceExists("NoSuchModule/Onyx.css"));
            assertEquals(css, read(Utility.inputStreamForZipResource("SkyInfo/Onyx.css")));

            // The copy lands in the docs folder, named "temp" followed by the entry's last path
            // component, giving tempOnyx.css here.
            String temp = Utility.copyOBBFileToTempFile("SkyInfo/Onyx.css");
            assertNotNull(temp);
            assertEquals(new File(Utility.getDocsDir(), "tempOnyx.css").getAbsolutePath(), temp);
            assertEquals(css, read(new FileInputStream(temp)));
        } finally {
            // Deleted even when an assertion fails, so tests that expect no OBB are not affected.
            obb.delete();
        }
    }

    @Test
    public void localTimeFollowsTheChartTimeZone() {
        // With no daylight rule the zone stays fixed at -5 hours, so a date 180 days later gives
        // the same offset.
        SkyChart.setDaylightTimeRule(Constants.AA_DLST_NONE);
        SkyChart.setTimeZone(-5.0 / 24.0);
        SkyChart.setJulianDate(J2000);

        assertEquals(-5.0 / 24.0, Utility.getAdjustedTimeZone(), 1e-9);
        assertEquals(-5.0 / 24.0, Utility.getAdjustedTimeZone(J2000 + 180, null), 1e-9);
        // Looking at another date leaves the chart's date where it was.
        assertEquals(J2000, SkyChart.getJulianDate(), 1e-9);

        // Noon UT plus an offset of -5 hours is 07:00 local on the same day.
        DateTime dt = Utility.convertJDToDateTime(J2000);
        assertEquals(2000, (int) dt.year);
        assertEquals(1, dt.month);
        assertEquals(1, (int) dt.day);
        assertEquals(7, dt.hour);
        assertEquals(0, dt.minute);

        // Midnight UT less 5 hours falls on the previous day, and here the day, the month and the
        // year all roll back together.
        dt = Utility.convertJDToDateTime(J2000 - 0.5, null);   // 00:00 UT is the previous evening
        assertEquals(1999, (int) dt.year);
        assertEquals(12, dt.month);
        assertEquals(31, (int) dt.day);
        assertEquals(19, dt.hour);
    }

    @Test
    public void emailAddresses() {
        // A valid address needs a local part, an '@', and a domain that contains a dot, with no
        // spaces anywhere; null and the empty string are refused.
        assertTrue(Utility.validEmail("user@example.com"));
        assertTrue(Utility.validEmail("first.last+tag@sub.example.org"));
        assertFalse(Utility.validEmail(null));
        assertFalse(Utility.validEmail(""));
        assertFalse(Utility.validEmail("user@"));
        assertFalse(Utility.validEmail("user@example"));
        assertFalse(Utility.validEmail("no.at.example.com"));
        assertFalse(Utility.validEmail("a b@example.com"));
    }

    @Test
    public void clipAndCompassPoints() {
        // Both bounds are inclusive; a value outside the range comes back as the nearer bound.
        assertEquals(-1.0, Utility.CLIP(-3.0, -1.0, 1.0), 0);
        assertEquals(0.5, Utility.CLIP(0.5, -1.0, 1.0), 0);
        assertEquals(1.0, Utility.CLIP(1.0, -1.0, 1.0), 0);
        assertEquals(1.0, Utility.CLIP(7.0, -1.0, 1.0), 0);

        // Azimuth is in radians from north through east; the flag picks 16 points instead of 8. At
        // 20 degrees the 8-point sectors (45 degrees wide) still give N, but the 16-point sector
        // centred on 22.5 gives NNE. Angles below zero or past a full turn wrap around, so -10
        // degrees is N and 2.5 pi is E.
        assertEquals("N", Utility.azimuthToCardinalDirection(0.0, false));
        assertEquals("E", Utility.azimuthToCardinalDirection(Math.PI / 2, false));
        assertEquals("S", Utility.azimuthToCardinalDirection(Math.PI, true));
        assertEquals("W", Utility.azimuthToCardinalDirection(1.5 * Math.PI, true));
        assertEquals("N", Utility.azimuthToCardinalDirection(Math.toRadians(20), false));
        assertEquals("NNE", Utility.azimuthToCardinalDirection(Math.toRadians(20), true));
        assertEquals("SW", Utility.azimuthToCardinalDirection(Math.toRadians(230), false));
        assertEquals("N", Utility.azimuthToCardinalDirection(Math.toRadians(-10), true));
        assertEquals("E", Utility.azimuthToCardinalDirection(2.5 * Math.PI, false));
    }

    @Test
    public void robolectricIsNotTheEmulator() {
        // The licence check is skipped on the emulator only; under Robolectric it stays in force.
        assertFalse(Utility.isRunningOnEmulator());
    }

    // ---------------------------------------------------------------------------------------------

    private File obbFile() {
        // The zip tests write and delete the OBB at this path: an "obb" folder inside the external
        // files directory, under the first configured file name.
        File obbDir = new File(Utility.getExternalFilesDirFromActivity(context), "obb");
        return new File(obbDir, SkySafariDataFileConfig.FILENAME_FOR_OBB_STUB[0]);
    }

    /**
     * Drains the stream through Utility.copy and decodes the bytes as UTF-8; the stream is closed
     * even when the copy throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utility.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Writes a zip of exactly totalSize bytes with two stored entries: name with data, and
     * "SkyData/Padding.bin" of zeros filling the rest (a sparse hole, so nothing large is written).
     */
    private static void writeStoredZip(File file, long totalSize, String name, byte[] data) throws IOException {
        // The fixed part is two 30-byte local headers with their names, the first entry's data,
        // two 46-byte central headers with their names, and the 22-byte end record. For the CSS
        // test that is (30+16+22)+(30+19)+(46+16)+(46+19)+22 = 266 bytes, and padding is the rest
        // of totalSize.
        byte[] name1 = name.getBytes(StandardCharsets.UTF_8);
        byte[] name2 = "SkyData/Padding.bin".getBytes(StandardCharsets.UTF_8);
        long fixed = (30 + name1.length + data.length) + (30 + name2.length)
                + (46 + name1.length) + (46 + name2.length) + 22;
        long padding = totalSize - fixed;

        CRC32 crc1 = new CRC32();
        crc1.update(data);
        CRC32 crc2 = new CRC32();
        // The padding CRC is taken over zeros in 1 MiB chunks, matching the hole the file gets on
        // disk; the min trims the final partial chunk.
        byte[] zeros = new byte[1 << 20];
        for (long left = padding; left > 0; left -= zeros.length)
            crc2.update(zeros, 0, (int) Math.min(left, zeros.length));

        // offset2 is where the padding entry's local header starts, and the central directory
        // begins after the padding's data.
        long offset2 = 30 + name1.length + data.length;
        long cdOffset = offset2 + 30 + name2.length + padding;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Truncates anything left over from an earlier run before the entries are written.
            raf.setLength(0);
            raf.write(localHeader(name1, crc1.getValue(), data.length));
            raf.write(data);
            raf.write(localHeader(name2, crc2.getValue(), padding));
            // Seeking past the padding leaves a gap that reads back as zeros, the same bytes crc2
            // was computed over.
            raf.seek(cdOffset);
            raf.write(centralHeader(name1, crc1.getValue(), data.length, 0));
            raf.write(centralHeader(name2, crc2.getValue(), padding, offset2));
            // The end record gives 2 entries on this disk and 2 in total, then the central
            // directory's size and offset.
            ByteBuffer end = le(22);
            end.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 2).putShort((short) 2)
                    .putInt(46 + name1.length + 46 + name2.length).putInt((int) cdOffset).putShort((short) 0);
            raf.write(end.array());
        }
        // Confirms that the fixed-size sum and the seek produced exactly the requested length.
        assertEquals(totalSize, file.length());
    }

    /**
     * Shared by both kinds of header, so an entry's local and central records agree.
     */
    private static final short DOS_DATE = (short) ((40 << 9) | (1 << 5) | 1);   // 2020-01-01

    /**
     * Compression method is 0 (stored), so the compressed and uncompressed sizes are the same
     * value, both cast to 32 bits.
     */
    private static byte[] localHeader(byte[] name, long crc, long size) {
        ByteBuffer b = le(30 + name.length);
        b.putInt(0x04034b50).putShort((short) 10).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort(DOS_DATE).putInt((int) crc).putInt((int) size).putInt((int) size)
                .putShort((short) name.length).putShort((short) 0).put(name);
        return b.array();
    }

    /**
     * Besides the local header's fields, the central header records where that local header
     * begins, which is 0 for the first entry.
     */
    private static byte[] centralHeader(byte[] name, long crc, long size, long offset) {
        ByteBuffer b = le(46 + name.length);
        b.putInt(0x02014b50).putShort((short) 20).putShort((short) 10).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putShort(DOS_DATE).putInt((int) crc).putInt((int) size).putInt((int) size)
                .putShort((short) name.length).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putInt(0).putInt((int) offset).put(name);
        return b.array();
    }

    /**
     * ZIP fields are little-endian, so every header is built in a buffer with that byte order.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
