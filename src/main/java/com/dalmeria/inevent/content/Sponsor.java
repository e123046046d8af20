/*
 * Holds one sponsor of an event, read from an org.json object and storable in the local database
 * through ORMLite. find and get send sponsor requests for an event to the backend via DefAPI, with
 * responses going to its delegate receiver, while saveToBD writes this instance to the sponsor
 * table.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Sponsor extends AbstractModel{
	
	/**
	 * Names the primary-key column, which matches the sponsorID field, for queries that filter by
	 * ID.
	 */
	public static final String ID_FIELD_NAME = "sponsorID";
	
	/**
	 * The server's sponsor ID is used as the primary key as given, not generated locally, so
	 * saving the same sponsor twice updates one row.
	 */
	@DatabaseField(id = true, generatedId = false)
	private int sponsorID;
	
	@DatabaseField
	private int eventID;
	
	@DatabaseField
	private String companyName;
	
	@DatabaseField
	private String website;
	
	@DatabaseField
	private String bio;
	
	@DatabaseField
	private String logo;
	
	@DatabaseField
	private String telephone;
	
	@DatabaseField
	private String email;
	
	public Sponsor() {}
	
	public Sponsor(JSONObject json) {
		// IDs arrive as text and are parsed, so a non-numeric value throws NumberFormatException
		// out of the constructor.
		sponsorID = Integer.parseInt(getWithEH(json, "sponsorID"));
		eventID = Integer.parseInt(getWithEH(json, "eventID"));
		companyName = getWithEH(json, "companyName");
		website = getWithEH(json, "website");
		bio = getWithEH(json, "bio");
		logo = getWithEH(json, "logo");
		telephone = getWithEH(json, "telephone");
		email = getWithEH(json, "email");
	}
	
	/**
	 * Both requests are scoped by the event's ID and pass 0 as the second argument to newRequest.
	 */
	public static void find(Event event, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "sponsor.find");
		http.addParamForGet("eventID", String.valueOf(event.getEventID()));
		
		defAPI.newRequest(http, 0, defAPI.getDelegateReceiver());
	}
	
	public static void get(Event event, int sponsorID, DefAPI defAPI) {
		HttpClientHelper http = new HttpClientHelper("backend.example");
		http.addParamForGet("action", "sponsor.get");
		http.addParamForGet("eventID", String.valueOf(event.getEventID()));
		http.addParamForGet("sponsorID", String.valueOf(sponsorID));
		
		defAPI.newRequest(http, 0, defAPI.getDelegateReceiver());
	}

	public int getSponsorID() {
		return sponsorID;
	}

	public void setSponsorID(int sponsorID) {
		this.sponsorID = sponsorID;
	}

	public int getEventID() {
		return eventID;
	}

	public void setEventID(int eventID) {
		this.eventID = eventID;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * createOrUpdate inserts the row keyed by sponsorID or updates it if present. A database error
	 * is only printed, so the caller cannot tell that the save failed.
	 */
	public void saveToBD(Activity c) {
		DatabaseHelper dbHelper = ContentHelper.getDbHelper(c);
		
		try {
			dbHelper.getSponsorDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
