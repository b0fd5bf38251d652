/*
 * Builds and drives the Sky Guide screen. The constructor inflates the layout, wires the toolbar
 * and login widgets to this click listener, sets up a WebView for local guide pages, and loads the
 * home page if assets are already downloaded. Link clicks pass through SkyGuideWebViewClient,
 * which sends file links to movies, settings files and images to the activity's chart. For HTML
 * pages it looks in a sibling skyset folder for a companion file with the same base name.
 * associatedURL, hasGuideSettings and the refresh button's enabled state are shared by the web
 * client, the refresh handler, enableBtns and loadHome. A successful login starts a session
 * refresh that reschedules itself every ten minutes, and onResume runs that refresh too.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

/**
 * SkyGuideController controls the Sky Guide screen, lets the user
 * look up teaching materials.
 */
public class SkyGuideController implements View.OnClickListener {
    private SkySafariActivity skySafariActivity;
    /**
     * Handler from the last scheduling of the session refresh, kept so a pending refresh can be
     * cancelled before another is scheduled and duplicate timers never pile up.
     */
    private Handler refreshSessionHandler;
    public WebView webView;
    private ImageButton homeBtn,backwardsBtn,forwardsBtn, refreshBtn;
    public FrameLayout skyGuideView;       //The Sky Guide's view
    public View mainPanel, loginPanel;
    private EditText loginTF;
    private Button loginBtn;
    private SSCheckBox rememberLoginCB;

    /**
     * Set by the home button and consumed by the delayed runnable from enableBtns, so history is
     * cleared only after the home page has loaded.
     */
    private boolean clearHistory;           //Clear history after load
    /**
     * Together with currentRunnable, tracks the single pending button update scheduled by
     * enableBtns; both are null when no update is pending.
     */
    private Handler currentHandler;
    private Runnable currentRunnable;
    private Runnable refreshSessionIdRunnable;
        /**
         * True once a guide page has applied its own skyset; it gates saving the user's settings
         * to defaults so that happens only on the first guide skyset, and loadHome resets it.
         */
        public boolean hasGuideSettings;

    /**
     * Appended to SkySafariData.SKYSAFARIDATA_PREFIX to form the URL that loadHome loads.
     */
    public static final String HOME = "/SkyGuide/index.html";   //The URL to the Sky Guide's home page 
        /**
         * Holds the path, built from the stripped directory, of the skyset, image or movie tied to
         * the current page; null means refresh is disabled, and its extension decides how the
         * refresh button replays it.
         */
        public String associatedURL; //Used to track the associated file for the refresh button 

    /**
     * Construct the Sky Guide screen
     */
    public SkyGuideController(SkySafariActivity skySafariActivity)
    {

        // Initialized first because the remembered-alias checkbox and alias text below are read
        // from LoginManager.
        LoginManager.initialize();

        this.skySafariActivity = skySafariActivity;
        LayoutInflater layoutInflater = skySafariActivity.getLayoutInflater();
        // Inflated with no parent, so lessonsVisible can test whether another view has since
        // attached it.
        skyGuideView = (FrameLayout) layoutInflater.inflate( R.layout.skyguide, null, false );
        
        mainPanel = skyGuideView.findViewById( R.id.skyguide_mainPanel );
        loginPanel = skyGuideView.findViewById( R.id.skyguide_loginPanel );
        webView = (WebView) skyGuideView.findViewById( R.id.skyguide_webView );

        homeBtn = (ImageButton) skyGuideView.findViewById( R.id.skyguide_homeBtn );
        backwardsBtn = (ImageButton) skyGuideView.findViewById( R.id.skyguide_backwardsBtn );
        forwardsBtn = (ImageButton) skyGuideView.findViewById( R.id.skyguide_forwardsBtn );

        refreshBtn = (ImageButton) skyGuideView.findViewById( R.id.skyguide_refreshBtn );

        loginTF = (EditText) loginPanel.findViewById( R.id.starrynightLogin_loginTF );
        loginBtn = (Button) loginPanel.findViewById( R.id.starrynightLogin_loginBtn );
	rememberLoginCB = (SSCheckBox) loginPanel.findViewById( R.id.starrynightLogin_rememberCB );
        
        homeBtn.setOnClickListener(this);
        backwardsBtn.setOnClickListener(this);
        forwardsBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener( this );

        // adjustSkyGuideColor repeats this same toolbar colouring call later.
        Utility.colorize( skyGuideView.findViewById( R.id.skyguide_toolBar ), true, true );
        
        //Set up the contents of the login panel.
        rememberLoginCB.setChecked(LoginManager.getRememberAlias());
        String alias = LoginManager.getAlias();
        loginTF.setText( alias == null ? "" : alias );
	rememberLoginCB.setOnClickListener( this );
        loginBtn.setOnClickListener( this );
        
        webView.setBackgroundColor(0xff000000);
        webView.setHorizontalScrollBarEnabled( false );

        webView.setOverScrollMode( WebView.OVER_SCROLL_NEVER );


	WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setAllowContentAccess( true );
        webSettings.setAllowFileAccess( true );
        webSettings.setUseWideViewPort( true );
        webSettings.setDomStorageEnabled( true );
	webSettings.setLoadWithOverviewMode(false);

        if ( CommonActivity.FOR_CHROME ) {
            webView.getSettings().setTextZoom(110);
        }
        
        //Try to call setAllowUniversalAccessFromFileURLs. This is a private
        //API call.  Don't worry about it failing.
        try {
            // The method is found by name with a single boolean parameter and invoked
            // reflectively; any lookup or invocation failure is caught and only printed to stderr,
            // leaving that setting at its default.
            Class superClass = Class.forName( "android.webkit.WebSettings" );
            Method setAllowUniversalAccessFromFileURLs =
               superClass.getDeclaredMethod( "setAllowUniversalAccessFromFileURLs",
                                             new Class[] {  boolean.class } );
            setAllowUniversalAccessFromFileURLs.invoke( webSettings, true );
        } catch( Exception e ) {
            System.err.println( "Not able to call setAllowUniversalAccessFromFileURLs( true )" );
            System.err.println( e );
        }
        webView.setWebViewClient(new SkyGuideWebViewClient() );

        // Neither focusable nor focusable in touch mode, so the web page never takes input focus.
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);

        //Load up the guide if we've already downloaded the assets.
        
        if( SkySafariData.getInstance().assetsDownloaded() ) {
            loadHome();
        }

        // Pressing Done on the keyboard logs in just as the login button does; other editor
        // actions return false so default handling continues.
        loginTF.setOnEditorActionListener( new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
                {
                    boolean handled = false;
                    if( actionId == EditorInfo.IME_ACTION_DONE ) {
                        doLogin();
                        handled = true;
                    }
                    return handled;
                }
            } );

        // Acts only while logged in. It cancels any pending copy of itself and asks LoginManager
        // to refresh. On any result other than SESSION_REFRESHED it alerts the user and shows the
        // login panel, and on success it reschedules itself.
        refreshSessionIdRunnable = new Runnable() 
            {
                public void run()
                {
                    if( LoginManager.isLoggedIn() ) {
                        if( refreshSessionHandler != null ) {
                            refreshSessionHandler.removeCallbacks( refreshSessionIdRunnable);
                        }
                        String result = LoginManager.execute( "refresh" );
                        if( !result.equals( "SESSION_REFRESHED" )) {
                            Utility.showAlert(skySafariActivity, "Session Expired",
					"Your current session has expired.  Please login again.", null );
                            showLoginPanel( true );
                        } else {
                            // 10 * 60 * 1000 = 600000 ms, ten minutes between refreshes; a failed
                            // refresh ends the chain because nothing is rescheduled.
                            refreshSessionHandler = Utility.runAfterDelay( refreshSessionIdRunnable,
                                                                           10 * 60 * 1000 );
                        }
                    }
                }
            };

    }

    public void adjustSkyGuideColor()
    {
        if (skyGuideView != null) {
            Utility.colorize( skyGuideView.findViewById( R.id.skyguide_toolBar ), true, true );
        }
    }
    
    /**
     * Stores the typed alias, then starts a session and maps each known result code to an alert
     * message.
     */
    private void doLogin()
    {
        LoginManager.setAlias( loginTF.getText().toString() );
        String result = LoginManager.execute( "start" );

        if( result.equals( "SESSION_STARTED" )) {
            InputMethodManager imm = (InputMethodManager) skySafariActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( skyGuideView.getWindowToken(), 0);
            // Panel visibility follows LoginManager's logged-in state after the start call, not
            // just the result code.
            showLoginPanel( !LoginManager.isLoggedIn() );
            // Running the refresh at once checks the new session and, on success, begins the
            // ten-minute refresh chain.
            refreshSessionIdRunnable.run();
        } else if( result.equals( "LICENSE_NOT_YET_VALID" )) {
            Utility.showAlert( skySafariActivity, "Login Error",
                               "This login code is not yet valid.", null );
        } else if( result.equals( "LICENSE_EXPIRED" )) {
            Utility.showAlert( skySafariActivity, "Login Error",
                               "This login code has expired.", null );
        } else if( result.equals( "TOO_MANY_SESSIONS_FOR_CONSUMER" )) {
            Utility.showAlert( skySafariActivity, "Login Error",
                               "More users are using this login code than are permitted.", null );
        } else if( result.equals( "NO_SUCH_CONSUMER" )) {
            Utility.showAlert( skySafariActivity, "Login Error",
                               "This login code is invalid.", null );
        } else {
            // Any unrecognised result string is shown as the alert text itself.
            Utility.showAlert( skySafariActivity, "Login Error",
                               result, null );
        }
    }
    

    //========================================================================
    //Handle page loading
    //========================================================================
    private void enableBtns()
    {
        // Cancels an update that is still pending, so repeated page loads leave at most one
        // scheduled runnable.
        if( currentHandler != null ) {
            currentHandler.removeCallbacks( currentRunnable );
            currentHandler = null;
            currentRunnable = null;
        }
        
        //We need to wait for the page to load before we can enable
        //the buttons.
        
        currentRunnable = new Runnable() 
            {
                public void run() 
                {
                    if( clearHistory ) {
                        webView.clearHistory();
                        clearHistory = false;
                    }
                    backwardsBtn.setEnabled( webView.canGoBack() );
                    forwardsBtn.setEnabled( webView.canGoForward() );
                    refreshBtn.setEnabled( associatedURL != null ? true : false );
                    // Resetting both fields marks that no update is pending.
                    currentHandler = null;
                    currentRunnable = null;
                }
            };
        currentHandler = Utility.runAfterDelay( currentRunnable, 500 ); 
    }


    /**
     * Return true if the lesson panel is currently visible. 
     */
    public boolean lessonsVisible()
    {
    	// Judged only by whether the view is attached to a parent, not by its visibility flag.
    	return skyGuideView.getParent() != null;
    }


        /**
         * Load the Sky Guide's home page and restore the saved settings.
         */
    public void loadHome()
    {
            String url = SkySafariData.SKYSAFARIDATA_PREFIX + HOME;
            webView.loadUrl( url );
	    // Order matters: current settings are saved to defaults and the guide flags cleared before
	    // the fixed [CurrentSettings].skyset file in the saved-settings directory is reloaded with
	    // a fade.
	    skySafariActivity.settings.saveToDefaults();
	    Settings.setGuideSettings( false );
	    hasGuideSettings = false;

	    File dir = Utility.savedSettingsDir();
	    File temp = new File( dir, "[CurrentSettings].skyset" );
	    skySafariActivity.loadSettingsWithFade( temp.getAbsolutePath(), null );
    }


    //========================================================================
    //Handle events
    //========================================================================
    @Override
    public void onClick( View v )
    {
        // Dispatch compares the clicked view by identity with the stored widgets; clicks from any
        // other view are ignored.
        if( v == homeBtn ) {
            loadHome();
            // The flag stays set until a delayed runnable from enableBtns actually runs, so it
            // survives the reschedule that onPageFinished triggers when the page loads.
            clearHistory = true;    //Clear history after it loads
            enableBtns();
        } else if( v == backwardsBtn ) {
            // Back and forward do nothing at the ends of history.
            if( webView.canGoBack() ) {
                 webView.goBack();
            }
        } else if( v == forwardsBtn ) {
            if( webView.canGoForward() ) {
                webView.goForward();
            }
	} else if( v == refreshBtn ) {
            // Replays the page's associated file by extension. Skysets and movies are first copied
            // from the OBB to a temp file, and images are shown by prefixed URL. Any other
            // extension does nothing.
            if( associatedURL != null ) {
                if( associatedURL.endsWith( ".skyset")) {
                    String tempPath = Utility.copyOBBFileToTempFile( associatedURL ); 
                    skySafariActivity.loadSettingsWithFade(tempPath, null );
                } else if ( associatedURL.endsWith( ".mp4" )) {
                    String tempPath = Utility.copyOBBFileToTempFile( associatedURL );
                    skySafariActivity.playMovieInChart( tempPath, null );
                } else if ( associatedURL.endsWith( ".png" ) || associatedURL.endsWith( ".jpg" )) {
                    String url = SkySafariData.SKYSAFARIDATA_PREFIX + associatedURL;
                    skySafariActivity.showImageInChart( url, null );
                }
            }
            
        } else if( v == loginBtn ) {
            doLogin();
	} else if( v == rememberLoginCB ) {
     // The remember-alias choice is stored immediately on each toggle.
     LoginManager.setRememberAlias(rememberLoginCB.isChecked());
        }

    }            


    public void onResume()
    {
        // Checks and refreshes the session right away; the runnable does nothing when not logged
        // in.
        refreshSessionIdRunnable.run();
    }

    public void showLoginPanel( boolean shouldBeVisible )
    {
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        loginPanel.setVisibility( shouldBeVisible ? View.VISIBLE : View.GONE );
    }


    //========================================================================
    //Local class to handle the web view
    //========================================================================
    private class SkyGuideWebViewClient extends SSWebViewClient
    {
        /**
         * Page is finished loading.  Update the navigation buttons.
         */
        public void onPageFinished(WebView view, String url) 
        {
	    // Each finished load reschedules the delayed button update, replacing any pending one.
	    enableBtns();	    
        }

	/**
         * A link has been clicked.
         * 
         * @param webView The WebView that contains the page
         * @param url The URL for the location being linked to.
         * 
         * @return true if this method handled the click (so that the page doesn't navigate)
         */
        public boolean shouldOverrideUrlLoading(WebView webView, final String url) 
        {
            String fileURL;

            String prefix = "file://";
            
            if( url.startsWith( prefix )) {
                if( url.endsWith( ".mp4" )) {
                    String trimmedURL = Utility.stripZip_Asset( url );
                    // A missing movie is not intercepted, so the WebView tries to load the URL
                    // itself.
                    if( Utility.zipResourceExists( trimmedURL )) {
			String tempPath = Utility.copyOBBFileToTempFile( trimmedURL );
                        skySafariActivity.playMovieInChart( tempPath, null );
                        
                        return true;
                    }
                } else if( url.endsWith( ".skyset" )) {
                    String trimmedURL = Utility.stripZip_Asset( url );
                    if( Utility.zipResourceExists( trimmedURL )) {
			// User settings are saved to defaults only when neither this controller nor the
			// settings are already in guide mode, so later guide skysets never overwrite the saved
			// defaults.
			if( !hasGuideSettings &&
			    !skySafariActivity.settings.isGuideSettings()) {
			    skySafariActivity.settings.saveToDefaults();
			}
			hasGuideSettings = true;
			skySafariActivity.settings.setGuideSettings( true );
			String tempPath = Utility.copyOBBFileToTempFile( trimmedURL );
                        skySafariActivity.loadSettingsWithFade( tempPath, null );
                        return true;
                    }
                } else if( url.endsWith( ".jpg" ) || url.endsWith( ".png" )) {
                    String trimmedURL = Utility.stripZip_Asset( url );
                    if( !Utility.zipResourceExists( trimmedURL )) {
			Utility.showAlert( skySafariActivity,
					   skySafariActivity.getString(R.string.skyguide_imageunavailable),
					   skySafariActivity.getString(R.string.skyguide_imagenotavailable),
					   null );
                    } else {
                        ImageViewFragment imageFrag = new ImageViewFragment();
                        // The fragment gets the stripped zip path as its URI and is added over the
                        // main content view.
                        imageFrag.uri = Uri.parse( trimmedURL );
                        CommonFragment.addFragment(imageFrag, R.id.mainContentView);
                    }
                    return true;
                } else if( url.endsWith( ".html" )) {
                    //Look for an associated skyset, image or movie in this directory
                    skySafariActivity.cleanUpTempFiles();
                    associatedURL = null;
                    refreshBtn.setEnabled( false );
                                    
                    int dotIndex = url.lastIndexOf( "/" );
                    if( dotIndex >= 0 ) {
                        String dirPrefix = url.substring( 0, dotIndex );
                        String filePrefix = url.substring( dotIndex + 1 );
			// The extension is stripped, so lesson1.html becomes lesson1; a name with no dot
			// yields an empty prefix, and the lookups below then search for files named only by
			// their extension.
			dotIndex = filePrefix.lastIndexOf( "." );
			if( dotIndex >= 0 ) {
			    filePrefix = filePrefix.substring( 0, dotIndex );
			} else {
			    filePrefix = "";
			}
			
                        dirPrefix = Utility.stripZip_Asset( dirPrefix );
                        
                        //First check if there's a .skyset file, but don't load it yet.  We
                        //only load it after a short delay.

                        final String skysetFilePath = String.format( "%s/skyset/%s.skyset", dirPrefix, filePrefix );
                        // Companions are tried in order skyset, jpg, png, mp4, and the first that
                        // exists wins; every hit returns false so the HTML page still loads.
                        if( Utility.zipResourceExists( skysetFilePath )) {
			    if( !hasGuideSettings &&
				!skySafariActivity.settings.isGuideSettings()) {
				skySafariActivity.settings.saveToDefaults();
			    }
			    hasGuideSettings = true;
			    skySafariActivity.settings.setGuideSettings( true );

                            // The skyset loads 500 ms later while the page navigates;
                            // associatedURL and the refresh button are set only when it runs.
                            Utility.runAfterDelay( new Runnable() {
                                    public void run ()
                                    {
                                        String tempPath = Utility.copyOBBFileToTempFile( skysetFilePath );
                                        skySafariActivity.loadSettingsWithFade( tempPath, null);
                                        associatedURL = skysetFilePath;
                                        refreshBtn.setEnabled( true );
                                    }
                                }, 500 );
                            return false;
                        } 

                        // For images, associatedURL is set but the button stays disabled here;
                        // enableBtns enables it from associatedURL once the page finishes.
                        fileURL = String.format( "%s/skyset/%s.jpg", dirPrefix, filePrefix );
                        if( Utility.zipResourceExists( fileURL )) {
                            skySafariActivity.showImageInChart( SkySafariData.SKYSAFARIDATA_PREFIX + fileURL, null );
                            associatedURL = fileURL;
                            return false;
                        } 
                        
                        fileURL = String.format( "%s/skyset/%s.png", dirPrefix, filePrefix );
                        if( Utility.zipResourceExists( fileURL )) {
                            skySafariActivity.showImageInChart( SkySafariData.SKYSAFARIDATA_PREFIX + fileURL, null );
                            associatedURL = fileURL;
                            return false;
                        } 
                        
                        // Movies are copied to a temp file before playback, and refresh is enabled
                        // right away.
                        fileURL = String.format( "%s/skyset/%s.mp4", dirPrefix, filePrefix);
                        if( Utility.zipResourceExists( fileURL )) {
                            String tempPath = Utility.copyOBBFileToTempFile( fileURL );
                            skySafariActivity.playMovieInChart( tempPath, null );
                            associatedURL = fileURL;
                            refreshBtn.setEnabled( true );
                            return false;
                        }
                    }
                }
            }
            // Non-file URLs, missing resources and any other extensions fall through to normal
            // WebView navigation.
            return false;
        }
    }
}
