package com.sromku.simple.fb.entities;

/**
 * Stand-in for Simple Facebook's Profile: the Facebook user's id.
 */
public class Profile {

    private final String mId;

    public Profile(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
