/*
 * Represents an event tag with a name, color and type, parsed from org.json or Gson objects and
 * stored by ORMLite keyed on the server's tag ID. Both JSON constructors map the same keys, with
 * the JSON key tagID going into the id field.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Tag extends AbstractModel{
	
	public static final String ID_FIELD_NAME = "id";
	
	public static enum TYPE {
		activity,
		person,
		both
	}
	
	/**
	 * Primary key taken from tagID, so createOrUpdate in saveToBD overwrites any stored tag with
	 * the same ID.
	 */
	@DatabaseField(id = true)
	private int id;
	
	@DatabaseField
	private int eventID;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String color;
	
	@DatabaseField
	private TYPE type;
	
	public Tag() {}
	
	public Tag(int id, int eventID, String name, String color, TYPE type) {
		this.id = id;
		this.eventID = eventID;
		this.name = name;
		this.color = color;
		this.type = type;
	}
	
	public Tag(JSONObject json) {
		id = Integer.parseInt(getWithEH(json, "tagID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		color = getWithEH(json, "color");
		// Any type string other than the three listed falls back to person, so "speaker" becomes
		// TYPE.person.
		switch (getWithEH(json, "type")) {
		case "person":
			type = TYPE.person;
			break;
		case "activity":
			type = TYPE.activity;
			break;
		case "both":
			type = TYPE.both;
			break;
		default:
			type = TYPE.person;
			break;
		}
	}
	
	public Tag(JsonObject json) {
		id = Integer.parseInt(getWithEH(json, "tagID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		name = getWithEH(json, "name");
		color = getWithEH(json, "color");
		switch (getWithEH(json, "type")) {
		case "person":
			type = TYPE.person;
			break;
		case "activity":
			type = TYPE.activity;
			break;
		case "both":
			type = TYPE.both;
			break;
		default:
			type = TYPE.person;
			break;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	/**
	 * True only for TYPE.activity, so a tag of type both returns false.
	 */
	public boolean isForActivity() {
		return getType() == TYPE.activity;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}
	
	public void saveToBD(Context context) {
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
		try {
			dbHelper.getTagDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is by ID alone and ignores name, color and type. Each call also writes a debug
		// log line with both IDs.
		Log.d("EQUALS", "TAGID1 == '"+getId()+"', TAGID2 == '"+(o instanceof Tag ? ((Tag)o).getId() : o)+"'");
		return o instanceof Tag && ((Tag) o).getId() == getId();
	}
	
	@Override
	public String toString() {
		return "NAME = " + name + ", TYPE = " + type;
	}
}
