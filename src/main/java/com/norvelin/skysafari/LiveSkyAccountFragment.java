/*
 * Shows the LiveSky account screen: a sign-up form when the current user is not signed up,
 * otherwise an account panel with email, verification text, membership level and a
 * resend-verification button. onCreateView wires the views and calls setupAccountViews, which
 * fills them from SCParseUser.currentUser() and then calls checkForAccountChanges. That method
 * fetches the user in the background and passes the result to monitorAccountChanges.
 * monitorAccountChanges redraws only if the shown values are stale, and keeps a Handler timer
 * polling every 100 seconds while the user is signed up, unverified and the fragment is resumed.
 * onPause stops the timer and onResume starts the chain again.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;

public class LiveSkyAccountFragment extends CustomTitleFragment
        implements Constants, TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    private View signupView, accountView;
    private EditText emailEditText, passwordEditText, passwordConfirmEditText;
    private Button signUpButton, switchAccountButton, sendVerificationEmailButton,
            resetButton, goToLiveSkyButton;
    private TextView emailText, emailVerifiedText, subscriptionText, userIdText;

    /**
     * True between refreshTimerStart and refreshTimerStop; the posted task checks it before doing
     * anything, so clearing it also turns any tick that still runs into a no-op.
     */
    private boolean refreshTimerRunning = false;
    /**
     * Created on the first refreshTimerStart and then reused; a Handler built with no arguments
     * posts to the looper of the thread that created it.
     */
    private Handler refreshTimer = null;
    private Runnable refreshTimerTask = null;

    private boolean showingSignedUp, showingVerified;

    //--------------------------------------------------------
    // TextWatcher (to enable/disable signup button)
    //--------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Registered on all three fields, so any edit re-evaluates the button from the current
     * contents of every field rather than from the edited Editable.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        boolean hasEmail = emailEditText.getText().toString().length() > 0;
        boolean hasPassword = passwordEditText.getText().toString().length() > 0;
        boolean hasConfirm = passwordConfirmEditText.getText().toString().length() > 0;

        // Only emptiness is checked here, not whether the password and its confirmation match.
        signUpButton.setEnabled(hasEmail && hasPassword && hasConfirm);
    }

    //--------------------------------------------------------
    // Button Clicks
    //--------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Compares identity with the button instances stored in onCreateView.
        if(view == signUpButton) {
            onClickSignupButton();
        }
        else if(view == switchAccountButton) {
            onClickGoToLoginButton();
        }
        else if(view == resetButton) {
            onClickResetButton();
        }
        else if(view == goToLiveSkyButton) {
            onClickGoToLiveskyButton();
        }
        else if(view == sendVerificationEmailButton) {
            SCParseUser.currentUser().resendVerificationEmail(null);
        }
    }

    private void onClickResetButton() {
    }

    /**
     * Opens the login fragment in this fragment's container only when the Parse server is
     * connected; otherwise it shows the switch-account connectivity alert.
     */
    private void onClickGoToLoginButton() {
        if(SCParse.inst().isParseServerConnected()) {
            CommonFragment.addFragment(new LiveSkyAccountLoginFragment(), containerResourceID);
        }
        else
            SCParse.inst().showConnectivityAlert(
                    getString(R.string.liveskyaccount_switch_nointernet));
    }

    private void onClickGoToLiveskyButton() {
            SCParse.inst().goToWebPortal();
    }

    /**
     * Returns after an alert when offline. Otherwise it signs up with the three field values. The
     * callback clears the not-backing-up flag only on success, but always restarts
     * synchronisation, redraws and re-runs monitoring, so a failed sign-up still refreshes the
     * screen.
     */
    private void onClickSignupButton() {
        if(!SCParse.inst().isParseServerConnected()) {
            SCParse.inst().showConnectivityAlert(
                    getString(R.string.liveskyaccount_signup_nointernet));
            return;
        }

        SCParseUser.currentUser().
                signUpWithEmailAndPassword(emailEditText.getText().toString(),
                        passwordEditText.getText().toString(),
                        passwordConfirmEditText.getText().toString(),
                        new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null)
                                    SCParse.inst().setUserNotBackingUp(false);
                                SCParseUser.currentUser().synchronizeTimerRestart();
                                setupAccountViews();
                                monitorAccountChanges();
                            }
                        });
    }

    //--------------------------------------------------------
    // Various Synchronize monitorying
    //--------------------------------------------------------

    boolean getShowingSignedUp() {
        // Infers what is shown from accountView visibility, which setupAccountViews sets to
        // VISIBLE exactly when the user is signed up; returns false before the view is created.
        return (accountView != null && accountView.getVisibility() == View.VISIBLE);
    }

    /**
     * Does nothing when offline, while the login fragment has set its open flag, or once the user
     * is verified. In those cases monitorAccountChanges is not reached from here, and a running
     * timer simply keeps reposting.
     */
    void checkForAccountChanges() {
        if(SCParse.inst().isParseServerConnected() &&
                !SCParse.inst().isLiveSkyAccountLoginOpen()) {
            // Only refetch while the user is not verified
            if(!SCParseUser.currentUser().isVerified()) {
                SCParseUser.currentUser().fetchInBackground(
                        new GetCallback<SCParseUser>() {
                    public void done(SCParseUser scParseUser, ParseException e) {
                        SCParse.inst().errorHandleFailure("SCParse/....LOGIN",
                                SCParseUser.currentUser().toLogName() + " fetchInBackground", e);
                        // Failures are only logged here
                        if (e != null)
                            Log.i("SCParse/....LOGIN", "problem in checkForAccountChanges");
                        // Runs after success and after failure, so a failed fetch still compares
                        // the cached user with the screen and reconsiders the timer.
                        monitorAccountChanges();
                    }
                });
            }
        }
    }

    void monitorAccountChanges() {
        SCParseUser user = SCParseUser.currentUser();

        // Refresh the views only when the shown state differs from the user's state
        if(getShowingSignedUp() != user.isSignedUp() ||
                !emailText.getText().toString().equals(user.getEmail()) ||
                !emailVerifiedText.getText().toString().equals(user.getVerifiedText()) ||
                !subscriptionText.getText().toString().equals(user.getMemberLevel())) {
            setupAccountViews();
        }

        // The isResumed check keeps a fetch that completes after onPause from restarting the timer
        // that onPause stopped.
        if(user.isSignedUp() && !user.isVerified() && isResumed())
            refreshTimerStart(); // check every so often for changes until verified, while the screen shows
        else
            refreshTimerStop();
    }

    /**
     * The task runs checkForAccountChanges once immediately, then reposts itself every 100000 ms
     * (100 seconds). Calls while it is already running are ignored, so the fetch callback reaching
     * here on each tick does not start a second chain.
     */
    private void refreshTimerStart() {
        if(refreshTimer == null) {
            refreshTimer = new Handler();
            refreshTimerTask = new Runnable() {
                @Override public void run() {
                    if(refreshTimerRunning) {
                        Log.i("SCParse/....LOGIN", "refreshTimerRunning " +refreshTimerRunning);
                        checkForAccountChanges();
                        // Reposts even when checkForAccountChanges skipped its fetch, so polling
                        // continues until refreshTimerStop is called.
                        refreshTimer.postDelayed(refreshTimerTask, 100000L);
                    }
                }
            };
        }

        if(!refreshTimerRunning) {
            refreshTimerRunning = true;
            refreshTimerTask.run();
        }
    }

    /**
     * Does nothing when the timer is not running, which also covers refreshTimer still being null.
     */
    private void refreshTimerStop() {
        if(refreshTimerRunning) {
            refreshTimer.removeCallbacks(refreshTimerTask);
            refreshTimerRunning = false;
        }
    }

    //--------------------------------------------------------
    // Call backs
    //--------------------------------------------------------

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpFilename = "Account Help.html";
        mainView = inflater.inflate(R.layout.livesky_account, container, false);

        installCustomTitle(getString(R.string.liveskyaccount_title));

        // The sign-up and account panels are separate subtrees; each widget is looked up inside
        // its own panel, and setupAccountViews later shows exactly one panel.
        signupView = mainView.findViewById(R.id.liveskyaccount_signupview);
        emailEditText = (EditText)signupView.findViewById(R.id.liveskyaccount_emailedit);
        passwordEditText = (EditText)signupView.findViewById(R.id.liveskyaccount_passwordedit);
        passwordConfirmEditText = (EditText)signupView.findViewById(R.id.liveskyaccount_confirmpasswordedit);

        emailEditText.setOnFocusChangeListener(this);
        passwordEditText.setOnFocusChangeListener(this);
        passwordConfirmEditText.setOnFocusChangeListener(this);

        emailEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        passwordConfirmEditText.addTextChangedListener(this);

        signUpButton = (Button) signupView.findViewById(R.id.liveskyaccount_signup);
        signUpButton.setOnClickListener(this);

        accountView = mainView.findViewById(R.id.liveskyaccount_accountview);
        emailText = (TextView)accountView.findViewById(R.id.liveskyaccount_email);
        emailVerifiedText = (TextView)accountView.findViewById(R.id.liveskyaccount_emailverified);
        subscriptionText = (TextView)accountView.findViewById(R.id.liveskyaccount_subscription);
        goToLiveSkyButton = (Button) accountView.findViewById(R.id.liveskyaccount_gotolivesky);
        goToLiveSkyButton.setOnClickListener(this);
        sendVerificationEmailButton = (Button) accountView.findViewById(R.id.liveskyaccount_sendverificationemail);
        sendVerificationEmailButton.setOnClickListener(this);

        switchAccountButton = (Button) mainView.findViewById(R.id.liveskyaccount_switchaccount);
        switchAccountButton.setOnClickListener(this);

        userIdText = (TextView)mainView.findViewById(R.id.liveskyaccount_userid);
        // The user-id label and the reset button are in the layout but stay invisible.
        userIdText.setVisibility(View.INVISIBLE);
        resetButton = (Button) mainView.findViewById(R.id.liveskyaccount_resetaccount);
        resetButton.setVisibility(View.INVISIBLE);

        Utility.colorize(emailEditText.getRootView(), true, false);

        // Text watchers fire only on edits, so this call sets the initial enabled state of
        // signUpButton; it must come after that button is looked up.
        afterTextChanged(emailEditText.getText());
        // Must come after every account TextView and button is assigned, since it writes to all of
        // them.
        setupAccountViews();

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the current user and, through checkForAccountChanges, restarts the
        // fetch-and-poll chain that onPause stopped.
        setupAccountViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTimerStop(); // onResume checks again
    }

    /**
     * Writes every account field unconditionally, which makes the next monitorAccountChanges
     * comparison match. It ends by triggering a background check, so each redraw also schedules a
     * fetch while the user is unverified.
     */
    void setupAccountViews() {
        SCParseUser user = SCParseUser.currentUser();

        boolean isSignedUp = user.isSignedUp();

        if(isSignedUp) {
            signupView.setVisibility(View.GONE);
            accountView.setVisibility(View.VISIBLE);
        }
        else {
            signupView.setVisibility(View.VISIBLE);
            accountView.setVisibility(View.GONE);
        }
        emailText.setText(user.getEmail());
        emailVerifiedText.setText(user.getVerifiedText());
        subscriptionText.setText(user.getMemberLevel());
        // The resend button is visible only until the user is verified.
        sendVerificationEmailButton.setVisibility(user.isVerified()?View.GONE:View.VISIBLE);
        checkForAccountChanges();
    }
}
