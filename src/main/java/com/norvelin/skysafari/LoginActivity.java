/*
 * Full-screen email and password login against a web endpoint, with buttons that open the
 * registration and forgot-password activities. A login tap runs doLogin after a short delay.
 * doLogin validates the fields, posts them as a form, and treats a first response line that
 * contains LOGIN_SUCCESS as success. Credentials are stored through Utility only in the success
 * alert's OK handler. onResume closes the activity whenever Utility already reports a logged-in
 * user, including on return from an activity it opened.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends CommonActivity implements View.OnClickListener {
	
    /**
     * Marker searched for in the first response line; a line containing it anywhere counts as a
     * successful login.
     */
    public static final String LOGIN_SUCCESS ="LoginSuccess123";
    /**
     * Sent as the rurl form field with each login request.
     */
    public static final String SUCCESS_URL = "https://mobile-data.stargazer.example/login_success.html";

	private Button loginBtn, forgotPasswordBtn, registerBtn;
	private EditText emailTF, passwordTF;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		forgotPasswordBtn = (Button) findViewById(R.id.forgotPasswordBtn);
		registerBtn = (Button) findViewById(R.id.registerBtn);
		emailTF = (EditText) findViewById(R.id.emailAddressTF);
		passwordTF = (EditText) findViewById(R.id.passwordTF);
		loginBtn.setOnClickListener(this);
		forgotPasswordBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so this screen closes itself once a stored login exists.
		if(Utility.userLoggedIn(this))
            finish();
	}
	
	private void doLogin() {
		// Both values are trimmed before checking and sending, so whitespace alone counts as empty
		// and leading or trailing spaces in a password are dropped.
		final String email = emailTF.getText().toString().trim(), password = passwordTF.getText().toString().trim();
		if (email.length()==0) {
			Utility.showAlert(this, getString(R.string.login_enteremail), null);
			return;
		}
		else if (password.length()==0) {
			Utility.showAlert(this, getString(R.string.login_enterpassword), null);
			return;
		}
		// Hides the keyboard tied to the email field's window before the request starts.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailTF.getWindowToken(), 0);
		BufferedReader reader=null;
		// The request runs on the UI thread, so the network is permitted there until it ends.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitNetwork().build());

		try {
			HttpClient myClient = new DefaultHttpClient();
			String url = "https://www.stargazer.example/s";
			HttpPost myConnection = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The form body carries a fixed action name, the two credentials and the success
			// return URL, URL-encoded.
			nameValuePairs.add(new BasicNameValuePair("action", "doLogin"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("rurl", SUCCESS_URL));
			myConnection.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse myResponse = myClient.execute(myConnection);
			reader = new BufferedReader(
			  new InputStreamReader(myResponse.getEntity().getContent()));
			// Only the first line is read, so a success marker on a later line counts as failure.
			String line = reader.readLine();
			reader.close();
			
			// An empty response counts as a failed login
			if(line != null && line.contains(LOGIN_SUCCESS)){
				// Storing the credentials and finishing happen only in this OK handler, not when
				// the alert is shown.
				DialogInterface.OnClickListener okCB = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utility.storeUsernameAndPassword(LoginActivity.this, email, password);
						finish();
					}
				};
				
				Utility.showAlert(this, getString(R.string.login_successful), okCB);
			} else {
				DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doRegister();
					}
				};
				
				// The failure dialog offers OK, which only closes it, and Register, which opens
				// RegisterActivity through doRegister.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.login_failedcheckemail);
				builder.setNeutralButton(R.string.generic_app_ok, null);
				builder.setNegativeButton(R.string.login_register, cb);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				Utility.colorizeDialog(alertDialog);
			}
		} catch (MalformedURLException e) {
			// MalformedURLException is caught before IOException because it is a subclass of it;
			// it is only printed, and no alert is shown.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Utility.showAlert(this, e.toString(), null);
		} finally {
			// Restores the previous thread policy whatever the outcome, so network access on this
			// thread is permitted only for this request.
			StrictMode.setThreadPolicy(oldPolicy);
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void doRegister() {
        Intent registerIntent = new Intent(getBaseContext(), RegisterActivity.class);
        registerIntent.setAction(Intent.ACTION_VIEW);
        startActivity(registerIntent);
	}
	
	private void doForgot() {
        Intent forgotIntent = new Intent(getBaseContext(), ForgotPasswordActivity.class);
        forgotIntent.setAction(Intent.ACTION_VIEW);
        startActivity(forgotIntent);
	}
	
	@Override
	public void onClick(View v) {
		// The cast holds because only the three buttons register this listener.
		Button btn = (Button) v;
		if (btn == loginBtn) {
			// Defers doLogin by 100 ms through Utility.runAfterDelay instead of running it inside
			// the click callback.
			Utility.runAfterDelay(
			  new Runnable(){
		            public void run() {
						doLogin();
		            }
		   }, 100L);
			
		} else if (btn == forgotPasswordBtn) {
			doForgot();
			
		} else if (btn == registerBtn)
			doRegister();

	}
}
