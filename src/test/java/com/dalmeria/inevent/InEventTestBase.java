package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.APISynchronizer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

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

    @After
    public void clearAppState() throws Exception {
        idle();
        if (DatabaseHelper.cs != null) {
            OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).close();
        }
        DaoManager.clearCache();
        clearStatics(OpenHelperManager.class, DatabaseHelper.class, UpdateManager.class, GlobalContents.class,
                Tracking.class, ConfigureGcm.class, NetworkHelper.class, APISynchronizer.class, EventBus.class);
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
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
