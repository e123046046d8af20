/*
 * App-wide configuration as compile-time constants: general IDs and enrollment states, fragment
 * indices, workflow codes, module switches, account display flags, and database settings. Because
 * they are static final primitives and strings, Java inlines them into the code that reads them,
 * so changing a value requires recompiling every user.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

public class Constants {
	// general
	public static final boolean LIGHT = true;
	public static final int EVENT_ID = -1;
	/**
	 * The three enrollment states are 1 (approved), 0 (not approved) and -1 (not enrolled), so
	 * code testing for a positive value only accepts approved enrollments.
	 */
	public static final int ENROLLMENT_NOT_APPROVED = 0;
	public static final int ENROLLMENT_APPROVED = 1;
	public static final int ENROLLMENT_NOT_ENROLLED = -1;
	public static final int COMPANY_ID = 536;
	public static final int API_LIMIT = 25;
	public static final int MESSAGE_EVENT = 0;
	public static final int MESSAGE_ACTIVITY = 1;
	public static final int MESSAGE_PERSON = 2;
	public static final boolean SHARE_BEFORE_EVENT = true;
	public static final boolean EXPORT_WHITELABEL = true;
	
	// fragments
	public static final int FRAGMENT_EVENT_INFO = 0;
	public static final int FRAGMENT_NOTIFICATIONS = 1;
	public static final int FRAGMENT_SCHEDULE = 2;
	public static final int FRAGMENT_PEOPLE = 3;
	public static final int FRAGMENT_SPEAKERS = 4;
	public static final int FRAGMENT_SETTINGS = 5;
	public static final int FRAGMENT_NEWS = 6;

	public static final int VIDEO_PRESENTATION = 0;
	// workflow CODES
	public static final int FOR_REFRESH = 1;
	public static final int FOR_REFRESH_OK = 100;
	public static final int FOR_SELECTION_LECTURE = 2;
	public static final int FOR_SELECTION_LECTURE_OK = 101;
	public static final int FOR_SELECTION_PEOPLE = 3;
	public static final int FOR_SELECTION_PEOPLE_OK = 102;
	public static final int FOR_SEND_MESSAGE = 4;
	public static final int FOR_SEND_MESSAGE_OK = 103;
	public static final int FOR_LINKEDIN_LINKAGE = 5;
	public static final int FOR_LINKEDIN_LINKAGE_OK = 105;

	// modules
	public static final boolean MODULES_ATTENDEE_PEOPLE = true;
	public static final boolean HAS_LINKEDIN = true;
	public static final boolean HAS_FACEBOOK = true;
	public static final boolean HAS_MARKETPLACE_SEARCHTOOL = true;
	public static final boolean MODULES_ATTENDEE_NOTIFICATIONS = true;
	public static final boolean MODULES_ATTENDEE_SCHEDULE = true;
	public static final boolean MODULES_ATTENDEE_SCHEDULE_FEEDBACK = true;
	public static final boolean MODULES_ATTENDEE_SCHEDULE_MATERIAL = false;
	public static final boolean MODULES_ATTENDEE_SCHEDULE_COMMENTS = true;
	public static final boolean MODULES_ATTENDEE_SCHEDULE_QUESTION = true;
	public static final boolean MODULES_ATTENDEE_SCHEDULE_QUIZZES = true;
	public static final boolean MODULES_ATTENDEE_SCHEDULE_PRESENCE = true;
	public static final boolean MODULES_SPEAKERS = true;
	public static final boolean MODULES_MARKETPLACE = true;

	// account
	public static final boolean HAS_ENROLL_INFORMATION = true;
	public static final boolean HAS_SPLASH_IMAGE = false;
	public static final boolean HAS_VIDEO_PRESENTATION = false;
	public static final boolean LOGO_AS_BACKGROUND = true;
	
	// database
	public static final String DATABASE_NAME = "sampleclient0000000000.db";
	/**
	 * Resource ID of the raw orm_config file that is read together with the database.
	 */
	public static final int DATABASE_CONFIG = R.raw.orm_config;

	public static final String PACKAGE_NAME = "com.example.apps.sampleclient0000000000";
	public static final int IS_STAFF = 6;

}
