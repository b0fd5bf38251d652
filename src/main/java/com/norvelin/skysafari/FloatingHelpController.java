/*
 * Shows a help page from a raw resource as HTML in a dialog built on the given activity; the
 * dialog lightly dims the screen and closes on an outside touch.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class FloatingHelpController {

	public static final String HAVE_SHOWN_INITIAL_HELP = "HaveShownInitialHelp";
	private Dialog dialog;
	private WebView webView;
	private SkySafariActivity skySafari;

	public FloatingHelpController(SkySafariActivity skySafari){
		this.skySafari = skySafari;
	}
	
	public void showFloatingHelpView(int resourceHelpId){
		// Each call builds a new dialog and replaces the one held in the field.
		dialog = new Dialog(skySafari);
		// Window features must be requested before setContentView, so this call comes first.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
		
		// Create the screen
		LayoutInflater inflater = skySafari.getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.floating_help_panel,
				null, false);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);

		// Load the webview with help
		webView = (WebView) dialog.findViewById(R.id.floatingHelp_webview);
		webView.setBackgroundColor(0x00000000); // don't flash white
		
		String contents = Utility.loadStringFromRawResource(skySafari.getResources(), resourceHelpId);
		webView.loadData(contents,"text/html", "UTF-8");

		// Set dimAmount to the background
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.1f;
		// Changes to the returned attributes take effect only once they are set back on the
		// window.
		dialog.getWindow().setAttributes(lp);

		dialog.show();

		 Utility.colorize(layout.getRootView(), true, false);
	}

}
