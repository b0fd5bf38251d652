package com.norvelin.skysafari;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test support: the app's data file (OBB) as a finished download leaves it, so that the app starts with its data
 * and saves its settings. The file is the one the web stand-in serves (made at its start under target/stubs/web/www),
 * linked into the app's OBB folder, not copied.
 */
final class DataInstalled {

    private DataInstalled() {
    }

    /** Links the served OBB into this test's OBB folder; the app's data state is made afresh on its next start. */
    static void link() throws IOException {
        SkySafariData.destroyInstance();
        String name = SkySafariDataFileConfig.FILENAME_FOR_OBB_STUB[0];
        File served = new File("target/stubs/web/www/ssdata.example/Android_OBBs", name).getAbsoluteFile();
        if (!served.isFile())
            throw new IllegalStateException("the web stand-in has not made " + served);
        File obbDir = new File(Utility.getExternalFilesDirFromActivity(RuntimeEnvironment.getApplication()), "obb");
        obbDir.mkdirs();
        Files.createSymbolicLink(new File(obbDir, name).toPath(), served.toPath());
    }

    /** Drops the app's data state, so that the next test starts as a fresh install would. */
    static void forget() {
        SkySafariData.destroyInstance();
    }
}
