package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/**
 * Stand-in for Simple Facebook's OnProfileListener: receives the logged-in user's profile.
 */
public abstract class OnProfileListener {

    public void onComplete(Profile response) {
    }

    public void onFail(String reason) {
    }
}
