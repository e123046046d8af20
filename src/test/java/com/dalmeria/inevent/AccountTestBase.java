package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

/** Shared steps of the account tests. */
public abstract class AccountTestBase extends InEventTestBase {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The text of the app's last toast (ToastHelper shows its own view). */
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /** Waits until the app starts that screen, skipping others it starts on the way. */
    static Intent waitForStart(final Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = nextStarted();
            return started[0] != null && started[0].getComponent().getClassName().equals(screen.getName());
        });
        return started[0];
    }

    /** The shown view under root whose text is exactly that, or null. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void markTutorialSeen() {
        app().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("tutorialSeen", true).commit();
    }

    /** Sends one request through the app's code; the reply's status and its first person (or null). */
    static Object[] request(Consumer<DefAPI> call) throws Exception {
        final Object[] reply = new Object[2];
        call.accept(new DefAPI(new Delegate() {
            @Override
            public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
                try {
                    reply[1] = response.getStatusLine().getStatusCode() == 200
                            ? new Person(result.getJSONArray("data").getJSONObject(0)) : null;
                } catch (Exception e) {
                    reply[1] = null;
                }
                reply[0] = response.getStatusLine().getStatusCode();
            }

            @Override
            public Context getContext() {
                return null;
            }
        }));
        waitFor(() -> reply[0] != null);
        return reply;
    }

    static Object[] signInRequest(String username, String password) throws Exception {
        return request(api -> Person.signIn(username, password, api));
    }

    /** Signs in through Person.signIn and stores the user as the sign-in screen does. */
    static Person storeSignedInUser(String username, String password) throws Exception {
        Person user = (Person) signInRequest(username, password)[1];
        ContentHelper.getContentHelper(app()).insertAuthenticatedUser(user, app());
        return user;
    }
}
