/*
 * Drives HomeActivity under Robolectric against the in-process backend, on a device with a signed
 * package and connected Wi-Fi. One test lets the first-start sync run: queued services run on the
 * test thread, the main looper is idled until the loading dialog closes, and a second pass runs
 * the services started meanwhile; it then reads the database. Another follows the desk and
 * bookcase clicks through the intents they start. The third swaps the time that Date objects
 * report, restarts Home for each season and hour, and checks which mipmap the background was
 * created from.
 */
package com.dorvatia;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Collection;
import com.dorvatia.entity.Notebook;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.users.LoginActivity;
import com.dorvatia.users.ProfilesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.mockito.MockedConstruction;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Releases ORMLite's static helper, so this test opens its own database.
        AppTestSupport.backend();
        // Gives the package a signature and an active, connected Wi-Fi network.
        AppTestSupport.device();
    }

    @Test
    public void homeSyncStoresTheFreeCollectionAndNotebookWithItsPages() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The loading dialog is taken right after setup and kept final, so the await callback can
        // watch it close.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The first pass runs the services Home queued on start; their results land on the main
        // looper, which await idles.
        AppTestSupport.runStartedServices();
        AppTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        // A second pass runs any service started while the first results were handled, before the
        // database is read.
        AppTestSupport.runStartedServices();

        // A separate helper on the same test database, closed at the end.
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        List<Collection> collections = helper.getCollectionDao().queryForAll();
        assertEquals(1, collections.size());
        List<Notebook> notebooks = helper.getNotebookDao().queryForAll();
        assertEquals(1, notebooks.size());
        Notebook notebook = notebooks.get(0);
        // The notebook must point at the one stored collection by id.
        assertEquals(collections.get(0).getId(), notebook.getCollection().getId());
        // Delta 0 means the price must be exactly zero.
        assertEquals(0, notebook.getPrice(), 0);
        assertTrue(notebook.isDownloaded());
        assertFalse(helper.getPageDao().queryForEq("notebook_id", notebook.getId()).isEmpty());
        helper.close();
    }

    @Test
    public void deskOpensProfilesAndBookcaseOpensTheShop() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_desk).performClick();
        Intent profiles = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        // Builds ProfilesActivity from the intent the desk started, so an exception during create
        // through resume fails the test.
        Robolectric.buildActivity(ProfilesActivity.class, profiles).setup();
        home.findViewById(R.id.home_bookcase).performClick();
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // Logged out, the shop hands over to the login and finishes (a device then skips its start).
        ShopActivity opened = Robolectric.buildActivity(ShopActivity.class, shop).create().get();
        // create alone is enough to see it finishing.
        assertTrue(opened.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundFollowsTheSeasonAndTheHour() throws Exception {
        // One controller is reused, so the background view found once stays the same across every
        // stop and restart.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ImageView background = (ImageView) home.get().findViewById(R.id.home_bg);
        // {month, day, hour, image}: day is 7:00 to 19:59; seasons change at midnight of Mar 21, Jun 21
        // and Dec 22, and Jun 21 to Dec 22 is summer.
        int[][] cases = {
                {Calendar.JANUARY, 15, 7, R.mipmap.home_winter},
                {Calendar.JANUARY, 15, 6, R.mipmap.home_night_winter},
                {Calendar.MARCH, 21, 10, R.mipmap.home_spring},
                {Calendar.MAY, 1, 19, R.mipmap.home_spring},
                {Calendar.MAY, 1, 20, R.mipmap.home_night_spring},
                {Calendar.OCTOBER, 1, 12, R.mipmap.home_summer},
                {Calendar.OCTOBER, 1, 23, R.mipmap.home_night},
                {Calendar.DECEMBER, 22, 10, R.mipmap.home_winter},
                {Calendar.DECEMBER, 28, 2, R.mipmap.home_night_winter},
        };
        for (int[] c : cases) {
            // Month constants are zero-based, as GregorianCalendar expects. For example, {MAY, 1,
            // 20} is 20:00, past 19:59, so the night spring image is expected.
            final long now = new GregorianCalendar(2026, c[0], c[1], c[2], 0).getTimeInMillis();
            // The clock the fragment reads: every Date made while Home starts again says "now".
            try (MockedConstruction<Date> clock = mockConstruction(Date.class,
                    (date, context) -> when(date.getTime()).thenReturn(now))) {
                // The mock covers only the Dates made during stop and restart; outside the try
                // block Dates are real again.
                home.stop().restart();
            }
            // The message names the failing case with the zero-based month, e.g. "4/1 20h" for May
            // 1 at 20:00.
            assertEquals(c[0] + "/" + c[1] + " " + c[2] + "h", c[3], shadowOf(background.getDrawable()).getCreatedFromResId());
        }
    }
}
