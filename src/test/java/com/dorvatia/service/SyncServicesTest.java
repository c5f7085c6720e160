package com.dorvatia.service;

import android.content.Intent;

import com.dorvatia.AppTestSupport;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    DataBaseHelper helper;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        helper = RubioApplication.createDatabaseHelper();
    }

    @Test
    public void aLocalProfileIsUploadedUnderTheServersIdWithItsResult() throws Exception {
        AppTestSupport.logIn();
        AppTestSupport.downloadNotebooks();
        Profile profile = localProfile();
        PageContent content = helper.getPageContentDao().queryForEq("type", PageContentType.operation).get(0);
        ProfileResult result = solved(profile, content.getOperation());

        start(new Intent().putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE)
                .putExtra(ProfileIntentService.PROFILE_ID, profile.getId()));
        Profile synced = helper.getProfileDao().queryForEq("name", "Ana").get(0);
        assertTrue(synced.getId() > 0);
        assertTrue(synced.isSync());
        assertNull(helper.getProfileResultDao().queryForId(result.getId()));
        final String moved = synced.getId() + "-" + content.getOperation().getId();
        AppTestSupport.await(() -> helper.getProfileResultDao().queryForId(moved).isSync());

        ProfileResult second = solved(synced, helper.getPageContentDao().queryForEq("type", PageContentType.operation).get(1).getOperation());
        start(new Intent().putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE_RESULT)
                .putExtra(ProfileIntentService.PROFILE_ID, synced.getId())
                .putExtra(ProfileIntentService.RESULT_ID, second.getId()));
        AppTestSupport.await(() -> helper.getProfileResultDao().queryForId(second.getId()).isSync());

        // The server now answers both results and the stats computed from them.
        helper.getProfileResultDao().delete(helper.getProfileResultDao().queryForAll());
        AppTestSupport.runService(NotebookIntentService.class, new Intent()
                .putExtra(NotebookIntentService.NOTEBOOK_OPTION, NotebookIntentService.DOWNLOAD_NOTEBOOK_RESULTS)
                .putExtra(NotebookIntentService.PROFILE_ID, synced.getId()));
        assertEquals(2, helper.getProfileResultDao().queryForEq("profile_id", synced.getId()).size());
        List<Stat> stats = helper.getStatDao().queryForEq("profile_id", synced.getId());
        assertFalse(stats.isEmpty());
    }

    private Profile localProfile() throws Exception {
        Profile profile = new Profile();
        profile.setId(-1L);
        profile.setName("Ana");
        profile.setAge(7);
        profile.setJson("{}");
        helper.getProfileDao().create(profile);
        return profile;
    }

    private ProfileResult solved(Profile profile, Operation operation) throws Exception {
        ProfileResult result = new ProfileResult();
        result.setId(profile.getId() + "-" + operation.getId());
        result.setProfile(profile);
        result.setContent(operation);
        result.setResult("7");
        result.setState(1);
        helper.getProfileResultDao().createOrUpdate(result);
        return result;
    }

    private void start(Intent intent) throws Exception {
        AppTestSupport.runService(ProfileIntentService.class, intent);
    }
}
