package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links a Person to a Tag (columns person_id, tag_id); written by Person.bindTag.
 */
public class PersonTag {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true)
	private Person person;

	@DatabaseField(foreign = true)
	private Tag tag;

	public PersonTag() {}

	public PersonTag(Person person, Tag tag) {
		this.person = person;
		this.tag = tag;
	}
}
