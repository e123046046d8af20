package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

/**
 * Stand-in for Simple Facebook 2.x (com.sromku.simple.fb) over the Facebook SDK 3: there is no
 * Facebook app or server here, so a login answers at once with the access token that the system
 * property inevent.facebook.token gives (and fails when it is not set), and the profile carries
 * the id that inevent.facebook.id gives.
 */
public class SimpleFacebook {

    private static final String TOKEN_PROPERTY = "inevent.facebook.token";
    private static final String ID_PROPERTY = "inevent.facebook.id";

    private static SimpleFacebook mInstance = null;

    private Session mSession = null;

    private SimpleFacebook() {
    }

    /**
     * The stand-in login needs no app id or permissions, so the configuration is not kept.
     */
    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
    }

    /**
     * The instance made by getInstance(Activity), or null before that.
     */
    public static SimpleFacebook getInstance() {
        return mInstance;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new SimpleFacebook();
        }
        return mInstance;
    }

    public void login(OnLoginListener onLoginListener) {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.length() == 0) {
            mSession = null;
            onLoginListener.onFail("Facebook login failed");
            return;
        }
        mSession = new Session(token);
        onLoginListener.onLogin();
    }

    public void getProfile(OnProfileListener onProfileListener) {
        String id = System.getProperty(ID_PROPERTY);
        if (mSession == null || mSession.getAccessToken() == null || id == null || id.length() == 0) {
            onProfileListener.onFail("No Facebook profile");
            return;
        }
        onProfileListener.onComplete(new Profile(id));
    }

    /**
     * The session of the last successful login, or null.
     */
    public Session getSession() {
        return mSession;
    }

    /**
     * Logins here never leave the app, so no result is waited for.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
