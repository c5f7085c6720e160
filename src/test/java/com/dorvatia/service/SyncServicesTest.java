/*
 * Runs the profile and notebook intent services against the test backend and checks the resulting
 * database rows through a DataBaseHelper made in setUp. The tests cover several cases: a local
 * profile uploaded under a server-assigned id with its results moved and uploaded, results and
 * stats downloaded back, one picture per profile, a sync with no profile id, NotebookCreation
 * finishing on empty or failing input, and a draw name read from JSON. The helpers localProfile
 * and solved build rows whose result ids take the form "profileId-operationId". The start helper
 * runs ProfileIntentService synchronously through AppTestSupport.
 */
package com.dorvatia.service;

import android.content.Intent;

import com.dorvatia.AppTestSupport;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.dto.ProfileResultResponse;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    /**
     * Rebuilt in setUp after backend() for each test, so every test reads the same database the
     * services write.
     */
    DataBaseHelper helper;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        helper = RubioApplication.createDatabaseHelper();
    }

    @Test
    public void aLocalProfileIsUploadedUnderTheServersIdWithItsResult() throws Exception {
        // logIn has to come before downloadNotebooks, and solved needs the operation page contents
        // those notebooks bring.
        AppTestSupport.logIn();
        AppTestSupport.downloadNotebooks();
        Profile profile = localProfile();
        PageContent content = helper.getPageContentDao().queryForEq("type", PageContentType.operation).get(0);
        ProfileResult result = solved(profile, content.getOperation());

        start(new Intent().putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE)
                .putExtra(ProfileIntentService.PROFILE_ID, profile.getId()));
        // The profile is looked up by name because the sync replaces its local id -1. The first
        // match has to carry a positive server id.
        Profile synced = helper.getProfileDao().queryForEq("name", "Ana").get(0);
        assertTrue(synced.getId() > 0);
        assertTrue(synced.isSync());
        // The result stored under the old id has to be gone, because it moves to the new one. For
        // example, with operation id 5 it goes from "-1-5" to "<serverId>-5".
        assertNull(helper.getProfileResultDao().queryForId(result.getId()));
        // The service reports once the moved result is uploaded, not before.
        assertTrue(helper.getProfileResultDao().queryForId(synced.getId() + "-" + content.getOperation().getId()).isSync());

        // The second result uses the next operation content (index 1), so its id cannot collide
        // with the first result's id.
        ProfileResult second = solved(synced, helper.getPageContentDao().queryForEq("type", PageContentType.operation).get(1).getOperation());
        start(new Intent().putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE_RESULT)
                .putExtra(ProfileIntentService.PROFILE_ID, synced.getId())
                .putExtra(ProfileIntentService.RESULT_ID, second.getId()));
        // This upload completes later, so the test polls until the row is marked synced.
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

    @Test
    public void eachProfileUploadsItsOwnPicture() throws Exception {
        AppTestSupport.logIn();
        RubioUtils.createRubioDirectory(); // as Home does at start
        // The ids -2 and -3 are negative and distinct, so the two profiles collide neither with
        // each other nor with positive server ids.
        for (int i = 0; i < 2; i++) {
            Profile profile = new Profile();
            profile.setId(-2L - i);
            profile.setName("P" + i);
            // The last byte is the loop index i. It sits at index 8, which the check below reads
            // back to tell which profile uploaded the picture.
            profile.setImageBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, (byte) i});
            helper.getProfileDao().create(profile);
        }
        start(new Intent().putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILES));
        // Waits until both profiles are marked synced before listing them on the server.
        AppTestSupport.await(() -> helper.getProfileDao().queryForEq("sync", true).size() == 2);
        for (Profile profile : RestService.listProfiles().getData()) {
            // Each listed profile's image is fetched from MEDIA_URL followed by its image path.
            byte[] picture = new OkHttpClient().newCall(new Request.Builder().url(RubioConstants.MEDIA_URL + profile.getImage()).build())
                    .execute().body().bytes();
            // Profile "P1" has to get back a picture whose ninth byte is 1. Swapped or shared
            // pictures make this fail.
            assertEquals(profile.getName(), "P" + picture[8]);
        }
    }

    @Test
    public void aSyncOfNoStoredProfileReports() throws Exception {
        AppTestSupport.logIn();
        // The intent carries no PROFILE_ID, so no stored profile matches it. The test expects
        // runService to return 1 all the same.
        assertEquals(1, AppTestSupport.runService(ProfileIntentService.class,
                new Intent().putExtra(ProfileIntentService.PROFILE_OPTION, ProfileIntentService.SYNC_PROFILE)));
    }

    @Test
    public void notebookCreationFinishesWithNoNotebooksAndWhenADownloadFails() throws Exception {
        // With an empty list, creation still has to call its finish handler, or the await in
        // create never succeeds.
        create(new ArrayList<Notebook>());
        Notebook unknown = new Notebook();
        // A notebook with an id the backend is not expected to serve, so its download fails.
        // Creation must still finish and leave it not downloaded.
        unknown.setId(999L);
        unknown.setName("{}");
        create(Collections.singletonList(unknown));
        assertFalse(unknown.isDownloaded());
    }

    /**
     * Runs a NotebookCreation and blocks in await until its finish handler sets the flag.
     */
    private void create(List<Notebook> notebooks) throws Exception {
        AtomicBoolean finished = new AtomicBoolean();
        NotebookCreation creation = new NotebookCreation(notebooks);
        creation.setFinishHandler(() -> finished.set(true));
        creation.execute();
        AppTestSupport.await(finished::get);
    }

    @Test
    public void aDrawNamedByAStringIsReadAlsoInAProfileResult() throws Exception {
        // The name value is itself a JSON string holding translations, not a nested object. The
        // replace call turns every single quote into a double quote, including the escaped ones
        // inside that string.
        String json = "{'id':5,'type':'draw','secret':0,'content':{'name':'{\\'es\\':\\'Sol\\',\\'en\\':\\'Sol\\',\\'ca\\':\\'Sol\\'}'}}"
                .replace('\'', '"');
        assertEquals("Sol", Jackson.DEFAULT_READER.forType(PageContent.class).<PageContent>readValue(json).getDraw().getName());
        // The same JSON read as a ProfileResultResponse has to yield the same draw name through
        // its content.
        ProfileResultResponse response = Jackson.DEFAULT_READER.forType(ProfileResultResponse.class).readValue(json);
        assertEquals("Sol", response.getContent().getDraw().getName());
    }

    /**
     * Stores a profile with id -1 as one made on the device and not yet uploaded. The upload test
     * expects that id to be replaced by a positive one.
     */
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
        // The id follows the "profileId-operationId" form, for example "-1-" followed by the
        // operation id. The upload test looks results up by exactly this form.
        result.setId(profile.getId() + "-" + operation.getId());
        result.setProfile(profile);
        result.setContent(operation);
        result.setResult("7");
        result.setState(1);
        // createOrUpdate lets a result be solved again for the same profile and operation by
        // overwriting the row.
        helper.getProfileResultDao().createOrUpdate(result);
        return result;
    }

    private void start(Intent intent) throws Exception {
        // Runs the service to completion and ignores the value runService returns.
        AppTestSupport.runService(ProfileIntentService.class, intent);
    }
}
