/*
 * Checks that HomeSync calls its finish handler exactly once when two results arrive out of step.
 * The first result code, sent with an empty download list, leaves a question dialog pending, and
 * the second result comes in meanwhile. The sync finishes only after the dialog is answered. The
 * handler only counts its calls, so an early call or a second call would show up as a count other
 * than 0 and then 1.
 */
package com.dorvatia.service;

import android.os.Bundle;
import android.os.Looper;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.dialogs.QuestionDialogFragment;
import com.dorvatia.entity.Notebook;
import com.dorvatia.events.FinishProcessHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest {

    @Test
    public void finishesOnceWhenTheProfilesAnswerWhileTheNotebooksWait() throws Exception {
        AppTestSupport.backend();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An AtomicInteger gives the anonymous handler a counter it can change while the variable
        // itself stays effectively final.
        final AtomicInteger finished = new AtomicInteger();
        HomeSync sync = new HomeSync(home);
        sync.setFinishHandler(new FinishProcessHandler() {
            @Override
            public void onFinishProcess() {
                finished.incrementAndGet();
            }
        });

        // New notebooks first: off Wi-Fi the user is asked. The profiles answer meanwhile.
        NotebookIntentService.notebooksToDownload = new ArrayList<Notebook>();
        sync.onReceiveResult(3, Bundle.EMPTY);
        sync.onReceiveResult(1, Bundle.EMPTY);
        // Zero here means that neither result alone, nor both results while the question is
        // unanswered, may end the sync.
        assertEquals(0, finished.get());

        // The dialog is added through a fragment transaction, so pending transactions are run
        // before the manager's fragments are searched.
        home.getFragmentManager().executePendingTransactions();
        QuestionDialogFragment question = null;
        // If more than one QuestionDialogFragment is present, the last one wins. If there is none,
        // question stays null and the click below fails the test with a NullPointerException.
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof QuestionDialogFragment) {
                question = (QuestionDialogFragment) f;
            }
        }
        question.getView().findViewById(R.id.info_cancel_button).performClick();
        // Work posted by the cancel click has to run on the main looper before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
    }
}
