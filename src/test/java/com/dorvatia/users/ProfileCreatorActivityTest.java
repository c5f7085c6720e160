/*
 * Tests creating and editing profiles with ProfileCreatorActivity, both logged out and logged in.
 * openCreator reaches the creator through the only cell of an empty profiles screen. openEditor
 * reaches it in edit mode through the collections and profile screens. save waits for the creator
 * to finish; saveAndUpload first runs the upload service it starts. Logged out, a saved profile
 * stays local with a negative id. Logged in, it is uploaded and its row takes the server's
 * positive id. refused checks the validation messages, and one test checks that a profile made
 * before login is uploaded with its results.
 */
package com.dorvatia.users;

import android.content.Intent;
import android.widget.EditText;


import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.collections.CollectionsActivity;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.Stat;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.service.RestService;
import com.dorvatia.utils.RubioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileCreatorActivityTest {

    /**
     * Opened in setUp and queried directly to check what the creator stored.
     */
    DataBaseHelper helper;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        helper = RubioApplication.createDatabaseHelper();
        RubioUtils.clearCurrentProfile();
    }

    /** The profiles screen's "new adventurer" cell → the creator. */
    private static ProfileCreatorActivity openCreator() {
        ProfilesActivity profiles = ProfilesActivityTest.openProfiles();
        // An empty list shows only the "New adventurer" cell, so tapping index 0 opens the
        // creator.
        assertEquals("New adventurer;", ProfilesActivityTest.names(profiles));
        ProfilesActivityTest.tap(profiles, 0);
        Intent toCreator = shadowOf(profiles).getNextStartedActivity();
        assertEquals(ProfileCreatorActivity.class.getName(), toCreator.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileCreatorActivity.class, toCreator).setup().get();
    }

    @Test
    public void createsPicksAndEditsALocalProfileLoggedOut() throws Exception {
        // Saved logged out, the creator finishes without uploading anything.
        final ProfileCreatorActivity creator = ProfilesActivityTest.fillAndSave(openCreator(), "Ana", "7", 5);
        AppTestSupport.await(() -> creator.isFinishing());

        List<Profile> stored = helper.getProfileDao().queryForAll();
        assertEquals(1, stored.size());
        Profile ana = stored.get(0);
        // Logged out, the stored id is negative, unlike the server-given positive id checked in
        // the logged-in tests.
        assertTrue(ana.getId() < 0);
        assertEquals(7, ana.getAge());
        // The avatar's parts are kept as JSON naming their images.
        assertTrue(ana.getJson().contains("hair_1_big.png"));
        // The stored image bytes have 'P' at index 1, as PNG data does in its signature.
        assertEquals('P', (char) ana.getImageBytes()[1]);
        // Saving also makes the new profile the current one.
        assertEquals(ana.getId(), RubioUtils.getCurrentProfile().getId());

        Intent next = ProfilesActivityTest.pick("Ana");
        assertEquals(CollectionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ana.getId(), RubioUtils.getCurrentProfile().getId());

        // Edited from the profile screen, still logged out: only the local row changes.
        ProfileCreatorActivity editor = openEditor(next, ana);
        ((EditText) editor.findViewById(R.id.avatar_creator_age)).setText("8");
        save(editor);
        // Only the age changed: same JSON, same id, still one row.
        Profile edited = helper.getProfileDao().queryForId(ana.getId());
        assertEquals(8, edited.getAge());
        assertEquals(ana.getJson(), edited.getJson());
        assertEquals(1, helper.getProfileDao().countOf());
    }

    /** From the collections screen: the profile icon, then "edit"; waits for the stored profile to load. */
    private static ProfileCreatorActivity openEditor(Intent toCollections, Profile profile) throws Exception {
        CollectionsActivity collections = Robolectric.buildActivity(CollectionsActivity.class, toCollections).setup().get();
        collections.getActionBar().getCustomView().findViewById(R.id.actionbar_profile).performClick();
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, shadowOf(collections).getNextStartedActivity()).setup().get();
        screen.getActionBar().getCustomView().findViewById(R.id.actionbar_extra_option).performClick();
        Intent toEditor = shadowOf(screen).getNextStartedActivity();
        // The edit intent carries the profile's id under "idProfile"; 0 is the default when it is
        // absent.
        assertEquals(profile.getId().longValue(), toEditor.getLongExtra("idProfile", 0));
        ProfileCreatorActivity editor = Robolectric.buildActivity(ProfileCreatorActivity.class, toEditor).setup().get();
        final EditText name = (EditText) editor.findViewById(R.id.avatar_creator_name);
        // The editor loads the stored profile asynchronously; the name is awaited before the age
        // is compared.
        AppTestSupport.await(() -> name.getText().toString().equals(profile.getName()));
        assertEquals(String.valueOf(profile.getAge()), ((EditText) editor.findViewById(R.id.avatar_creator_age)).getText().toString());
        return editor;
    }

    private static void save(final ProfileCreatorActivity editor) throws Exception {
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_extra_option).performClick();
        AppTestSupport.await(() -> editor.isFinishing());
    }

    /** Saves while logged in: the creator goes back once the upload it starts has answered. */
    private static void saveAndUpload(final ProfileCreatorActivity creator) throws Exception {
        // The upload service is started only after saving, so the test waits until it is queued
        // before running it, because Robolectric does not run started services by itself.
        AppTestSupport.await(() -> shadowOf(creator.getApplication()).peekNextStartedService() != null);
        AppTestSupport.runStartedServices();
        // The creator goes back only after the upload has answered.
        AppTestSupport.await(() -> creator.isFinishing());
    }

    @Test
    public void aNewProfileIsUploadedLoggedInAndTakesTheServersId() throws Exception {
        AppTestSupport.logIn();
        saveAndUpload(ProfilesActivityTest.fillAndSave(openCreator(), "Ana", "7", 5));
        // The profiles list it goes back to reads the server's id, so picking it at once picks that id.
        Profile ana = helper.getProfileDao().queryForAll().get(0);
        // After the upload, the single row carries a positive id, and picking it right away
        // selects that id, not a local one.
        assertTrue(ana.getId() > 0);
        ProfilesActivityTest.pick("Ana");
        assertEquals(ana.getId(), RubioUtils.getCurrentProfile().getId());
        assertEquals(1, helper.getProfileDao().countOf());
        // The row is marked synced, and the server's first profile matches its id, name and JSON.
        assertTrue(ana.isSync());
        Profile onServer = RestService.listProfiles().getData().get(0);
        assertEquals(ana.getId(), onServer.getId());
        assertEquals("Ana", onServer.getName());
        assertEquals(ana.getJson(), onServer.getJson());
    }

    @Test
    public void aProfileMadeLoggedOutIsUploadedWithItsResultsAfterLogin() throws Exception {
        // Notebooks are downloaded first, then a local profile is made and given one solved
        // operation while logged out.
        AppTestSupport.downloadNotebooks();
        final ProfileCreatorActivity creator = ProfilesActivityTest.fillAndSave(openCreator(), "Ana", "7", 5);
        AppTestSupport.await(() -> creator.isFinishing());
        final Profile local = helper.getProfileDao().queryForAll().get(0);
        ProfilesActivityTest.solvedFirstOperation(helper, local);

        // After login, Home's sync ends with ProfileIntentService option 2.
        AppTestSupport.logIn();
        // Runs the profile sync that, as the comment above says, ends Home's sync after login.
        AppTestSupport.runService(ProfileIntentService.class, new Intent()
                .putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILES));
        // The local row is replaced by one with the server's id, so the await waits for the old
        // negative id to disappear.
        AppTestSupport.await(() -> helper.getProfileDao().queryForId(local.getId()) == null);
        final Profile ana = helper.getProfileDao().queryForAll().get(0);
        assertTrue(ana.getId() > 0);
        // Result ids join the profile id and "110101" with a dash; the await waits for Ana's
        // result under her new id to be marked synced.
        AppTestSupport.await(() -> helper.getProfileResultDao().queryForId(ana.getId() + "-110101").isSync());
        assertEquals(1, helper.getProfileResultDao().countOf());
        // The server's profile shows the one result uploaded with it.
        assertEquals(1, RestService.listProfiles().getData().get(0).getNoDibujo());
    }

    /** Saves the form as given and waits for the creator's message. */
    private static void refused(ProfileCreatorActivity creator, String name, String age, int parts, int message) throws Exception {
        // Resetting toasts lets the await match only the message caused by this save.
        ShadowToast.reset();
        final String expected = creator.getString(message);
        ProfilesActivityTest.fillAndSave(creator, name, age, parts);
        AppTestSupport.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A refused save leaves the creator open.
        assertFalse(creator.isFinishing());
    }

    @Test
    public void refusesAMissingNameAgeOrPart() throws Exception {
        // An empty name, an empty age, or only 4 of the 5 parts is refused each on a fresh
        // creator, and no profile is stored.
        refused(openCreator(), "", "7", 5, R.string.all_fields_are_required);
        refused(openCreator(), "Ana", "", 5, R.string.all_fields_are_required);
        refused(openCreator(), "Ana", "7", 4, R.string.avatar_must_be_completed);
        assertEquals(0, helper.getProfileDao().countOf());
    }

    @Test
    public void editsASyncedProfileAndSendsTheEdit() throws Exception {
        AppTestSupport.logIn();
        AppTestSupport.downloadNotebooks();
        saveAndUpload(ProfilesActivityTest.fillAndSave(openCreator(), "Ana", "7", 5));
        Profile ana = helper.getProfileDao().queryForAll().get(0);
        ProfilesActivityTest.solvedFirstOperation(helper, ana);

        // Ana picked, then the profile icon and "edit".
        Intent toCollections = ProfilesActivityTest.pick("Ana");
        // Stats are deleted before the editor opens, so a stat found afterwards can only come from
        // the sync that saving starts.
        helper.getStatDao().delete(helper.getStatDao().queryForAll());
        ProfileCreatorActivity editor = openEditor(toCollections, ana);
        ((EditText) editor.findViewById(R.id.avatar_creator_name)).setText("Anna");
        // Pressing save here starts the upload that saveAndUpload then runs and waits for.
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_extra_option).performClick();
        saveAndUpload(editor);

        // The edit keeps the id and JSON and changes only the name, in a single row.
        Profile edited = helper.getProfileDao().queryForId(ana.getId());
        assertEquals("Anna", edited.getName());
        assertEquals(ana.getJson(), edited.getJson());
        assertEquals(1, helper.getProfileDao().countOf());
        // The server's copy is polled until the edited name arrives.
        AppTestSupport.await(() -> "Anna".equals(RestService.listProfiles().getData().get(0).getName()));
        // The results sync started after saving brings back this profile's stats.
        Stat stat = helper.getStatDao().queryBuilder().where().eq("profile_id", ana.getId()).and().isNotNull("notebook_id").queryForFirst();
        // The stat brought back by the sync holds Ana's single correct operation.
        assertEquals(1, stat.getOperationsOk());
    }
}
