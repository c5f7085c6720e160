package com.dorvatia.database;

import com.dorvatia.RubioApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void createsEveryTable() throws Exception {
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        assertEquals(0, helper.getCollectionDao().countOf());
        assertEquals(0, helper.getNotebookDao().countOf());
        assertEquals(0, helper.getPageDao().countOf());
        assertEquals(0, helper.getPageContentDao().countOf());
        assertEquals(0, helper.getOperationDao().countOf());
        assertEquals(0, helper.getProblemDao().countOf());
        assertEquals(0, helper.getDrawDao().countOf());
        assertEquals(0, helper.getDrawWidgetsDao().countOf());
        assertEquals(0, helper.getUserDao().countOf());
        assertEquals(0, helper.getProfileDao().countOf());
        assertEquals(0, helper.getProfileResultDao().countOf());
        assertEquals(0, helper.getStatDao().countOf());
        helper.close();
    }
}
