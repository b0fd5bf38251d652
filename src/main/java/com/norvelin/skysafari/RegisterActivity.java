/*
 * Registers an account from an email, a password and a confirmation. Checks run in a fixed order
 * and stop at the first failure with an alert. If all pass, the form is posted to a registration
 * endpoint on the UI thread, with network allowed for just that call. Success is read from the
 * first response line only. After the success alert's listener fires, the credentials are stored
 * and the screen closes.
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends CommonActivity implements View.OnClickListener
{
	private Button		registerBtn;
	private EditText	emailTF;
	private EditText	passwordTF;
	private EditText	confirmPasswordTF;

	private void doRegister()
	{
		// All three fields are trimmed, so whitespace-only input counts as empty and surrounding
		// spaces do not affect the match.
		String email = emailTF.getText().toString().trim();
		String pass = passwordTF.getText().toString().trim();
		String confirmPass = confirmPasswordTF.getText().toString().trim();

		// Checks run in this order: empty email, invalid email, empty password, mismatch. Only the
		// first failure is shown.
		if( email.length() == 0 )
		{
			String msg = getString(R.string.register_enteremail);
			Utility.showAlert(this, msg, null);
			return;
		}

		if( !Utility.validEmail(email) )
		{
			String msg = getString(R.string.register_entervalidemail);
			Utility.showAlert(this, msg, null);
			return;
		}

		if( pass.length() == 0 )
		{
			String msg = getString(R.string.register_enterpass);
			Utility.showAlert(this, msg, null);
			return;
		}

		// An empty confirmation is caught here, because the password is known to be non-empty.
		if( !pass.equals(confirmPass) )
		{
			String msg = getString(R.string.register_passwordsmustmatch);
			Utility.showAlert(this, msg, null);
			return;
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailTF.getWindowToken(), 0);

		// The request runs on the UI thread, so the network is permitted there until it ends.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		// The builder starts from the current policy and only adds network permission. The finally
		// block restores the old policy even when the request throws.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy).permitNetwork().build());
		BufferedReader reader = null;
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("https://www.starmagazine.example/s");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", "doReg"));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password1", pass));
			nameValuePairs.add(new BasicNameValuePair("password2", confirmPass));
			nameValuePairs.add(new BasicNameValuePair("rurl",
					"https://mobile-data.starmagazine.example/login_success.html"));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpClient.execute(httpPost);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// Only the first line is read. An empty body gives null, which counts as failure.
			String line = reader.readLine();

			// The reader is closed again in finally. Closing a closed reader has no effect.
			reader.close();

			if( line != null && line.contains("LoginSuccess123") )
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						// Credentials are saved only when the alert's listener runs, and only then
						// does the activity finish.
						Utility.storeUsernameAndPassword(RegisterActivity.this, email, pass);

						finish();
					}
				};

				String msg = getString(R.string.register_successful);
				Utility.showAlert(this, msg, listener);
			}
			else
			{
				String msg = getString(R.string.registration_failed);
				Utility.showAlert(this, msg, null);
			}
		}
		catch( MalformedURLException e )
		{
			// A malformed URL is only logged; network errors show an alert.
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
			// The exception text itself is shown to the user.
			Utility.showAlert(this, e.toString(), null);
		}
		finally
		{
			StrictMode.setThreadPolicy(oldPolicy);
			try
			{
				if( reader != null )
				{
					reader.close();
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	public void onClick( View view )
	{
		if( (Button)view == registerBtn )
		{
			// doRegister runs 100 ms after the click, not inside the click handler.
			Utility.runAfterDelay(new Runnable()
			{
				@Override
				public void run()
				{
					doRegister();
				}
			}, 100);
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// The fullscreen flags are set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.register);

		registerBtn = (Button)findViewById(R.id.registerBtn);
		emailTF = (EditText)findViewById(R.id.emailAddressTF);
		passwordTF = (EditText)findViewById(R.id.passwordTF);
		confirmPasswordTF = (EditText)findViewById(R.id.confirmPasswordTF);

		registerBtn.setOnClickListener(this);
	}
}
