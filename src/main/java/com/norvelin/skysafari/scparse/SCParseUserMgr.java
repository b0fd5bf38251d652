package com.norvelin.skysafari.scparse;

import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Logging in: the automatic login at start, the "opaque" user for a device without an account,
 * and logging in with an e-mail address.
 */
public class SCParseUserMgr {
    private static SCParseUserMgr instance;

    private final ArrayList<LogInCallback> opaqueUserCallbacks = new ArrayList<>();

    public static SCParseUserMgr inst() {
        if (instance == null)
            instance = new SCParseUserMgr();
        return instance;
    }

    /**
     * Makes sure the device has a user on the server, then loads its data: an anonymous user
     * becomes an opaque one first.
     */
    public void autoLogin() {
        if (!SCParse.isInitialized() || SCParse.inst().getUserNotBackingUp())
            return;
        SCParseUser user = SCParseUser.currentUser();
        if (user != null && user.getObjectId() != null && !ParseAnonymousUtils.isLinked(user)) {
            user.loginFinish();
            return;
        }
        createOrConvertAnonymousUserToOpaqueUser(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null)
                    SCParseUser.currentUser().loginFinish();
            }
        });
    }

    /**
     * Gives the current user a random user name and password and signs it up, so that the device
     * keeps its data on the server without an account. An anonymous current user is converted and
     * keeps its data; a user that is already opaque or has an account is left as it is. Calls made
     * while this runs share it.
     */
    public void createOrConvertAnonymousUserToOpaqueUser(LogInCallback callback) {
        SCParseUser current = SCParseUser.currentUser();
        if (current != null && current.getObjectId() != null && !ParseAnonymousUtils.isLinked(current)) {
            callback.done(current, null);
            return;
        }
        opaqueUserCallbacks.add(callback);
        if (opaqueUserCallbacks.size() > 1)
            return;
        SCParseUser opaque = new SCParseUser();
        opaque.setUsername(UUID.randomUUID().toString());
        opaque.setPassword(UUID.randomUUID().toString());
        opaque.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to create an opaque user", e);
                ArrayList<LogInCallback> callbacks = new ArrayList<>(opaqueUserCallbacks);
                opaqueUserCallbacks.clear();
                SCParseUser user = SCParseUser.currentUser();
                for (LogInCallback waiting : callbacks)
                    waiting.done(e == null ? user : null, e);
            }
        });
    }

    /**
     * Logs in with the account's e-mail address; on success the account becomes the current user.
     */
    public void logInWithEmailAndPassword(String email, String password, final LogInCallback callback) {
        final String userName = SCParseUser.userNameForEmail(email);
        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to log in " + userName, e);
                if (callback != null)
                    callback.done(user, e);
            }
        });
    }

    /**
     * Asks the server to e-mail a password reset link to the account's address.
     */
    public void sendForgotPasswordEmail(String email, final RequestPasswordResetCallback callback) {
        final String userName = SCParseUser.userNameForEmail(email);
        ParseUser.requestPasswordResetInBackground(userName, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "unable to request a password reset for " + userName, e);
                if (callback != null)
                    callback.done(e);
            }
        });
    }
}
