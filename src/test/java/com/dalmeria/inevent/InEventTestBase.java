package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.APISynchronizer;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each test class against a fresh API server from stubs/apiserver, reached through the
 * inevent.api setting, and clears the app's static state between tests (Robolectric keeps one
 * class loader, so statics would leak from one test into the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InEventTestBase {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        System.setProperty("inevent.api", server.baseUrl());
        clearStatics(NetworkHelper.class);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * From an @After: lets the app's requests under way end within this test, then signs out as the app's sign-out
     * does, so that neither this test's stored user nor its rows reach the tests after it.
     */
    protected static void endSignedOut() throws Exception {
        Dispatcher calls = ((OkHttpClient) NetworkHelper.getRetrofit().callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        Thread.sleep(300);
        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        idle();
    }

    @After
    public void clearAppState() throws Exception {
        // A reply or save still under way would reach the next test (its statics, database helper or bus).
        finishBackgroundWork();
        // The settings that tests change: the server's address and the stand-ins' sign-in tokens.
        System.setProperty("inevent.api", server.baseUrl());
        System.clearProperty("inevent.facebook.token");
        System.clearProperty("inevent.linkedin.token");
        idle();
        if (DatabaseHelper.cs != null) {
            OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
        }
        DaoManager.clearCache();
        clearStatics(OpenHelperManager.class, DatabaseHelper.class, UpdateManager.class, GlobalContents.class,
                Tracking.class, ConfigureGcm.class, NetworkHelper.class, APISynchronizer.class, EventBus.class,
                EventActivityHelper.class, BTCheckInHelper.class, ToastHelper.class,
                // The feed's paging lock, held by a load that an earlier test left under way.
                Class.forName("com.dalmeria.inevent.fragment.FeedFragment$Listeners$FeedEndlessScroll"),
                // A snackbar still shown from an earlier test would hold back the next one for good.
                Class.forName("android.support.design.widget.SnackbarManager"));
        GlobalContents.chatWithPersonID = -1;
    }

    /** Sets every static, non-final reference field of the classes to null and their flags to false. */
    private static void clearStatics(Class<?>... classes) {
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().equals("logger")) continue;
                    f.setAccessible(true);
                    if (!f.getType().isPrimitive()) f.set(null, null);
                    else if (f.getType() == boolean.class) f.setBoolean(null, false);
                    else if (f.getType() == int.class) f.setInt(null, 0);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the API server again from its seed, on the same port (the app's network client already knows it),
     * for tests that change data that later tests of the class read.
     */
    protected static void restartServer() throws IOException {
        int port = server.port();
        server.stop();
        server = ApiServer.start(port);
    }

    /**
     * Waits (up to 10 s) until the AsyncTask and EventBus background threads and the Retrofit calls are idle, so that no reply
     * or save of a test that leaves work running reaches the next test (its statics, database helper, bus or signed-in user:
     * a late reply of the authenticated person stores that test's user again).
     */
    protected static void finishBackgroundWork() throws Exception {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Field field = EventBusBuilder.class.getDeclaredField("DEFAULT_EXECUTOR_SERVICE");
        field.setAccessible(true);
        final ThreadPoolExecutor bus = (ThreadPoolExecutor) field.get(null);
        final okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) NetworkHelper.getRetrofit().callFactory()).dispatcher();
        try {
            waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && bus.getActiveCount() == 0
                    && calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        } catch (AssertionError stillBusy) {
            // Work that never ends is left as it is.
        }
    }

    /** Runs what the main thread has queued. */
    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTask, Retrofit, EventBus ASYNC) finish, idling the main thread, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Every visible text on the screen, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView view : visibleTextViews(activity)) {
            out.add(view.getText().toString());
        }
        return out;
    }

    /** Every visible view with a text on the screen, in layout order. */
    protected static List<TextView> visibleTextViews(Activity activity) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The text of the app's last toast (ToastHelper shows its own view), or null before any. */
    protected static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /** Skips the tutorial, opens the main screen it starts and lets the events tab start its first load (after 250 ms). */
    protected static MainActivity openMain() {
        Robolectric.buildActivity(TutorialActivity.class).setup().get().findViewById(R.id.buttonTutorialSkip).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return main;
    }

    /** Waits for the events tab and the company tool, taps the event and opens what it starts. */
    protected static EventActivity openFromList(String name) throws Exception {
        final MainActivity main = openMain();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2 && GlobalContents.getCompanyTool(main).isFeed();
            }
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textEventName)).getText().toString())) {
                row.performClick();
            }
        }
        assertTrue(main.isFinishing());
        Intent next = nextStarted();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, ContentHelper.getContentHelper(main).getCurrentEvent(main).getName());
        return Robolectric.buildActivity(EventActivity.class, next).setup().get();
    }

    /**
     * Signs the account in as the sign-in screen does, then opens the event from the events list and waits, as a person
     * would, for the user's role in it: the event screen asks for it as it opens, and each tab reads the user as it opens.
     */
    protected static EventActivity openEventAs(String username, String password, String name) throws Exception {
        Person signedIn = storeSignedInUser(username, password);
        EventActivity home = openFromList(name);
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() != signedIn);
        return home;
    }

    /** Points the app at a local port where nothing listens, until the end of the test. */
    protected static void pointAtNoServer() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        System.setProperty("inevent.api", "http://127.0.0.1:" + socket.getLocalPort() + "/api/");
    }

    /** The first row of the server's table whose field has that value, or null. */
    protected static JsonObject serverRow(String table, String field, String value) {
        for (JsonElement row : server.rows(table)) {
            JsonObject object = row.getAsJsonObject();
            if (object.get(field).getAsString().equals(value)) return object;
        }
        return null;
    }

    /** The server's reply to a request that a test sends through the app's DefAPI. */
    protected static class ServerReply {
        int status;
        JSONObject body;

        /** The first "data" row of the reply, which must be a 200. */
        JSONObject firstRow() throws JSONException {
            assertEquals(200, status);
            return body.getJSONArray("data").getJSONObject(0);
        }
    }

    /** Sends the request with a delegate that has no context, so DefAPI neither queues it nor signs out on a 401. */
    protected static ServerReply send(Consumer<DefAPI> request) throws Exception {
        final ServerReply reply = new ServerReply();
        request.accept(new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                reply.body = result;
                reply.status = response.getStatusLine().getStatusCode();
            }

            @Override
            public Context getContext() {
                return null;
            }
        }));
        waitFor(() -> reply.status != 0);
        return reply;
    }

    /** Signs the account in on the server through Person.signIn; the person of the reply, not stored. */
    protected static Person signInOnServer(String username, String password) throws Exception {
        return new Person(send(api -> Person.signIn(username, password, api)).firstRow());
    }

    /** Signs in through Person.signIn and stores the user as the sign-in screen does. */
    protected static Person storeSignedInUser(String username, String password) throws Exception {
        Person user = signInOnServer(username, password);
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }
}
