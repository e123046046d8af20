package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links a Person to an Event (columns person_id, event_id); written by Person.bindEvent.
 */
public class PersonEvent {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true)
	private Person person;

	@DatabaseField(foreign = true)
	private Event event;

	public PersonEvent() {}

	public PersonEvent(Person person, Event event) {
		this.person = person;
		this.event = event;
	}
}
