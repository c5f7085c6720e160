/*
 * Robolectric tests that drive the profiles screen the way a user reaches it from Home. They seed
 * profiles and answers through the local database and ProfileIntentService against the backend set
 * up by AppTestSupport, then read the grid's cells, tap them and follow the services and
 * activities that run. The seeding helpers depend on call order: notebooks must be downloaded
 * first so operation 110101 exists, and a profile must be uploaded before answers are recorded so
 * results carry its server id. setUp resets the backend, the device and the current profile before
 * each test, so every helper starts from a known state.
 */
package com.dorvatia.users;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.collections.CollectionsActivity;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.dialogs.QuestionDialogFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.service.NotebookIntentService;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.service.RestService;
import com.dorvatia.utils.RubioUtils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilesActivityTest {

    /**
     * Database helper created anew in setUp after the backend and device are prepared; the tests
     * seed and check every table through it.
     */
    DataBaseHelper helper;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        helper = RubioApplication.createDatabaseHelper();
        // No profile is picked at the start; the first test checks that tapping a cell sets one.
        RubioUtils.clearCurrentProfile();
    }

    /**
     * Runs every task queued on the main looper, so posted UI work such as adapter loading and
     * click handling has finished before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's desk → the profiles screen. */
    static ProfilesActivity openProfiles() {
        // setup() takes Home through create, start and resume, so its views exist and can be
        // clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's own start-up sync is not part of these jobs: the services it started are dropped.
        while (shadowOf(home.getApplication()).getNextStartedService() != null) {
        }
        // The desk is the way into the profiles screen; the started intent is captured instead of
        // being launched by the framework.
        home.findViewById(R.id.home_desk).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent gives the profiles screen the same extras Home sent.
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, next).setup().get();
        idle();
        return profiles;
    }

    static GridViewWithHeaderAndFooter grid(ProfilesActivity profiles) {
        return (GridViewWithHeaderAndFooter) profiles.findViewById(R.id.user_gridview);
    }

    /** The names the grid shows, header excluded. */
    static String names(ProfilesActivity profiles) {
        GridViewWithHeaderAndFooter grid = grid(profiles);
        // The original adapter leaves out the header rows, so index 0 is the first profile cell,
        // "New adventurer" when it is shown.
        android.widget.ListAdapter cells = grid.getOriginalAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < cells.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh cell for each index, so reading
            // names does not depend on which cells the grid has laid out.
            android.view.View cell = cells.getView(i, null, grid);
            // Each name ends with ';', trailing one included, giving for example "New
            // adventurer;Ana;Leo;".
            names.append(((TextView) cell.findViewById(R.id.user_name)).getText()).append(';');
        }
        return names.toString();
    }

    /** Taps the cell of the n-th entry (0 = first after the header). */
    static void tap(ProfilesActivity profiles, int n) {
        GridViewWithHeaderAndFooter grid = grid(profiles);
        // Item positions count the header cells too, one row of numColumns per header view; with
        // one header and three columns, entry 1 is clicked at position 4.
        int header = grid.getHeaderViewCount() * grid.getNumColumns();
        grid.performItemClick(null, header + n, 0);
        idle();
    }

    /** Fills the creator as a person would: name, age and the first choice of the given parts, then Save. */
    static ProfileCreatorActivity fillAndSave(ProfileCreatorActivity creator, String name, String age, int parts) throws Exception {
        final LinearLayout options = (LinearLayout) creator.findViewById(R.id.avatar_options_container);
        // Waits until the option container holds its five option views; parts must therefore be at
        // most 5.
        AppTestSupport.await(() -> options.getChildCount() == 5);
        LinearLayout sub = (LinearLayout) creator.findViewById(R.id.avatar_options_layout);
        for (int i = 0; i < parts; i++) {
            // Clicking option i fills the sub layout with its choices, of which the first is then
            // clicked.
            options.getChildAt(i).performClick();
            sub.getChildAt(0).performClick();
        }
        ((EditText) creator.findViewById(R.id.avatar_creator_name)).setText(name);
        ((EditText) creator.findViewById(R.id.avatar_creator_age)).setText(age);
        // Save is the extra option button in the creator's custom action bar view.
        creator.getActionBar().getCustomView().findViewById(R.id.actionbar_extra_option).performClick();
        return creator;
    }

    /** A profile stored locally and uploaded by ProfileIntentService option 1, as the creator does logged in. */
    static Profile uploaded(DataBaseHelper helper, String name) throws Exception {
        Profile profile = new Profile();
        // Local profiles get negative ids: -1 minus the row count, so the first gets -1 and the
        // second -2, distinct as long as no row was deleted.
        profile.setId(-1L - helper.getProfileDao().countOf());
        profile.setName(name);
        profile.setAge(7);
        profile.setJson("[]");
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        // The 8×8 bitmap is what the first test later finds as the cell's picture width.
        profile.setImageBytes(RubioUtils.convertBitmapToBytes(picture));
        helper.getProfileDao().create(profile);
        AppTestSupport.runService(ProfileIntentService.class, new Intent()
                .putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE)
                .putExtra(ProfileIntentService.PROFILE_ID, profile.getId()));
        // Looked up by name because the sync replaces the local negative id with the server's
        // positive one, asserted next; names must therefore be unique.
        Profile synced = helper.getProfileDao().queryForEq("name", name).get(0);
        assertTrue(synced.getId() > 0);
        return synced;
    }

    /** Sends a right answer to the first operation of notebook 11 for this profile, as OperationFragment does. */
    static void solvedFirstOperation(DataBaseHelper helper, Profile profile) throws Exception {
        ProfileResult result = new ProfileResult();
        // Result ids join profile id and content id with a dash, so profile 3 gives "3-110101".
        result.setId(profile.getId() + "-110101");
        result.setProfile(profile);
        // Reads operation 110101 from the notebook tables, so notebooks must have been downloaded
        // before this helper runs.
        result.setContent(helper.getOperationDao().queryForId(110101L));
        result.setResult("162");
        result.setState(1);
        helper.getProfileResultDao().create(result);
        AppTestSupport.runService(ProfileIntentService.class, new Intent()
                .putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE_RESULT)
                .putExtra(ProfileIntentService.PROFILE_ID, profile.getId())
                .putExtra(ProfileIntentService.RESULT_ID, result.getId()));
    }

    /** Picks the named profile on the profiles screen and runs the sync it starts; returns the next screen. */
    static Intent pick(String name) throws Exception {
        // Built directly, without going through Home.
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
        idle();
        // The index matches tap's numbering because both count from the first cell after the
        // header.
        List<String> cells = java.util.Arrays.asList(names(profiles).split(";"));
        tap(profiles, cells.indexOf(name));
        // Runs the services the pick started before looking for the screen that follows.
        AppTestSupport.runStartedServices();
        idle();
        return shadowOf(profiles).getNextStartedActivity();
    }

    @Test
    public void listsTheProfilesAndPickingOneDownloadsItsStatsAndOpensCollections() throws Exception {
        AppTestSupport.logIn();
        AppTestSupport.downloadNotebooks();
        Profile ana = uploaded(helper, "Ana");
        uploaded(helper, "Leo");
        solvedFirstOperation(helper, ana);
        // With local stats emptied, the stat checked below can only come from the download the
        // pick starts.
        helper.getStatDao().delete(helper.getStatDao().queryForAll());

        ProfilesActivity profiles = openProfiles();
        // With fewer than three profiles the grid leads with the "New adventurer" cell.
        assertEquals("New adventurer;Ana;Leo;", names(profiles));
        // Index 1 is Ana, after the "New adventurer" cell at 0.
        android.view.View anasCell = grid(profiles).getOriginalAdapter().getView(1, null, grid(profiles));
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) anasCell.findViewById(R.id.user_image)).getDrawable();
        assertEquals(8, picture.getBitmap().getWidth());
        tap(profiles, 1);
        // The current profile is set by the tap itself, before any started service has run.
        assertEquals(ana.getId(), RubioUtils.getCurrentProfile().getId());
        AppTestSupport.runStartedServices();
        idle();
        Intent next = shadowOf(profiles).getNextStartedActivity();
        assertEquals(CollectionsActivity.class.getName(), next.getComponent().getClassName());
        // The notebook-level row, the one with notebook_id set; its count of 1 comes from the
        // answer recorded by solvedFirstOperation.
        Stat stat = helper.getStatDao().queryBuilder().where().eq("profile_id", ana.getId()).and().isNotNull("notebook_id").queryForFirst();
        assertEquals(1, stat.getOperationsOk());

        // A third profile leaves no room for the "new adventurer" cell.
        uploaded(helper, "Mia");
        // A new activity is built because the first one loaded its grid before Mia existed.
        assertEquals("Ana;Leo;Mia;", names(Robolectric.buildActivity(ProfilesActivity.class).setup().get()));
    }

    /** Taps the delete icon of the named cell and accepts the confirmation. */
    private static void delete(ProfilesActivity profiles, String name) {
        GridViewWithHeaderAndFooter grid = grid(profiles);
        // Index in the original adapter, header excluded, found from the shown names.
        int n = java.util.Arrays.asList(names(profiles).split(";")).indexOf(name);
        android.view.View cell = grid.getOriginalAdapter().getView(n, null, grid);
        cell.findViewById(R.id.user_delete).performClick();
        idle();
        // Attaches the confirmation dialog fragment now, so it can be found by its "diag" tag.
        profiles.getFragmentManager().executePendingTransactions();
        QuestionDialogFragment question = (QuestionDialogFragment) profiles.getFragmentManager().findFragmentByTag("diag");
        question.getView().findViewById(R.id.info_accept_button).performClick();
        idle();
    }

    @Test
    public void deletesALocalProfileHereAndASyncedOneOnTheServerToo() throws Exception {
        AppTestSupport.logIn();
        AppTestSupport.downloadNotebooks();
        final Profile ana = uploaded(helper, "Ana");
        solvedFirstOperation(helper, ana);
        // Downloads Ana's notebook results so that she has stats, letting the test check later
        // that deletion removes them.
        AppTestSupport.runService(NotebookIntentService.class, new Intent()
                .putExtra(NotebookIntentService.NOTEBOOK_OPTION, NotebookIntentService.DOWNLOAD_NOTEBOOK_RESULTS)
                .putExtra(NotebookIntentService.PROFILE_ID, ana.getId()));
        assertTrue(helper.getStatDao().queryForEq("profile_id", ana.getId()).size() > 0);
        Profile leo = new Profile();
        // Leo is created only locally with id -5 and never synced.
        leo.setId(-5L);
        leo.setName("Leo");
        helper.getProfileDao().create(leo);

        ProfilesActivity profiles = openProfiles();
        delete(profiles, "Leo");
        // A local profile is gone once the looper has idled.
        assertNull(helper.getProfileDao().queryForId(-5L));
        assertEquals("New adventurer;Ana;", names(profiles));

        delete(profiles, "Ana");
        // Ana was synced, so deletion goes through the server; the test waits until her row
        // disappears.
        AppTestSupport.await(() -> helper.getProfileDao().queryForId(ana.getId()) == null);
        assertEquals("New adventurer;", names(profiles));
        assertEquals(profiles.getString(R.string.profile_delete_sucess), ShadowToast.getTextOfLatestToast());
        assertEquals(0, helper.getProfileResultDao().queryForEq("profile_id", ana.getId()).size());
        assertEquals(0, helper.getStatDao().queryForEq("profile_id", ana.getId()).size());
        // The server's profile list is empty too, not just the local tables.
        assertEquals(0, RestService.listProfiles().getData().size());
    }
}
