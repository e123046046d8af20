/*
 * Keeps one ORMLite row per person for a chat list, linking the person, the last chat message and
 * the event. The last chat's date is copied into the row's own column, and saveToBD upserts the
 * row through the person-chat DAO.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonChat {

    public static final String PERSON_ID_FIELD_NAME = "person_id";
    public static final String CHAT_ID_FIELD_NAME = "chat_id";
    public static final String EVENT_ID_FIELD_NAME = "event_id";

    /**
     * Not generated: the constructor sets it to the person's ID, so saving a second entry for the
     * same person replaces the first.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * foreignAutoRefresh makes ORMLite load the full Person and Chat when a row is queried; event
     * lacks it, so a loaded row's event holds only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Chat lastChat;

    @DatabaseField(foreign = true)
    private Event event;

    @DatabaseField
    private long date;

    public PersonChat(){}

    /**
     * person must be non-null, since its ID is read first; a null lastChat is allowed and gives a
     * date of 0.
     */
    public PersonChat(Person person, Chat lastChat, Event event) {

        this.id = person.getPersonID();
        this.person = person;
        this.lastChat = lastChat;
        this.event = event;

        if (this.lastChat != null)

            this.date = this.lastChat.getDate();

        else

            this.date = 0L;

    }

    public void saveToBD(Activity activity){

        DatabaseHelper databaseHelper = ContentHelper.getDbHelper(activity);

        try {
            databaseHelper.getPersonChatDao().createOrUpdate(this);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Chat getLastChat() {
        return lastChat;
    }

    public void setLastChat(Chat lastChat) {
        this.lastChat = lastChat;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
