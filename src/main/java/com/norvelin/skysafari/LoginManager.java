/*
 * Keeps one process-wide login session with a remote accounts service, held entirely in static
 * state. initialize must run first: it creates the listener list, loads the stored alias and
 * remember-alias flag from default shared preferences, and ends any session id left from an
 * earlier run. execute posts a session command over HTTPS, picks up a new session id from the
 * Set-Cookie headers and returns the first line of the response body. Inside execute, every change
 * to the held id goes through setSessionID, which notifies listeners and persists the id only when
 * its value really changes.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginManager
{
	private static final boolean USE_DEBUG_SERVER = false;
	
	static final String TAG = "LoginManager";
	
	/**
	 * Each command name is appended after the host and folder path, so execute("check") posts to
	 * the path ending in /check.
	 */
	static final String START_SESSION = "start";
	static final String VALIDATE_SESSION = "check";
	static final String REFRESH_SESSION = "refresh";
	static final String END_SESSION = "end";
	/**
	 * Keys in the default shared preferences; the session id key is written by setSessionID and
	 * cleared by initialize.
	 */
	static final String STARRY_NIGHT_ALIAS_KEY = "StarryNightAlias";
	static final String STARRY_NIGHT_REMEMBER_ALIAS_KEY = "StarryNightRememberAlias";
	static final String STARRY_NIGHT_SESSION_ID_KEY = "StarryNightSessionID";
	
	
	/**
	 * Response tokens; execute itself tests only SESSION_ENDED and SESSION_INVALID, by substring
	 * match on the first response line.
	 */
	static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";
	static final String SESSION_ENDED = "SESSION_ENDED";
	static final String NO_SUCH_CONSUMER = "NO_SUCH_CONSUMER";
	static final String TOO_MANY_SESSIONS_FOR_CONSUMER = "TOO_MANY_SESSIONS_FOR_CONSUMER";
	static final String SESSION_VALID = "SESSION_VALID";
	static final String SESSION_INVALID = "SESSION_INVALID";
	static final String SESSION_STARTED = "SESSION_STARTED";
	static final String SESSION_REFRESHED = "SESSION_REFRESHED";	
	static final String LICENSE_NOT_YET_VALID = "LICENSE_NOT_YET_VALID";
	
	/**
	 * Called from setSessionID on whichever thread ran execute, each time the held session id
	 * changes value.
	 */
	interface LoginListener
	{
		void loginChanged();
	}
	
	private static boolean initialized = false;
	private static ArrayList<LoginListener> loginListeners = null;
	/**
	 * Null means logged out; isLoggedIn reports only whether any id is held, not whether the
	 * server still accepts it.
	 */
	private static String sessionID = null;
	private static String alias = null;
	private static boolean rememberAlias = false;
	/**
	 * Sent as a form field with the alias whenever no session id is held; empty unless initialize
	 * or setSid sets it.
	 */
	private static String sid = "";
	private static final String SC_HOST_AND_FOLDER = "my.accounts.example/api/sessions";
	
	private static final String SET_COOKIE = "Set-Cookie";
	private static final String SESSION_ID = "_session_id";
	private static final String ALIAS = "alias";
	private static final String SID = "sid";
	
	/**
	 * Requires initialize to have run, since the listener list is created there.
	 */
	public static void addLoginListener(LoginListener l)
	{
		loginListeners.add(l);
	}

	public static String execute(String method)
	{
		Log.d(TAG, "executing = " + method);
		HttpResponse response = null;
		String result = null;
		
		// Clearing the id makes the request carry alias and sid instead of a cookie; if an id was
		// held, listeners hear of the logout first.
		if (method.equals(START_SESSION))
		{
			setSessionID(null);
		}
		
        // this permits us to use the network on the UI thread.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().build();
		StrictMode.setThreadPolicy(policy);
		
		try
		{
			HttpClient client = new DefaultHttpClient();
			String url = "https://" + SC_HOST_AND_FOLDER + "/" + method;
			
			HttpPost post = new HttpPost(url);
			// Without a session the body is a URL-encoded form with alias and sid; with one, only
			// the cookie "_session_id=<id>" identifies the caller.
			if (null == sessionID)
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair(ALIAS, alias));
				nameValuePairs.add(new BasicNameValuePair(SID, sid));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			else
			{
				post.addHeader("Cookie", String.format("%s=%s", SESSION_ID, sessionID));
			}
			
			response = client.execute(post);
			// The first _session_id element found becomes the held id; the outer loop stops after
			// any header once an id is held, including one held before the request.
			Header[] headers = response.getHeaders(SET_COOKIE);
			for (int i = 0; i < headers.length; i++)
			{
				HeaderElement[] elements = headers[i].getElements();
				for (int k = 0; k < elements.length; k++)
				{
					if (elements[k].getName().equals(SESSION_ID))
					{
						setSessionID(elements[k].getValue());
						break;
					}
				}
				
				if (null != sessionID)
				{
					break;
				}
			}

			
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			result = reader.readLine();
			reader.close();
			
			// An ended or invalid session drops the held id, which notifies listeners and removes
			// the stored id.
			if (result.contains(SESSION_ENDED) || result.contains(SESSION_INVALID))
			{
				setSessionID(null);
			}
			
			
		} catch (IOException e)
		{
			// On an I/O failure the three license-failed strings are joined into one format
			// pattern and filled with this code.
			int code = -1;
			if (null != response)
			{
				response.getStatusLine().getStatusCode();
			}
			
			result = String.format(SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed1)  + SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed2) + SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed3), code); 
			
		}

		StrictMode.setThreadPolicy(oldPolicy);
		Log.d(TAG, "response string = " + result);
		
		return result;
	}
	
	/**
	 * Runs its body only once; the sid comes from the first of the three CommonActivity flags that
	 * is set, and stays empty if none is.
	 */
	public static void initialize()
	{
		if (!initialized)
		{
			if(CommonActivity.STARRY_NIGHT_HS==true) sid = "4";
			else if(CommonActivity.STARRY_NIGHT_MS==true) sid = "5";
			else if(CommonActivity.STARRY_NIGHT_COL==true) sid = "6";
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
			alias = prefs.getString(STARRY_NIGHT_ALIAS_KEY, null);
			rememberAlias = prefs.getBoolean(STARRY_NIGHT_REMEMBER_ALIAS_KEY, false);
			// Created before the stored id is ended, because execute may call setSessionID, which
			// walks this list.
			loginListeners = new ArrayList<LoginManager.LoginListener>();
			
			// if a session id was stored earlier, end that session now
			sessionID = prefs.getString(STARRY_NIGHT_SESSION_ID_KEY, null);
			if (null != sessionID)
			{
				Log.d(TAG, "clearing stored sessionID");
				execute(END_SESSION);
				
				//get rid of the stored session ID
				SharedPreferences.Editor editor = prefs.edit();
				// Removed whatever the end request returned, so a failed end is not retried on the
				// next launch.
				editor.remove(STARRY_NIGHT_SESSION_ID_KEY);
				editor.commit();
			}
			

			initialized = true;
		}
	}

	public static String getAlias()
	{
		return alias;
	}

	public static boolean getRememberAlias()
	{
		return rememberAlias;
	}

	public static void removeLoginListener(LoginListener l)
	{
		loginListeners.remove(l);
	}
	
	/**
	 * The alias is always kept in memory but written to preferences only while rememberAlias is
	 * on.
	 */
	public static void setAlias(String alias)
	{
		LoginManager.alias = alias;
		if (rememberAlias)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).edit();
			editor.putString(LoginManager.STARRY_NIGHT_ALIAS_KEY, alias);
			editor.commit();
		}
	}

	/**
	 * Turning remembering off deletes the stored alias; turning it on stores nothing until the
	 * next setAlias.
	 */
	public static void setRememberAlias(boolean rememberAlias)
	{
		LoginManager.rememberAlias = rememberAlias;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).edit();
		editor.putBoolean(STARRY_NIGHT_REMEMBER_ALIAS_KEY, rememberAlias);
		if (!rememberAlias)
		{
			editor.remove(STARRY_NIGHT_ALIAS_KEY);
		}
		editor.commit();
	}

	private static void setSessionID(String sessionID)
	{
		String oldSessionID = LoginManager.sessionID;
		LoginManager.sessionID = sessionID;
		// True exactly when old and new differ, with two nulls counting as equal: null to "abc" is
		// true, "abc" to "abc" is false, "abc" to null is true.
		boolean loginStateChanged = (((oldSessionID != null) && !oldSessionID.equals(sessionID)) || !((sessionID == null) || sessionID.equals(oldSessionID)));
		if (loginStateChanged)
		{
			for (LoginListener l : loginListeners)
			{
				l.loginChanged();
			}
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).edit();
			// Putting a null string removes the key, so a logout also clears the stored id.
			editor.putString(STARRY_NIGHT_SESSION_ID_KEY, sessionID);
			Log.d(TAG, "Storing sessionID");
			editor.commit();

		}
	}

	public static String getSid()
	{
		return sid;
	}

	public static void setSid(String sid)
	{
		LoginManager.sid = sid;
	}

	public static boolean isLoggedIn()
	{
		return null != sessionID;
	}
	
}
