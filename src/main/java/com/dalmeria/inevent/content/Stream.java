/*
 * Maps one activity to its stream string. activityID is the table key, not a generated ID, so an
 * activity has at most one Stream row.
 */
package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Stream address of one activity, keyed by activityID.
 */
public class Stream {

    @DatabaseField(id = true)
    private int activityID;

    @DatabaseField
    private String stream;

    public Stream() {}

    public Stream(int activityID, String stream) {
        this.activityID = activityID;
        this.stream = stream;
    }

    public String getStream() {
        return stream;
    }
}
