package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Join row between a Person and a Meeting (columns person_id and meeting_id).
 */
public class PersonMeeting {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(foreign = true)
    private Person person;

    @DatabaseField(foreign = true)
    private Meeting meeting;

    public PersonMeeting() {}
}
