/*
 * Stores a user's observing lists and equipment on a running Parse server and reads them back
 * through UserData. newUser logs out and converts to a fresh opaque user before each test, so the
 * loaded data starts empty. reload, insertList and persist each start an asynchronous call, store
 * its error in a one-element array, wait on a latch through await, and fail the test on any error.
 * A reload builds new list objects from the server's data, which is how the tests tell saved state
 * from in-memory state.
 */
package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import com.norvelin.skysafari.AppStart;
import com.norvelin.skysafari.JobScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A user's data on the Parse server (needs parse-server on 127.0.0.1:1337): what is added comes
 * back when the data is loaded again, in the order the user gave it, and the equipment catalogue
 * can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    /** Runs the main looper (where Parse calls back) until latch opens. */
    private static void await(CountDownLatch latch) {
        JobScreens.waitFor("the Parse server", () -> latch.getCount() == 0);
    }

    /** Each test has a new user on the server, with no data. */
    @Before
    public void newUser() throws InterruptedException {
        AppStart.phoneSettings(); // charts of earlier tests still listen to user data
        // Logging out first means the conversion starts from an anonymous user, not the previous
        // test's user.
        SCParseUser.logOut();
        final CountDownLatch done = new CountDownLatch(1);
        final ParseException[] error = {null};
        SCParseUserMgr.inst().createOrConvertAnonymousUserToOpaqueUser(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        assertNull(error[0]);
    }

    private static void reload() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final ParseException[] error = {null};
        // Only the error matters here; the count passed to the callback is ignored.
        UserData.loadCurrentUserData(false, new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        assertNull(error[0]);
    }

    private static void insertList(ObservingList list) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final ParseException[] error = {null};
        // Inserting at index 0 puts the newest list first, so after First and then Second, Second
        // sits at index 0.
        UserData.currentUserData().insertObject(list, 0, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        assertNull(error[0]);
    }

    private static void persist(SCParseObject obj) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final ParseException[] error = {null};
        obj.persistForUserData(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        assertNull(error[0]);
    }

    private static ObservingList createList(String title) {
        ObservingList list = ObservingList.create();
        list.setTitle(title);
        return list;
    }

    /**
     * Matches by title and returns -1 when no list has it.
     */
    private static int indexOfTitle(List<ObservingList> lists, String title) {
        for (int i = 0; i < lists.size(); i++) {
            if (title.equals(lists.get(i).getTitle()))
                return i;
        }
        return -1;
    }

    @Test
    public void addedObservingListComesBackFromTheServer() throws InterruptedException {
        reload();
        assertTrue(UserData.currentUserData().isLoaded());
        assertEquals(0, UserData.currentUserData().getObservingLists().size());

        // A catalogue number beyond a double's precision must come back unchanged.
        SkyObjectID galaxy = new SkyObjectID(4, 2, 31, 4395513236314004298L, "M 31", SkyObject.TYPE_GALAXY);
        ObservingList list = createList("Autumn galaxies");
        list.addSkyObjectID(galaxy, false);
        insertList(list);
        // The list gets its server object id once the insert has been saved.
        assertNotNull(list.getObjectId());

        reload();
        ArrayList<ObservingList> lists = UserData.currentUserData().getObservingLists();
        int index = indexOfTitle(lists, "Autumn galaxies");
        assertTrue(index >= 0);
        ObservingList loaded = lists.get(index);
        // A distinct object with the same id shows that the list was rebuilt from the server
        // rather than reused.
        assertNotSame(list, loaded);
        assertEquals(list.getObjectId(), loaded.getObjectId());
        assertEquals(1, loaded.getSkyObjectsList().size());
        SkyObjectHashMap skyObject = loaded.getSkyObjectsList().get(0);
        // The entry is compared through SkyObjectHashMap equality, and the display name given with
        // the id is kept as well.
        assertTrue(skyObject.isEqualToSkyObject(SkyObjectHashMap.createWithSkyObjectID(galaxy)));
        assertEquals("M 31", skyObject.getNameForInvalidObject());
        assertTrue(loaded.contains(SkyObjectHashMap.createWithSkyObjectID(galaxy)));
    }

    @Test
    public void movedListsKeepTheirOrderAfterReload() throws InterruptedException {
        reload();
        ObservingList first = createList("First");
        ObservingList second = createList("Second");
        insertList(first);
        insertList(second);
        List<ObservingList> lists = UserData.currentUserData().getObservingLists();
        assertEquals(0, indexOfTitle(lists, "Second"));

        // The move puts Second at index 1; lists is the same list the manager changes, so the
        // check sees it without a reload.
        ObservingListArrayMgr.getArrayMgrForUser(null).moveLoadedObject(0, 1);
        assertEquals(0, indexOfTitle(lists, "First"));
        // A save of an object waits for the one before it, so these end after the move's saves.
        persist(first);
        persist(second);

        reload();
        lists = UserData.currentUserData().getObservingLists();
        // Exactly two lists, since each test starts from a new user with none.
        assertEquals(2, lists.size());
        assertEquals(0, indexOfTitle(lists, "First"));
        assertEquals(1, indexOfTitle(lists, "Second"));
    }

    @Test
    public void catalogueTelescopesCanBeAddedToMyEquipment() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final List<StaticEquipment> found = new ArrayList<>();
        final ParseException[] error = {null};
        // Reads the shared catalogue of telescopes sorted by name, so the first result is the
        // first name in that order.
        ParseQuery<StaticEquipment> query = ParseQuery.getQuery(StaticEquipment.class);
        query.whereEqualTo(EquipmentBase.KEY_TYPE, EquipmentBase.TYPE_TELESCOPE);
        query.orderByAscending(EquipmentBase.KEY_NAME);
        query.findInBackground(new FindCallback<StaticEquipment>() {
            @Override
            public void done(List<StaticEquipment> result, ParseException e) {
                // The result can be null when the query fails; the error is checked after the
                // wait.
                if (result != null)
                    found.addAll(result);
                error[0] = e;
                done.countDown();
            }
        });
        await(done);
        assertNull(error[0]);
        assertFalse(found.isEmpty());
        StaticEquipment telescope = found.get(0);
        assertEquals(EquipmentBase.TYPE_TELESCOPE, telescope.getType());
        // Catalogue entries are read-only, while the copy placed in the user's equipment is
        // editable.
        assertFalse(telescope.isEditable());
        assertTrue(telescope.getName().length() > 0);
        assertTrue(telescope.getAperture() > 0);

        reload();
        // The user's telescope is created for the same type and takes its details from the
        // catalogue entry; after a reload its name and focal length match that entry.
        final Equipment mine = Equipment.createForType(telescope.getType());
        mine.setStaticEquipment(telescope);
        final CountDownLatch added = new CountDownLatch(1);
        UserData.currentUserData().addObject(mine, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                error[0] = e;
                added.countDown();
            }
        });
        await(added);
        assertNull(error[0]);

        reload();
        ArrayList<Equipment> telescopes = UserData.currentUserData().getEquipmentArrayMgr().getTelescopes();
        // Exactly one telescope, since the new user started with no equipment.
        assertEquals(1, telescopes.size());
        assertEquals(telescope.getName(), telescopes.get(0).getName());
        assertEquals(telescope.getFocalLength(), telescopes.get(0).getFocalLength(), 1e-6f);
        assertTrue(telescopes.get(0).isEditable());
    }
}
