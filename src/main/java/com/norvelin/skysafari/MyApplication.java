/*
 * Application subclass that records the system locale when its base context is attached, then in
 * onCreate publishes itself as a static context, loads the native skychart library and sets
 * CommonActivity's flavor flags, name and id from the package name. After that it may start
 * OneSignal push and then hands the application to SCParse. It also resolves text for native code:
 * retrieveStringCpp turns source text into a resource name with javaStringUid and returns the
 * translation from a map, built lazily from every R.string field whose name starts with cpp_.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.onesignal.OneSignal;
import com.norvelin.skysafari.scparse.SCParse;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

public class MyApplication extends MultiDexApplication  {

    private static final String TAG = "MyApplication";
    private static MyApplication instance;
    /**
     * Captured on the first attachBaseContext only, so it keeps the locale the process started
     * with.
     */
    private static Locale systemLocale;
    
    // android keys can't contain certain symbols so when we want to find strings
    // for the C++ code, they need to be converted as follows:
    private static final String noSpecialChars(String input)
	{
		// Numbered placeholders are replaced before the bare percent sign, so "%1$s" becomes
		// "percents" and "%d" becomes "percentd".
		return input.replace("%1$", "percent")
				.replace("%2$", "percent")
				.replace("%3$", "percent")
				.replace("%4$", "percent")
				.replace("%5$", "percent")
				.replace("%6$", "percent")
				.replace("%7$", "percent")
				.replace("%8$", "percent")
				.replace("%9$", "percent")
				.replace("%", "percent")
				.replace(".", "dot")
				.replace("+", "plus")
				.replace("º", "degree")
				.replace(",", "comma")
				.replace(" ", "_")
				.replace("&", "amp")
				.replace(";", "period")
				.replace("\"", "doublequote")
				.replace("\\", "backslash")
				.replace("/", "slash")
				.replace("'", "singlequote")
				.replace("\n", "newline")
				.replace("\t", "tab");
	}

	/**
	 * Keeps only ASCII letters, digits and underscores from the converted text, then adds the
	 * absolute hashCode of the converted, unfiltered text: "Hello, World" becomes
	 * "Hellocomma_World", giving "cpp_Hellocomma_World_" plus that hash. Characters such as "ó"
	 * are dropped from the name but still change the hash.
	 */
	private static final String javaStringUid(String value)
	{
		String safeString = noSpecialChars(value);
		String result = "";
		String legalChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_";
		int i = 0;
		while(i < safeString.length())
		{
			String c = safeString.substring(i, i+1);
			if (legalChars.contains(c))
			{
				result += c;
			}
			
			i += 1;
		}
		
		return "cpp_" + result + "_" + Integer.toString(Math.abs(safeString.hashCode()));
	}


	/**
	 * Prefers the current activity's context, falling back to the application instance when no
	 * activity exists.
	 */
	public static String retrieveString(int id)
	{
	    if (SkySafariActivity.currentInstance != null)
        {
            return SkySafariActivity.currentInstance.getString(id);
        }
        else
        {
	        return getAppContext().getString(id);
        }
    }
    
    public static String retrieveStringCpp(String key)
    {
        // The map is filled on the first call; if no cpp_ field is found it stays empty and the
        // scan repeats on the next call.
        if (cpp_hashToTranslationMap.size() == 0)
        {
        	for (Field f : R.string.class.getFields())
        	{
            	if (f.getName().startsWith("cpp_"))
            	{
                    try {
                        String translated = retrieveString((Integer) f.get(null));
                        
						// Rejoining puts a single space between words, so "a b" stays "a b" and
						// leading or trailing spaces are kept.
						String[] words = translated.split(" ", -1);
						StringBuffer newTranslated = new StringBuffer();
						for (String word : words)
						{
							if (word.startsWith("%"))
							{
								newTranslated.append(word);
							}
							else
							{
								newTranslated.append(word);
							}
	                        newTranslated.append(" ");
						}
						
						// Drops the space appended after the last word; split with limit -1 always
						// returns at least one element, so there is always one to drop.
						newTranslated.setLength(newTranslated.length() - 1);
						translated = newTranslated.toString();
                        

                        // Keyed by field name, so a resource is found only if its name equals
                        // javaStringUid of the source text; a field that fails to read is skipped.
                        cpp_hashToTranslationMap.put(f.getName(), translated);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        String hash = javaStringUid(key);
        if (cpp_hashToTranslationMap.containsKey(hash))
        {
        	String value = cpp_hashToTranslationMap.get(hash);
			// put leading or trailing delimiters on translated if they exist
			// on original.  ex: "<br> Pluto " -> "<br> Plutón" (Spanish localized example)
			String[] possibleDelimiters = new String[] {" ", "\n", "\t"};
			for (String delim : possibleDelimiters)
			{
				if (key.startsWith(delim) && !value.startsWith(delim))
				{
					value = delim + value;
				}

				if (key.endsWith(delim) && !value.endsWith(delim))
				{
					value = value + delim;
				}
			}
            return value;
        }
        // A missing translation is logged and the source text is returned unchanged.
        Log.d("LOCALE_ERR", "couldn't find [" + key + "] using key " + hash);
        return key;
    }

    private static HashMap<String, String> cpp_hashToTranslationMap = new HashMap<>();
    private static HashMap<String, Integer> stringsCppLocalised = new HashMap<String, Integer>();
    
    /**
     * Null until onCreate has run.
     */
    public static MyApplication getAppContext() {
        return instance;
    }

    public static Locale getSystemLocale()
    {
    	return systemLocale;
    }
    
	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate.
		if (systemLocale == null)
		{
			systemLocale = Locale.getDefault();
		}

		Log.d("MyApplication", "attachBaseContext");
		super.attachBaseContext(base);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Set before checkAppFlavor so retrieveString's fallback works from here on.
        instance = this;
        Log.d("MyApplication", "onCreate: ");

		// Runs before the push check and SCParse.onCreate, so the flavor flags are already set
		// when they run.
		checkAppFlavor();

		// Push starts only when pushes are enabled and a non-empty OneSignal app id is configured.
		if (SkySafariActivity.hasPush() && SkySafariActivity.getOneSignalApplicationId().length() > 0) {
			// Limit OneSignal logging to errors.
			OneSignal.setLogLevel(OneSignal.LOG_LEVEL.ERROR, OneSignal.LOG_LEVEL.NONE);

			// OneSignal Initialization
			OneSignal.initWithContext(this);
			OneSignal.setAppId(SkySafariActivity.getOneSignalApplicationId());
		}

		SCParse.onCreate(this);
    }
    
    public void onSessionStarted()
    {
    }

	/**
	 * The scroll arrays get 20 slots for built-in lists and 256 for observing lists. The found
	 * flag makes the first matching package name win; if none matches, appName and appID keep
	 * their earlier values and no flavor flag is set.
	 */
	private void checkAppFlavor() {
		CommonActivity.subSearchTopForBuiltInLists = new int[20];
		CommonActivity.subSearchScrollPointsForBuiltInLists = new int[20];
		CommonActivity.subSearchTopForObsLists = new int[256];
		CommonActivity.subSearchScrollPointsForObsLists = new int[256];
		
		String str = "skychart";

		System.out.println("loading " + str + " shared library.");
		// Throws UnsatisfiedLinkError if the library cannot be loaded, ending onCreate before push
		// setup.
		System.loadLibrary(str);

		String packageName = getPackageName();
		boolean found = false;
		
		if(packageName.equals("com.norvelin.skysafari5"))
		{
			// SkySafari naming
			CommonActivity.SKY_SAFARI_LITE = true;
			CommonActivity.appName = "SkySafari";
			CommonActivity.appID = 1;
			found = true;
		}

		if(found == false && packageName.equals("com.norvelin.skysafari6plus"))
		{
			// SkySafari Plus naming
			CommonActivity.SKY_SAFARI_PLUS = true;
			CommonActivity.appName = "SkySafari Plus";
			CommonActivity.appID = 2;
			found = true;
		}

		if(found == false && packageName.equals("com.norvelin.skysafari6pro"))
		{
			// SkySafari Pro naming
			CommonActivity.SKY_SAFARI_PRO = true;
			CommonActivity.appName = "SkySafari Pro";
			CommonActivity.appID = 3;
			found = true;
		}

		if(found == false && packageName.equals("com.norvelin.plutosafari"))
		{
			// Pluto Safari
			CommonActivity.PLUTO_SAFARI = true;
			CommonActivity.appName = "Pluto Safari";
			CommonActivity.appID = 11;
			found = true;
		}

		if(found == false && packageName.equals("com.celestron.skyportal"))
		{
			// Celestron SkyPortal naming
			CommonActivity.SKY_PORTAL = true;
			CommonActivity.appName = "Celestron SkyPortal";
			CommonActivity.appID = 7;
			found = true;
		}

		if(found == false && packageName.equals("com.oriontelescopes.starseek6"))
		{
			// Orion StarSeek naming
			CommonActivity.STAR_SEEK = true;
			CommonActivity.appName = "StarSeek 6";
			CommonActivity.appID = 12;
			found = true;
		}

		if(found == false && packageName.equals("com.meade.stellaaccess"))
		{
			// Meade Stella Access naming
			CommonActivity.STELLA_ACCESS = true;
			CommonActivity.appName = "Stella Access";
			CommonActivity.appID = 13;
			found = true;
		}

		if(found == false && packageName.equals("com.skyandtelescope.skyweek12"))
		{
			// Sky & Telescope naming
			CommonActivity.SKY_WEEK = true;
			CommonActivity.appName = "SkyWeek";
			CommonActivity.appID = 4;
			found = true;
		}
		
		if(found == false && packageName.equals("com.celestron.skybox"))
		{
			// SkyBox naming
			CommonActivity.SKY_BOX = true;
			CommonActivity.appName = "StarSense Explorer";
			CommonActivity.appID = 6;
		}

		// True only when the manufacturer string is exactly "chromium"; the comparison is
		// case-sensitive.
		CommonActivity.FOR_CHROME = Build.MANUFACTURER.equals("chromium");
	}

}
