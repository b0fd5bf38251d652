/*
 * Shows details for the chart's currently selected object: a list of label and value rows filled
 * by the native chart code, an optional HTML description, observing tips, audio tour and
 * pronunciation playback, and a toolbar of actions. onCreateView wires the views, decides which
 * buttons to show and then calls loadObjectInfo(true), which fills infoPairs and numPairs and
 * finds description, tips and audio files through findFilenameForObjectInDirectory. After that,
 * timeChanged calls loadObjectInfo(false) to redraw the rows in place. MyListAdapter reads the
 * shared infoPairs array, and in the paged layout SkyBoxPagedInfoAdapter builds the description,
 * tips and data pages from the same state. The static currentInstance is set in onCreateView and
 * cleared in onDestroy, so the paged list fragments can report their scroll state back to this
 * fragment.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;

// ----------------------------------------------------------------------------

public class ObjectInfoFragment extends CustomTitleFragment
	implements OnClickListener, Constants, OnCompletionListener
	{
	// ------------------------------------------------------------------------
	// Delegate classes and interfaces
	
	private class SkyBoxPagedInfoAdapter extends FragmentStatePagerAdapter
		{
		/**
		 * Builds the pager pages from the flags that loadObjectInfo has already set; the page
		 * numbers below are field initializers, so they are fixed when the adapter is constructed.
		 */
		public SkyBoxPagedInfoAdapter (FragmentManager fm)
			{
			super (fm);
			}

		/**
		 * The description page comes first when there is one; otherwise -1 marks it as absent.
		 */
		private int descriptionPageNum = (!hasDescription) ? -1 : 0;
		/**
		 * Tips follow the description, so with no description and with tips present this is -1 + 1
		 * = 0.
		 */
		private int tipsPageNum = (!hasObservingTips) ? -1 :
				descriptionPageNum + 1;
		/**
		 * The data page is always last. With both description and tips it is 2; with neither it is
		 * max(-1, -1) + 1 = 0.
		 */
		private int dataPageNum = Math.max (descriptionPageNum,
				tipsPageNum) + 1;
		
		/**
		 * Every position from 0 to dataPageNum matches one page number. For example, with no
		 * description and with tips present, tips is 0 and data is 1, so both positions are
		 * covered.
		 */
		@Override
		public Fragment getItem (int position)
			{
			SSPagedWebViewFragment result = null;
			Fragment genericResult = null;
			if (position == descriptionPageNum)
				{
				result = new SSPagedWebViewFragment();
				result.url = descriptionURL;
				genericResult = result;
				}
			else if (position == tipsPageNum)
				{
				result = new SSPagedWebViewFragment();
				// When no tips URL was found, the tips page is created without a URL.
				if (observingTipsURL != null)
					result.url = observingTipsURL;
				genericResult = result;
				}
			else if (position == dataPageNum)
				{
				SkyBoxListFragment dataFragment = new SkyBoxListFragment();
				// Each data page gets its own adapter, but all of them read the same infoPairs and
				// numPairs of the outer fragment.
				dataFragment.listAdapter = new MyListAdapter();
				genericResult = dataFragment;
				
				}
			
			return (genericResult);
			}

		@Override
		public int getCount()
			{
			// Page numbers run without gaps from 0, so the count is the last page number plus one.
			return (dataPageNum + 1);
			}
		
		@Override
		public CharSequence getPageTitle (int position)
			{
			String pageTitle = null;
			// The titles follow the same page-number matching as getItem, so the tab order always
			// matches the page order.
			if (position == descriptionPageNum)
				pageTitle = getString (R.string.generic_description);
			else if (position == tipsPageNum)
				pageTitle = getString (R.string.generic_observingtips);
			else if (position == dataPageNum)
				pageTitle = getString (R.string.generic_data);
			return (pageTitle);
			}
		}
	
	/**
	 * Serves the info rows straight from infoPairs. Observer registration is ignored, so refreshes
	 * depend on loadObjectInfo calling invalidateViews rather than on change notifications.
	 */
	private class MyListAdapter implements ListAdapter
		{
		@Override
		public void registerDataSetObserver (DataSetObserver observer)
			{
			}

		@Override
		public void unregisterDataSetObserver (DataSetObserver observer)
			{
			}

		@Override
		public int getCount()
			{
			// numPairs is the count returned by the last fillSkyObjectInfoStrings call, so it
			// never exceeds MAX_PAIRS.
			return (numPairs);
			}

		@Override
		public Object getItem (int position)
			{
			// Rows are built from infoPairs in getView, so no item object is needed.
			return (null);
			}

		@Override
		public long getItemId (int position)
			{
			return (position);
			}

		@Override
		public boolean hasStableIds()
			{
			return (false);
			}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
			{
			// Inflates a fresh row on every call instead of reusing convertView. Each row is
			// either a section header or a label and value row, styled for night vision or normal
			// mode.
			boolean isNightVision = SkySafariActivity.isNightVision();

			View outerView = null;
			View timeBtnView = null;
			if (position < numPairs)
				{
				SkyObjectInfoString currentInfoPair = infoPairs[position];
				// A null label marks a section header, and its value holds the section title.
				if (currentInfoPair.label == null)
					{
					// This is a section header
					View sectionView = getActivity().getLayoutInflater().inflate
							(R.layout.object_info_section, null);
					TextView sectionTextView = (TextView)sectionView.findViewById
							(R.id.objectInfo_sectionTitle);
					
					sectionTextView.setText (infoPairs[position].value);
					if (isNightVision)
						{
						// Fixed header colors for night vision; the else branch sets the
						// normal-mode colors.
						sectionTextView.setBackgroundColor (0xff330000);
						sectionTextView.setTextColor (0xffaa0000);
						}
					else
						{
						sectionTextView.setBackgroundColor (0xff333333);
						sectionTextView.setTextColor (0xffbfbfbf);
						}
					// On this build the header text grows by TEXT_SIZE_MULTIPLIER in pixels, so a
					// 30 px size becomes 42 px.
					if (CommonActivity.FOR_CHROME)
						sectionTextView.setTextSize
								(TypedValue.COMPLEX_UNIT_PX,
								sectionTextView.getTextSize() * TEXT_SIZE_MULTIPLIER);
					
					outerView = sectionView;
					}
				else
					{
					View rowView = getActivity().getLayoutInflater().inflate
							(R.layout.object_info_row, null);
					// An infinite jd means the row has no event time. A finite jd gets a time
					// button, except in the paged layout.
					if (!Double.isInfinite (currentInfoPair.jd))
						{
						if (!CommonActivity.SKY_BOX)
							{
							// This one has a time - show a Center btn
							Button timeBtn = (Button)rowView.findViewById (R.id.objectInfo_time_btn);
							timeBtnView = timeBtn;
							timeBtn.setVisibility (View.VISIBLE);
							// The tag encodes the row index: row 7 gets tag 1007, and
							// TimeButtonHandler subtracts EVENT_BTN_TAG_BASE to get back to
							// infoPairs[7].
							timeBtn.setTag (Integer.valueOf (position + EVENT_BTN_TAG_BASE));
							timeBtn.setOnClickListener (timeButtonHandler);
							}
						}
					TextView labelView = (TextView)rowView.findViewById (R.id.objectInfo_label);
					TextView valueView = (TextView)rowView.findViewById (R.id.objectInfo_value);
					// This value is applied in the default setTextSize unit, which is scaled
					// pixels.
					labelView.setTextSize (INFO_FONT_SIZE);
					labelView.setText (currentInfoPair.label);
					valueView.setText (currentInfoPair.value);
					if (CommonActivity.FOR_CHROME)
						{
						// The value view takes the label's scaled size, so both columns end up the
						// same size.
						float newPixelSize = labelView.getTextSize() * TEXT_SIZE_MULTIPLIER;
						labelView.setTextSize (TypedValue.COMPLEX_UNIT_PX, newPixelSize);
						valueView.setTextSize (TypedValue.COMPLEX_UNIT_PX, newPixelSize);
						}
					outerView = rowView;
					}
				}
				
			// The time button is colorized a second time with a different last flag than the rest
			// of the row.
			Utility.colorize (outerView, true, false);
			if (timeBtnView != null)
				Utility.colorize (timeBtnView, true, true);
			
			return (outerView);
			}

		@Override
		public int getViewTypeCount()
			{
			return (1);
			}

		@Override
		public int getItemViewType (int position)
			{
			// -1 is ListView's ignore type, so rows are never handed back as convertView for
			// recycling.
			return (-1);
			}

		@Override
		public boolean isEmpty()
			{
			return (numPairs == 0);
			}

		@Override
		public boolean areAllItemsEnabled()
			{
			// No row is selectable; the only interactive parts are the time buttons.
			return (false);
			}

		@Override
		public boolean isEnabled (int position)
			{
			return (false);
			}
		}
	
	/**
	 * For a row with an event time, stops real-time mode, sets the chart clock to that event's
	 * Julian date and then centers the object through handleCenterBtn, which also closes this
	 * screen.
	 */
	private class TimeButtonHandler implements OnClickListener
		{
		public void onClick (View v)
			{
			// Only tags of EVENT_BTN_TAG_BASE or above come from time buttons; other tags are
			// ignored.
			int tag = ((Integer)v.getTag()).intValue();
			if (tag >= EVENT_BTN_TAG_BASE)
				{
				int index = tag - EVENT_BTN_TAG_BASE;
				double jd = infoPairs[index].jd;
				if (!Double.isInfinite (jd))
					{
					// The selection lock is released so that handleCenterBtn can reselect
					// skyObjectID.
					SkyChart.setSelectedObjectLocked (false);
					SkySafariActivity currentInstance = SkySafariActivity.currentInstance;
					currentInstance.settings.setRealTime (false);
					currentInstance.setJulianDate (jd);
					ObjectInfoFragment.this.handleCenterBtn();
					}
				}
			}
		}
	
	// ------------------------------------------------------------------------
	// Constants
	
	private static final float INFO_FONT_SIZE = 15.0f;
	/**
	 * Extra text scale applied on the FOR_CHROME build to list text.
	 */
	private static final float TEXT_SIZE_MULTIPLIER = 1.4f;
	/**
	 * Offset added to row positions in the time buttons' tags; TimeButtonHandler rejects any tag
	 * below it.
	 */
	private static final int EVENT_BTN_TAG_BASE = 1000;

	/**
	 * Preference that remembers whether the single-column layout showed the description or the
	 * data list last.
	 */
	static final String SHOW_DESCRIPTIONS_KEY = "ShowDescriptions";
	
	/**
	 * Zip-relative folder for observing-tip pages, which are used only in the paged layout.
	 */
	static final String SKYTIPS_DIRECTORY = "SkyTips/EN";
	static final String GENERIC_TIP_FILENAME = "ObservingTips.html";
	
	// ------------------------------------------------------------------------
	// Static member variables

	static ObjectInfoFragment currentInstance = null;
	
	// ------------------------------------------------------------------------
	// Member variables
	
	private static final int MAX_PAIRS = 255;

	private ViewGroup containerView;
	
	private ListView mainList;
	private View mainToolbar;
	private Button descriptionBtn;
	private Button centerBtn;
	private Button goToBtn;
	private Button alignBtn;
	private Button galaxyViewBtn;
	private Button moreBtn;
	private WebView descriptionWebView;
	private View separatorView;
	private ViewPager viewPager;

	// Audio tour
	private View audioView;
	private Button audioTourBtn;
	private Button pronounceBtn;
	
	private MyListAdapter listAdapter;
	private TimeButtonHandler timeButtonHandler;
	/**
	 * Filled by fillSkyObjectInfoStrings, which is told this array's capacity. Only the first
	 * numPairs entries are valid.
	 */
	private SkyObjectInfoString[] infoPairs = new SkyObjectInfoString [MAX_PAIRS];
	private int numPairs;
	private String descriptionURL;
	/**
	 * Asset-relative path, or null until a matching file is found.
	 */
	private String audioTourFilePath;
	private String pronounceFilePath;

	private String observingTipsURL;
	
	/**
	 * hasDescription and hasObservingTips become true once a page is found. hasAudioTour and
	 * hasPronounce are entitlement flags set in onCreateView and only allow the search.
	 */
	private boolean hasDescription;
	private boolean hasObservingTips;
	private boolean hasAudioTour;
	private boolean hasPronounce;

	/**
	 * Set in onCreateView when the go-to button was relabeled for orbit mode.
	 */
	private boolean goToDoesOrbit;

	/**
	 * Latest list scroll state, written by the scroll listeners here and in SkyBoxListFragment and
	 * read by timeChanged.
	 */
	private int scrollState = 0;
	/**
	 * Time in milliseconds of the last refresh run by timeChanged. It starts at 0, so the first
	 * call always refreshes.
	 */
	private long lastTimeChanged;
	
	private Settings settings;
	
	/**
	 * Which audio kind the current player was started for; handleAudioBtns uses this to decide
	 * between resuming and starting anew.
	 */
	private boolean playingAudioTour;
	private boolean playingPronunciation;
	private MediaPlayer mediaPlayer;

	/**
	 * True for wide screens outside the paged layout, where the description sits beside the list
	 * instead of being swapped in.
	 */
	private boolean twoColumn;

	/**
	 * The object this screen opened for, captured in onCreateView. Later actions use it even if
	 * the chart selection changes.
	 */
	SkyObjectID skyObjectID;
	
	// ------------------------------------------------------------------------
	// Class methods
	
	static String findFilenameForObjectInDirectory (String name,
			long number, String directory, String subDirectory,
			String extension)
		{
		// Returns only the file name, not the folder. It tries three things in order: a file named
		// by the five-digit number, then name plus extension, then a scan of the folder for a file
		// whose comma-separated name parts match. It returns null if none matches.
		String path = null;
		
		// Slashes are removed so that a name cannot add path levels.
		name = name.replaceAll ("/", "");
		
		// Two comet names are normalized to the fixed forms used in the asset file names.
		if (name.startsWith ("D1993 F2"))
			name = "D1993 F2 (Shoemaker-Levy 9)";
		else if (name.startsWith ("73PSchwassmann-Wachmann 3"))
			name = "73PSchwassmann-Wachmann 3";
		
		String numStr = null;
		// Numeric lookup happens only for positive numbers; 42 becomes "00042", so with ".mp3" the
		// first try is "00042.mp3".
		if (number > 0)
			numStr = String.format ("%05d", number);
		
		String dirPath = directory;
		// The subdirectory is placed in front, so "SkyInfo/EN" and "DeepSky" give
		// "SkyInfo/EN/DeepSky". An empty subDirectory leaves the directory alone.
		if (subDirectory != null && subDirectory.length() > 0)
			dirPath = subDirectory + File.separator + dirPath;
		
		if (numStr != null)
			{
			// Try the number value in zip
			
			String numFilename = numStr + extension;
			// The full path is used only for the existence check; the bare numFilename is what
			// gets returned.
			String filename = numStr + extension;
			if (dirPath != null && dirPath.length() > 0)
				filename = dirPath + File.separator + filename;
			
			if (Utility.zipResourceExists (filename))
				return (numFilename);
			}
		
		String nameFilename = name + extension;
		String filename = dirPath + File.separator + nameFilename;
		if (Utility.zipResourceExists (filename))
			return (nameFilename);
		
		// The trailing slash restricts the listing to entries inside this folder.
		String neededLongPrefix = dirPath + "/";
		
		String files[] = SkySafariData.getInstance().listAssetsForDir (neededLongPrefix);
		if (files != null)
			{
			for (int i=0; i<files.length; i++)
				{
				String candidate = files [i];
				
				// Listing entries may carry a path, so only the part after the last slash is
				// compared and returned.
				int slashPos = candidate.lastIndexOf ("/");
				if (slashPos >= 0)
					{
					candidate = candidate.substring (slashPos + 1);
					}
				
				String rootPart = Utility.removeExtention (candidate);
				
				// A file holding several names, such as "A, B.html", gives the tokens "A" and "B"
				// after trimming; a match on either one returns that file.
				StringTokenizer nt = new StringTokenizer (rootPart, ",", false);
				
				while (nt.hasMoreTokens())
					{
					String currentToken = nt.nextToken().trim();
					
					// Within each token the number is checked before the name, and the first file
					// in listing order that matches wins.
					if (numStr != null)
						{
						if (numStr.equals (currentToken))
							return (candidate);
						}
					
					if (currentToken.equals (name))
						return (candidate);
					}
				}
			}
		
		return (path);
		}
	
	// ------------------------------------------------------------------------
	// Member methods
	
	private String getCSSFileString()
		{
		// Picks one of four stylesheets, large or small and night or normal, and returns it as a
		// query suffix that callers append to a page URL. The generic-description path later
		// removes the "?cssfile=" and prefix part again to get the zip path.
		String result = null;
		
		// Two-column layouts and tablets both use the large stylesheets.
		if (twoColumn || SkySafariActivity.isRunningOnTablet (getActivity()))
			{
			if (SkySafariActivity.isNightVision())
				result = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/NightVision-iPad.css";
			else
				result = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx-iPad.css";
			}
		else
			{
			if (SkySafariActivity.isNightVision())
				result = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/NightVision.css";
			else
				result = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx.css";
			}
		
		return (result);
		}
	
	private double getAdjustedTimeZone()
		{
		double result = SkyChart.getTimeZone();
		
		if (SkyChart.isDaylightTime())
			{
			// add one hour
			result += 1 / 24.0;
			}
		
		return (result);
		}
		
	private double julianDateForPosition (int position)
		{
		String timeStr = infoPairs[position].value;
		
		if (timeStr.contains (","))
			{
			int commaPos = timeStr.indexOf (",");
			timeStr = timeStr.substring (0, commaPos);
			}
		else
			{
			int newlinePos = timeStr.indexOf ("\n");
			timeStr = timeStr.substring (0, newlinePos);
			}
		
		timeStr = timeStr.trim();
		
		int datePos = position - 1;
		while (datePos >= 0)
			{
			if (infoPairs[datePos].label == null || infoPairs[datePos].label.equals ("Date"))
				break;
			datePos--;
			}
		
		String dateStr = null;
		if (datePos >= 0 && infoPairs[datePos].label != null)
			{
			dateStr = infoPairs[datePos].value;
			dateStr = dateStr.trim();
			
			dateStr += " " + timeStr;
			
			double jd = SkyChart.parseLocalDateTime (dateStr);
			if (!Double.isInfinite (jd))
				return (jd);
			System.out.println ("Error parsing Date/Time string: " + dateStr);
			}
		else
			System.out.println ("Error locating Date entry");
		
		return (0);
		}
	
	private void loadObjectInfo (boolean firstLoad)
		{
		// With nothing selected, the rows and all flags stay as they were.
		SkyObject skyObject = SkyChart.getSelectedObject();
		if (skyObject == null)
			return;
		
		// The Lite and Portal builds request the shorter set of info rows.
		boolean simplified = CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL;

		// Ephemeris is computed first so that time-dependent rows reflect the current chart time.
		SkyChart.computeObjectEphemeris (skyObject.cSkyObjectPtr);
		numPairs = SkyChart.fillSkyObjectInfoStrings (skyObject.cSkyObjectPtr,
				infoPairs, MAX_PAIRS, true, simplified);
		
		// File lookups and layout choices happen only on the first load; later calls only refresh
		// the rows.
		if (firstLoad)
			{
			// Both audio buttons stay hidden unless a file is found for one of the object's names.
			audioTourBtn.setVisibility (View.GONE);
			pronounceBtn.setVisibility (View.GONE);
			
			// See if we need a Description
			
			String descDir = "";
			long objectNum = 0;
			
			// The object type ranges choose the description subfolder, with shorter variants in
			// the paged layout. A type outside every branch leaves descDir empty.
			char objectType = skyObject.getType (skyObject.cSkyObjectPtr);

			if (objectType >= SkyObject.TYPE_SINGLE_STAR && objectType <= SkyObject.TYPE_NON_STAR)
				descDir = (CommonActivity.SKY_BOX) ? "ShortStars" : "Stars";
			else if (objectType >= SkyObject.TYPE_DEEP_STAR && objectType <= SkyObject.TYPE_NON_DEEP_SKY)
				descDir = (CommonActivity.SKY_BOX) ? "ShortDeepSky" : "DeepSky";
			else if (objectType == SkyObject.TYPE_SPACECRAFT)
				descDir = "Spacecraft";
			else if (objectType >= SkyObject.TYPE_PLANET &&
					objectType <= SkyObject.TYPE_COMET)
				descDir = (CommonActivity.SKY_BOX) ? "ShortSolarSystem" : "SolarSystem";
			else if (objectType == SkyObject.TYPE_CONSTELLATION)
				descDir = (CommonActivity.SKY_BOX) ? "ShortConstellations" : "Constellations";
			else if (objectType == SkyObject.TYPE_ASTERISM)
				descDir = "Asterisms";
			else if (objectType == SkyObject.TYPE_METEOR_SHOWER)
				descDir = "Meteors";
			else if (objectType == SkyObject.TYPE_SATELLITE)
				{
				// For satellites, the number of the Planet returned for the object is used as the
				// numeric lookup key; other types keep 0, which skips numeric lookup.
				Planet planet = Planet.getPlanet (skyObject);
				if (planet != null)
					objectNum = planet.getNumber (planet.cSkyObjectPtr);
				descDir = "Satellites";
				}
			
			// At most 16 names are requested. Each one is tried in turn until every wanted file
			// has been found.
			String[] names = new String [16];	// arbitrary limit
			int i, numNames = SkyChart.getSkyObjectNameArray (skyObject.cSkyObjectPtr, names,
					names.length);
			
			for (i=0; i<numNames; i++)
				{
				// Names are skipped once the description and every entitled audio file have been
				// found, so the earlier names in the array take priority.
				if (!hasDescription ||
						(hasAudioTour && audioTourFilePath == null) ||
						(hasPronounce && pronounceFilePath == null))
					{
					String name = names [i];
					if (name == null)
						continue;
					
					name = name.replace ("/", "");
					
					if (hasAudioTour && audioTourFilePath == null)
						{
						String tourFilename = ObjectInfoFragment.findFilenameForObjectInDirectory
								(name, objectNum, "SkyAudio", "", ".mp4");
						if (tourFilename != null)
							audioTourFilePath = "SkyAudio" + File.separator + tourFilename;
						}
					
					if (hasPronounce && pronounceFilePath == null)
						{
						String pronounceFilename = ObjectInfoFragment.findFilenameForObjectInDirectory
								(name, objectNum, "Pronunciations", "", ".mp3");
						if (pronounceFilename != null)
							pronounceFilePath = "Pronunciations" + File.separator + pronounceFilename;
						}
						
					if (audioTourFilePath != null)
						audioTourBtn.setVisibility (View.VISIBLE);
					if (pronounceFilePath != null)
						pronounceBtn.setVisibility (View.VISIBLE);
					
					// The description lookup is skipped once found, but the audio searches can
					// continue on later names.
					String filenameToLoad = (hasDescription) ? null : ObjectInfoFragment.findFilenameForObjectInDirectory
							(name, objectNum, descDir, "SkyInfo/EN", ".html");
								
					if (filenameToLoad != null)
						{
						hasDescription = true;
						
						// The description URL is the zip prefix plus "SkyInfo/EN/descDir/" plus
						// the URL-encoded file name plus the stylesheet query.
						descriptionURL = SkySafariData.SKYSAFARIDATA_PREFIX +
									"SkyInfo/EN" + File.separator + descDir + File.separator +
									Utility.urlEncodeKeepingSpaces (filenameToLoad) +
									getCSSFileString();
						// Only the two-column layout loads the page now; the other layouts load it
						// in onResume or through the pager.
						if (twoColumn)
							descriptionWebView.loadUrl (Utility.localizedUrl (descriptionURL));
						
						// We have a description for certain.  See if we have some observing tips.
						if (CommonActivity.SKY_BOX)
							{
							String tipsFileName = SKYTIPS_DIRECTORY + File.separator +
									descDir + File.separator +
									Utility.urlEncodeKeepingSpaces (filenameToLoad);
							if (Utility.zipResourceExists (tipsFileName))
								{
								hasObservingTips = true;
								observingTipsURL = SkySafariData.SKYSAFARIDATA_PREFIX +
										tipsFileName + getCSSFileString();
								}
							}
						}
					}
				}
			
			if (!hasDescription)
				{
				String text = SkyChart.makeGenericSkyObjectDescription (skyObject.cSkyObjectPtr);
				if (text != null)
					{
					File cacheDir = SkySafariActivity.currentInstance.getCacheDir();
					File tmpFile = new File (cacheDir, "Info.html");
					try
						{
						FileOutputStream fos = new FileOutputStream (tmpFile);
						fos.write (text.getBytes());
						fos.close();
						
						String fileName = tmpFile.getCanonicalPath();
						descriptionURL = fileName;
						
						String fileString = getCSSFileString();
						// Removing the marker turns, for example, "?cssfile=" + prefix +
						// "SkyInfo/Onyx.css" into the zip path "SkyInfo/Onyx.css".
						String marker = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX;
						String cssFileName = fileString.replace (marker, "");
							
						InputStream in = Utility.inputStreamForZipResource (cssFileName);
						
						if (in != null)
							{
							String cssName = cssFileName.substring (cssFileName.lastIndexOf ("/") + 1, 
									cssFileName.length());

							File cssFile = new File (cacheDir, cssName);			
							fos = new FileOutputStream (cssFile);
							Utility.copy (in, fos);						
						    
						    // The final URL points the page's cssfile query at the copied
						    // stylesheet. hasDescription is set only after that copy.
						    descriptionURL = "file://" + descriptionURL + "?cssfile=" + "file://" + cssFile.getAbsolutePath();
						    
							hasDescription = true;
							if (twoColumn)
								descriptionWebView.loadUrl (Utility.localizedUrl (descriptionURL));
							}

						}
					catch (Exception e)
						{
						}
					
				
					}
				}
				
			if (CommonActivity.SKY_BOX)
				{
				// In the paged layout without object-specific tips, it tries a page named after
				// the object's type, then falls back to the generic tips page.
				if (!hasObservingTips)
					{
					// Look for an object type match
					
					// Need to use English name
					int currentLang = SkyData.getSkyLanguage();
					SkyData.setSkyLanguage (0);
					String objectTypeName = skyObject.getTypeName (skyObject.cSkyObjectPtr);
					SkyData.setSkyLanguage (currentLang);
					
					String tipsFileName = SKYTIPS_DIRECTORY + File.separator +
							descDir + File.separator + objectTypeName + ".html";
					if (Utility.zipResourceExists (tipsFileName))
						{
						observingTipsURL = SkySafariData.SKYSAFARIDATA_PREFIX +
								tipsFileName + getCSSFileString();
						hasObservingTips = true;
						}
					else
						{
						tipsFileName = SKYTIPS_DIRECTORY + File.separator + GENERIC_TIP_FILENAME;
						if (Utility.zipResourceExists (tipsFileName))
							{
							observingTipsURL = SkySafariData.SKYSAFARIDATA_PREFIX +
									tipsFileName + getCSSFileString();
							hasObservingTips = true;
							}
						}
					}
				}

			// The adapter is built only here, after every flag is known, because its page numbers
			// are fixed at construction.
			if (CommonActivity.SKY_BOX)
				{
				SkyBoxPagedInfoAdapter adapter = new SkyBoxPagedInfoAdapter (getFragmentManager());
				viewPager.setAdapter (adapter);
				descriptionBtn.setVisibility (View.GONE);
				}
			else if (twoColumn)
				{
				// In two columns without any description, the web view and its separator are
				// hidden so that the list uses the space.
				if (!hasDescription)
					{
					separatorView.setVisibility (View.GONE);
					descriptionWebView.setVisibility (View.GONE);
					}
				}
			else
				{
				descriptionBtn.setVisibility ((hasDescription) ? View.VISIBLE : View.GONE);
				}
			}
		else
			{
			// Later loads redraw in place. The paged adapter is notified and its lists are
			// invalidated in one layout, and the plain list is invalidated in the other.
			if (CommonActivity.SKY_BOX && viewPager != null &&
					viewPager.getAdapter() != null)
				{
				viewPager.getAdapter().notifyDataSetChanged();
				for (int c = 0; c < viewPager.getChildCount(); c++)
					if (viewPager.getChildAt (c) instanceof ListView)
						((ListView)viewPager.getChildAt (c)).invalidateViews();
				}
			else
				{
				if (mainList != null)
					mainList.invalidateViews();
				}
			}
		}
	
	private boolean needsButton (String label)
		{
		return (label.equals ("Rises") || label.equals ("Culminates") || label.equals ("Sets"));
		}
	
	/**
	 * Colorizes the toolbar. In normal mode it then clears the filter on the toolbar separator so
	 * that the separator keeps its own background. This needs mainView to be inflated already.
	 */
	public void adjustToolbarColor() {
		Utility.colorize (mainToolbar, true, true);
		if (!SkySafariActivity.isNightVision()) {
			// remove the color filter on the separator
			View separator = mainView.findViewById(R.id.objectInfo_toolBar_separator);
			separator.getBackground().setColorFilter(null);
		}
	}
	
	// ------------------------------------------------------------------------
	// OnClickListener method
	
	public void onClick (View v)
		{
		// Routes taps from the toolbar and audio buttons. Most actions end with
		// popToFragmentNamed(null) to leave this screen.
		if (v == centerBtn)
			{
			handleCenterBtn();
			}
		else if (v == goToBtn)
			{
			// In orbit mode the go-to button starts orbit mode instead of moving a telescope.
			if (goToDoesOrbit)
				{
				SkySafariActivity.currentInstance.orbitModeTapped();
				popToFragmentNamed (null);
				}
			else
				{
				// Push mounts cannot slew, so the chart pans toward the telescope and shows a
				// leader line to the object; other mounts are slewed.
				if (Telescope.isPushMount())
					{
					SkySafariActivity.currentInstance.chartView.startPanToTelescope();
					SkyChart.showSelectedObjectLeader (true);
					}
				else
					{
					SkySafariActivity.currentInstance.slewScope();
					}
				popToFragmentNamed (null);
				}
			}
		else if (v == alignBtn)
			{
			SkySafariActivity.currentInstance.alignScopeWithConfirm();
			popToFragmentNamed (null);
			}
		else if (v == descriptionBtn)
			{
			swapDescriptionAndData();
			}
		else if (v == moreBtn)
			{
			handleMoreBtn();
			}
		else if (v == audioTourBtn)
			{
			handleAudioBtns (audioTourBtn);
			}
		else if (v == pronounceBtn)
			{
			handleAudioBtns (pronounceBtn);
			}
		else if (v == galaxyViewBtn)
			{
			// Galaxy view is refused with an alert while the chart is in orbit mode.
			if (SkyChart.inOrbitMode())
				{
				String title = getString (R.string.galaxyview_title);
				String message = getString (R.string.generic_noGalaxyViewInOrbitMode);
				Utility.showAlert (getActivity(), title, message, null);
				}
			else
				{
				GalaxyViewFragment galaxyViewFrag = new GalaxyViewFragment();
				CommonFragment.addFragment (galaxyViewFrag, R.id.objectInfo_mainViewContent);
				}
			}
		}
	
	/**
	 * Restores the selection to the object this screen opened with before centering, then closes
	 * the screen. Both the center button and the time buttons use this.
	 */
	private void handleCenterBtn()
		{
		SkyChart.setSelectedObject (skyObjectID);
		SkySafariActivity.currentInstance.centerSelectedObject();
		popToFragmentNamed (null);
		}
	
	private void showAllObservations()
		{
		// The observations screen gets a map holding only this object, so it shows just this
		// object's observations.
		ObservationsFragment obsFragment = new ObservationsFragment();
		obsFragment.skyObjectHashMap = SkyObjectHashMap.createWithSkyObjectID (skyObjectID);
		CommonFragment.addFragment (obsFragment, R.id.mainContentView);
		}
	
	private void showListsContainingObject()
		{
		ObservingListsFragment obsListsFragment = new ObservingListsFragment();
		obsListsFragment.requiredSkyObjectDict = SkyObjectHashMap.createWithSkyObjectID (skyObjectID);
		CommonFragment.addFragment (obsListsFragment, R.id.mainContentView);
		}
	
	/**
	 * Only the type range from TYPE_SINGLE_STAR up to, but not including, TYPE_NON_DEEP_SKY can
	 * open the image viewer; other types get an alert.
	 */
	private void showDSSImage()
		{
		SkyObject selection = SkyChart.getSelectedObject();
		char type = selection.getType (selection.cSkyObjectPtr);
		if (type < SkyObject.TYPE_SINGLE_STAR || type >= SkyObject.TYPE_NON_DEEP_SKY)
			Utility.showAlert (getActivity(), "DSS Image Viewer",
					"The selected object needs to be a star or deep sky object.", null);
		else
			{
			DSSViewerFragment dssViewerFragment = new DSSViewerFragment();
			dssViewerFragment.skyObjectID = skyObjectID;
			CommonFragment.addFragment (dssViewerFragment, R.id.mainContentView);
			}
		}
	
	private void handleMoreBtn()
		{
		// Themed context for the popup menu
		Context context = (Context)new ContextThemeWrapper (SkySafariActivity.currentInstance,
				(SkySafariActivity.isNightVision()) ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
		
		PopupWindow moreMenu = new PopupWindow (context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		
		OnClickListener moreMenuClickListener;

		View popupLayout = inflater.inflate (R.layout.object_info_more_menu, null);
		final Button showObservationsBtn = (Button)popupLayout.findViewById
				(R.id.objectInfo_showObservationsBtn);
		final Button createNewObservationBtn = (Button)popupLayout.findViewById
				(R.id.objectInfo_createNewObservationBtn);
		final Button addToObservingListBtn = (Button)popupLayout.findViewById
				(R.id.objectInfo_addToObservingListBtn);
		final Button showListsContainingObjectBtn = (Button)popupLayout.findViewById
				(R.id.objectInfo_showListsContainingObjectBtn);
		final Button showDSSImageBtn = (Button)popupLayout.findViewById
				(R.id.objectInfo_showDSSImageBtn);
		
		moreMenuClickListener = new OnClickListener()
			{
			public void onClick (View v)
				{
				if (v == showObservationsBtn)
					showAllObservations();
				else if (v == createNewObservationBtn)
					SkySafariActivity.currentInstance.createNewObservation();
				else if (v == addToObservingListBtn)
					SkySafariActivity.currentInstance.addToObservingList();
				else if (v == showListsContainingObjectBtn)
					showListsContainingObject();
				else if (v == showDSSImageBtn)
					showDSSImage();
				
				// Every tap in the menu closes it, whichever item was chosen.
				moreMenu.dismiss();
				}
			};
			
		showObservationsBtn.setOnClickListener (moreMenuClickListener);
		createNewObservationBtn.setOnClickListener (moreMenuClickListener);
		addToObservingListBtn.setOnClickListener (moreMenuClickListener);
		showListsContainingObjectBtn.setOnClickListener (moreMenuClickListener);
		showDSSImageBtn.setOnClickListener (moreMenuClickListener);
		
		Utility.colorize (popupLayout, true, true);

		moreMenu.setContentView (popupLayout);
		moreMenu.setWidth (ViewGroup.LayoutParams.WRAP_CONTENT);
		moreMenu.setHeight (ViewGroup.LayoutParams.WRAP_CONTENT);
		moreMenu.setFocusable (true);
		
		// measure the popup so it can be placed above the More button
		popupLayout.measure (0, 0);
		// The negative offset lifts the popup by its own height plus the button's height, so that
		// it opens above the More button. A 300 px menu and a 100 px button give -400.
		int yOffset = popupLayout.getMeasuredHeight() + moreBtn.getMeasuredHeight();
		moreMenu.showAsDropDown (moreBtn, 0, -yOffset, Gravity.TOP);
		}
	
	/**
	 * Toggles audio for the button that was tapped. A playing sound is paused. A paused audio tour
	 * resumes when the tour button is tapped again. Any other tap starts the chosen file in a new
	 * player. Background sound is ducked while something plays.
	 */
	private void handleAudioBtns (Button referenceBtn)
		{
		// The earlier state is captured first, because the buttons are reset to idle before the
		// branches below decide what happens next.
		boolean wasPlayingAudioTour = playingAudioTour;
		setPronounceBtnPlaying (false);
		setAudioTourBtnPlaying (false);
		
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			{
			mediaPlayer.pause();
			
			// Pausing restores background sound, except when the pronunciation button stops a
			// running tour. In that case onCompletion tears the player down, so the tour cannot be
			// resumed.
			if (!wasPlayingAudioTour || referenceBtn != pronounceBtn)
				AmbientSoundMgr.duck (false);
			else 	// must be reference to pronounceBtn here
				{
				// the audio hasn't reached the end of event callback, so
				// we'll call it manually since we aborted to play the pronunciation
				onCompletion (mediaPlayer);
				}
			}
		else
			{
			// Resuming needs the same player, a tour that was playing before, and a tap on the
			// tour button.
			if (mediaPlayer != null && wasPlayingAudioTour && referenceBtn == audioTourBtn)
				{
				mediaPlayer.start();
				setAudioTourBtnPlaying (playingAudioTour);
				setPronounceBtnPlaying (playingPronunciation);
				AmbientSoundMgr.duck (true);
				}
			else 
				{
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener (this);

				try 
					{
					String effectiveAudioFilePath = (referenceBtn == audioTourBtn) ?
							audioTourFilePath : pronounceFilePath;
					// With no path for the chosen kind, a new player is created but nothing
					// starts.
					if (effectiveAudioFilePath != null)
						{
						// Assets are played by file descriptor with an offset and length, because
						// the file sits inside a larger package file.
						AssetFileDescriptor afd = Utility.getAssetFileDescriptor (effectiveAudioFilePath);
						final long startOffset = afd.getStartOffset();
						final long length = afd.getLength();
						mediaPlayer.setDataSource (afd.getFileDescriptor(), startOffset, length);
						afd.close();
						mediaPlayer.prepare();
						mediaPlayer.start();
						setAudioTourBtnPlaying (referenceBtn == audioTourBtn);
						setPronounceBtnPlaying (referenceBtn == pronounceBtn);
						playingAudioTour = (referenceBtn == audioTourBtn);
						playingPronunciation = (referenceBtn == pronounceBtn);
						AmbientSoundMgr.duck (true);
						}
					}
				catch (IOException ioException)
					{
					// If loading fails, the player is dropped, so the next tap starts from
					// scratch.
					mediaPlayer.release();
					mediaPlayer = null;
					}
				}
			}
		
		// refresh colorization
		Utility.colorize (audioView, true, true);
		}
	
	// ------------------------------------------------------------------------
	// OnCompletionListener method
	// Called by the media player when it finishes playing the audio
	
	public void onCompletion (MediaPlayer mediaPlayer)
		{
		// Resets the buttons and flags and releases the fragment's player field rather than the
		// argument, so a later tap builds a new player. handleAudioBtns also calls this directly.
		setAudioTourBtnPlaying (false);
		setPronounceBtnPlaying (false);
		playingAudioTour = playingPronunciation = false;
		
		if (this.mediaPlayer != null)
			{
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			}
		AmbientSoundMgr.duck (false);
		}
	
	private void swapDescriptionAndData()
		{
		boolean useDescription = false;
		
		// A parent on the web view means the description is currently shown in the single-column
		// layout.
		if (descriptionWebView.getParent() != null)
			{
			// switch from description to list
			containerView.removeView (descriptionWebView);
			// The list is detached from any parent before being added, because a view can only
			// have one parent.
			if (mainList.getParent() instanceof ViewGroup)
				{
				((ViewGroup)mainList.getParent()).removeView (mainList);
				}
			containerView.addView (mainList);
			
			// The button label always names the view that a tap will switch to.
			descriptionBtn.setText (R.string.generic_description);
			descriptionBtn.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.btn_description, 0, 0);
			}
		else
			{
			// switch from list to description
			containerView.removeView (mainList);
			containerView.addView (descriptionWebView);
			
			descriptionBtn.setText (R.string.generic_data);
			descriptionBtn.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.btn_data, 0, 0);
			
			useDescription = true;
			}
			
		// Re-set up the button coloring

		Utility.colorize (descriptionBtn, true, true);

		// The choice is saved so that the next time this screen opens, onCreateView shows the same
		// view.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean (SHOW_DESCRIPTIONS_KEY, useDescription);
		prefsEditor.commit();
		}
	
	// ------------------------------------------------------------------------
	// Fragment method overrides
	
	public View onCreateView (final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
		{
		// Published for SkyBoxListFragment, which has no direct reference to this fragment.
		currentInstance = this;
		Locale current = java.util.Locale.getDefault();
		Log.d ("ObjectInfoFragment", "onCreate: locale = " + current.getLanguage() );

		helpFilename = "Object Info.html";

		// Audio tour and pronunciation are allowed in certain builds, or after the matching in-app
		// purchase.
		hasAudioTour = CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
				CommonActivity.SKY_PORTAL || CommonActivity.SKY_BOX ||
				GPBLManager.isGPBLPurchased ("com.norvelin.skysafari5.celestronaudio");
		hasPronounce = CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
				CommonActivity.SKY_BOX ||
				GPBLManager.isGPBLPurchased ("com.norvelin.skysafari5.pronunciation");
		
		// The paged layout has its own view layout.
		int layoutResID = (CommonActivity.SKY_BOX) ? R.layout.object_info_skybox :
				R.layout.object_info;
		mainView = inflater.inflate (layoutResID, container, false);
		
		this.installCustomTitle (getString(R.string.objectinfo_title));
		
		settings = SkySafariActivity.currentInstance.settings;
		
		final float widthInDips;
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// The raw display width in pixels is divided by scaledDensity. A 2560 px width at 2.0
		// gives 1280, which means two columns; 1080 px at 3.0 gives 360, which means one column.
		widthInDips = display.getWidth();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics (displayMetrics);
		float dipsPerPixel = displayMetrics.scaledDensity;
		
		twoColumn = !CommonActivity.SKY_BOX && (widthInDips / dipsPerPixel >= 800);
		
		containerView = (ViewGroup)mainView.findViewById (R.id.objectInfo_containerView);
		mainList = (ListView)mainView.findViewById (R.id.objectInfo_mainList);
		mainToolbar = mainView.findViewById (R.id.objectInfo_toolBar);
		centerBtn = (Button)mainView.findViewById (R.id.objectInfo_centerBtn);
		goToBtn = (Button)mainView.findViewById (R.id.objectInfo_goToBtn);
		alignBtn = (Button)mainView.findViewById (R.id.objectInfo_alignBtn);
		galaxyViewBtn = (Button)mainView.findViewById (R.id.objectInfo_galaxyViewBtn);
		moreBtn = (Button)mainView.findViewById (R.id.objectInfo_moreBtn);
		descriptionBtn = (Button)mainView.findViewById (R.id.objectInfo_descriptionBtn);
		descriptionWebView = (WebView)mainView.findViewById (R.id.objectInfo_descriptionWebView);
		separatorView = mainView.findViewById (R.id.objectInfo_separator);
		viewPager = (ViewPager)mainView.findViewById (R.id.objectInfo_viewPager);
		
		audioView = mainView.findViewById (R.id.objectInfo_audioView);
		audioTourBtn = (Button)mainView.findViewById (R.id.objectInfo_audioBtn);
		pronounceBtn = (Button)mainView.findViewById (R.id.objectInfo_pronounceBtn);
		
		audioTourBtn.setOnClickListener (this);
		pronounceBtn.setOnClickListener (this);
		
		centerBtn.setOnClickListener (this);
		goToBtn.setOnClickListener (this);
		galaxyViewBtn.setOnClickListener (this);
		alignBtn.setOnClickListener (this);
		descriptionBtn.setOnClickListener (this);
		moreBtn.setOnClickListener (this);
		if (CommonActivity.FOR_CHROME)
			{
			// The FOR_CHROME build enlarges the description text to 150 percent.
			WebSettings webSettings = descriptionWebView.getSettings();
			webSettings.setTextZoom (150);
			}

		boolean skyBoxTracking = false;
		SkyBox skybox = SkySafariActivity.currentInstance.skyBox;
		if(skybox != null)
			{
			skyBoxTracking = skybox.isTrackingActive();
			}
		// With the compass or sky-box tracking on, the center button is labeled as a locate
		// action.
		if (SkySafariActivity.staticCompassOn || skyBoxTracking)
			{
			centerBtn.setText (R.string.objectinfo_locate);
			}
		
		// Storing the scroll state lets timeChanged skip refreshes while the user is scrolling.
		OnScrollListener myScrollListener = new OnScrollListener()
			{
			public void onScrollStateChanged (AbsListView view, int scrollStateValue)
				{
				scrollState = scrollStateValue;
				}

			public void onScroll (AbsListView view, int firstVisibleItem,
				    int visibleItemCount, int totalItemCount)
				{
				}
			};
			
		mainList.setOnScrollListener (myScrollListener);
		
		// Determine which buttons to show
		boolean telescopeIsOpen = Telescope.isTelescopeOpen();
		boolean allowTelescopeControl = CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
				CommonActivity.SKY_PORTAL || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS;
		boolean showGoToBtn = allowTelescopeControl;
		
		// Allow goToBtn to do Orbit if the telescope isn't open
		
		boolean showOrbitBtn = (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) ?
			GPBLManager.isGPBLPurchased ("com.norvelin.skysafari5.orbit_mode") : true;
		
		skyObjectID = SkyChart.getSelectedObjectID();
		
		// Opening this screen records the object in the history list.
		ObjectListMgr.addSkyObjectIDToHistory (skyObjectID);
		
		// Orbit is offered only for objects that can serve as a home object.
		if (SkyChart.canBeHomeObjectID (skyObjectID))
			showOrbitBtn &= true;
		else 
			showOrbitBtn = false;
		
		boolean isSkyStore = CommonActivity.STARRY_NIGHT_EDU;
		if (isSkyStore && !LoginManager.isLoggedIn())
			{
			showOrbitBtn = false;
			}
			
		// Orbit takes priority when no telescope is open. Otherwise go-to shows only when
		// telescope control is allowed and a telescope is open. In every other case both go-to and
		// align are hidden.
		if (showOrbitBtn && !telescopeIsOpen)
			{
			goToBtn.setText (R.string.objectinfo_orbit);
			goToBtn.setCompoundDrawablesWithIntrinsicBounds (0, R.drawable.btn_orbit, 0, 0);
			goToDoesOrbit = true;
			alignBtn.setVisibility (View.GONE);
			}
		else if (showGoToBtn && telescopeIsOpen)
			{
			if (Telescope.isPushMount())
				goToBtn.setText (R.string.scope_pushto);
			}
		else 
			{
			goToBtn.setVisibility (View.GONE);
			alignBtn.setVisibility (View.GONE);
			}
		
		if (CommonActivity.SKY_BOX)
			{
			// In the paged layout the pager replaces the whole container.
			containerView.setVisibility (View.GONE);
			}
		else
			{
			if (!twoColumn)
				{
				// In a single column the web view starts detached, so that swapDescriptionAndData
				// can add it back in place of the list.
				containerView.removeView (separatorView);
				containerView.removeView (descriptionWebView);
				}
			else
				{
				descriptionBtn.setVisibility (View.GONE);
				}
			
			ObjectDescriptionWebViewClient objectDescriptionWebViewClient;
			objectDescriptionWebViewClient = new ObjectDescriptionWebViewClient (this.getActivity());
			descriptionWebView.setWebViewClient (objectDescriptionWebViewClient);
			descriptionWebView.setBackgroundColor (0xff000000);
			WebSettings ws = descriptionWebView.getSettings();
			ws.setJavaScriptEnabled (true);
			ws.setAllowFileAccess (true);
			ws.setMinimumFontSize (16);
			}
		
		// Hide the More button for SkySafari Lite/Portal/SkyStore or SkyBox
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL || 
				CommonActivity.STARRY_NIGHT_EDU || CommonActivity.SKY_BOX)
			{
			moreBtn.setVisibility (View.GONE);			
			}
		
		if ((!CommonActivity.SKY_SAFARI_PRO) && 
			(!GPBLManager.isGPBLPurchased ("com.norvelin.skysafari6plus.galaxyview")) && 
			(!GPBLManager.isGPBLPurchased ("com.norvelin.skysafari5.galaxyview")))
			{
			galaxyViewBtn.setVisibility (View.GONE);			
			}

		// Hide the GOTO button in SkyBox
		if (CommonActivity.SKY_BOX)
			{
			goToBtn.setVisibility (View.GONE);			
			}
		
		// Loads the rows and files before the adapter is attached, so that numPairs is already set
		// when the list first asks for its count.
		loadObjectInfo (true);
		
		listAdapter = new MyListAdapter();
		
		mainList.setAdapter (listAdapter);
		Utility.removeOverscroll (mainList);
		
		mainList.setDivider (null);
		
		Utility.colorize (centerBtn.getRootView(), true, false);
		Utility.colorize (audioView, true, true);
		adjustToolbarColor();
		
		if (!SkySafariActivity.isNightVision()) {
			// Remove the color filter on the toolbar
			mainToolbar.getBackground().setColorFilter(null);
			}
		
		// Check the prefs to see if the description should be shown.  Note that it defaults
		// to true in SkySafari Lite and SkyBox builds only.
		if (!twoColumn)
			{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity());
			boolean showDesc = prefs.getBoolean (SHOW_DESCRIPTIONS_KEY,
					(CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_BOX) ? true : false);
			
			if (showDesc && hasDescription && !CommonActivity.SKY_BOX)
				swapDescriptionAndData();
			}
			
		// The list builds its rows in a later layout pass, so the handler already exists when time
		// buttons receive it.
		timeButtonHandler = new TimeButtonHandler();
		
		return (mainView);
		}

	public void onResume()
		{
		// A web view with no URL yet gets the description here, which covers layouts that did not
		// load it in loadObjectInfo.
		String u = descriptionWebView.getUrl();
		if (u == null)
			{
			descriptionWebView.loadUrl (Utility.localizedUrl (descriptionURL));
			}
		super.onResume();
		}

	public void onPause()
		{
		// Leaving the screen stops and releases any player and restores background sound, so no
		// audio continues after the screen is gone.
		if (mediaPlayer != null)
			{
			// Removes audio ducking when user quits out of mini info to main screen
			AmbientSoundMgr.duck (false);
			
			// Stop playback before resetting and releasing the player
			mediaPlayer.stop();
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			File outDir = Utility.getExternalStorageDirForSkySafari();
			File outFile = new File (outDir, "sound.m4a");
			// A sound.m4a file in the external storage directory is deleted as well.
			outFile.delete();
			}
		super.onPause();
		}
	
	public void onDestroy()
		{
		super.onDestroy();
		// Clears the static reference, so paged lists stop forwarding their scroll state.
		currentInstance = null;
		}

	// ------------------------------------------------------------------------
	// onClick event handlers
	
	private void setAudioTourBtnPlaying (boolean playing)
		{
		// While the tour plays, the button offers pause with a muted icon; otherwise it shows the
		// normal tour label and icon.
		if (playing)
			{
			audioTourBtn.setText (R.string.objectinfo_pauseaudio);
			audioTourBtn.setCompoundDrawablesWithIntrinsicBounds (R.drawable.sound_muted, 0, 0, 0);
			}
		else
			{
			audioTourBtn.setText (R.string.objectinfo_audioTour);
			audioTourBtn.setCompoundDrawablesWithIntrinsicBounds (R.drawable.sound, 0, 0, 0);
			}
		}
	
	private void setPronounceBtnPlaying (boolean playing)
		{
		// The pronunciation button is disabled while playing, so a tap cannot pause it partway
		// through.
		pronounceBtn.setEnabled (!playing);
		}
	
	/**
	 * Public entry that behaves exactly like tapping the audio tour button.
	 */
	public void playAudioTour()
		{
		handleAudioBtns (audioTourBtn);
		}
	
	public void timeChanged()
		{
		// Refreshes at most once per second and only while no list is scrolling. A call at 5000 ms
		// runs, one at 5600 ms is skipped, and one at 6100 ms runs; a gap of exactly 1000 ms is
		// skipped.
		long currentTime = System.currentTimeMillis();
		
		if (currentTime - lastTimeChanged > 1000 &&
				scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			{
			lastTimeChanged = currentTime;
			loadObjectInfo (false);
			}
		}
	
	/**
	 * One pager page holding a plain list; the pager's getItem assigns listAdapter before the page
	 * is shown.
	 */
	public static class SkyBoxListFragment extends CommonFragment
		{
		ListView mainPagedList;
		ListAdapter listAdapter;
		
		public View onCreateView (LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState)
			{
			mainView = mainPagedList = new ListView (inflater.getContext());
			
			OnScrollListener myScrollListener = new OnScrollListener()
				{
				public void onScrollStateChanged (AbsListView view, int scrollStateValue)
					{
					// Scroll changes are forwarded to the open info screen, so timeChanged also
					// pauses while a paged list scrolls.
					if (ObjectInfoFragment.currentInstance != null)
						ObjectInfoFragment.currentInstance.scrollState = scrollStateValue;
					}

				public void onScroll (AbsListView view, int firstVisibleItem,
					    int visibleItemCount, int totalItemCount)
					{
					}
				};
			
			mainPagedList.setOnScrollListener (myScrollListener);
			
			// If no adapter was assigned, the list stays empty.
			if (listAdapter != null)
				mainPagedList.setAdapter (listAdapter);
			
			Utility.removeOverscroll (mainPagedList);
			
			mainPagedList.setDivider (null);
			
			return (mainPagedList);
			}
		}
	}
