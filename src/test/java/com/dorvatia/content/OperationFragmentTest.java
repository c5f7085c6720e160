/*
 * Drives the arithmetic-operation screen of notebook 11 through Robolectric, tapping views as a
 * user would and then checking the database, the dialogs and, when logged in, the server's copy of
 * the result. The static helpers idle, find, type and dialog are shared with the other screen
 * tests. A test opens a PageActivity, idles the main looper, clicks an OperationViewerView in the
 * level list, types digits with type, and reads the resulting dialog with dialog. Each step that
 * triggers UI work is followed by an idle so posted tasks run before the next assertion.
 */
package com.dorvatia.content;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.collections.PageActivity;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.dialogs.CorrectDialogFragment;
import com.dorvatia.dialogs.WrongDialogFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.dto.ListResult;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.service.RestService;
import com.dorvatia.utils.ResultImageView;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.OperationViewerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OperationFragmentTest {

    /**
     * The current profile created in setUp; its id prefixes the ProfileResult key read in the
     * first test.
     */
    private Profile profile;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.downloadNotebooks();
        profile = AppTestSupport.newCurrentProfile("Ana");
        // The page index is a static field, so it is reset before each test; these tests use 0,
        // the problem tests 1.
        RubioUtils.currentNumPage = 0;
    }

    public static void idle() {
        // Runs every task already queued on the main looper, so work posted by a click, such as
        // fragment transactions and dialogs, takes effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that appends matching views to found in layout order and returns that
     * same list, so callers pass a fresh ArrayList each time.
     */
    public static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        // Only a view whose own flag is VISIBLE is taken, but the recursion below still enters
        // INVISIBLE or GONE groups, so a visible child of a hidden parent is still collected.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Taps each answer cell and types its digit on the Keyboard, then Done. */
    public static void type(View screen, String digits) {
        List<ResultImageView> cells = find(screen, ResultImageView.class, new ArrayList<ResultImageView>());
        // The digit string must have one character per visible answer cell. For example, 125 + 37
        // shows three cells, so "162" passes and "16" fails here before anything is tapped.
        assertEquals(digits.length(), cells.size());
        // Indexed by digit value, from keys[0] for the 0 key through keys[9] for 9.
        int[] keys = {R.id.keyboard_0, R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_3, R.id.keyboard_4,
                R.id.keyboard_5, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9};
        for (int i = 0; i < cells.size(); i++) {
            cells.get(i).performClick();
            // The cell is selected first, then its key is pressed. charAt(i) - '0' turns '6' into
            // 6 and picks keyboard_6; a non-digit character gives an index outside 0..9 and throws
            // ArrayIndexOutOfBoundsException.
            screen.findViewById(keys[digits.charAt(i) - '0']).performClick();
        }
        // Done submits the whole answer, and the idle lets the resulting dialog be posted.
        screen.findViewById(R.id.keyboard_done).performClick();
        idle();
    }

    public static DialogFragment dialog(Activity activity) {
        // Pending transactions are flushed first so a dialog shown by the last click is attached
        // and findable; the result is null when nothing tagged "diag" is present.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("diag");
    }

    @Test
    public void typesAnOperationOnTheKeyboardAndWalksToTheNext() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("intentNotebook", 11L);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        find(activity.findViewById(R.id.level_listview), OperationViewerView.class, new ArrayList<OperationViewerView>())
                .get(0).performClick();
        idle();
        // The operation screen is the fragment tagged "fgmOp"; this view is kept and reused for
        // the later answers, including after moving to the next operation.
        View screen = activity.getFragmentManager().findFragmentByTag("fgmOp").getView();
        // On the first operation the previous button is hidden; after moving on it must become
        // visible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.operation_prev).getVisibility());

        // 125 + 37: a wrong digit, then try again
        type(screen, "163");
        WrongDialogFragment wrong = (WrongDialogFragment) dialog(activity);
        // The wrong-answer dialog offers next but no back, and try again returns to the same
        // operation for a second attempt.
        assertEquals(View.GONE, wrong.getDialog().findViewById(R.id.wrong_dialog_back).getVisibility());
        assertEquals(View.VISIBLE, wrong.getDialog().findViewById(R.id.wrong_dialog_next).getVisibility());
        wrong.getDialog().findViewById(R.id.wrong_dialog_try_again).performClick();
        idle();
        type(screen, "162");

        CorrectDialogFragment correct = (CorrectDialogFragment) dialog(activity);
        TextView next = (TextView) correct.getDialog().findViewById(R.id.correct_dialog_next);
        assertEquals("Next", next.getText().toString());
        // The expected 20 matches 1 correct out of the 5 operations counted below, taken as a
        // percentage.
        assertEquals(20, ((android.widget.SeekBar) correct.getDialog().findViewById(R.id.correct_level_progress)).getProgress());
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        // ProfileResult ids join the profile id and the element id with a dash; 110101 is the
        // element id the server also returns in the logged-in test.
        ProfileResult result = helper.getProfileResultDao().queryForId(profile.getId() + "-110101");
        assertEquals(1, result.getState());
        assertEquals("162", result.getResult());
        // Stats are looked up per page, and 1101 is the page holding these operations.
        Stat stat = helper.getStatDao().queryBuilder().where().eq("page_id", 1101L).queryForFirst();
        assertEquals(1, stat.getOperationsOk());
        assertEquals(5, stat.getOperationsTotal());

        // next: 84 - 29
        next.performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.operation_prev).getVisibility());
        type(screen, "55");
        assertTrue(dialog(activity) instanceof CorrectDialogFragment);
        ((CorrectDialogFragment) dialog(activity)).dismiss();
        screen.findViewById(R.id.operation_prev).performClick();
        idle();
        // Previous goes back to 125 + 37, which is recognised by its three answer cells.
        assertEquals(3, find(screen, ResultImageView.class, new ArrayList<ResultImageView>()).size());
        // solved again, it adds nothing to the page's stat
        type(screen, "162");
        ((CorrectDialogFragment) dialog(activity)).dismiss();
        // The count of 2 is 125 + 37 and 84 - 29, each counted once.
        assertEquals(2, helper.getStatDao().queryBuilder().where().eq("page_id", 1101L).queryForFirst().getOperationsOk());
        helper.close();

        // back on the page, the grid shows the answer in the right colour
        activity.getFragmentManager().popBackStackImmediate();
        idle();
        OperationViewerView first = find(activity.findViewById(R.id.level_listview), OperationViewerView.class,
                new ArrayList<OperationViewerView>()).get(0);
        List<Integer> digits = new ArrayList<Integer>();
        // Collects the resource ids of the drawables in the first row's image views, skipping
        // views with no drawable; containsAll below ignores order and extra images.
        for (android.widget.ImageView image : find(first, android.widget.ImageView.class, new ArrayList<android.widget.ImageView>())) {
            if (image.getDrawable() != null) {
                digits.add(shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
        assertTrue(digits.containsAll(java.util.Arrays.asList(R.mipmap.num_correct_1, R.mipmap.num_correct_6, R.mipmap.num_correct_2)));
    }

    @Test
    public void uploadsTheResultLoggedInAndTheServerCountsIt() throws Exception {
        AppTestSupport.logIn();
        // the local profile is uploaded and re-keyed, as ProfileCreatorActivity starts it
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ProfileIntentService.class)
                .putExtra("profileOption", 1).putExtra("profileId", profile.getId()));
        // Runs the queued ProfileIntentService, then polls until the first stored profile's id is
        // positive.
        AppTestSupport.runStartedServices();
        final DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        AppTestSupport.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return helper.getProfileDao().queryForAll().get(0).getId() > 0;
            }
        });
        final Profile ana = helper.getProfileDao().queryForAll().get(0);
        // The re-keyed profile becomes current so the answer below is stored under its new id.
        RubioUtils.saveCurrentProfile(ana);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("intentNotebook", 11L);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        find(activity.findViewById(R.id.level_listview), OperationViewerView.class, new ArrayList<OperationViewerView>())
                .get(0).performClick();
        idle();
        type(activity.getFragmentManager().findFragmentByTag("fgmOp").getView(), "162");
        // Runs the services the answer started, then waits for isSync so the upload has finished
        // before the server is queried.
        AppTestSupport.runStartedServices();
        AppTestSupport.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return helper.getProfileResultDao().queryForId(ana.getId() + "-110101").isSync();
            }
        });
        // The server's view for notebook 11 and this profile has element 110101 answered "162" and
        // one correct operation in the notebook stats.
        ListResult server = RestService.getProfileNotebookResults(11L, ana.getId()).getInfo();
        assertEquals(Long.valueOf(110101), server.getResults().get(0).getElement_id());
        assertEquals("162", server.getResults().get(0).getResult());
        assertEquals(1, server.getNotebookStats().get(0).getOperationsOk());
        helper.close();
    }
}
