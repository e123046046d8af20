/*
 * Keeps session state in one private SharedPreferences file named after this class's package,
 * under keys built from class names: the signed-in Person and the current Event as JSON text,
 * per-event password flags and try counts, and an indexed queue of strings for synchronization.
 * Person and Event are written with toString and read back through their JSONObject constructors,
 * so both must round-trip. The queue uses keys ".net.APISynchronizer.<n>" for n from 0 to length
 * minus 1, with the length stored as a decimal string. Every write is committed synchronously.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentHelper {
	
	private DatabaseHelper dbHelper;
	
	private ContentHelper(Context c) {
		// OpenHelperManager builds DatabaseHelper through its Context constructor and hands the
		// same helper to every caller, counting each request.
		this.dbHelper = OpenHelperManager.getHelper(c, DatabaseHelper.class);
	}
	
	/**
	 * Each call builds a new instance and so asks OpenHelperManager for the helper again.
	 */
	public static ContentHelper getContentHelper(Context c){
		return new ContentHelper(c);
	}
	
	/**
	 * Builds a throwaway ContentHelper only to return the helper it obtained.
	 */
	public static DatabaseHelper getDbHelper(Context c){
		return new ContentHelper(c).dbHelper;
	}
	
	//Authenticated User
	
	public void insertAuthenticatedUser(Person p, Context c){
		// The preference and GlobalContents are set before p.saveToBD runs, so an exception there
		// leaves both already pointing at p.
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove("." + Person.class.getName() + ".current").commit();
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().putString("." + Person.class.getName() + ".current", p.toString()).commit();
		GlobalContents.authenticatedUser = p;
		
		p.saveToBD(c);
	}
	
	public Person getAuthenticatedUser(Context c){
		// Returns null both when no user is stored and when the stored text fails to parse; the
		// parse error is only printed, and GlobalContents is not touched.
		String toBeAPerson = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString("." + Person.class.getName() + ".current", null);
		Person p = null;
		if(toBeAPerson != null){
			try {
				p = new Person(new JSONObject(toBeAPerson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return p;
	}
	
	public void destroyAuthenticatedUser(Context c){
		// Only the preference goes; GlobalContents.authenticatedUser keeps its value, unlike
		// destroyCurrentEvent, which also clears its global.
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove("." + Person.class.getName() + ".current").commit();
		
	}
	
	//Password

	public void setHasGivenCorrectPassword(Context c, Event e){
		// For event ID 12 the key is "." + the Event class name + ".12.password"; nothing in this
		// class sets it back to false.
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit()
			.putBoolean("." + Event.class.getName() + "." + (e.getEventID()) + ".password", true).commit();
	}

	public void setTriesForPassword(Context c, Event e, int tries){
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit()
			.putInt("." + Event.class.getName() + "." + (e.getEventID()) + ".tries", tries).commit();
	}
	
	public int getTriesForPassword(Context c, Event e){
		// An event with no stored count reports 0 tries.
		return c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE)
				.getInt("." + Event.class.getName() + "." + (e.getEventID()) + ".tries", 0);
	}

	public boolean hasGivenCorrectPassword(Context c, Event e){
		return c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE)
				.getBoolean("." + Event.class.getName() + "." + (e.getEventID()) + ".password", false);
	}
	
	//Event
	
	public Event getCurrentEvent(Context c){
		String toBeAnEvent = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString("." + Event.class.getName() + ".current", null);
		Event e = null;
		if(toBeAnEvent != null){
			try {
				e = new Event(new JSONObject(toBeAnEvent));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		return e;
	}
	
	public void insertCurrentEvent(Event e, Context c) {
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove("." + Event.class.getName() + ".current").commit();
		// Unlike insertAuthenticatedUser, this does not set the matching GlobalContents field.
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().putString("." + Event.class.getName() + ".current", e.toString()).commit();
	}
	
	public void destroyCurrentEvent(Context c){
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove("." + Event.class.getName() + ".current").commit();
		GlobalContents.currentEvent = null;
	}
	
	public Integer insertObjectToSynchronize(final String o, Context c){
		// A missing length counts as an empty queue. With stored length "2", the string goes under
		// index 2, the length becomes "3" and 2 is returned; that index holds only until an
		// earlier entry is destroyed, which shifts later entries down by one.
		String counter = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString(".net.APISynchronizer.length", null);
		if(counter == null){
			counter = "0";
		}
		
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().putString(".net.APISynchronizer.length", String.valueOf(Integer.parseInt(counter) + 1)).commit();
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().putString(".net.APISynchronizer." + counter, o).commit();
		
		Log.d("APISync.insert", "Size: " + (Integer.parseInt(counter) + 1) + ", Obj: " + o);
		
		return Integer.parseInt(counter);
	}
	
	public Integer countObjectToSynchronize(Context c){
		String counter = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString(".net.APISynchronizer.length", null);
		if(counter == null){
			return 0;
		}
		
		Log.d("APISync.count", "Size: " + (Integer.parseInt(counter) + 1));
		
		// This returns the stored length, so a queue holding three entries reports 3.
		return Integer.parseInt(counter);
	}

	public String loadObjectToSynchronize(Integer i, Context c){
		
		String counter = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString(".net.APISynchronizer.length", null);
		// An empty or missing queue, or an index at or past the length, yields null.
		if(counter == null || counter.equals("0") || i >= Integer.parseInt(counter)){
			return null;
		}
		
		String toReturn = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString(".net.APISynchronizer." + i, null);
		
		Log.d("APISync.load", "Size: " + (Integer.parseInt(counter) + 1) + ", Object: " + toReturn);
		
		return toReturn;
		
	}
	
	public void destroyObjectToSynchronize(Integer i, Context c){
		String counter = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString(".net.APISynchronizer.length", null);
		if(counter == null || counter.equals("0") || i >= Integer.parseInt(counter)){
			return;
		}
		
		// Later entries are moved down one index, the last key is removed and the length is
		// decremented, so removing slot 0 from length 3 leaves slots 0 and 1 with length 2. All of
		// it is written in one commit, so a stop midway cannot leave an entry twice in the queue.
		SharedPreferences preferences = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for(int j = i; j < Integer.parseInt(counter) - 1; j++){
			editor.putString(".net.APISynchronizer." + j, preferences.getString(".net.APISynchronizer." + (j + 1), null));
		}
		editor.remove(".net.APISynchronizer." + (Integer.parseInt(counter) - 1));
		editor.putString(".net.APISynchronizer.length", String.valueOf(Integer.parseInt(counter) - 1));
		editor.commit();
		
		Log.d("APISync.destroy", "Size: " + (Integer.parseInt(counter)));
		
	}

	public void destroyAllObjectToSynchronize(Context c){
		String counter = c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).getString(".net.APISynchronizer.length", null);
		if(counter == null || counter.equals("0")){
			return;
		}
		
		int size = Integer.parseInt(counter);
		
		// Clears the keys up to the stored length; removals keep every entry below it.
		for(int i = 0; i<size; i++){
			c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().remove(".net.APISynchronizer." + i).commit();
		}
		
		// The length is reset to "0" rather than removed, so later inserts start again at index 0.
		c.getSharedPreferences(this.getClass().getPackage().getName(), Context.MODE_PRIVATE).edit().putString(".net.APISynchronizer.length", "0").commit();
		
	}
	
}
