/*
 * Shared base for the content models. It gives them one private SharedPreferences file named after
 * this package, and JSON readers that turn any missing or unreadable value into an empty string.
 * It also offers a reflective reader for a subclass's own fields and accent-insensitive
 * lowercasing for text search.
 */
package com.dalmeria.inevent.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public abstract class AbstractModel {
	
	/**
	 * Set by prepareInsert on its first call with a non-null activity and reused afterwards; null
	 * until then.
	 */
	protected Activity activity = null;
	
	protected static SharedPreferences prepareGenericLoad(Activity activity) throws NullPointerException {
		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the string stored under a key built from the class name and id, or null when nothing
	 * is stored; for Badge id 5 the key is ".com.dalmeria.inevent.content.Badge.5".
	 */
	protected static String prepareLoad(int id, Activity activity, Class<?> genericType) throws NullPointerException {
		return activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Context.MODE_PRIVATE).getString("."+genericType.getName()+"."+id, null);
	}
	
	/**
	 * Once an activity is cached, later arguments are ignored; a NullPointerException is thrown
	 * only when there is neither a cached nor a passed activity.
	 */
	protected Editor prepareInsert(Activity activity) throws NullPointerException {
		if(this.activity == null) {
			if(activity == null) throw new NullPointerException();
			this.activity = activity;
		}
		return this.activity.getSharedPreferences(AbstractModel.class.getPackage().getName(), Context.MODE_PRIVATE).edit();
	}
	
	protected String getWithEH(JSONObject json, String key) {
		String parsed = "";
		try {
			// A missing key makes get throw JSONException, which leaves the empty default; a JSON
			// null reads back as the text "null".
			parsed = json.get(key).toString();
		} catch (JSONException e) {}
		return parsed;
	}
	
	protected static String getWithEH(JsonObject json, String key) {
		String parsed = "";
		try {
			parsed = json.get(key).getAsString();
		} catch (Exception e) {}
		return parsed;
	}
	
	/*
	 * Reads a declared field of this instance by reflection.
	 */
	protected Object getValueOfField(String field) throws NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		Class<?> clazz = this.getClass();
		// getDeclaredField searches only the runtime subclass, so a field inherited from a parent
		// class raises NoSuchFieldException.
		Field f = clazz.getDeclaredField(field);
		f.setAccessible(true);
		Object obj = f.get(this);
		f.setAccessible(false);
		return obj;
	}
	
	// Strips diacritics and lowercases the text.
	protected String normalize(String toRemove) {
		return Normalizer.normalize(toRemove, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
	}
}
