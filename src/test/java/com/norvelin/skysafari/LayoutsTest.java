/*
 * Inflates each R.layout entry whose XML file sits in the app's own layout folder, using the app
 * theme, and records every failure with its innermost cause. The test fails if no layout was
 * inflated or if any layout failed.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Every layout of the app inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** The app's own layouts; R.layout also holds the libraries' layouts, which are skipped. */
    private static final File LAYOUT_DIR = new File("src/main/res/layout");

    @Test
    public void everyLayoutInflates() throws IllegalAccessException {
        // Wrapping the application in AppTheme lets the theme attributes that layouts refer to
        // resolve during inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        int inflated = 0;

        for (Field field : R.layout.class.getFields()) {
            String name = field.getName();
            // The path is relative to the working directory; from any other folder nothing
            // matches, and the first assertion below fails.
            if (!new File(LAYOUT_DIR, name + ".xml").isFile())
                continue;
            try {
                // The throwaway parent supplies layout params for the root view without attaching
                // it.
                View view = inflater.inflate(field.getInt(null), new FrameLayout(context), false);
                if (view == null)
                    failures.add(name + ": null");
                inflated++;
            } catch (RuntimeException e) {
                Throwable cause = e;
                // Unwinding the chain reports the real error rather than the wrapping
                // InflateException.
                while (cause.getCause() != null)
                    cause = cause.getCause();
                failures.add(name + ": " + cause);
            }
        }

        // Guards against passing with zero layouts checked.
        assertTrue("no layouts found in " + LAYOUT_DIR.getAbsolutePath(), inflated > 0);
        assertTrue("layouts that do not inflate:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
