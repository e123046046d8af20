package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * Join row between a Lecture and a Tag (columns lecture_id and tag_id).
 */
public class LectureTag {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Lecture lecture;

    @DatabaseField(foreign = true)
    private Tag tag;

    public LectureTag() {}

    public LectureTag(Lecture lecture, Tag tag) {
        this.lecture = lecture;
        this.tag = tag;
    }

    /**
     * A new row (id 0) is inserted with a generated id; a row read back from the table is updated.
     */
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getLectureTagDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
