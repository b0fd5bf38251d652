package com.norvelin.skysafari.scparse;

import android.os.Handler;
import android.os.Looper;

import com.norvelin.skysafari.R;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's Parse user. Every device has one: an automatic anonymous user at first, then an
 * "opaque" user (a random user name and password that only this device knows, see
 * SCParseUserMgr), which signing up turns into an account with an e-mail address (the e-mail is
 * also the user name). The server sets "emailVerified" when the address is confirmed and may set
 * "memberLevel".
 */
@ParseClassName("_User")
public class SCParseUser extends ParseUser {
    public static final String KEY_EMAIL_VERIFIED = "emailVerified";
    public static final String KEY_MEMBER_LEVEL = "memberLevel";

    /**
     * How often the user's data is reloaded from the server while the app runs.
     */
    private static final long SYNCHRONIZE_INTERVAL_MILLIS = 5 * 60 * 1000L;
    private static Handler synchronizeHandler;
    private static Runnable synchronizeTask;

    private final ArrayList<SaveCallback> whenSavedCallbacks = new ArrayList<>();

    /**
     * The current user; null only when Parse is not in use.
     */
    public static SCParseUser currentUser() {
        if (!SCParse.isInitialized())
            return null;
        ParseUser user = ParseUser.getCurrentUser();
        return user instanceof SCParseUser ? (SCParseUser) user : null;
    }

    /**
     * User names are e-mail addresses, trimmed and in lower case.
     */
    static String userNameForEmail(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * True once the user has an account with an e-mail address.
     */
    public boolean isSignedUp() {
        String email = getEmail();
        return getObjectId() != null && email != null && email.length() > 0;
    }

    /**
     * The e-mail address, "" when the user has none (as the account screen shows it).
     */
    @Override
    public String getEmail() {
        String email = super.getEmail();
        return email != null ? email : "";
    }

    public boolean isVerified() {
        return isDataAvailable(KEY_EMAIL_VERIFIED) && getBoolean(KEY_EMAIL_VERIFIED);
    }

    public String getVerifiedText() {
        return SCParse.inst().getStringFromOwner(isVerified() ? R.string.scparse_user_verified : R.string.scparse_user_notverified);
    }

    public String getMemberLevel() {
        String level = isDataAvailable(KEY_MEMBER_LEVEL) ? getString(KEY_MEMBER_LEVEL) : null;
        return level != null ? level : SCParse.inst().getStringFromOwner(R.string.scparse_user_basicmemberlevel);
    }

    public String toLogName() {
        return "SCParseUser(" + (getObjectId() != null ? getObjectId() : "new") + (isSignedUp() ? ", " + getEmail() : "") + ")";
    }

    /**
     * Makes this user an account with the e-mail address and password. An anonymous user is
     * converted (its data stays with it); a user already on the server gets the new user name,
     * e-mail and password, and the server sends the verification e-mail.
     */
    public void signUpWithEmailAndPassword(String email, String password, String passwordConfirm, final SaveCallback callback) {
        if (!password.equals(passwordConfirm)) {
            callback.done(new ParseException(ParseException.OTHER_CAUSE, SCParse.inst().getStringFromOwner(R.string.scparse_user_passwordsdonotmatch)));
            return;
        }
        final String userName = userNameForEmail(email);
        if (ParseAnonymousUtils.isLinked(this) || getObjectId() == null) {
            // Signing up a new user while the current one is anonymous converts the current one.
            SCParseUser account = ParseAnonymousUtils.isLinked(this) ? new SCParseUser() : this;
            account.setUsername(userName);
            account.setEmail(userName);
            account.setPassword(password);
            account.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to sign up " + userName, e);
                    callback.done(e);
                }
            });
        } else {
            setUsername(userName);
            setEmail(userName);
            setPassword(password);
            saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to sign up " + userName, e);
                    if (e != null)
                        revert();
                    callback.done(e);
                }
            });
        }
    }

    /**
     * Asks the server to send the verification e-mail again: saving the e-mail address, even
     * unchanged, makes the server send a new one.
     */
    public void resendVerificationEmail(final SaveCallback callback) {
        String email = getEmail();
        if (email.isEmpty()) {
            if (callback != null)
                callback.done(null);
            return;
        }
        setEmail(email);
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to resend the verification e-mail of " + toLogName(), e);
                if (callback != null)
                    callback.done(e);
            }
        });
    }

    /**
     * Calls callback once this user is on the server, saving it first if it is the automatic
     * anonymous user that has not been saved yet. Calls made meanwhile share that one save.
     */
    void whenSaved(SaveCallback callback) {
        if (getObjectId() != null) {
            callback.done(null);
            return;
        }
        whenSavedCallbacks.add(callback);
        if (whenSavedCallbacks.size() > 1)
            return;
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to save " + toLogName(), e);
                ArrayList<SaveCallback> callbacks = new ArrayList<>(whenSavedCallbacks);
                whenSavedCallbacks.clear();
                for (SaveCallback waiting : callbacks)
                    waiting.done(e);
            }
        });
    }

    /**
     * After a login or a change of user: loads the user's data and restarts the periodic sync.
     */
    public void loginFinish() {
        UserData.loadCurrentUserData(false, null);
        synchronizeTimerRestart();
    }

    /**
     * Reloads the user's data every few minutes from now on, unless the user turned backup off.
     */
    public void synchronizeTimerRestart() {
        stopSynchronizeTimer();
        if (SCParse.inst().getUserNotBackingUp())
            return;
        synchronizeHandler = new Handler(Looper.getMainLooper());
        synchronizeTask = new Runnable() {
            @Override
            public void run() {
                if (SCParse.inst().isParseServerConnected())
                    UserData.loadCurrentUserData(false, null);
                synchronizeHandler.postDelayed(this, SYNCHRONIZE_INTERVAL_MILLIS);
            }
        };
        synchronizeHandler.postDelayed(synchronizeTask, SYNCHRONIZE_INTERVAL_MILLIS);
    }

    static void stopSynchronizeTimer() {
        if (synchronizeHandler != null)
            synchronizeHandler.removeCallbacks(synchronizeTask);
        synchronizeHandler = null;
        synchronizeTask = null;
    }
}
