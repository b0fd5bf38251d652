/*
 * A screen where the user asks for a password reset by email. onCreate wires the submit button,
 * and a click runs doSubmit after a short delay. doSubmit checks the address, then posts a form to
 * a remote service while blocking on the calling thread. It reads the reply as text and looks for
 * an error marker, then shows an alert that either keeps the screen open or closes it.
 */
package com.norvelin.skysafari;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordActivity extends CommonActivity implements View.OnClickListener
{
	/**
	 * The address is checked in order: empty first, then format. Each failure shows its own alert
	 * and returns before any network work starts.
	 */
	private void doSubmit()
	{
		String userEmail = emailTF.getText().toString().trim();
		
		if (userEmail.length() == 0)
		{
			Utility.showAlert(this, getString(R.string.forgotpass_enteremail), null);
			return;
		} else if (! Utility.validEmail(userEmail))
		{
			Utility.showAlert(this, getString(R.string.forgotpass_entervalidemail), null);
			return;
		}
		
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailTF.getWindowToken(), 0);
		
		String requestURL = "https://www.service.example/s";
		
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost = new HttpPost(requestURL);
		
		HttpEntity he = null;
		
		BufferedReader in = null;

		// The request runs on the UI thread, so the network is permitted there until it ends.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitNetwork().build());
		try
		{
			// The request is sent as a URL-encoded form. The user's trimmed address goes in the
			// "email" field, next to three fixed fields.
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("action", "requestPassword"));
			nvp.add(new BasicNameValuePair("serviceEmail", "help@service.example"));
			nvp.add(new BasicNameValuePair("serviceEmailName", "service.example Customer Service"));
			nvp.add(new BasicNameValuePair("email", userEmail));
			httppost.setEntity(new UrlEncodedFormEntity(nvp));
			
			HttpResponse response = httpclient.execute(httppost);

			he = response.getEntity();
			
			StringBuffer sb = new StringBuffer();
			String line;
			in = new BufferedReader(new InputStreamReader(he.getContent()));
			// readLine drops line terminators, so sb holds the body with no newlines between
			// lines. That is enough for the substring check below.
			while ((line = in.readLine()) != null)
				sb.append(line);
			
			in.close();
			
			// The body is treated as HTML. Only the error div marks an unknown address, so any
			// other body, even an empty one, counts as success.
			if (sb.toString().contains("<div class=\"errorMessage\">"))
			{
				Utility.showAlert(this, getString(R.string.forgotpass_emailnotfound), null);
				return;
			} else
			{
				// The activity closes only when the user dismisses the success alert. The
				// not-found alert has no listener, so the user can correct the address and try
				// again.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						finish();			
					}

				};
				Utility.showAlert(this, getString(R.string.forgotpass_passwordsent), listener);
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Utility.showAlert(this, e.toString(), null);
		} finally
		{
			// This runs on every path, including the early return after the not-found alert, so
			// the old thread policy is always restored. The reader may already be closed on the
			// normal path, and closing it again has no effect.
			StrictMode.setThreadPolicy(oldPolicy);
			if (in != null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The click fires doSubmit 100 ms later through runAfterDelay, not inside this callback.
	 */
	public void onClick(View view)
	{
		Button button = (Button)view;
		
		if (button == submitBtn)
			Utility.runAfterDelay(new Runnable() { public void run()	{ doSubmit(); }}, 100);

	}
		
	
	private Button submitBtn;
	private EditText emailTF;

	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // Fullscreen is set before setContentView, and the views are looked up only after the
        // layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.forgot_password);
  		
   		submitBtn = (Button)findViewById(R.id.forgotSubmitBtn);		
        emailTF = (EditText)findViewById(R.id.forgotEmailAddressTF);
  		
		submitBtn.setOnClickListener(this);
	      

    }

	
}
