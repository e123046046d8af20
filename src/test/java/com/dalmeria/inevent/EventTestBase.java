package com.dalmeria.inevent;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the start, event list, event opening and storage tests. */
public abstract class EventTestBase extends InEventTestBase {

    /** Skips the tutorial, opens the main screen it starts and lets the events tab start its first load (after 250 ms). */
    static MainActivity openMain() {
        Robolectric.buildActivity(TutorialActivity.class).setup().get().findViewById(R.id.buttonTutorialSkip).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return main;
    }

    /** The person.signIn reply of the API server (data[0]), as a seeded account signing in elsewhere. */
    static JSONObject signIn(String username, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "?action=person.signIn").openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        out.close();
        InputStream in = http.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(body).getJSONArray("data").getJSONObject(0);
    }
}
