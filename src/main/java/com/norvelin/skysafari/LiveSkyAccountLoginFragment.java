/*
 * Shows the LiveSky login form. The email and password fields enable the login and forgot-password
 * buttons, and login goes through SCParseUserMgr and, on success, returns to
 * LiveSkyAccountFragment. While its view exists and is resumed, the fragment sets SCParse's
 * login-open flag, which the account screen reads to skip its background fetches. setAsModal may
 * be called before or after the view exists: it stores the email and the modal flag, and
 * onCreateView replays it, so the Continue button and the prefilled email appear either way.
 */
package com.norvelin.skysafari;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SCParseUser;
import com.norvelin.skysafari.scparse.SCParseUserMgr;

public class LiveSkyAccountLoginFragment extends CustomTitleFragment
                implements Constants, TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    private static boolean sLiveSkyAccountLoginIsOpen;

    private EditText emailEditText, passwordEditText;
    private Button loginButton, forgotPasswordButton, continueButton;
    private Button signUpButton;

    /**
     * Set only by setAsModal; kept so that onCreateView can reapply modal mode when the view is
     * built after that call.
     */
    private boolean isModal;
    private String modalEmail;

    //--------------------------------------------------------
    // TextWatcher
    //--------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        boolean hasEmail = emailEditText.getText().toString().length() > 0;
        boolean hasPassword = passwordEditText.getText().toString().length() > 0;
        // Login needs both fields; forgot-password needs only the email, since the email is all it
        // sends.
        loginButton.setEnabled(hasEmail && hasPassword);
        forgotPasswordButton.setEnabled(hasEmail);
    }

    //--------------------------------------------------------
    // Button Clicks
    //--------------------------------------------------------

    @Override //----------------------------------------------------------------------
    public void onClick(View view) {
        // Compares identity with the button instances stored in onCreateView.
        if(view == loginButton)
            onClickLoginButton();
        else if(view == forgotPasswordButton)
            onClickForgotPasswordButton();
        else if (view == continueButton)
            onClickContinueButton();
        else if(view == signUpButton)
            onClickSignupButton();
    }

    // This is only shown when isModal
    private void onClickContinueButton() {
        // Only the negative button acts: it pops the fragment stack with a null name and calls
        // createOrConvertAnonymousUserToOpaqueUser, whose callback calls loginFinish whether or
        // not an error came back. The other choice only closes the dialog and leaves the login
        // form open.
        Utility.showAlertOKCancel(getActivity(),
                getString(R.string.liveskyaccountlogin_continuetitle),
                getString(R.string.liveskyaccountlogin_continuemessage),
                getString(R.string.liveskyaccountlogin_loginnowbtn),
                getString(R.string.liveskyaccountlogin_loginlaterbtn),
                new DialogInterface.OnClickListener() {
                    //--------------------------------------------------------
                    @Override // DialogInterface.OnClickListener Override
                    //--------------------------------------------------------
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_NEGATIVE) {
                            CommonFragment.popToFragmentNamed(null);

                            SCParseUserMgr.inst().createOrConvertAnonymousUserToOpaqueUser(new LogInCallback() {
                                public void done(ParseUser user, ParseException e) {
                                    SCParseUser.currentUser().loginFinish();
                                }
                            });
                        }
                    }});
    }

    private void onClickSignupButton() {
    }

    private void onClickForgotPasswordButton() {
        // Sends the email as typed, without trimming, and passes null for the callback.
        String email = emailEditText.getText().toString();
        SCParseUserMgr.inst().sendForgotPasswordEmail(email, null);
    }

    private void onClickLoginButton() {
        // When a non-null user comes back and is not the same instance as
        // SCParseUser.currentUser(), it is logged and logged out. Only when no error came back
        // does it finish login and pop back to the account fragment by class name. On error the
        // form stays as it was, and nothing is shown from here.
        SCParseUserMgr.inst().logInWithEmailAndPassword(
                emailEditText.getText().toString(),
                passwordEditText.getText().toString(),
                new LogInCallback() {
                    public void done(ParseUser user, ParseException e) {
                        if (e == null)
                            SCParse.inst().setUserNotBackingUp(false);
                        if (user != null) {
                            SCParseUser scParseUser = (SCParseUser) user;
                            if (scParseUser != SCParseUser.currentUser()) {
                                Log.i("SCParse/....LOGIN", "logInWithEmailAndPassword - logged in" +
                                        scParseUser.toLogName() + "is not current - " +
                                        SCParseUser.currentUser().toLogName());
                                SCParseUser.logOut();
                            }
                        }
                        if (e == null) {
                            SCParse.inst().setUserNotBackingUp(false);
                            SCParseUser.currentUser().loginFinish();

                            CommonFragment.popToFragmentNamed(LiveSkyAccountFragment.class.getName());
                        }
                    }
                });
    }

    //--------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpFilename = "Account Help.html";

        mainView = inflater.inflate(R.layout.liveskyaccount_login, container, false);
        installCustomTitle(getString(R.string.liveskyaccountlogin_title));

        emailEditText = (EditText)mainView.findViewById(R.id.liveskyaccountlogin_email);
        passwordEditText = (EditText)mainView.findViewById(R.id.liveskyaccountlogin_password);
        loginButton = (Button)mainView.findViewById(R.id.liveskyaccountlogin_login);
        forgotPasswordButton = (Button)mainView.findViewById(R.id.liveskyaccountlogin_forgotpassword);
        signUpButton = (Button)mainView.findViewById(R.id.liveskyaccountlogin_signup);
        continueButton = (Button)mainView.findViewById(R.id.liveskyaccountlogin_continue);

        Utility.colorize(emailEditText.getRootView(), true, false);

        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        // Sign-up is always hidden; Continue starts hidden, and only setAsModal shows it.
        signUpButton.setVisibility(View.INVISIBLE);
        continueButton.setVisibility(View.INVISIBLE);

        emailEditText.setOnFocusChangeListener(this);
        passwordEditText.setOnFocusChangeListener(this);

        emailEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);

        // Watchers fire only on edits, so this sets the initial state of both buttons.
        afterTextChanged(emailEditText.getText());

        // Reapplies a setAsModal call made before the view existed, now that the buttons and the
        // email field can be updated.
        if(isModal)
            setAsModal(modalEmail);

        // The flag is true from view creation; onPause clears it, onResume sets it again, and
        // onDestroyView clears it. This way LiveSkyAccountFragment's checkForAccountChanges skips
        // fetching only while this form is in the foreground.
        SCParse.inst().setLiveSkyAccountLoginIsOpen(true);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SCParse.inst().setLiveSkyAccountLoginIsOpen(false);
    }

    @Override
    public void onPause() {
        SCParse.inst().setLiveSkyAccountLoginIsOpen(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        SCParse.inst().setLiveSkyAccountLoginIsOpen(true);
        super.onResume();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    /**
     * The null checks let this run before onCreateView, when nothing is inflated; in that case
     * only the stored fields change. A null email leaves the email field unchanged.
     */
    public void setAsModal(String email) {
        modalEmail = email;
        isModal = true;

        if(doneBtn != null)
            doneBtn.setVisibility(View.INVISIBLE);

        if(signUpButton != null)
            signUpButton.setVisibility(View.INVISIBLE);
        if(continueButton != null)
            continueButton.setVisibility(View.VISIBLE);
        if(emailEditText != null && modalEmail != null)
            emailEditText.setText(modalEmail);
    }
}
