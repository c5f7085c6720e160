package com.dorvatia;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorvatia.entity.dto.LoggedData;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.entity.dto.UserRequest;
import com.dorvatia.entity.dto.UserResponse;
import com.dorvatia.service.NotebookCreation;
import com.dorvatia.service.NotebookIntentService;
import com.dorvatia.service.RestService;
import com.dorvatia.service.ServiceResultReceiver;
import com.dorvatia.utils.RubioUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: the backend replacement started once in-process (and rubio.server
 * pointed at it), the services the app starts run, and the main looper driven until a condition holds.
 */
public final class AppTestSupport {

    private static BackendServer server;
    private static final AtomicInteger accounts = new AtomicInteger();

    /**
     * Starts the backend replacement once. Each test is a fresh install: ORMLite's shared helper,
     * static, is let go so that the activities open this test's database.
     */
    public static synchronized String backend() throws Exception {
        OpenHelperManager.setHelper(null);
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("rubio.server", server.getUrl());
        }
        return server.getUrl();
    }

    /** Runs every service the app has started so far (and those they start), each on this thread. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper (where Retrofit callbacks and service results land) until done() holds. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits for a Retrofit callback's answer. */
    public static <T> T answer(final AtomicReference<T> holder) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return holder.get() != null;
            }
        });
        return holder.get();
    }

    public static <T> Callback<T> into(final AtomicReference<T> holder) {
        return new Callback<T>() {
            public void success(T t, retrofit.client.Response response) {
                holder.set(t);
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        };
    }

    /** Creates a new account on the backend and returns its mail (password "secret1"). */
    public static String newAccount() throws Exception {
        UserRequest user = new UserRequest();
        user.setMail("parent" + accounts.incrementAndGet() + "@example.com");
        user.setUsername("Parent");
        user.setPassword("secret1");
        AtomicReference<UserResponse> created = new AtomicReference<>();
        RestService.addUser(user, into(created));
        answer(created);
        return user.getMail();
    }

    /** Creates an account and keeps its session, as LoginActivity does after restLogin. */
    public static LoggedData logIn() throws Exception {
        String mail = newAccount();
        AtomicReference<Response> login = new AtomicReference<>();
        RestService.login("token", mail, "secret1", into(login));
        LoggedData data = new LoggedData();
        data.setIdUser(Long.valueOf(answer(login).getMeta().getUserId()));
        data.setAccessKey(login.get().getMeta().getAccessKey());
        RubioUtils.login(data);
        return data;
    }

    /** Starts one of the app's sync services with a receiver, as the app does, and returns the first status it sends. */
    public static int runService(Class<?> service, Intent intent) throws Exception {
        final AtomicInteger status = new AtomicInteger();
        ServiceResultReceiver receiver = new ServiceResultReceiver(new android.os.Handler(Looper.getMainLooper()));
        receiver.setReceiver(new ServiceResultReceiver.Receiver() {
            public void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                status.compareAndSet(0, resultCode);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        app.startService(intent.setClass(app, service).setAction(Intent.ACTION_SYNC).putExtra("receiver", receiver));
        runStartedServices();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return status.get() != 0;
            }
        });
        return status.get();
    }

    /** Runs NotebookIntentService option 1 (my collections) and returns its status. */
    public static int syncCollections() throws Exception {
        return runService(NotebookIntentService.class, new Intent()
                .putExtra(NotebookIntentService.NOTEBOOK_OPTION, NotebookIntentService.GET_MY_COLLECTIONS));
    }

    /** Syncs the collections and lets NotebookCreation download and store the queued notebooks. */
    public static void downloadNotebooks() throws Exception {
        if (syncCollections() != 3) {
            return;
        }
        final AtomicInteger finished = new AtomicInteger();
        NotebookCreation creation = new NotebookCreation(NotebookIntentService.notebooksToDownload);
        creation.setFinishHandler(new com.dorvatia.events.FinishProcessHandler() {
            public void onFinishProcess() {
                finished.incrementAndGet();
            }
        });
        creation.execute();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return finished.get() > 0;
            }
        });
    }

    /** Stores a local profile (negative id) and makes it the current one, as ProfileCreatorActivity does logged out. */
    public static com.dorvatia.entity.Profile newCurrentProfile(String name) throws Exception {
        com.dorvatia.entity.Profile profile = new com.dorvatia.entity.Profile();
        profile.setId(-1L - accounts.incrementAndGet());
        profile.setName(name);
        profile.setAge(7);
        profile.setSync(false);
        com.dorvatia.database.DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        helper.getProfileDao().createOrUpdate(profile);
        helper.close();
        RubioUtils.saveCurrentProfile(profile);
        return profile;
    }

    /** The device the app meets: the app installed with a signing certificate, and Wi-Fi connected. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("0123456789abcdef")};
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }
}
