package com.norvelin.skysafari;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's language: the device's, or English when the user ticks "use English" in Appearance
 * settings (preference "UseEnglishLanguage", applied when an activity next starts).
 */
public class LocaleHelper {
    static final String USE_ENGLISH_KEY = "UseEnglishLanguage";

    /** True when the device's own language (as the app first saw it) is English. */
    public static boolean isSystemLocaleEnglish() {
        Locale systemLocale = MyApplication.getSystemLocale();
        if (systemLocale == null)
            systemLocale = Locale.getDefault();
        return "en".equals(systemLocale.getLanguage());
    }

    /**
     * The context an activity attaches to: English resources when the preference asks for them,
     * otherwise the device's language.
     */
    public static Context onAttach(Context base) {
        boolean useEnglish = PreferenceManager.getDefaultSharedPreferences(base).getBoolean(USE_ENGLISH_KEY, false);
        Locale systemLocale = MyApplication.getSystemLocale();
        Locale locale;
        if (useEnglish)
            locale = Locale.ENGLISH;
        else if (systemLocale != null)
            locale = systemLocale;
        else
            return base;

        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        if (locale.equals(config.locale))
            return base;
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
