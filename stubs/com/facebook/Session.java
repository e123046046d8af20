package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Session: the access token of a login, until it is cleared.
 */
public class Session {

    private String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = null;
    }
}
