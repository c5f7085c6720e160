/*
 * Checks the problem rows of notebook 11 at page index 1. The secret problem stays locked, and a
 * word problem opens in the shared "fgmOp" slot. The notepad's pen and rubber switch selection,
 * and a correct answer shows in green on the page. It borrows dialog, idle and type from
 * OperationFragmentTest and supplies back, which LevelAndNotebookCompletedTest also uses.
 */
package com.dorvatia.content;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.collections.PageActivity;
import com.dorvatia.dialogs.CorrectDialogFragment;
import com.dorvatia.dialogs.InfoDialogFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.utils.RubioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.dorvatia.content.OperationFragmentTest.dialog;
import static com.dorvatia.content.OperationFragmentTest.idle;
import static com.dorvatia.content.OperationFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProblemFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.downloadNotebooks();
        AppTestSupport.newCurrentProfile("Ana");
        // Page index 1 puts the problem rows in the level list; being static, it would otherwise
        // carry over from another test.
        RubioUtils.currentNumPage = 1;
    }

    /**
     * Robolectric's Activity.onBackPressed only finishes; the platform's first pops the fragment
     * back stack, which is what the app's back calls rely on.
     */
    public static void back(android.app.Activity activity) {
        // Precondition: the app has already called onBackPressed, which under Robolectric only
        // marked the activity finishing; otherwise this assertion fails.
        assertTrue(activity.isFinishing());
        // The finishing flag is cleared so the activity can still be used, then the fragment back
        // stack is popped by hand as the platform would have done.
        org.robolectric.Shadows.shadowOf(activity).resetIsFinishing();
        activity.getFragmentManager().popBackStackImmediate();
        idle();
    }

    @Test
    public void solvesAProblemWithTheNotepadAndKeepsTheSecretLocked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("intentNotebook", 11L);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        ListView rows = (ListView) activity.findViewById(R.id.level_listview);

        // the secret problem refuses to open
        rows.getChildAt(2).performClick();
        idle();
        InfoDialogFragment info = (InfoDialogFragment) dialog(activity);
        assertEquals(activity.getString(R.string.is_secret_problem_complete_other),
                ((TextView) info.getDialog().findViewById(R.id.info_text)).getText().toString());
        info.dismiss();
        idle();

        rows.getChildAt(1).performClick();
        idle();
        // The problem takes the same "fgmOp" tag that the operation screen uses.
        assertTrue(activity.getFragmentManager().findFragmentByTag("fgmOp") instanceof ProblemFragment);
        android.view.View screen = activity.getFragmentManager().findFragmentByTag("fgmOp").getView();
        assertTrue(((TextView) screen.findViewById(R.id.problem_text)).getText().toString().contains("apples"));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.problem_image).getVisibility());

        // the notepad opens with the pen, takes the rubber and closes
        screen.findViewById(R.id.keyboard_notepad).performClick();
        idle();
        // With the notepad open, "fgmOp" holds the notepad fragment, so its view is looked up
        // afresh.
        android.view.View bloc = activity.getFragmentManager().findFragmentByTag("fgmOp").getView();
        assertTrue(bloc.findViewById(R.id.bloc_pen_button).isSelected());
        bloc.findViewById(R.id.bloc_rubber_button).performClick();
        assertTrue(bloc.findViewById(R.id.bloc_rubber_button).isSelected());
        assertFalse(bloc.findViewById(R.id.bloc_pen_button).isSelected());
        // Closing the notepad goes through the app's back call; back below completes it by popping
        // the stack so the problem fragment returns.
        bloc.findViewById(R.id.bloc_close).performClick();
        idle();
        back(activity);
        assertTrue(activity.getFragmentManager().findFragmentByTag("fgmOp") instanceof ProblemFragment);
        // The problem's view is fetched again, since the one taken before the notepad may have
        // been replaced.
        screen = activity.getFragmentManager().findFragmentByTag("fgmOp").getView();

        // Two answer cells, typed as 1 then 2.
        type(screen, "12");
        CorrectDialogFragment correct = (CorrectDialogFragment) dialog(activity);
        correct.dismiss();
        // Leaves the problem for the page list, whose rows are fetched again below.
        activity.getFragmentManager().popBackStackImmediate();
        idle();

        rows = (ListView) activity.findViewById(R.id.level_listview);
        TextView solution = (TextView) rows.getChildAt(1).findViewById(R.id.problem_solution);
        assertEquals("12 apples", solution.getText().toString());
        // Once the answer is right, the solution text takes the green_text colour.
        assertEquals(activity.getResources().getColor(R.color.green_text), solution.getCurrentTextColor());
    }
}
