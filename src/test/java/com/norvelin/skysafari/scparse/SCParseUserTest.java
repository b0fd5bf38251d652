/*
 * Drives account calls on SCParseUserMgr and SCParseUser against a running Parse server and checks
 * the user that each call leaves current. Each helper starts an asynchronous call, stores the
 * ParseException its callback receives in a one-element array, and blocks in await until a
 * CountDownLatch opens; a null return means success. startAnonymous resets the settings and logs
 * out before each test, so every test begins from an anonymous user.
 */
package com.norvelin.skysafari.scparse;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import com.norvelin.skysafari.AppStart;
import com.norvelin.skysafari.JobScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * LiveSky accounts on the Parse server (needs parse-server on 127.0.0.1:1337): a device's
 * anonymous user becomes an opaque user, signing up gives it an e-mail account that keeps its id,
 * and the account can log in again after logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class SCParseUserTest {

    /** Runs the main looper (where Parse calls back) until latch opens. */
    private static void await(CountDownLatch latch) {
        JobScreens.waitFor("the Parse server", () -> latch.getCount() == 0);
    }

    @Before
    public void startAnonymous() {
        AppStart.phoneSettings(); // charts of earlier tests still listen to user data
        // Logging out ensures no signed-up account from an earlier test is still current.
        SCParseUser.logOut();
    }

    private ParseException makeOpaqueUser() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its result back, since it can only
        // capture effectively final locals.
        final ParseException[] error = {null};
        SCParseUserMgr.inst().createOrConvertAnonymousUserToOpaqueUser(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        return error[0];
    }

    private ParseException signUp(String email, String password, String confirm) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final ParseException[] error = {null};
        // Sign-up takes a confirmation password; a mismatch comes back as an error and leaves the
        // user unsigned.
        SCParseUser.currentUser().signUpWithEmailAndPassword(email, password, confirm, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        return error[0];
    }

    private ParseException logIn(String email, String password, final ParseUser[] loggedIn) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final ParseException[] error = {null};
        SCParseUserMgr.inst().logInWithEmailAndPassword(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                loggedIn[0] = user;
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        return error[0];
    }

    @Test
    public void signUpLogOutAndLogInAgain() throws InterruptedException {
        // After conversion the user has a server object id but is not yet signed up.
        assertNull(makeOpaqueUser());
        SCParseUser opaque = SCParseUser.currentUser();
        String userId = opaque.getObjectId();
        assertNotNull(userId);
        assertFalse(opaque.isSignedUp());

        // System.nanoTime makes the address unique to each run, so sign-up does not collide with
        // accounts left on the server by earlier runs.
        String email = "observer" + System.nanoTime() + "@example.com";
        assertNull(signUp(email, "dark-skies", "dark-skies"));
        assertTrue(SCParseUser.currentUser().isSignedUp());
        assertEquals(email, SCParseUser.currentUser().getEmail());
        // The id is unchanged, so sign-up upgraded the existing user rather than creating a new
        // one.
        assertEquals(userId, SCParseUser.currentUser().getObjectId());
        assertFalse(SCParseUser.currentUser().isVerified());

        // Once logged out, the current user is again one that is not signed up.
        SCParseUser.logOut();
        assertFalse(SCParseUser.currentUser().isSignedUp());

        ParseUser[] loggedIn = new ParseUser[1];
        // A wrong password returns an error first; the correct one then restores the same user id
        // and e-mail.
        assertNotNull(logIn(email, "wrong password", loggedIn));
        assertNull(logIn(email, "dark-skies", loggedIn));
        assertTrue(loggedIn[0] instanceof SCParseUser);
        assertEquals(userId, SCParseUser.currentUser().getObjectId());
        assertEquals(email, SCParseUser.currentUser().getEmail());
    }

    @Test
    public void signUpNeedsMatchingPasswords() throws InterruptedException {
        // The passwords differ only in the confirmation, which on its own is enough to fail
        // sign-up.
        assertNotNull(signUp("observer@example.com", "dark-skies", "dark-sky"));
        assertFalse(SCParseUser.currentUser().isSignedUp());
    }
}
