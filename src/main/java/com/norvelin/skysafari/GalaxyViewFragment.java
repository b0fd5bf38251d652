/*
 * Shows a galaxy in two linked GalaxyViews, face-on and edge-on, side by side in landscape and
 * stacked in portrait. The center methods let the face-on view pick the center, then copy its
 * offsets to the edge-on view. The More popup toggles two display flags stored in the default
 * SharedPreferences, recenters the views, or resets zoom. Auto zoom is a Handler chain that
 * reposts a runnable every 10 ms, changing both views' field widths until their zoom flags clear.
 * fovChanged rewrites the label whenever layout, orientation or field width changes.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.NumberFormat;

public class GalaxyViewFragment extends CustomTitleFragment 
implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLayoutChangeListener
{
	/**
	 * Item ids for the More popup, matched in onMenuItemClick.
	 */
	private static final int TOGGLE_SPIRAL_ARM_LABELS = 101;
	private static final int TOGGLE_CONSTELLATION_SECTORS = 102;
	private static final int CENTER_ON_SUN = 103;
	private static final int CENTER_ON_SELECTED_OBJECT = 104;
	private static final int RESET = 105;
	
	/**
	 * These preference keys are read in onCreateView and written each time a flag is toggled.
	 */
	private static final String LABEL_ARMS_KEY = "LabelArms";
	private static final String SHOW_SECTORS_KEY = "ShowConstellationSectors";
	
	private static final int AUTO_ZOOM_MILLIS = 10;

	/**
	 * Each auto-zoom step scales the field width by this fraction. Starting from 100000, zooming
	 * out gives 107500 and then 115562.5, and zooming in gives 92500.
	 */
	private static final float ZOOM_PERCENT = 0.075F;
	
	/**
	 * This is copied into both views once in onCreateView, so it must be set before the view is
	 * created.
	 */
	boolean showHighlightedList;
	
	LinearLayout viewHolder;
	View viewSeparator;
	GalaxyView faceOnGalaxyView;
	GalaxyView edgeOnGalaxyView;
	TextView fovLabel;
	
	boolean labelArms;
	boolean showSectors;

	Button moreBtn;
	Button autoZoomBtn;
	
	private boolean doingAutoZoom; 	// true while auto zoom is running.
	private boolean autoZoomInited; // detects that it's the first time it's run.
	private boolean zoomingOut;		// true == zoom out, false == zoom in.

    private Handler autoZoomHandler;
    private Runnable autoZoomRunnable;

    
	/**
	 * The face-on view computes the new center, and the edge-on view copies its X and Y offsets so
	 * both show the same point. Both views are then redrawn.
	 */
	private void centerOnGalaxy()
	{
		faceOnGalaxyView.centerOnGalaxy();
		
		// snap the edge on view to match.
		edgeOnGalaxyView.galacticCenterOffsetX = faceOnGalaxyView.galacticCenterOffsetX;
		edgeOnGalaxyView.galacticCenterOffsetY = faceOnGalaxyView.galacticCenterOffsetY;
		
		faceOnGalaxyView.invalidate();
		edgeOnGalaxyView.invalidate();
	}
	
	
	private void centerOnSelectedObject()
	{
		faceOnGalaxyView.centerOnSelectedObject();
		
		// snap the edge on view to match.
		edgeOnGalaxyView.galacticCenterOffsetX = faceOnGalaxyView.galacticCenterOffsetX;
		edgeOnGalaxyView.galacticCenterOffsetY = faceOnGalaxyView.galacticCenterOffsetY;
		
		faceOnGalaxyView.invalidate();
		edgeOnGalaxyView.invalidate();
	}
	
	
	private void centerOnSun()
	{
		faceOnGalaxyView.centerOnSun();
		
		// snap the edge on view to match.
		edgeOnGalaxyView.galacticCenterOffsetX = faceOnGalaxyView.galacticCenterOffsetX;
		edgeOnGalaxyView.galacticCenterOffsetY = faceOnGalaxyView.galacticCenterOffsetY;
		
		faceOnGalaxyView.invalidate();
		edgeOnGalaxyView.invalidate();
	}
	
	
	public void fovChanged()
	{
		
		// The field width is formatted as a whole number with the locale's digit grouping.
		String fovW = NumberFormat.getIntegerInstance().format(faceOnGalaxyView.getFieldWidth());

		// pixelWidth is the view width divided by the chart scale factor. It is zero before the
		// first layout, which clears the label. For example, 1200 px at scale 2 gives 600, so the
		// long format is used. 700 px at scale 2 gives 350, so the short one is used.
		float pixelWidth = mainView.getWidth() / SkySafariActivity.currentInstance.chartView.getScaleFactor();
		
		String read = "";
		if (pixelWidth > 0)
		{
			if (pixelWidth > 400)
				read = String.format(getString(R.string.galaxyview_fieldofviewformat), fovW);
			else
				read = String.format(getString(R.string.galaxyview_fieldformat), fovW);
		}
		fovLabel.setText(read);
	}	
	
    private void handleMoreBtn()
    {
		Context ctx;
		
		// In night vision the popup uses a wrapped theme, and the menu strings are read through
		// that same context.
		if (SkySafariActivity.isNightVision()) 
			ctx = new ContextThemeWrapper(getActivity(), R.style.NightVisionPopupTheme);
		else
			ctx = getActivity();
		
		PopupMenu moreMenu = new PopupMenu(ctx, moreBtn);
		
		// The two toggle items are labeled by the current state, so "hide" text shows while the
		// flag is on.
		moreMenu.getMenu().add(0, TOGGLE_SPIRAL_ARM_LABELS, 0, labelArms ? ctx.getString(R.string.galaxyview_hidespiralarm) : ctx.getString(R.string.galaxyview_showspiralarms));

		moreMenu.getMenu().add(0, TOGGLE_CONSTELLATION_SECTORS, 0, showSectors ? ctx.getString(R.string.galaxyview_hideconstellatiionssectors) : ctx.getString(R.string.galaxyview_showconstallationssectors));

		moreMenu.getMenu().add(0, CENTER_ON_SUN, 0, R.string.galaxyview_centeronsun); 

		moreMenu.getMenu().add(0, CENTER_ON_SELECTED_OBJECT, 0, R.string.galaxyview_centeronselectedobject);

		moreMenu.getMenu().add(0, RESET, 0, R.string.generic_app_reset);
		
		moreMenu.setOnMenuItemClickListener(this);
		moreMenu.show();
    }
    
    
    public void onClick(View view)
	{
		if (view == moreBtn)
			handleMoreBtn();
		else if (view == autoZoomBtn)
		{
			startAutoZoom();
		} 
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{    
    	helpFilename = "Object Info.html#GalaxyView";
		mainView = inflater.inflate(R.layout.galaxy_view, container, false);
		
		installCustomTitle(getString(R.string.galaxyview_title));

		faceOnGalaxyView = (GalaxyView)mainView.findViewById(R.id.galaxyView_faceOnView);
		edgeOnGalaxyView = (GalaxyView)mainView.findViewById(R.id.galaxyView_edgeOnView);
		viewHolder = (LinearLayout)mainView.findViewById(R.id.galaxyView_viewHolder);
		viewSeparator = mainView.findViewById(R.id.galaxyView_viewSeparator);
		
		moreBtn = (Button)mainView.findViewById(R.id.galaxyView_moreBtn);
		autoZoomBtn = (Button)mainView.findViewById(R.id.galaxyView_autoZoomBtn);
		fovLabel = (TextView)mainView.findViewById(R.id.galaxyView_fovLabel);

		
		moreBtn.setOnClickListener(this);
		autoZoomBtn.setOnClickListener(this);
		
		faceOnGalaxyView.setOrientation(GalaxyView.FACE_ON);
		edgeOnGalaxyView.setOrientation(GalaxyView.EDGE_ON);
		
		// Each view gets a reference to this fragment and to its partner view.
		faceOnGalaxyView.galaxyViewFragment = this;
		edgeOnGalaxyView.galaxyViewFragment = this;
		
		faceOnGalaxyView.otherView = edgeOnGalaxyView;
		edgeOnGalaxyView.otherView = faceOnGalaxyView;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);

		labelArms = sp.getBoolean(LABEL_ARMS_KEY, false);
		showSectors = sp.getBoolean(SHOW_SECTORS_KEY, false);
		
		faceOnGalaxyView.showHighlightedList = this.showHighlightedList;
		edgeOnGalaxyView.showHighlightedList = this.showHighlightedList;
				
		autoZoomHandler = new Handler();
		// The runnable checks doingAutoZoom before each step, and stopAutoZoom also removes any
		// pending post, so the chain ends either way.
		autoZoomRunnable = new Runnable()
		{
			public void run()
			{
				if (doingAutoZoom)
				{
					zoom();
					autoZoomHandler.postDelayed(this, AUTO_ZOOM_MILLIS);
				}
			}
		};
		
		// The orientation-dependent layout is applied once at creation, using the current
		// configuration.
		onConfigurationChanged(getResources().getConfiguration());

		// The field-of-view label depends on the laid-out width, so it is refreshed whenever the
		// main view's bounds change.
		mainView.addOnLayoutChangeListener(this);
		// Each new view starts at the reset field width, centered on the galaxy.
		reset();
		Utility.colorize(mainView, true, false);
		
		return mainView;
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	viewHolder.setOrientation(LinearLayout.HORIZONTAL);
			ViewGroup.LayoutParams lp = viewSeparator.getLayoutParams();
			// The separator is one unit thick, scaled and rounded, so scale 2.5 gives 3 px. In
			// landscape it spans the full height.
			lp.width = Math.round(1 * SkySafariActivity.currentInstance.chartView.getScaleFactor());
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			viewSeparator.setLayoutParams(lp);

			lp = faceOnGalaxyView.getLayoutParams();
			// Both galaxy views get zero width and full height in the horizontal row.
			lp.width = 0;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			faceOnGalaxyView.setLayoutParams(lp);

			lp = edgeOnGalaxyView.getLayoutParams();
			lp.width = 0;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			edgeOnGalaxyView.setLayoutParams(lp);     
			
        } else
        {
        	viewHolder.setOrientation(LinearLayout.VERTICAL);

			ViewGroup.LayoutParams lp = viewSeparator.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = Math.round(1 * SkySafariActivity.currentInstance.chartView.getScaleFactor());
			viewSeparator.setLayoutParams(lp);

			lp = faceOnGalaxyView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = 0;
			faceOnGalaxyView.setLayoutParams(lp);

			lp = edgeOnGalaxyView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = 0;
			edgeOnGalaxyView.setLayoutParams(lp);
        }
        // A new orientation changes the available width, so the label is recomputed.
        fovChanged();
    }

	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		fovChanged();
	}
	

	/**
	 * Each toggle flips its flag, commits the change synchronously, and redraws only the face-on
	 * view. The method returns false for every item.
	 */
	public boolean onMenuItemClick(MenuItem item)
	{
  		  SharedPreferences.Editor editor;

  		  switch (item.getItemId())
		  {
		  case TOGGLE_SPIRAL_ARM_LABELS:
			  
			  labelArms = !labelArms;
	  		  editor = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).edit();
	  		  editor.putBoolean(LABEL_ARMS_KEY, labelArms);
	 		  editor.commit();
	 		  
			  faceOnGalaxyView.invalidate();
			  break;
		  case TOGGLE_CONSTELLATION_SECTORS:
			  
			  showSectors = !showSectors;
	  		  editor = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).edit();
	  		  editor.putBoolean(SHOW_SECTORS_KEY, showSectors);
	 		  editor.commit();
	 		  
			  faceOnGalaxyView.invalidate();
			  break;
		  case CENTER_ON_SUN:
			  centerOnSun();
			  break;
		  case CENTER_ON_SELECTED_OBJECT:
			  centerOnSelectedObject();
			  break;
		  case RESET:
			  reset();
			  break;
		  }

    	return false;
	}


	private void reset()
	{
		// A chained assignment gives both views the same field width of 100000.
		faceOnGalaxyView.fieldWidth = edgeOnGalaxyView.fieldWidth = (float)100000;
		centerOnGalaxy();
			
		fovChanged();
	}
	
    private void startAutoZoom()
	{
		if (!doingAutoZoom)
		{
			// Auto zoom always starts centered on the sun. A tap while it is already running does
			// nothing, so the chain is never posted twice.
			centerOnSun();
			
			doingAutoZoom = true;
			autoZoomInited = false;
			autoZoomHandler.postDelayed(autoZoomRunnable, AUTO_ZOOM_MILLIS);
		}
	}
	
    
	private void stopAutoZoom()
	{
		// When zoom ends the chain, it clears doingAutoZoom before calling this, so this guard
		// skips removeCallbacks. The runnable still reposts once after zoom returns, and that last
		// run sees the flag false and does nothing.
		if (doingAutoZoom)
		{
			doingAutoZoom = false;
			autoZoomHandler.removeCallbacks(autoZoomRunnable);
		}
	}
	

	private void zoom()
	{
		// The first tick changes no width. It reads the views' zoom-out flags to choose a
		// direction and requests redraws of both views.
		if (!autoZoomInited)
		{
			zoomingOut = faceOnGalaxyView.selectedObjectNeedsZoomOut || edgeOnGalaxyView.selectedObjectNeedsZoomOut;
			autoZoomInited = true;
			faceOnGalaxyView.invalidate();
			edgeOnGalaxyView.invalidate();
			
		} else if (zoomingOut)
		{
			// Zooming out continues while either view still reports it needs to zoom out.
			if (faceOnGalaxyView.selectedObjectNeedsZoomOut || edgeOnGalaxyView.selectedObjectNeedsZoomOut)
			{
				faceOnGalaxyView.fieldWidth *= 1.0 + ZOOM_PERCENT;
				edgeOnGalaxyView.fieldWidth *= 1.0 + ZOOM_PERCENT;
				faceOnGalaxyView.invalidate();
				edgeOnGalaxyView.invalidate();
				fovChanged();
			} else
			{
				doingAutoZoom = false;
				stopAutoZoom();
			}
		} else
		{
			// Zooming in needs both views to report it, so it stops as soon as either view no
			// longer needs it.
			if (faceOnGalaxyView.selectedObjectNeedsZoomIn && edgeOnGalaxyView.selectedObjectNeedsZoomIn)
			{
				faceOnGalaxyView.fieldWidth *= 1.0 - ZOOM_PERCENT;
				edgeOnGalaxyView.fieldWidth *= 1.0 - ZOOM_PERCENT;
				faceOnGalaxyView.invalidate();
				edgeOnGalaxyView.invalidate();
				fovChanged();
			} else
			{
				doingAutoZoom = false;
				stopAutoZoom();
			}
		}
	}

}
