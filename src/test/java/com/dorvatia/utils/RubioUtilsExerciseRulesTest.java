/*
 * Tests how RubioUtils counts right answers into per-page and per-notebook Stat rows, and when it
 * lets a profile see a page's secrets. They run against notebook 11 from downloadNotebooks and a
 * new current profile "Ana".
 */
package com.dorvatia.utils;

import android.util.Pair;

import com.dorvatia.AppTestSupport;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RubioUtilsExerciseRulesTest {

    private Profile profile;
    private DataBaseHelper helper;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.downloadNotebooks();
        profile = AppTestSupport.newCurrentProfile("Ana");
        helper = RubioApplication.createDatabaseHelper();
    }

    @After
    public void tearDown() {
        // Clears the current page the secrets test sets, so it does not leak into other tests,
        // then closes the helper.
        RubioUtils.setCurrentPage(null);
        helper.close();
    }

    private Stat notebookStat() throws Exception {
        return helper.getStatDao().queryBuilder().where().eq("notebook_id", 11L).and().eq("profile_id", profile.getId()).queryForFirst();
    }

    /**
     * createOrUpdate makes a second call for the same content replace the first result's state, as
     * when 110203 turns from incorrect to correct.
     */
    private void solve(long contentId, int state) throws Exception {
        ProfileResult result = new ProfileResult();
        result.setId(profile.getId() + "-" + contentId);
        result.setProfile(profile);
        result.setState(state);
        helper.getProfileResultDao().createOrUpdate(result);
    }

    @Test
    public void countsANewAnswerOnceAndARepeatedOneNotAgain() throws Exception {
        Page first = helper.getPageDao().queryForId(1101L);
        // The last argument 1 adds a right answer; the pair holds the page's Stat and whether the
        // notebook is now complete.
        Pair<Stat, Boolean> added = RubioUtils.addOperationOkToStats(profile, first, 1);
        assertEquals(1, added.first.getOperationsOk());
        assertEquals(5, added.first.getOperationsTotal());
        assertFalse(added.second);
        assertEquals(1, notebookStat().getOperationsOk());
        // Page 1101 has 5 elements of the notebook's 8, which leaves 3 for page 1102.
        assertEquals(8, notebookStat().getOperationsTotal());
        assertEquals(1, notebookStat().getMaxPage());

        // A 0 adds nothing, and the page still has a single Stat row.
        Pair<Stat, Boolean> repeated = RubioUtils.addOperationOkToStats(profile, first, 0);
        assertEquals(1, repeated.first.getOperationsOk());
        assertEquals(1, helper.getStatDao().queryBuilder().where().eq("page_id", 1101L).countOf());

        // Five more right answers on page 1101 stay capped at its 5 elements.
        for (int i = 0; i < 5; i++) {
            RubioUtils.addOperationOkToStats(profile, first, 1);
        }
        Page second = helper.getPageDao().queryForId(1102L);
        RubioUtils.addOperationOkToStats(profile, second, 1);
        RubioUtils.addOperationOkToStats(profile, second, 1);
        // The third right answer on page 1102 reaches 5 + 3 = 8, so the notebook is complete and
        // its max page moves to 2.
        Pair<Stat, Boolean> last = RubioUtils.addOperationOkToStats(profile, second, 1);
        // a page never counts past its elements; the notebook is done with all 8
        assertEquals(3, last.first.getOperationsOk());
        assertTrue(last.second);
        assertEquals(8, notebookStat().getOperationsOk());
        assertEquals(2, notebookStat().getMaxPage());
    }

    @Test
    public void opensSecretsOnlyOnceTheOtherElementsOfThePageAreRight() throws Exception {
        RubioUtils.setCurrentPage(helper.getPageDao().queryForId(1102L));
        // No results recorded yet, so the secrets stay closed.
        assertFalse(RubioUtils.canViewSecrets(profile, helper));

        solve(110201L, ProfileResult.CORRECT);
        solve(110203L, ProfileResult.INCORRECT);
        // One wrong answer keeps them closed.
        assertFalse(RubioUtils.canViewSecrets(profile, helper));

        solve(110203L, ProfileResult.CORRECT);
        assertTrue(RubioUtils.canViewSecrets(profile, helper));

        Profile other = AppTestSupport.newCurrentProfile("Bea");
        // Results belong to one profile, so another profile sees no secrets.
        assertFalse(RubioUtils.canViewSecrets(other, helper));
    }
}
