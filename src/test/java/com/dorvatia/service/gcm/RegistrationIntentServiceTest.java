/*
 * Starts RegistrationIntentService through the application context and runs the started services.
 * It then checks that the "sharedPrefRubio" preferences hold a value under
 * RegistrationIntentService.TOKEN.
 */
package com.dorvatia.service.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvatia.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void storesTheToken() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(Intent.ACTION_SYNC, null, app, RegistrationIntentService.class));
        // Under Robolectric, startService only records the intent, and this call is what runs the
        // service.
        AppTestSupport.runStartedServices();
        SharedPreferences pref = app.getSharedPreferences("sharedPrefRubio", Context.MODE_PRIVATE);
        assertNotNull(pref.getString(RegistrationIntentService.TOKEN, null));
    }
}
