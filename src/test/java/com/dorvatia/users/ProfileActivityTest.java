/*
 * Checks the profile screen reached by picking a profile on the profiles screen and then tapping
 * the profile icon on the collections screen. It covers the name and age line, the picture, the
 * operation and drawing counts, the five badges' alpha and the stats list. profileScreenOf builds
 * that chain and waits until the badge grid holds five cells. badges reads each cell's alpha into
 * one string for comparison. The second test edits a profile while the profile screen is stopped
 * and checks that restarting the screen shows the edit.
 */
package com.dorvatia.users;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.collections.CollectionsActivity;
import com.dorvatia.collections.CuadernoActivity;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Profile;
import com.dorvatia.service.NotebookIntentService;
import com.dorvatia.utils.RubioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Opened in setUp; the tests seed and read rows through it while the screens under test run.
     */
    DataBaseHelper helper;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        helper = RubioApplication.createDatabaseHelper();
        // Each test starts with no profile picked and picks its own.
        RubioUtils.clearCurrentProfile();
    }

    /** Picks the profile on the profiles screen, then the profile icon on the collections screen. */
    private static ProfileActivity profileScreenOf(String name) throws Exception {
        // pick returns the intent the profiles screen issued for the named profile, which starts
        // the collections screen.
        CollectionsActivity collections = Robolectric.buildActivity(CollectionsActivity.class, ProfilesActivityTest.pick(name)).setup().get();
        collections.getActionBar().getCustomView().findViewById(R.id.actionbar_profile).performClick();
        Intent next = shadowOf(collections).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        // The badge grid fills asynchronously; the screen is returned only once all five cells
        // exist.
        AppTestSupport.await(() -> ((GridView) screen.findViewById(R.id.profile_gridview)).getAdapter().getCount() == 5);
        return screen;
    }

    /** The alpha of each badge, as the grid draws them. */
    private static String badges(ProfileActivity screen) {
        GridView grid = (GridView) screen.findViewById(R.id.profile_gridview);
        StringBuilder alphas = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built through the adapter with no recycled view. Float alphas print as
            // "1.0" or "0.5", so five cells give for example "1.0 0.5 0.5 0.5 0.5" once the
            // trailing space is trimmed.
            alphas.append(((ImageView) grid.getAdapter().getView(i, null, grid)).getAlpha()).append(' ');
        }
        return alphas.toString().trim();
    }

    @Test
    public void showsThePickedProfileWithItsBadgesAndOnlyItsStats() throws Exception {
        // Logged in with notebooks downloaded, two profiles are uploaded and Ana is given one
        // solved operation.
        AppTestSupport.logIn();
        AppTestSupport.downloadNotebooks();
        final Profile ana = ProfilesActivityTest.uploaded(helper, "Ana");
        ProfilesActivityTest.uploaded(helper, "Leo");
        ProfilesActivityTest.solvedFirstOperation(helper, ana);
        // Home's sync brings the server's profiles back with their pictures and counts.
        AppTestSupport.runService(NotebookIntentService.class, new Intent()
                .putExtra(NotebookIntentService.NOTEBOOK_OPTION, NotebookIntentService.DOWNLOAD_PROFILES));
        // Waits until Ana's stored row shows the server's count of 1 in getNoDibujo, which means
        // the download has been written.
        AppTestSupport.await(() -> helper.getProfileDao().queryForId(ana.getId()).getNoDibujo() == 1);

        // Ana's stats are downloaded when she is picked; Leo has done nothing.
        profileScreenOf("Ana");
        ProfileActivity leo = profileScreenOf("Leo");
        assertEquals("Leo  7 years old", ((TextView) leo.findViewById(R.id.profile_name)).getText().toString());
        // Every badge at 0.5 means none is earned.
        assertEquals("0.5 0.5 0.5 0.5 0.5", badges(leo));
        leo.findViewById(R.id.profile_stats_button).performClick();
        // The stats button shows the list, which is empty for Leo.
        assertEquals(0, ((ListView) leo.findViewById(R.id.profile_stats_grid)).getAdapter().getCount());

        ProfileActivity screen = profileScreenOf("Ana");
        assertEquals("Ana  7 years old", ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.profile_image)).getDrawable();
        // The picture is drawn from a bitmap whose width, 8, is checked.
        assertEquals(8, picture.getBitmap().getWidth());
        // One operation and no drawings are shown for Ana.
        assertEquals("1", ((TextView) screen.findViewById(R.id.profile_operations_value)).getText().toString());
        assertEquals("0", ((TextView) screen.findViewById(R.id.profile_draws_value)).getText().toString());
        // One right answer: the first badge only.
        assertEquals("1.0 0.5 0.5 0.5 0.5", badges(screen));

        ListView stats = (ListView) screen.findViewById(R.id.profile_stats_grid);
        // A single stats row; its mistakes text ends in 1.
        assertEquals(1, stats.getAdapter().getCount());
        android.view.View row = stats.getAdapter().getView(0, null, stats);
        assertTrue(((TextView) row.findViewById(R.id.cuaderno_item_mistakes_text)).getText().toString().endsWith("1"));
        row.findViewById(R.id.cuaderno_goto_button).performClick();
        Intent toNotebook = shadowOf(screen).getNextStartedActivity();
        assertEquals(CuadernoActivity.class.getName(), toNotebook.getComponent().getClassName());
        // The row's go-to button opens CuadernoActivity with notebook id 11 under
        // "intentNotebook".
        assertEquals(11L, toNotebook.getLongExtra("intentNotebook", -1));
    }

    @Test
    public void showsTheEditedProfileWhenComingBackFromTheEditor() throws Exception {
        ProfilesActivity profiles = ProfilesActivityTest.openProfiles();
        // Tapping the first cell of the empty profiles screen opens the creator, where Teo is
        // saved with all five parts.
        ProfilesActivityTest.tap(profiles, 0);
        final ProfileCreatorActivity creator = ProfilesActivityTest.fillAndSave(
                Robolectric.buildActivity(ProfileCreatorActivity.class, shadowOf(profiles).getNextStartedActivity()).setup().get(), "Teo", "6", 5);
        AppTestSupport.await(() -> creator.isFinishing());
        // Built with no intent, the screen shows the current profile, which saving Teo set.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        final TextView name = (TextView) screen.get().findViewById(R.id.profile_name);
        assertEquals("Teo  6 years old", name.getText().toString());

        screen.get().getActionBar().getCustomView().findViewById(R.id.actionbar_extra_option).performClick();
        final ProfileCreatorActivity editor = Robolectric.buildActivity(ProfileCreatorActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        final EditText nameText = (EditText) editor.findViewById(R.id.avatar_creator_name);
        // The editor loads the stored profile asynchronously; the name field is awaited before it
        // is overwritten.
        AppTestSupport.await(() -> nameText.getText().toString().equals("Teo"));
        nameText.setText("Teodor");
        ((EditText) editor.findViewById(R.id.avatar_creator_age)).setText("7");
        // The profile screen is paused and stopped while the editor saves, as it would be when
        // covered. Restarting it must update the same name view that was read earlier.
        screen.pause().stop();
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_extra_option).performClick();
        AppTestSupport.await(() -> editor.isFinishing());
        screen.restart().start().resume();
        assertEquals("Teodor  7 years old", name.getText().toString());
    }
}
