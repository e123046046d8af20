/*
 * Shows one lecture of the current event inside LectureActivity and wires up the actions offered
 * on it. onCreate takes shared state from the host activity and GlobalContents. onCreateView binds
 * the lecture and loads its stored speakers. onViewCreated fills in times, progress and place,
 * hides actions by user role, schedule mode and company switches, and attaches click handlers. The
 * handlers start other screens, set an alarm, open a calendar editor or share chooser, or send
 * delay and remove requests whose replies return through Delegate callbacks. Speakers are read
 * from the local database first and fetched from the server only when none are stored.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.StreamActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.RoundedProgressBar;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the lecture detail screen. It only works inside LectureActivity, because onCreate
 * casts getActivity() to that class and the handlers read its currentEvent, currentLecture,
 * usersSchedule, tracking, unavailableContentHandler and coordinatorLayout fields.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class LectureFragment extends Fragment {

	// Host activity cached in onCreate. Every handler and delegate below reaches the screen,
	// database and tracking through it.
	private LectureActivity mainActivity = null;
	// Assigned in onCreateView to the host's currentLecture object itself, so the delay, remove,
	// speaker and save calls below all act on that shared instance.
	private Lecture lecture = null;
	// Signed-in user, or null when nobody is authenticated. Several branches hide actions or skip
	// attaching listeners when it is null.
	private Person user;

	private View rootView = null;
	private DatabaseHelper dh = null;
	private Dao<Speaker, Integer> speakerDao;

	private View layoutSpeakers;
	private ListView listSpeakers;

	private GlobalContents globalContents;
	private EventTool eventTool;
	private CompanyTool companyTool;
	private SpeakerAdapter speakersAdapter;

	// Always replaced as a whole, by manageSpeakers and by the background load, rather than edited
	// in place. As a HashSet it keeps speakers unique by Speaker's equals and hashCode and does
	// not keep server order.
	private Set<Speaker> speakerList = new HashSet<Speaker>();
	// Optional callback that is told once, in onViewCreated, which ScrollView the page uses.
	private LoadedScrollViewListener loadedScrollViewListener;

	// Public so the host can reach the scroll container. It is null until onViewCreated runs.
	public ScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Throws ClassCastException if the fragment is attached to any other activity type.
		mainActivity = (LectureActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		companyTool = GlobalContents.getCompanyTool(getActivity());
		dh = ContentHelper.getDbHelper(mainActivity);

		// Falls back to the global current event so the many later reads of currentEvent have a
		// value.
		if (mainActivity.currentEvent == null) {
			mainActivity.currentEvent = globalContents.getCurrentEvent();
		}

		// Looks up the event's tool row by event ID. On SQLException the error is only printed and
		// eventTool stays null.
		try {
			Dao<EventTool, Integer> tools = dh.getEventToolDao();
			eventTool = tools.queryForId(mainActivity.currentEvent.getEventID());
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		// super.onCreate runs after the fields are set, so everything the fragment needs already
		// exists when the framework continues creation.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the lecture's activity ID under the key "lectureID".
		outState.putInt("lectureID", lecture.getActivityID());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_lecture, container, false);
		// Re-read on every view creation, so a sign-in or sign-out is picked up when the view is
		// rebuilt.
		user = globalContents.getAuthenticatedUser();
		lecture = mainActivity.currentLecture;

		try {
			// populateSpeakers fills the lecture's speaker list from the database. manageSpeakers
			// later reads that list to decide whether a server fetch is needed.
			speakerDao = dh.getSpeakerDao();
			lecture.populateSpeakers(dh);

		} catch (SQLException e1) {

			// On a database error or a null along the way, such as a missing currentLecture, the
			// host is finished and no view is returned. The framework then skips onViewCreated, so
			// none of the binding below runs.
			e1.printStackTrace();
			mainActivity.finish();
			return null;

		} catch (NullPointerException e) {

			e.printStackTrace();
			mainActivity.finish();
			return null;
		}

		mainActivity.getSupportActionBar().setTitle(R.string.Lecture);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The listener fires only if it was registered before this point. A listener set later
		// gets no call for the current view.
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		if (loadedScrollViewListener != null)
			loadedScrollViewListener.loaded(scrollView);

		TextView lectureName = (TextView) rootView.findViewById(R.id.lectureName);
		TextView lectureDescription = (TextView) rootView.findViewById(R.id.lectureDescription);
		View headerDescription = rootView.findViewById(R.id.headerDescription);
		TextView lectureStartTime = (TextView) rootView.findViewById(R.id.lectureStartTime);
		TextView lectureEndTime = (TextView) rootView.findViewById(R.id.lectureEndTime);
		TextView lectureTimeRemaining = (TextView) rootView.findViewById(R.id.lectureTimeRemaining);
		RoundedProgressBar lectureProgress = (RoundedProgressBar) rootView
				.findViewById(R.id.lectureProgress);
		TextView lecturePlace = (TextView) rootView.findViewById(R.id.lecturePlace);

		View groupActionStaff = rootView.findViewById(R.id.actionStaff);
		View groupActionAttendee = rootView.findViewById(R.id.actionAttendee);
		View actionEdit = rootView.findViewById(R.id.actionEdit);
		View actionSeePeople = rootView.findViewById(R.id.actionSeePeople);
		View actionSendMessage = rootView.findViewById(R.id.actionSendMessage);
		View actionDelay = rootView.findViewById(R.id.actionDelay);
		View actionRemove = rootView.findViewById(R.id.actionRemove);
		View actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
		View actionMaterial = rootView.findViewById(R.id.actionMaterial);
		View actionSeeComments = rootView.findViewById(R.id.actionSeeComments);
		View actionSeeQuizzes = rootView.findViewById(R.id.actionSeeQuizzes);
		View actionAddCalendar = rootView.findViewById(R.id.actionAddCalendar);
		View actionSeeQuestions = rootView.findViewById(R.id.actionSeeQuestions);
		View actionDownloadMaterial = rootView.findViewById(R.id.actionDownloadMaterial);
		View actionReminder = rootView.findViewById(R.id.actionReminder);
		View actionWatchStream = rootView.findViewById(R.id.actionWatchStream);
		View actionShare = rootView.findViewById(R.id.actionShare);

		layoutSpeakers = rootView.findViewById(R.id.layoutSpeakers);
		listSpeakers = (ListView) rootView.findViewById(R.id.listSpeakers);

		// Esconde opções do participante e da Staff
		if (user == null) {
			groupActionStaff.setVisibility(View.GONE);
			groupActionAttendee.setVisibility(View.GONE);
		}

		// Caso o usuário não seja da Staff
		if ((user != null) && (!user.isStaff(mainActivity))) {
			groupActionStaff.setVisibility(View.GONE);
		} else if ((user != null) && (user.isStaff(mainActivity))) {
			// Staff see no download action, and the questions button is relabelled for managing
			// questions instead of seeing them.
			actionDownloadMaterial.setVisibility(View.GONE);

			TextView textSeeQuestions = (TextView) rootView.findViewById(R.id.textSeeQuestions);
			textSeeQuestions.setText(R.string.buttonManageQuestions);
		}

		// Esconde visualmente opções de acordo com as configurações do usuário
		if (mainActivity.usersSchedule) {
			// These rules only ever hide views, so an action hidden by an earlier rule cannot be
			// made visible again by a later one. Schedule mode hides the staff group and most
			// attendee content actions.
			groupActionStaff.setVisibility(View.GONE);
			actionSendFeedback.setVisibility(View.GONE);
			actionMaterial.setVisibility(View.GONE);
			actionSeeComments.setVisibility(View.GONE);
			actionSeeQuizzes.setVisibility(View.GONE);
			actionAddCalendar.setVisibility(View.GONE);
			actionSeeQuestions.setVisibility(View.GONE);
			actionDownloadMaterial.setVisibility(View.GONE);
		}

		// Esconde visualmente opções de acordo com as configurações da empresa
		if (companyTool.isPresence() == false) {
			// Each company switch is checked on its own, so any number of actions can be hidden
			// together.
			actionSeePeople.setVisibility(View.GONE);
		} if (companyTool.isComment() == false) {
			actionSeeComments.setVisibility(View.GONE);
		} if (companyTool.isQuestion() == false) {
			actionSeeQuestions.setVisibility(View.GONE);
		} if (companyTool.isQuiz() == false) {
			actionSeeQuizzes.setVisibility(View.GONE);
		} if (companyTool.isMaterial() == false) {
			actionMaterial.setVisibility(View.GONE);
		} if (companyTool.isFeedback() == false) {
			actionSendFeedback.setVisibility(View.GONE);
		}

		if (user != null) {
			// The reminder handler is attached only for a signed-in user. Otherwise tapping the
			// view does nothing.
			actionReminder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertDialog dialog = new AlertDialog.Builder(mainActivity)
							.setTitle("Reminder")
							.setItems(R.array.lectureReminder, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									Calendar calendar = new GregorianCalendar();
									// Lecture times are strings of Unix seconds, so they are
									// multiplied by 1000 to get milliseconds. For example,
									// "1700000000" becomes 1,700,000,000,000 ms.
									calendar.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000L));

									// List item 0 moves the alarm 15 minutes before the start and
									// item 1 moves it 5 minutes before. Any other index leaves the
									// alarm at the start time itself.
									switch (which) {
										case 0:
											calendar.add(Calendar.MINUTE, -15);
											break;
										case 1:
											calendar.add(Calendar.MINUTE, -5);
											break;
									}

									// The receiver gets the lecture's activityID and a type value
									// of 1 as extras.
									Intent intent = new Intent(getActivity(), InEventAlarmReceiver.class);
									intent.putExtra("activityID", lecture.getActivityID());
									intent.putExtra("type", 1);
									// The activityID is the request code, so each lecture has its
									// own PendingIntent slot and a reminder for another lecture
									// adds a second one.
									PendingIntent alarmIntent = PendingIntent.getBroadcast(
											getActivity(), lecture.getActivityID(), intent, PendingIntent.FLAG_CANCEL_CURRENT
													| PendingIntent.FLAG_UPDATE_CURRENT);

									AlarmManager alarmManager = (AlarmManager) getActivity()
											.getSystemService(Context.ALARM_SERVICE);
									// Cancelling before setting drops any alarm already held by
									// this lecture's PendingIntent. Picking a new option therefore
									// replaces that lecture's reminder rather than adding a second
									// one.
									alarmManager.cancel(alarmIntent);
									alarmManager.set(AlarmManager.RTC_WAKEUP,
											calendar.getTimeInMillis(), alarmIntent);
									SnackbarHelper.success(mainActivity.coordinatorLayout,
											R.string.snackbar_text_reminder_created);
								}
							}).create();
					dialog.show();
				}
			});
		}

		lectureName.setText(lecture.getName());

		// An empty description hides both the text and its header. getDescription must not return
		// null here.
		if (lecture.getDescription().equals("")) {
			lectureDescription.setVisibility(View.GONE);
			headerDescription.setVisibility(View.GONE);
		} else {
			lectureDescription.setText(lecture.getDescription());
		}

		// Begin and end are set from seconds times 1000 in the device's default Calendar. The
		// current time goes through UTCDate.convert.
		Calendar dateTimeBegin = Calendar.getInstance();
		dateTimeBegin.setTimeInMillis(Long.parseLong(lecture.getDateBegin())
				* 1000L);

		Calendar dateTimeEnd = Calendar.getInstance();
		dateTimeEnd.setTimeInMillis(Long.parseLong(lecture.getDateEnd()) * 1000L);

		//Converts Calendar to UTC
		Calendar actualTime = UTCDate.convert(Calendar.getInstance());

		// Seconds are zeroed on all three values so the comparisons work in whole minutes.
		// Milliseconds are left as they are, and only actualTime can carry a non-zero value there.
		dateTimeBegin.set(Calendar.SECOND, 0);
		dateTimeEnd.set(Calendar.SECOND, 0);
		actualTime.set(Calendar.SECOND, 0);

		SimpleDateFormat hour = UTCDate.format("HH:mm");

		// Both times are rendered as hours and minutes with the formatter UTCDate supplies.
		lectureStartTime.setText(hour.format(dateTimeBegin.getTime()));
		lectureEndTime.setText(hour.format(dateTimeEnd.getTime()));

		long dateTimeEndInMillis = dateTimeEnd.getTimeInMillis();
		long dateTimeBeginInMillis = dateTimeBegin.getTimeInMillis();
		long actualTimeInMillis = actualTime.getTimeInMillis();

		/* Informações da Palestra */

		//Caso a palestra não tenha começado
		if (actualTimeInMillis < dateTimeBeginInMillis){

			// The lecture counts as not started only when now is strictly before the begin time.
			// Now equal to begin or equal to end falls into the ongoing branch.
			lectureTimeRemaining.setText(getString(R.string.lecture_hasnt_started));

			lectureProgress.setPercent(0);

		} //Caso a palestra já tenha finalizado
		else if (actualTimeInMillis > dateTimeEndInMillis){

			// After the end the bar is full. setPercent takes a fraction from 0 to 1, not a
			// percentage.
			lectureTimeRemaining.setText(getString(R.string.lecture_finished));

			lectureProgress.setPercent(1);

		} //Caso a palestra esteja ocorrendo
		else {
			//Em milisegundos, quantos restam para palestra acabar
			long timeLeftInMillis = dateTimeEndInMillis - actualTimeInMillis;

			//Em milisegundos, quanto durará a palestra
			long lectureTimeInMillis = dateTimeEndInMillis - dateTimeBeginInMillis;

			//Tempo restante em minutos. Somado 1 na exibição porque a divisão arredonda para baixo
			long timeLeftInMinutes = timeLeftInMillis / 60000;

			//Em milisegundos, quanto da palestra já passou
			long passedTimeInMillis = lectureTimeInMillis - timeLeftInMillis;

			//Porcentagem já decorrida da palestra
			float passedPercentual = (float) passedTimeInMillis / lectureTimeInMillis;

			// Worked example for a lecture from 10:00 to 11:00, with now at 10:20:30.250. Zeroing
			// seconds gives 10:20:00.250, so timeLeft is 2,399,750 ms. That divides down to 39
			// minutes and is shown as 40. The passed time is 1,200,250 ms, which gives a progress
			// of about 0.333.
			lectureTimeRemaining.setText(getString(R.string.lecture_time_remaining,
					timeLeftInMinutes + 1));

			lectureProgress.setPercent(passedPercentual);
		}

		//Default Location LocationName for the venue address
		if(lecture.getLocation().equals("")){
			// An empty lecture location falls back to the event's address.
			lecturePlace.setText(mainActivity.currentEvent.getAddress());
		}else {
			lecturePlace.setText(lecture.getLocation());
		}

		// Add acitivity Feedback
		actionSendFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the feedback screen view with the event ID, lecture ID and the current
				// time in milliseconds.
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(),
						"screen/activity/feedback", lecture.getActivityID(), new Date().getTime()));

				Intent feedbackIntent = new Intent(getActivity(), DialogFeedbackActivity.class);
				feedbackIntent.putExtra("activityID", lecture.getActivityID());
				startActivity(feedbackIntent);
			}
		});

		// Open activity comments
		actionSeeComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No extras are passed, unlike the material and stream screens, which receive
				// lectureID.
				Intent intent = new Intent(mainActivity, LectureCommentsActivity.class);
				mainActivity.startActivity(intent);

				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		actionSendMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, SendMessageActivity.class);
				// TARGET 1 and LECTURE tell the message screen what to address. Because the host
				// starts it with request code 4, the reply arrives in the host's onActivityResult,
				// not in this fragment's.
				intent.putExtra("TARGET", 1);
				intent.putExtra("LECTURE", lecture.getActivityID());
				mainActivity.startActivityForResult(intent, 4);
				mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,
						R.animator.schedule_selector_transition_back);
			}
		});

		actionMaterial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Both material actions open the same screen with the same lectureID. Staff only
				// see this one, because the download action is hidden for them.
				Intent intent = new Intent(mainActivity, MaterialsActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});


		actionDownloadMaterial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity, MaterialsActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		actionDelay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				View delayView = mainActivity.getLayoutInflater().inflate(
						R.layout.dialog_delay, null);

				final NumberPicker numberPicker = (NumberPicker) delayView
						.findViewById(R.id.numberPicker);
				// The delay is chosen as a whole number from 1 to 60.
				numberPicker.setMinValue(1);
				numberPicker.setMaxValue(60);

				final CheckBox checkBox = (CheckBox) delayView.findViewById(R.id.checkBox);

				AlertDialog dialog = new AlertDialog.Builder(mainActivity)
						.setTitle(R.string.delayDialogTitle)
						.setView(delayView)
						.setPositiveButton(R.string.buttonOk,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										// Show progress dialog
										final ProgressDialog progressDialog = new ProgressDialog(
												mainActivity);
										// Touching outside does not close the progress dialog. The
										// request callback dismisses it before looking at the
										// reply.
										progressDialog
												.setMessage(getString(R.string.progress_please_wait));
										progressDialog.setIndeterminate(true);
										progressDialog.setCanceledOnTouchOutside(false);
										progressDialog.show();

										// Perform delay request
										lecture.delay(user.getTokenID(),
												numberPicker.getValue(),
												checkBox.isChecked(),
												new DefAPI(
														new Delegate() {

															@Override
															public Context getContext() {

																// This delegate returns no Context, unlike
																// LoadSpeakers and DeleteLecture, which return the
																// host.
																return null;
															}

															@Override
															public void requestResults(
																	boolean hasInternet,
																	HttpResponse httpResponse,
																	JSONObject json, String result) {

																// Hide progress dialog
																progressDialog.dismiss();

																// No connection and any status other than 200 both
																// show the NO_NETWORK unavailable-content view.
																if (hasInternet) {

																	switch (httpResponse.getStatusLine()
																			.getStatusCode()) {

																		case 200:

																			try {

																				// Each element of "data" is parsed as a Lecture and
																				// saved locally; the local variable shadows the
																				// field. onRefresh then rebuilds the host. A
																				// JSONException is swallowed: lectures saved before
																				// it stay saved and onRefresh is skipped.
																				JSONArray array = json
																						.getJSONArray("data");

																				for (int i = 0; i < array
																						.length(); i++) {

																					Lecture lecture = new Lecture(
																							array.getJSONObject(i));
																					lecture.saveToBD(mainActivity);
																				}

																				mainActivity.onRefresh();

																			} catch (JSONException e) {

																			}
																			break;
																		default:
																			mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
																			break;
																	}

																} else {
																	mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
																}
															}
														}));
									}
								}).setNegativeButton(R.string.buttonCancel, null).create();
				dialog.show();
			}
		});

		actionSeeQuestions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mainActivity, QuestionerActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		actionSeePeople.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(mainActivity, PresenceActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		actionSeeQuizzes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mainActivity, QuizActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		actionAddCalendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				displayCalendar();
			}
		});

		listSpeakers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			                        long id) {

				// Relies on SpeakerAdapter having stored its ViewHolder, with the speaker set, as
				// each row's tag.
				SpeakerAdapter.ViewHolder holder = (SpeakerAdapter.ViewHolder) view.getTag();
				int speakerID = holder.speaker.getSpeakerID();

				Intent detailIntent = new Intent(mainActivity, SpeakerActivity.class);
				detailIntent.putExtra("speakerID", speakerID);

				mainActivity.startActivity(detailIntent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		// The stream button appears only when the company allows streaming and the lecture has a
		// non-empty stream value. In every other case it is hidden.
		if (companyTool.isStream() && !lecture.getStream().equals("")) {
			actionWatchStream.setVisibility(View.VISIBLE);
			actionWatchStream.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent in = new Intent(mainActivity, StreamActivity.class);
					in.putExtra("lectureID", lecture.getActivityID());

					mainActivity.startActivity(in);
					GlobalContents.slideTransitionBegin(mainActivity);
				}
			});
		} else {
			actionWatchStream.setVisibility(View.GONE);
		}

		/* Avalia se pode liberar o botão de "Compartilhar" de acordo com a data do evento */
		if (companyTool.isShareOnlyEventDay() && user != null) {

			//Seta a hora (em UTC) do início do evento
			Calendar eventBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// Event begin is also in Unix seconds. before() compares instants, so the UTC
			// calendars change nothing in the result.
			eventBegin.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000L);

			// Seta agora a hora com varíavel (em UTC)
			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

			// Se o evento não começou, desativa o botão de compartilhar.
			if (now.before(eventBegin)) {
				// With share-only-on-event-day on and a signed-in user, share stays hidden until
				// the event begins. Without a user this check is skipped.
				actionShare.setVisibility(View.GONE);
			}
		}

		actionShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(),
						"action/share/activity", lecture.getActivityID(), new Date().getTime()));

				// The placeholders of the tweet string are filled with the handle, the event
				// hashtag and the lecture name, in that order.
				String tweetText = String.format(
						mainActivity.getString(R.string.twitter_lecture_share),
						"@sampleapp",
						"#" + mainActivity.currentEvent.getNickname(),
						lecture.getName()
				);

				// The longer text adds a link built from the event nickname and the lecture's
				// activity ID. WhatsApp gets this text too.
				String shareText = String.format(
						mainActivity.getString(R.string.facebook_lecture_share),
						"#" + mainActivity.currentEvent.getNickname(),
						lecture.getName(),
						"http://share.example/" + mainActivity.currentEvent.getNickname() + "/#event/" + lecture.getActivityID()
				);

				List<Intent> targetedShareIntents = new ArrayList<Intent>();

				// Apps are found by querying for image/jpeg senders, but every intent actually
				// sent is text/plain.
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/jpeg");

				List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(share, 0);
				if (!resInfo.isEmpty()) {
					int targetedShareIntent = 0;

					for (ResolveInfo info : resInfo) {
						String packageName = info.activityInfo.packageName;
						Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
						targetedShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targetedShare.setType("text/plain");

						// Apps are matched by substrings of the package name. Any other sharing
						// app is skipped by continue.
						if (packageName.contains("facebook")) {
							targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else if (packageName.contains("twitter")) {
							targetedShare.putExtra(Intent.EXTRA_TEXT, tweetText);
						} else if (packageName.contains("whatsapp")) {
							targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							continue;
						}

						targetedShare.setPackage(packageName);
						targetedShareIntents.add(targetedShare);
						targetedShareIntent++;
					}

					// The toast shows only when apps exist but none match. If no app answers the
					// query at all, the tap does nothing.
					if (targetedShareIntent == 0) {
						ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
					} else {
						// The first matching intent becomes the chooser's main target and the rest
						// become extra initial intents. For example, three matching apps give one
						// main target plus two extras.
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
						startActivity(chooserIntent);
					}
				}
			}
		});

		actionEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Redireciona para a tela de edição
				FragmentManager fm = mainActivity.getSupportFragmentManager();
				// The remove and the add use two separate transactions. Both commits are queued
				// and run in order, so the edit fragment replaces the current one in
				// R.id.container.
				FragmentTransaction ft = fm.beginTransaction();

				ft.remove(mainActivity.currentFragment).commit();

				mainActivity.currentFragment = new LectureEditFragment();

				ft = fm.beginTransaction();
				ft.add(R.id.container, mainActivity.currentFragment).commit();
			}
		});

		actionRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(mainActivity)
						.setTitle(R.string.deleteLecture)
						.setMessage(R.string.deleteLectureAreYouSure)
						.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The constructor sends the remove request itself. The instance is
								// not kept; the reply comes back through the DefAPI that holds it.
								new DeleteLecture();
							}
						})
						.setNegativeButton(R.string.buttonNo, null)
						.create()
						.show();
			}
		});

		// Runs last, after layoutSpeakers and listSpeakers have been found above.
		manageSpeakers();
	}

	// Must be called before the view is created to receive the loaded callback.
	public void setLoadedScrollViewListener(LoadedScrollViewListener loadedScrollViewListener) {
		this.loadedScrollViewListener = loadedScrollViewListener;
	}

	private void manageSpeakers() {

		// The section starts hidden and is shown only when at least one speaker is stored.
		speakerList = new HashSet<Speaker>(lecture.getSpeakers());
		layoutSpeakers.setVisibility(View.GONE);

		if (speakerList.size() > 0) {

			speakersAdapter = new SpeakerAdapter(new ArrayList<Speaker>(speakerList), mainActivity);
			listSpeakers.setAdapter(speakersAdapter);
			layoutSpeakers.setVisibility(View.VISIBLE);

		} else {
			// With no stored speakers, a server fetch is started. The section stays hidden unless
			// that fetch returns speakers.
			new LoadSpeakers();
		}
	}

	@SuppressWarnings("deprecation")
	private void displayCalendar() {

		// Opens the calendar editor pre-filled with the lecture. Times are in milliseconds and it
		// is never an all-day entry.
		Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
		calendarIntent.setType("vnd.android.cursor.item/event");
		calendarIntent.putExtra("beginTime", Long.parseLong(lecture.getDateBegin()) * 1000L);
		calendarIntent.putExtra("allDay", false);
		calendarIntent.putExtra("endTime", Long.parseLong(lecture.getDateEnd()) * 1000L);
		calendarIntent.putExtra("title", lecture.getName());
		calendarIntent.putExtra("description", lecture.getDescription());
		calendarIntent.putExtra("eventLocation", lecture.getLocation());

		startActivity(calendarIntent);
	}

	// Delegate that asks the server for the lecture's speakers, stores them and fills the speaker
	// list. The request is sent from the constructor.
	class LoadSpeakers extends Delegate {

		public LoadSpeakers() {

			// Without a signed-in user no request is made, so the speaker section stays hidden.
			if (globalContents.getAuthenticatedUser() != null) {
				lecture.findSpeakers(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(
						this));
			}
		}

		@Override
		public DefAPI getAPI() {
			
			return null;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse httpResponse, JSONObject json,
								   String result) {

			if (hasInternet) {
				switch (httpResponse.getStatusLine().getStatusCode()) {
					case 200:
						// Parsing and database writes run off the UI thread in doInBackground. The
						// list is only touched in onPostExecute, which runs on the UI thread.
						class LoadSpeakersAsync extends AsyncTask<String, String, String> {

							private JSONObject result;

							public LoadSpeakersAsync(JSONObject result) {
								this.result = result;
							}

							@Override
							protected String doInBackground(String... args) {

								try {
									JSONArray others = result.getJSONArray("data");
									int length = others.length();
									// The field is replaced before parsing. A JSONException
									// partway through leaves it holding only the speakers read so
									// far.
									speakerList = new HashSet<Speaker>();

									for (int i = 0; i < length; i++) {
										
										Speaker s = new Speaker(others.getJSONObject(i));
										
										try {
											// Each speaker is inserted or updated by its key. A
											// SQL failure is only printed, and the speaker is
											// still bound and added to the set.
											speakerDao.createOrUpdate(s);
										} catch (SQLException e) {
											
											e.printStackTrace();
										}
										
										s.bindLecture(lecture, mainActivity);
										speakerList.add(s);
									}
									
									// The lecture is saved once, after all its speakers have been
									// bound.
									lecture.saveToBD(mainActivity);
									
									publishProgress();

								} catch (JSONException e) {

									e.printStackTrace();
								}

								return null;
							}

							@Override
							protected void onPostExecute(String result) {

								// An empty result leaves the section hidden. Row order follows
								// HashSet iteration, not the order in the server response.
								if (speakerList.size() > 0) {
									speakersAdapter = new SpeakerAdapter(new ArrayList<Speaker>(
											speakerList), mainActivity);
									listSpeakers.setAdapter(speakersAdapter);
									layoutSpeakers.setVisibility(View.VISIBLE);
								}
							}

						}

						new LoadSpeakersAsync(json).execute("");
						break;
					default:
						// Any status other than 200, and a missing connection below, only show a
						// network error snackbar.
						SnackbarHelper.make(mainActivity.coordinatorLayout,
								R.string.snackbar_text_network_error);
						break;
				}

			} else {
				SnackbarHelper.make(mainActivity.coordinatorLayout,
						R.string.snackbar_text_network_error);
			}
		}

		@Override
		public Context getContext() {
			
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int pos, int id) {

		}
	}

	// Delegate that asks the server to remove this lecture using the user's token. The request is
	// sent from the constructor, and a success also deletes the lecture locally.
	class DeleteLecture extends Delegate {

		public DeleteLecture() {

			DefAPI api = new DefAPI(this);

			lecture.remove(user.getTokenID(), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse httpResponse, JSONObject json,
								   String result) {

			if (hasInternet) {

				switch (httpResponse.getStatusLine().getStatusCode()) {

					case 200:

						// After the server confirms, the local row is deleted. The host then
						// finishes with result code 100 and an empty Intent so its caller can
						// react.
						Lecture.deleteFromBD(mainActivity, lecture.getActivityID());

						Intent output = new Intent();
						mainActivity.setResult(100, output);
						mainActivity.finish();

						// The snackbar is posted after finish() and uses the finishing activity's
						// layout.
						SnackbarHelper.success(mainActivity.coordinatorLayout,
								R.string.snackbar_text_content_updated);
						break;
					default:
						SnackbarHelper.make(mainActivity.coordinatorLayout,
								R.string.snackbar_text_network_error);
						break;
				}
			} else {
				SnackbarHelper.make(mainActivity.coordinatorLayout,
						R.string.snackbar_text_network_error);
			}
		}

		@Override
		public DefAPI getAPI() {

			return null;
		}

		@Override
		public Context getContext() {

			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int pos, int id) {

		}
	}

	// Callback type for hosts that need the page's ScrollView; see setLoadedScrollViewListener.
	public static abstract class LoadedScrollViewListener {

		public abstract void loaded(ScrollView scrollView);
	}
}
