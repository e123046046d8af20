/*
 * Draws a bitmap of a person's initials: the upper-cased first letters of the first and last
 * space-separated words. For example, "Ada Lovelace" becomes "AL" and "Ada" becomes "AA". If
 * either word is empty, it falls back to the first character as written, and an empty name draws
 * no text.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.view.Picture;

public class InitialsDrawer {

	public static Bitmap draw(Context context, String fullName) {
		// split name
		String[] fullNameSplited = fullName.split(" ");
		String characteres = "";
		int len = fullNameSplited.length;

		// get initials
		try {
			characteres = fullNameSplited[0].substring(0, 1).toUpperCase() + fullNameSplited[len - 1].substring(0, 1).toUpperCase();
		} catch (Exception e) {
			if (fullName.length() > 0) {
				characteres = fullName.substring(0, 1);
			}
		}

		return Picture.drawTextToBitmap(context, characteres, false);
	}

}
