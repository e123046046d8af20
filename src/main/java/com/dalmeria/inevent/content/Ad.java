package com.dalmeria.inevent.content;

import org.json.JSONObject;

/**
 * An event ad from "ad.find" (also Event.Advertisement in the flow). Splash ads are shown in
 * ascending sort order from the end, so the heaviest comes first; weight counts showings left.
 */
public class Ad implements Comparable<Ad> {

	private int adID;
	private String image = "";
	private String link = "";
	private boolean splash;
	private int weight;

	public boolean alreadySeen = false;

	public Ad() {}

	public Ad(JSONObject json) {
		adID = json.optInt("adID");
		image = json.optString("image");
		link = json.optString("link");
		splash = json.optString("splash").equals("1");
		weight = json.optInt("weight");
	}

	@Override
	public int compareTo(Ad other) {
		return weight < other.weight ? -1 : (weight == other.weight ? 0 : 1);
	}

	public int getId() {
		return adID;
	}

	public void setAdID(int adID) {
		this.adID = adID;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLink() {
		return link;
	}

	public boolean isSplash() {
		return splash;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
