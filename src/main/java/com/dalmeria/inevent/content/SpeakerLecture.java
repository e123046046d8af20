/*
 * Stores one link row between a speaker and a lecture. Speaker.bindLecture creates it only when no
 * row already joins the same speaker_id and lecture_id, because this class performs no such check.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Join row between a Speaker and a Lecture (columns speaker_id and lecture_id).
 */
public class SpeakerLecture {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Speaker speaker;

    @DatabaseField(foreign = true)
    private Lecture lecture;

    public SpeakerLecture() {}

    public SpeakerLecture(Speaker speaker, Lecture lecture) {
        this.speaker = speaker;
        this.lecture = lecture;
    }

    /**
     * A failure is only printed; the caller gets no sign that the link is missing.
     */
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getSpeakerLectureDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
