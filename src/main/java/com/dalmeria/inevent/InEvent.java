/*
 * Sets up the app's background services when the process starts and turns an unauthorized signal
 * into a forced sign-out. onCreate builds the service objects, giving all of them but the tracking
 * service the default EventBus. It then registers each service, a Person instance and the
 * application itself as bus subscribers before creating ApplicationSubscribers. Any code that
 * posts an UnauthorizedEvent on the default bus reaches onUnauthorizedAccess, which signs out and
 * restarts at MainActivity in a fresh task.
 */
package com.dalmeria.inevent;

import android.app.Application;
import android.content.Intent;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.AdvertisementService;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.QuizService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.TrackingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InEvent extends Application {

	/**
	 * Carries no data; posting any instance on the default bus triggers onUnauthorizedAccess.
	 */
	public static class UnauthorizedEvent {

	}

	private static final String TWITTER_KEY = "TWITTER_KEY_PLACEHOLDER";
	private static final String TWITTER_SECRET = "TWITTER_SECRET_PLACEHOLDER";

	private AdvertisementService advertisementService;
	private ApplicationSubscribers applicationSubscribers;
	private CompanyService companyService;
	private TrackingService trackingService;
	private EventService eventService;
	private LectureService lectureService;
	private FeedService feedService;
	private FileService fileService;
	private PersonService personService;
	private SpeakerService speakerService;
	private NotificationService notificationService;
	private QuizService quizService;

	@Override
	public void onCreate() {

		super.onCreate();

		// The process-wide default bus, so every component registered here shares one bus with the
		// rest of the app.
		EventBus mBus = EventBus.getDefault();
		trackingService = new TrackingService();
		eventService = new EventService(mBus);
		lectureService = new LectureService(mBus);
		personService = new PersonService(mBus);
		companyService = new CompanyService(mBus);
		feedService = new FeedService(mBus);
		fileService = new FileService(mBus);
		speakerService = new SpeakerService(mBus);
		notificationService = new NotificationService(mBus);
		advertisementService = new AdvertisementService(mBus);
		quizService = new QuizService(mBus);

		// Registration comes after every service exists, so each one is fully built before it can
		// receive events.
		mBus.register(trackingService);
		mBus.register(this.eventService);
		mBus.register(this.lectureService);
		mBus.register(this.personService);
		mBus.register(this.companyService);
		mBus.register(this.feedService);
		mBus.register(this.fileService);
		mBus.register(this.speakerService);
		mBus.register(this.notificationService);
		mBus.register(this.advertisementService);
		mBus.register(this.quizService);
		// Stores the people lists that the screens load (Person.onPeopleListSave).
		mBus.register(new Person());
		// Registers the application so its @Subscribe method receives UnauthorizedEvent.
		mBus.register(this);

		// Created after all bus registrations in this method have been made.
		this.applicationSubscribers = new ApplicationSubscribers(this);
	}

	/**
	 * MAIN mode delivers the event on the main thread even when it is posted from a background
	 * thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnauthorizedAccess(UnauthorizedEvent event) {

		try {
			// Any failure during sign-out is ignored, so the redirect below still happens.
			GlobalContents.signOut(this);
		}
		catch (Exception ignore) {

		}

		Intent intent = new Intent(this, MainActivity.class);
		// NEW_TASK is needed because this starts an activity from the application context, and
		// CLEAR_TASK removes the task's existing activities, so MainActivity opens alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
