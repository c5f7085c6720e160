package com.dorvatia.service;

import com.dorvatia.AppTestSupport;
import com.dorvatia.entity.dto.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static com.dorvatia.AppTestSupport.answer;
import static com.dorvatia.AppTestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
    }

    @Test
    public void loginAnswersTheUserAndAnAccessKeyAndRefusesAWrongPassword() throws Exception {
        String mail = AppTestSupport.newAccount();

        AtomicReference<Response> ok = new AtomicReference<>();
        RestService.login("token", mail, "secret1", into(ok));
        assertEquals(0, answer(ok).getMeta().getError());
        assertTrue(Long.valueOf(ok.get().getMeta().getUserId()) > 0);
        assertNotNull(ok.get().getMeta().getAccessKey());

        AtomicReference<Response> wrong = new AtomicReference<>();
        RestService.login("token", mail, "another", into(wrong));
        assertNotEquals(0, answer(wrong).getMeta().getError());
        assertNotNull(wrong.get().getMeta().getMessage());
    }
}
