/*
 * Shows a web home page in a WebView, plays ambient sound that can be toggled, and sends some
 * links to native screens instead of the page. Five taps on a near-invisible button switch between
 * a production and a development home URL. The inner WebView client plays a click sound, capped at
 * one per second, when the page requests a special scheme URL. It shows the sound button only on
 * the home page, and routes settings files, images and videos by their suffix. homeURL is shared
 * state, compared by exact string in back handling, page callbacks and resume. Each onPause
 * schedules a delayed sound pause that onResume cancels.
 */
package com.norvelin.skysafari;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class PlutoBrowserActivity extends Activity implements View.OnClickListener
{
	WebView	webView;
	Button	toggleSoundBtn;

	public static final float	APP_ALPHA	= 0.02f;	// An alpha value of 0.02 makes the hidden
													// button almost transparent --- perfect to toggle
													// the development URL
	boolean	soundsOn;
	Button	toggleDevBtn;
	/**
	 * Counts taps on the hidden button and goes back to 0 after every fifth tap.
	 */
	int		toggleDevCnt;
	boolean	usingDev;

	public static final int	PLUTO_BUTTON_PRESS_SND	= R.raw.pluto_button_twinkle;
	/**
	 * Time of the last click sound. It starts at 0, so the first click always plays.
	 */
	long					lastClickSoundMillis;

	private static final String	APP_HOME_URL	= "https://app.orbit-browser.example/";
	private static final String	DEV_HOME_URL	= "https://dev.app.orbit-browser.example/";

	/**
	 * Compared by exact string equality, so a page URL that differs only by a trailing slash or a
	 * query does not count as home.
	 */
	String	homeURL;

	@Override
	public void onBackPressed()
	{
		// On the home page, back leaves the activity even if there is history; on other pages it
		// steps back through history first.
		if( !homeURL.equals(webView.getUrl()) && webView.canGoBack() )
			webView.goBack();
		else
			super.onBackPressed();
	}

	public void onClick( View view )
	{
		if( view == toggleDevBtn )
		{
			toggleDevCnt++;
			// Taps 1 to 4 only count. The fifth flips usingDev, shows the button fully opaque
			// while the development URL is active, and loads the new home page.
			if( toggleDevCnt >= 5 )
			{
				toggleDevCnt = 0;
				usingDev = !usingDev;

				toggleDevBtn.setAlpha(usingDev ? 1.0f : APP_ALPHA);

				homeURL = usingDev ? DEV_HOME_URL : APP_HOME_URL;
				webView.loadUrl(homeURL);
			}
		}
		else if( view == toggleSoundBtn )
		{
			soundsOn = !soundsOn;
			setSoundBtnImage();

			if( soundsOn )
				AmbientSoundMgr.playAmbientSound(this, "AmbientSounds/pluto_ambient.mp3");
			else
				AmbientSoundMgr.pauseAmbientSound();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(SOUNDS_ON_KEY, soundsOn);
			// commit writes the preference synchronously, so the next onCreate reads the new
			// value.
			editor.commit();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pluto_browser);

		// Initialised before the first playAmbientSound call below.
		AmbientSoundMgr.init();
		
		homeURL = APP_HOME_URL;

		webView = (android.webkit.WebView)findViewById(R.id.webview);
		webView.setWebViewClient(new PlutoWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);

		toggleDevBtn = (Button)findViewById(R.id.toggleDevBtn);
		toggleDevBtn.setAlpha(APP_ALPHA);
		toggleDevBtn.setOnClickListener(this);

		toggleSoundBtn = (Button)findViewById(R.id.toggleSoundBtn);
		toggleSoundBtn.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so sound plays on a first launch.
		soundsOn = prefs.getBoolean(SOUNDS_ON_KEY, true);
		setSoundBtnImage();

		if( soundsOn )
			AmbientSoundMgr.playAmbientSound(this, "AmbientSounds/pluto_ambient.mp3");

		// Append our identity to the user agent string so that the web site can know that this app is
		// talking to it
		String userAgent = webView.getSettings().getUserAgentString();
		userAgent += " Pluto Safari";
		webView.getSettings().setUserAgentString(userAgent);

		setResult(RESULT_CANCELED);

		// Without a connection nothing loads here. onResume, which follows onCreate, then shows
		// the no-connection alert.
		if( Utility.hasNetworkConnection(this, false) )
		{
			webView.loadUrl(homeURL);

			AnnouncementChecker checker = new AnnouncementChecker(this);
			checker.urlStr = "https://updates.orbit-browser.example/updates/orbitbrowser/android/announcement.txt";
			checker.execute();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pauses later instead of at once; onResume cancels the scheduled pause.
		if( AmbientSoundMgr.hasAmbientSound() )
			AmbientSoundMgr.delayedPauseAmbientSound();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if( AmbientSoundMgr.hasAmbientSound() )
			AmbientSoundMgr.cancelDelayedPauseAmbientSound();

		if( Utility.hasNetworkConnection(this, false) )
		{
			// A null URL means nothing has loaded yet, for example when onCreate had no
			// connection. Otherwise the current page is reloaded.
			if( webView.getUrl() == null )
				webView.loadUrl(homeURL);
			else
				webView.reload();
		}
		else
		{
			String title = "Pluto Safari";
			String msg = getString(R.string.generic_app_nointernetconnectiondetected);
			Utility.showAlert(this, title, msg, null);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * One key shared by the read in onCreate and the write in onClick.
	 */
	private static final String	SOUNDS_ON_KEY	= "SoundsOn";

	private void setSoundBtnImage()
	{
		toggleSoundBtn.setCompoundDrawablesWithIntrinsicBounds(0, soundsOn ? R.drawable.pluto_sound_on
				: R.drawable.pluto_sound_muted, 0, 0);
	}

	private class PlutoWebViewClient extends SSWebViewClient
	{
		@Override
		public WebResourceResponse shouldInterceptRequest( WebView view, String url )
		{
			// The page signals a button press by requesting this URL, and the request still goes
			// on to super. For example, with a sound at 5000 ms, a click at 5800 is skipped (800
			// is not over 1000) and a click at 6100 plays.
			if( url.startsWith("plutosafari://PlutoButtonClick") )
			{
				long currentTime = System.currentTimeMillis();

				if( currentTime - lastClickSoundMillis > 1000 && soundsOn )
				{
					Utility.playSound(PlutoBrowserActivity.this, PLUTO_BUTTON_PRESS_SND, 1.0f, null, true, 0);

					lastClickSoundMillis = currentTime;
				}
			}

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished(view, url);

			// Scrollbars flash 2 seconds after every page finishes loading, not only the home
			// page.
			Utility.runAfterDelay(new Runnable()
			{
				@Override
				public void run()
				{
					flashScrollbars();
				}
			}, 2000);

			if( url.equals(homeURL) )
				toggleSoundBtn.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			if( !url.equals(homeURL) )
				toggleSoundBtn.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			// The suffix runs from the last dot of the whole URL, lowercased, so ".../Mars.SkySet"
			// gives ".skyset". A URL with no dot gives an empty suffix. "a.jpg?x=1" gives
			// ".jpg?x=1" and falls through to the WebView.
			String suffix = "";

			int lastIndex = url.lastIndexOf('.');
			if( lastIndex > 0 )
				suffix = url.toLowerCase().substring(lastIndex);

			if( suffix.equals(".skyset") )
			{
				new SettingsDownloader(url).execute();
				return true;
			}
			else if( suffix.equals(".jpg") || suffix.equals(".jpeg") )
			{
				showImageActivity(Uri.parse(url));
				return true;
			}
			else if( suffix.equals(".mp4") || suffix.equals(".mov") )
			{
				showVideoActivity(Uri.parse(url));
				return true;
			}

			// Returning false lets the WebView load the URL itself.
			return false;
		}
	}

	/**
	 * Downloads a settings file into the cache directory behind a cancelable progress dialog, then
	 * opens it in SkySafariActivity, or shows a toast on failure.
	 */
	private class SettingsDownloader extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog	progressDialog;
		private File			localFile;
		private boolean			canceled;
		private String			url;

		public SettingsDownloader( String url )
		{
			this.url = url;
			// getName keeps only the last name part, so ".../sets/deep.skyset" becomes
			// <cache>/deep.skyset.
			localFile = new File(getCacheDir(), new File(Uri.parse(url).getLastPathSegment()).getName());
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			String msg = getString(R.string.generic_app_downloadingfile);
			// The dialog is indeterminate and cancelable. Cancelling only sets the flag; the
			// download keeps running and its result is ignored.
			progressDialog = ProgressDialog.show(PlutoBrowserActivity.this, null, msg, true, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					canceled = true;
				}
			});
		}

		@Override
		protected Boolean doInBackground( Void... arg0 )
		{
			// A name that resolves outside the cache directory is reported as a failed download.
			if( !isInCacheDir(localFile) )
				return false;

			boolean success = Utility.downloadURL(url, localFile.getAbsolutePath(), null);

			return success;
		}

		@Override
		protected void onPostExecute( Boolean result )
		{
			// Once cancelled, neither the file is opened nor the toast shown.
			if( canceled )
				return;

			// A screen destroyed meanwhile (turned or closed) has taken its dialog's window with it.
			if( !isDestroyed() )
				progressDialog.dismiss();

			if( result )
			{
				Uri uri = Uri.fromFile(localFile);
				showSkySafariActivity(uri);
			}
			else
			{
				Toast.makeText(PlutoBrowserActivity.this,
						getString(R.string.generic_app_unabletodownloadfile), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean isInCacheDir( File file )
	{
		try
		{
			File parent = file.getCanonicalFile().getParentFile();
			// Canonical paths resolve ".." and links before the comparison. Any IOException counts
			// as outside.
			return parent != null && parent.equals(getCacheDir().getCanonicalFile());
		}
		catch( IOException e )
		{
			return false;
		}
	}

	private void showSkySafariActivity( Uri uri )
	{
		Intent intent = new Intent(getBaseContext(), SkySafariActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		// The file URI is sent with ViewSettingsMode set to true.
		intent.putExtra("ViewSettingsMode", true);

		startActivity(intent);
	}

	private void showVideoActivity( Uri uri )
	{
		Intent intent = new Intent(getBaseContext(), VideoViewActivity.class);
		intent.setData(uri);

		startActivity(intent);
	}

	private void showImageActivity( Uri uri )
	{
		ImageViewFragment fragment = new ImageViewFragment();
		fragment.uri = uri;

		// No chart is open here: the picture goes over this screen, in its own fragments.
		getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
	}

	private void flashScrollbars()
	{
		// This will cause the scroll bars to be visible
		int scrollY = webView.getScrollY();
		// Scrolls one pixel and back, so the position ends unchanged.
		webView.setScrollY(scrollY + 1);
		webView.setScrollY(scrollY);
	}
}
