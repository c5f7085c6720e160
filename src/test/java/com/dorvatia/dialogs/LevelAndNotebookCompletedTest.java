/*
 * Plays notebook 11 from its first operation to the end: the five operations of level 1, then the
 * draw and the two problems of level 2. Along the way it checks the level-completed and
 * notebook-completed dialogs, where their buttons lead, and the stars and progress shown
 * afterwards by the collection and notebook screens. Helpers come from OperationFragmentTest and
 * ProblemFragmentTest. screen and onward wrap the repeated lookup of the "fgmOp" view and the
 * press of the correct dialog's next button.
 */
package com.dorvatia.dialogs;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.collections.CollectionCuadernosActivity;
import com.dorvatia.collections.CollectionsActivity;
import com.dorvatia.collections.CuadernoActivity;
import com.dorvatia.collections.PageActivity;
import com.dorvatia.users.ProfileActivity;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.OperationViewerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static com.dorvatia.content.OperationFragmentTest.dialog;
import static com.dorvatia.content.OperationFragmentTest.find;
import static com.dorvatia.content.OperationFragmentTest.idle;
import static com.dorvatia.content.OperationFragmentTest.type;
import static com.dorvatia.content.ProblemFragmentTest.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LevelAndNotebookCompletedTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.downloadNotebooks();
        AppTestSupport.newCurrentProfile("Ana");
        RubioUtils.currentNumPage = 0;
    }

    private static View screen(PageActivity activity) {
        // Looked up on every call, because each step can replace the fragment under "fgmOp".
        return activity.getFragmentManager().findFragmentByTag("fgmOp").getView();
    }

    /** Presses the correct dialog's button. */
    private static void onward(PageActivity activity) {
        // The cast fails if the last answer was wrong, so every answer passed in must be correct.
        CorrectDialogFragment correct = (CorrectDialogFragment) dialog(activity);
        correct.getDialog().findViewById(R.id.correct_dialog_next).performClick();
        idle();
    }

    @Test
    public void completesALevelAndThenTheNotebook() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("intentNotebook", 11L);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        find(activity.findViewById(R.id.level_listview), OperationViewerView.class, new ArrayList<OperationViewerView>())
                .get(0).performClick();
        idle();
        // 125+37, 84-29, 23x12 (46, 23#), 145:12 (#25, ##1), 12.5+3
        for (String answer : new String[]{"162", "55", "4623276", "25112", "155"}) {
            type(screen(activity), answer);
            onward(activity);
        }
        LevelCompletedDialogFragment level = (LevelCompletedDialogFragment) dialog(activity);
        // The level dialog names the level just finished, 1, and accepting it moves the page to
        // Level 2.
        assertEquals("1", ((TextView) level.getDialog().findViewById(R.id.level)).getText().toString());
        level.getDialog().findViewById(R.id.accept).performClick();
        idle();
        assertEquals("Level 2", ((TextView) activity.findViewById(R.id.level_title)).getText().toString());

        // the draw, then the problem; the secret problem opens once both are done
        ((ListView) activity.findViewById(R.id.level_listview)).getChildAt(3).performClick();
        idle();
        screen(activity).findViewById(R.id.draw_ok_option).performClick();
        idle();
        onward(activity);
        back(activity);
        ((ListView) activity.findViewById(R.id.level_listview)).getChildAt(1).performClick();
        idle();
        type(screen(activity), "12");
        onward(activity);
        // Next after the first problem leads straight into the secret problem, the one mentioning
        // a pencil, now that the draw and the first problem are both done.
        assertTrue(((TextView) screen(activity).findViewById(R.id.problem_text)).getText().toString().contains("pencil"));
        type(screen(activity), "35");
        onward(activity);

        NotebookCompletedDialogFragment notebook = (NotebookCompletedDialogFragment) dialog(activity);
        notebook.getDialog().findViewById(R.id.notebook_completed_go_collections).performClick();
        // Going to collections starts CollectionsActivity and finishes this activity.
        Intent toCollections = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionsActivity.class.getName(), toCollections.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        idle();
        // shown again, "see badges" opens the profile
        RubioUtils.showCompletedLevel(null, true, activity.getHelper().getPageDao().queryForId(1102L), activity);
        ((NotebookCompletedDialogFragment) dialog(activity)).getDialog().findViewById(R.id.notebook_completed_see_badges).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the notebook now has all its stars, and its levels their progress
        CollectionCuadernosActivity cuadernos = Robolectric.buildActivity(CollectionCuadernosActivity.class,
                new Intent().putExtra("intentCollection", 1L)).setup().get();
        idle();
        GridView grid = (GridView) cuadernos.findViewById(R.id.collection_grid);
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals(R.mipmap.star_selected, shadowOf(((ImageView) item.findViewById(R.id.cuaderno_item_star4)).getDrawable()).getCreatedFromResId());
        CuadernoActivity cuaderno = Robolectric.buildActivity(CuadernoActivity.class,
                new Intent().putExtra("intentNotebook", 11L)).setup().get();
        idle();
        assertEquals("8/8", ((TextView) cuaderno.findViewById(R.id.cuaderno_progress)).getText().toString());
    }
}
