/*
 * Robolectric tests of the walkthrough the manifest launches. They check the texts and buttons of
 * the first and last pages, that Next turns the page even after the activity is recreated, and
 * that Start opens Home and makes a later launch go straight to Home. Pages are told apart by
 * position, because the pager keeps neighbouring pages attached as children.
 */
package com.dorvatia.walkthrought;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughtActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.device();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    private ActivityController<WalkthroughtActivity> launcher() {
        // The launch intent comes from the package manager; asserting its class checks that the
        // walkthrough is the manifest's launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WalkthroughtActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned so that one test can recreate the activity.
        return Robolectric.buildActivity(WalkthroughtActivity.class, intent).setup();
    }

    private Activity launch() {
        return launcher().get();
    }

    /** The walkthrough page the pager shows. */
    private View page(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.walkthrought_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children, so the one shown is the child whose
            // left edge equals currentItem × width; item 2 on a 480-wide pager is the child at
            // left 960.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private View nextUntilLastPage(Activity activity) {
        // Five Next taps take the pager from index 0 to index 5, the sixth page.
        for (int i = 0; i < 5; i++) {
            page(activity).findViewById(R.id.walkthrought_next).performClick();
            // One second of looper time lets the page-change scroll settle before the next page is
            // looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return page(activity);
    }

    @Test
    public void launcherShowsPageOneAndNextReachesPageSix() throws Exception {
        Activity activity = launch();
        View first = page(activity);
        assertEquals(app.getString(R.string.walkthrought_first_title), text(first, R.id.walkthrought_title));
        assertEquals(app.getString(R.string.walkthrought_first_text), text(first, R.id.walkthrought_text));
        // The start button is hidden on the first page.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.walkthrought_start_button).getVisibility());

        View last = nextUntilLastPage(activity);
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.walkthrought_pager)).getCurrentItem());
        assertEquals(app.getString(R.string.walkthrought_sixth_text), text(last, R.id.walkthrought_text));
        assertEquals(View.VISIBLE, last.findViewById(R.id.walkthrought_start_button).getVisibility());
        // On the last page Next is hidden and Start is shown.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.walkthrought_next).getVisibility());
    }

    @Test
    public void nextStillTurnsThePageAfterTheScreenIsRecreated() throws Exception {
        // recreate destroys the activity and builds a new one; Next must still work on the new
        // instance.
        Activity activity = launcher().recreate().get();
        page(activity).findViewById(R.id.walkthrought_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.walkthrought_pager)).getCurrentItem());
    }

    @Test
    public void startOpensHomeAndTheNextStartGoesStraightToHome() throws Exception {
        Activity activity = launch();
        nextUntilLastPage(activity).findViewById(R.id.walkthrought_start_button).performClick();
        // Start finishes the walkthrough as it opens Home.
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Activity second = launch();
        // State left by the first Start makes the second launch finish at once and start Home.
        assertTrue(second.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
