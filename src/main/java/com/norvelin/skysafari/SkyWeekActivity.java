/*
 * Shows a weekly events page in a WebView, from either a zip downloaded and unpacked into the
 * external files directory or straight from the site. On each resume, reloadData either loads the
 * site page or, at most every 30 minutes, runs CheckForUpdate. That task compares the server's
 * Last-Modified time with the stored one and may start EventsDownloader, which replaces the
 * unpacked folder, stores the time and loads Events.html. Both tasks share lastModified, and a
 * single progressDialog is shown by downloads and pending loads. Chart links launch
 * SkySafariActivity, and other pages wait in pendingURL until the user has logged in.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/*

	Never download if working in web site mode


loadUrlInBrowser
	pick the style sheet from the app theme
	load the parameterized URL

reloadData
	if using web site, just load it in browser
	else, check updates in 30 minutes, max

reloadUI
	just load the Events.html from the current source
	this should be called after setting night vision mode

page finished - called after every page loads

	enables zooming for charts

should override URL loading - overidden from normal webview handling
	handle chart: URLs by launching SkySafari
	catch web cliks to log user in
*/

public class SkyWeekActivity extends Activity {

    private static final String   TAG								    = "SkyWeekActivity";

	/**
	 * Base for both the zip URL and the site pages; siteResourceURLFor adds the CurrentWeekAndroid
	 * folder.
	 */
	public static String SITE_URL = "https://mobile-data.example/SkyWeek/";
	/**
	 * Stores the server timestamp of the last unpacked zip. Setting it to 0 makes any positive
	 * server time count as newer.
	 */
	static final String CURRENT_WEEK_LAST_MODIFIED_KEY					= "CurrentWeekLastModified" ;
	static final String CURRENT_WEEK_ZIP								= "CurrentWeekAndroid.zip" ;
	static final int MENU_NIGHT_VISION_COLOR							= -6750208 ;
	static final int MENU_REGULAR_COLOR									= -1 ;

    WebView                  mWebView ;
    int                      appTheme = 2 ;		// 2 = Onyx, 3 = Night Vision
    /**
     * Toggled only by the search-key sequence and never persisted, so each new activity starts in
     * downloaded-zip mode.
     */
    boolean					 useWebSiteDirectly									= false ;

	/**
	 * Presses in the current search sequence, and the time of its first press.
	 */
	int						 findCount ;
	long					 findSequenceStart ;
	/**
	 * Whichever of onPageFinished or EventsDownloader runs first dismisses it and sets it to null.
	 */
	ProgressDialog			 progressDialog ;

	/**
	 * Stays true until Events.html is first loaded, so later up-to-date checks don't reload the
	 * page on every resume.
	 */
	boolean					 needsLoadHTML										= true ;
	/**
	 * Start of the last update check in ms; 0 makes the next reloadData check at once.
	 */
	long					 lastTimeCheckedForUpdate ;

	/**
	 * Icon menu item views captured at inflation, recolored in onPrepareOptionsMenu so a theme
	 * change reaches them.
	 */
	ArrayList<View>			 menuViews											= new ArrayList<View>() ;
	/**
	 * Set on a background thread by CheckForUpdate and read by EventsDownloader; 0 when the server
	 * sent no Last-Modified.
	 */
	long					 lastModified ;
	/**
	 * Kept while LoginActivity is open. onResume loads it only once the user is logged in, and
	 * skips reloadData while it is set.
	 */
	String					 pendingURL ;
	boolean					 needsLogin ;

	/**
	 * The factory builds only icon menu item views itself, records each one, and posts its
	 * coloring to run after inflation. Returning null, also after a caught exception, leaves the
	 * view to the default inflater.
	 */
	protected void installMenuViewsCapture() {
		LayoutInflater.Factory f = new LayoutInflater.Factory() {
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if ( name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView") ) {
					try {
						LayoutInflater li = getLayoutInflater() ;
						final View v = li.createView(name, null, attrs) ;
						menuViews.add(v) ;
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								colorMenuView(v) ;
							} } ) ;
						return v ;
					} catch ( InflateException e ) {
					} catch ( ClassNotFoundException e ) {
					}
				}
				return null ;
			}} ;  // inner class
		LayoutInflater li = this.getLayoutInflater();
		li.setFactory(f);
	}

	private void colorMenuView(View v) {
		if ( appTheme == 3 )
			v.setBackgroundColor(MENU_NIGHT_VISION_COLOR) ;
		else
			v.setBackgroundColor(MENU_REGULAR_COLOR) ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.skyweek);
        installMenuViewsCapture() ;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        appTheme = sharedPrefs.getInt("AppTheme", 2) ;

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new SkyWeekWebViewClient());

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);

        mWebView.setBackgroundColor(Color.BLACK);
		Utility.colorize(mWebView, true, false) ;

		needsLoadHTML = true ;
		// Callers see RESULT_CANCELED, since nothing in this class sets another result.
		this.setResult(Activity.RESULT_CANCELED) ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.skyweek_menu, menu);
		return result ;
	}

	@Override
	public void onPause()
	{
		super.onPause() ;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for ( View v : menuViews )
			colorMenuView(v) ;
		boolean result = super.onPrepareOptionsMenu(menu);
		return result ;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and reaches the default handling only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
		else if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
			// pressing search five times within five seconds toggles the data source
			long now = System.currentTimeMillis() ;
			// The window runs from the first press, not the last. Presses at 0, 1, 2, 3 and 4 s
			// toggle the source. A press at 6 s after a first press at 0 s starts a new sequence
			// with count 1.
			if ( now - findSequenceStart > 5*1000 ) {
				findCount = 1 ;
				findSequenceStart = now ;
			}
			else {
				findCount++ ;
				if ( findCount >= 5 ) {
					if ( useWebSiteDirectly ) {
						useWebSiteDirectly = false ;
						Toast.makeText(this, R.string.skyweek_usingdownloadedzip, Toast.LENGTH_LONG).show() ;
					}
					else {
						useWebSiteDirectly = true ;
						Toast.makeText(this, R.string.skyweek_usingwebsite, Toast.LENGTH_LONG).show() ;
					}
					// Clearing both timestamps means zip mode checks at once and downloads for any
					// positive server time, while site mode just loads the page.
					lastTimeCheckedForUpdate = 0 ;
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor ed = sharedPrefs.edit();
					ed.putLong(CURRENT_WEEK_LAST_MODIFIED_KEY, 0);
					ed.commit();
					this.reloadData() ;
					findCount = 0 ;
				}
			}

			return true ;
		}
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId() ;
		if (id == R.id.menu_item_night_vision) {
			// Any theme other than 3, Classic included, switches to 3.
			if ( appTheme == 3 )
				appTheme = 2 ;
			else
				appTheme = 3 ;

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = sharedPrefs.edit();
			ed.putInt("AppTheme", appTheme);
			ed.commit();
			this.reloadUI() ;

			// clear web history right after loading the UI
			Handler h = new Handler() ;
			h.post(new Runnable() {
				public void run() {
					mWebView.clearHistory() ;
				}} ) ;
		}
		else if (id == R.id.menu_item_home) {
			String urlStr = this.siteResourceURLFor("Events.html") ;
			loadUrlInBrowser(urlStr) ;
			mWebView.clearHistory() ;
		}
		else if ( id == R.id.menu_item_force_refresh ) {
			// Skips CheckForUpdate, so lastModified keeps the value from the latest check that
			// reached the server.
			downloadCurrentWeek() ;
		}
		return super.onOptionsItemSelected(item) ;
	}

	@Override
	public void onResume() {
		System.out.println("User logged in: " + (Utility.userLoggedIn(this)?"true":"false")) ;
		super.onResume() ;
		// While not logged in, pendingURL stays set and nothing is reloaded.
		if ( pendingURL != null ) {
			if ( Utility.userLoggedIn(this) ) {
				progressDialog = ProgressDialog.show(this, null, getString(R.string.generic_app_loadingsuspensiondots), true) ;
				mWebView.loadUrl(pendingURL) ;
				pendingURL = null ;
			}
		}
		else
			this.reloadData() ;
	}

	private void reloadData() {
		long now ;
		if ( useWebSiteDirectly ) {
			String urlStr = this.siteResourceURLFor("Events.html") ;
			loadUrlInBrowser(urlStr) ;
			needsLoadHTML = false ;
		}
		else if ( (now = System.currentTimeMillis()) - lastTimeCheckedForUpdate > 30 * 60 * 1000 ) {
			lastTimeCheckedForUpdate = now;
			new CheckForUpdate().execute() ;
		}
		else
			Log.i(TAG, "Skipping update check") ;
	}

	private void reloadUI() {
		String urlStr = this.siteResourceURLFor("Events.html") ;
		loadUrlInBrowser(urlStr) ;
	}

	// appends the style sheet for the current theme to the URL
	private void loadUrlInBrowser(String urlStr) {
		// For example, ".../Events.html" with theme 3 becomes
		// ".../Events.html?cssfile=NightVision.css". Any theme other than 2 or 3 gets Classic.
		StringBuffer buffer = new StringBuffer(urlStr) ;
		buffer.append("?cssfile=") ;
		if ( appTheme == 2 ) {
			buffer.append("Onyx") ;
		} else if ( appTheme == 3 ) {
			buffer.append("NightVision") ;
		} else
			buffer.append("Classic") ;
		buffer.append(".css") ;
		urlStr = buffer.toString() ;
		mWebView.loadUrl(urlStr) ;
	}

	private void downloadCurrentWeek() {
		progressDialog = ProgressDialog.show(this, null, getString(R.string.skyweek_downloadingevents), true) ;
		new EventsDownloader().execute() ;
	}

	public String siteResourceURLFor(String filename) {
		if ( useWebSiteDirectly )
			return SITE_URL + "CurrentWeekAndroid/" + filename ;
		else {
			// Points into the folder that EventsDownloader deletes and re-creates by unzipping.
			String path = Utility.getExternalFilesPathFromActivity(this) ;
			return "file://" + path + File.separator + "CurrentWeekAndroid" + File.separator + filename ;
		}
	}

	@SuppressWarnings("deprecation")
	private void unableToDownload(final String urlStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SkyWeekActivity.this);
		builder.setMessage(R.string.skyweek_unabletodownloadcheckinternet) ;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if ( urlStr.startsWith("file://") ) {
					String path = urlStr.substring(7) ;
					File f = new File(path) ;
					if ( !f.exists() ) {
						System.exit(-1) ;
					}
					else
						loadUrlInBrowser(urlStr) ;
				}
            }} ;
		builder.setNeutralButton(getString(R.string.generic_app_ok), listener);
		AlertDialog dialog = builder.create();
		dialog.show() ;
		Utility.colorizeDialog(dialog) ;
	}

	private class SkyWeekWebViewClient extends SSWebViewClient {

		@Override
        public void onPageFinished(WebView view, String url) {
			// Zoom controls are off on the events page and on for any other page, such as charts.
			// Any finished page also dismisses a pending progress dialog.
			boolean isEvents = url.contains("CurrentWeekAndroid/Events.html") ;
			view.getSettings().setBuiltInZoomControls(!isEvents) ;
			if ( progressDialog != null ) {
				progressDialog.dismiss() ;
				progressDialog = null ;
			}
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself.
			boolean override = true ;

			/* chart: is how the web page tells us to load SkySafari */

			if ( url.startsWith("chart:") ) {		// we're going to intercept it first
				// Strips "chart:", so "chart:X" opens siteResourceURLFor("X") in
				// SkySafariActivity.
				String chart = url.substring(6) ;
				String urlStr = SkyWeekActivity.this.siteResourceURLFor(chart) ;

				Intent myIntent = new Intent(SkyWeekActivity.this.getBaseContext(),SkySafariActivity.class);
				myIntent.setAction(Intent.ACTION_VIEW) ;
				myIntent.setData(Uri.parse(urlStr)) ;
				myIntent.putExtra("SkyWeekMode", true) ;
				SkyWeekActivity.this.startActivity(myIntent);
			}
			else if ( !url.contains("Events.html") && !Utility.userLoggedIn(SkyWeekActivity.this) ) {	// intercept this for login too
				pendingURL = url ;
				Intent myIntent = new Intent(SkyWeekActivity.this.getBaseContext(), LoginActivity.class);
				myIntent.setAction(Intent.ACTION_VIEW) ;
				SkyWeekActivity.this.startActivity(myIntent);
			}
			else
				override = false ;
			return override ;
        }
	}

	private class CheckForUpdate extends AsyncTask<Void,Void,Integer> {

		private static final int RESULT_DOWNLOAD								= 1 ;
		private static final int RESULT_UP_TO_DATE								= 0 ;
		private static final int RESULT_ERROR									= 2 ;
		String urlStr ;

		public CheckForUpdate() {
			urlStr = SITE_URL + CURRENT_WEEK_ZIP ;
		}

		@Override
		protected Integer doInBackground(Void...ignored) {
			int returnCode ;
			try {
				File dataDir = Utility.getExternalFilesDirFromActivity(SkyWeekActivity.this) ;
				File f  = new File(dataDir, CURRENT_WEEK_ZIP) ;
				// With no local zip, the server is not contacted and lastModified is left
				// unchanged.
				if ( !f.exists() ) {
					returnCode = RESULT_DOWNLOAD ;				// if no local copy, always download it
					Log.i(TAG, "Local cache file does not exist") ;
				}
				else {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SkyWeekActivity.this);
					long cachedLastModified = sharedPrefs.getLong(SkyWeekActivity.CURRENT_WEEK_LAST_MODIFIED_KEY, 0) ;

					URL url = new URL(urlStr) ;
					// getLastModified issues the request and returns 0 when the header is missing.
					HttpURLConnection connection = (HttpURLConnection) url.openConnection() ;
					lastModified = connection.getLastModified() ;
					connection.disconnect() ;

					// With 1000 cached, a server time of 2000 downloads and 1000 counts as up to
					// date. An unknown time, 0, always downloads.
					if ( lastModified == 0 || lastModified > cachedLastModified ) {
						returnCode = RESULT_DOWNLOAD ;
						Log.i(TAG, "Last modified more recent than cached") ;
					}
					else {
						returnCode = RESULT_UP_TO_DATE ;
						Log.i(TAG, "Skipping download because last modified is current") ;
					}
				}
			} catch (MalformedURLException e) {
				returnCode = RESULT_ERROR ;
				e.printStackTrace() ;
			} catch (IOException e) {
				returnCode = RESULT_ERROR ;
			}
			return returnCode ;
		}

		/**
		 * Runs on the UI thread, so it can touch the WebView and show dialogs.
		 */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result) ;

			switch ( result ) {
			case RESULT_UP_TO_DATE :
				if ( needsLoadHTML ) {
					String urlStr = SkyWeekActivity.this.siteResourceURLFor("Events.html") ;
					loadUrlInBrowser(urlStr) ;
					needsLoadHTML= false ;
				}
				break ;
			case RESULT_DOWNLOAD :
				SkyWeekActivity.this.downloadCurrentWeek() ;
				break ;
			case RESULT_ERROR :
				// The error dialog then shows the cached copy or ends the process.
				String urlStr = SkyWeekActivity.this.siteResourceURLFor("Events.html") ;
				SkyWeekActivity.this.unableToDownload(urlStr) ;
				break ;
			}
		}

	}

	private class EventsDownloader extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected Boolean doInBackground(Void...ignored) {
			boolean success = true ;
			if ( !useWebSiteDirectly ) {
				String filesPath = Utility.getExternalFilesPathFromActivity(SkyWeekActivity.this) ;
				String fullPath = filesPath + File.separator + CURRENT_WEEK_ZIP ;
				String urlStr = SITE_URL + CURRENT_WEEK_ZIP ;
				if ( Utility.downloadURL(urlStr, fullPath, null ) ) {
					File file = new File(Utility.getExternalFilesDirFromActivity(SkyWeekActivity.this), "CurrentWeekAndroid") ;
					Utility.removeDirectory(file) ;
					Utility.unzip(fullPath, filesPath) ;
				}
				else
					success = false ;
			}
			return success ;
		}

		protected void onPostExecute(Boolean success) {
			// A screen destroyed meanwhile (turned or closed) has taken the dialog's window with it.
			if ( progressDialog != null && !isDestroyed() ) {
				progressDialog.dismiss() ;
				progressDialog = null ;
			}
			String urlStr = SkyWeekActivity.this.siteResourceURLFor("Events.html") ;
			// In site mode the page loads from the site whatever the result.
			if ( success || useWebSiteDirectly ) {
				// The stored time only advances to a known server time; it is what the next
				// CheckForUpdate compares against.
				if ( !useWebSiteDirectly && lastModified != 0 ) {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SkyWeekActivity.this);
					SharedPreferences.Editor ed = sharedPrefs.edit();
					ed.putLong(CURRENT_WEEK_LAST_MODIFIED_KEY, lastModified);
					ed.commit();
				}
				loadUrlInBrowser(urlStr) ;
			}
			else
				unableToDownload(urlStr) ;
		}

	}

}
