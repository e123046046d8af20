/*
 * Stores one link row between a speaker and an event. Speaker.bindEvent builds it and saves it
 * only after finding no row with the same speaker_id and event_id, because this class itself
 * checks nothing.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Join row between a Speaker and an Event (columns speaker_id and event_id).
 */
public class SpeakerEvent {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Speaker speaker;

    @DatabaseField(foreign = true)
    private Event event;

    public SpeakerEvent() {}

    public SpeakerEvent(Speaker speaker, Event event) {
        this.speaker = speaker;
        this.event = event;
    }

    /**
     * SQL errors are printed and swallowed, so the caller cannot tell whether the row was written.
     */
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getSpeakerEventDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
