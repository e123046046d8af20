/*
 * Builds a form for a staff member to create a lecture in the current event, then sends it to the
 * server in two steps. The view holds name, description, place and two date fields; focusing a
 * date field opens a date dialog and then a time dialog, which write into the shared Calendars
 * dateBegin and dateEnd. The save menu item starts SaveLecture, which creates the lecture by name
 * only. When that succeeds, EditLecture fills in the remaining fields from the form, stores the
 * lecture locally and pushes those fields to the server.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LectureNewActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by LectureNewActivity, since onCreateView casts the activity to it and the date
 * dialogs read its currentEvent.
 */
@SuppressLint("NewApi")
public class LectureNewFragment extends Fragment {

	/**
	 * Set by elaborateView; stays null when a non-staff user is turned away.
	 */
	private View rootView = null;
	LectureNewActivity mainActivity = null;
	/**
	 * inflater and container are kept from onCreateView so the focus listeners can inflate their
	 * dialog layouts later with the same parent.
	 */
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private AlertDialog dialog = null;
	private Event event = null;

	/**
	 * Hold the chosen start and end times; the dialogs change them field by field, and EditLecture
	 * reads them in seconds.
	 */
	Calendar dateBegin, dateEnd;
	EditText lectureName, lectureDescription, lecturePlace;
	private EditText lectureDateBegin, lectureDateEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called and the save action never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainActivity = (LectureNewActivity) this.getActivity();
		this.inflater = inflater;
		this.container = container;

		event = GlobalContents.getGlobalContents(mainActivity)
				.getCurrentEvent();

		// Only staff may create lectures; others get the activity closed and a null view, so
		// nothing below runs for them.
		if (!GlobalContents.getGlobalContents(mainActivity)
				.getAuthenticatedUser().isStaff(mainActivity)) {
			mainActivity.finish();
			return null;
		} else {
			return elaborateView();
		}

	}

	private View elaborateView() {
		rootView = inflater.inflate(R.layout.fragment_lecture_edit, container,
				false);
		mainActivity.getSupportActionBar().setTitle(R.string.NewLecture);

		lectureName = (EditText) rootView.findViewById(R.id.editTextName);
		lectureDescription = (EditText) rootView
				.findViewById(R.id.editTextDescription);
		lectureDateBegin = (EditText) rootView
				.findViewById(R.id.editTextDateBegin);
		lectureDateEnd = (EditText) rootView.findViewById(R.id.editTextDateEnd);
		lecturePlace = (EditText) rootView.findViewById(R.id.editTextPlace);

		setDates();

		return rootView;
	}

	/**
	 * Shared by both date fields and every dialog callback, so a setCalendar call in one callback
	 * also affects later formatting in the other field.
	 */
	private final DateFormat formater = DateFormat.getDateTimeInstance();

	/**
	 * Both times start at the current moment in the device's default time zone and are shown in
	 * the fields at once.
	 */
	private void setDates() {
		dateBegin = new GregorianCalendar();
		dateEnd = new GregorianCalendar();

		dateBegin.setTimeZone(TimeZone.getDefault());
		dateEnd.setTimeZone(TimeZone.getDefault());

		lectureDateBegin.setText(formater.format(dateBegin.getTime()));
		lectureDateEnd.setText(formater.format(dateEnd.getTime()));

		lectureDateBegin
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			private DatePicker datePicker;
			private TimePicker timePicker;
			// Guards against re-entry: clearFocus below raises another focus change on the same
			// listener, which sees lock true and does nothing, so only one dialog opens.
			private boolean lock = false;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// hasFocus is not checked, so the dialog opens on the outer focus change whatever
				// its direction.
				if (lock == false) {
					lock = true;
					lectureDateBegin.clearFocus();
					lock = false;
					View view = inflater.inflate(R.layout.dialog_date,
							container, false);

					datePicker = (DatePicker) view.findViewById(R.id.date);

					// Calendar.MONTH and DatePicker months are both zero-based, so the month
					// passes through unchanged.
					datePicker.updateDate(dateBegin.get(Calendar.YEAR),
							dateBegin.get(Calendar.MONTH),
							dateBegin.get(Calendar.DAY_OF_MONTH));

					// Limits the picker to the event's own span unless the GlobalContents static
					// check returns true. The event dates are strings of seconds and the picker
					// wants milliseconds, so "1400000000" becomes 1400000000000.
					if (!GlobalContents.oldAsFuckingShit()) {
						datePicker
						.setMinDate(Long.parseLong(mainActivity.currentEvent
								.getDateBegin()) * 1000);
						datePicker
						.setMaxDate(Long.parseLong(mainActivity.currentEvent
								.getDateEnd()) * 1000);
					}

					new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.pickADate)
					.setView(view)
					.setPositiveButton(
							R.string.pickThisDate,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {

									// Only year, month and day change here; hour and minute stay
									// as they were until the time dialog confirms. Cancelling the
									// time dialog keeps the new date with the old time.
									dateBegin.set(Calendar.YEAR,
											datePicker.getYear());
									dateBegin.set(Calendar.MONTH,
											datePicker.getMonth());
									dateBegin.set(Calendar.DAY_OF_MONTH,
											datePicker.getDayOfMonth());
									lectureDateBegin.setText(formater
											.format(dateBegin.getTime()));

									View view = inflater.inflate(
											R.layout.dialog_time,
											container, false);

									timePicker = (TimePicker) view
											.findViewById(R.id.time);

									timePicker.setCurrentHour(dateBegin
											.get(Calendar.HOUR_OF_DAY));
									timePicker.setCurrentMinute(dateBegin
											.get(Calendar.MINUTE));

									new AlertDialog.Builder(
											mainActivity)
									.setTitle(
											R.string.pickATime)
											.setView(view)
											.setPositiveButton(
													R.string.pickThisTime,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Clearing focus first makes the TimePicker commit a
															// value still being typed before getCurrentHour and
															// getCurrentMinute are read.
															timePicker
															.clearFocus();

															dateBegin
															.set(Calendar.HOUR_OF_DAY,
																	timePicker
																	.getCurrentHour());
															dateBegin
															.set(Calendar.MINUTE,
																	timePicker
																	.getCurrentMinute());
															// A copy, so that later formatting does not overwrite dateBegin
															formater.setCalendar((Calendar) dateBegin.clone());
															lectureDateBegin
															.setText(formater
																	.format(dateBegin
																			.getTime()));
														}
													})
													.setNegativeButton(
															R.string.buttonCancel,
															null).create().show();
								}
							})
					.setNegativeButton(R.string.buttonCancel, null)
					.create().show();
				}
			}
		});

		// Same two-step date-then-time flow as the start field, but writing to dateEnd and
		// lectureDateEnd.
		lectureDateEnd
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			private DatePicker datePicker;
			private TimePicker timePicker;
			private boolean lock = false;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same re-entry guard as the start field's listener.
				if (lock == false) {
					lock = true;
					lectureDateEnd.clearFocus();
					lock = false;
					View view = inflater.inflate(R.layout.dialog_date,
							container, false);

					datePicker = (DatePicker) view.findViewById(R.id.date);

					datePicker.updateDate(dateEnd.get(Calendar.YEAR),
							dateEnd.get(Calendar.MONTH),
							dateEnd.get(Calendar.DAY_OF_MONTH));

					if (!GlobalContents.oldAsFuckingShit()) {
						datePicker
						.setMinDate(Long.parseLong(mainActivity.currentEvent
								.getDateBegin()) * 1000);
						datePicker
						.setMaxDate(Long.parseLong(mainActivity.currentEvent
								.getDateEnd()) * 1000);
					}

					new AlertDialog.Builder(mainActivity)
					.setTitle(R.string.pickADate)
					.setView(view)
					.setPositiveButton(
							R.string.pickThisDate,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {

									// Like the start field, cancelling the later time dialog keeps
									// this date with the old time.
									dateEnd.set(Calendar.YEAR,
											datePicker.getYear());

									dateEnd.set(Calendar.MONTH,
											datePicker.getMonth());
									dateEnd.set(Calendar.DAY_OF_MONTH,
											datePicker.getDayOfMonth());
									lectureDateEnd.setText(formater
											.format(dateEnd.getTime()));

									View view = inflater.inflate(
											R.layout.dialog_time,
											container, false);

									timePicker = (TimePicker) view
											.findViewById(R.id.time);

									timePicker.setCurrentHour(dateEnd
											.get(Calendar.HOUR_OF_DAY));
									timePicker.setCurrentMinute(dateEnd
											.get(Calendar.MINUTE));

									new AlertDialog.Builder(
											mainActivity)
									.setTitle(
											R.string.pickATime)
											.setView(view)
											.setPositiveButton(
													R.string.pickThisTime,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															timePicker
															.clearFocus();

															dateEnd
															.set(Calendar.HOUR_OF_DAY,
																	timePicker
																	.getCurrentHour());
															dateEnd.set(
																	Calendar.MINUTE,
																	timePicker
																	.getCurrentMinute());
															// A copy, so that later formatting does not overwrite dateEnd
															formater.setCalendar((Calendar) dateEnd.clone());
															lectureDateEnd
															.setText(formater
																	.format(dateEnd
																			.getTime()));
														}
													})
													.setNegativeButton(
															R.string.buttonCancel,
															null).create().show();
								}
							})
					.setNegativeButton(R.string.buttonCancel, null)
					.create().show();

				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items the activity may already have added, leaving only this
		// fragment's save action.
		menu.clear();
		inflater.inflate(R.menu.add_lecture, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Creating an instance sends the create request at once, with this object as the delegate for
	 * its reply.
	 */
	class SaveLecture extends Delegate {
		public SaveLecture() {
			DefAPI api = new DefAPI(SaveLecture.this);

			// Only the name goes with the create call; the other fields are sent later by
			// EditLecture, once the server returns the new lecture.
			Lecture.create(GlobalContents.getGlobalContents(mainActivity)
					.getAuthenticatedUser().getTokenID(),
					String.valueOf(event.getEventID()), lectureName.getText()
					.toString(), api);
		}

		/**
		 * Started only after a successful create. Its constructor copies the form into the
		 * returned Lecture and sends the edit, and its requestResults handles the replies.
		 */
		class EditLecture extends Delegate {
			final LectureNewFragment fragment;
			private boolean alreadyShown = false;
			/**
			 * Counts requestResults calls so the status toast appears once, on the fifth reply,
			 * not on each one.
			 */
			private int counter = 0;

			public EditLecture(LectureNewFragment fragment, Lecture toSave) {
				this.fragment = fragment;

				toSave.setName(lectureName.getText().toString());
				toSave.setDescription(lectureDescription.getText().toString());
				// The server and Lecture keep times as whole seconds, so milliseconds are divided
				// by 1000. For example, 1400000000123 ms becomes "1400000000".
				toSave.setDateBegin(String.valueOf(dateBegin.getTimeInMillis() / 1000));
				toSave.setDateEnd(String.valueOf(dateEnd.getTimeInMillis() / 1000));
				toSave.setLocation(lecturePlace.getText().toString());

				// These names match the five setters called above and tell edit which values of
				// toSave to send.
				String[] fields = { new String("name"),
						new String("description"), new String("dateBegin"),
						new String("dateEnd"), new String("location") };

				// The lecture is saved locally and made the current lecture before the network
				// edit, so both happen even if the edit fails.
				toSave.saveToBD(fragment.mainActivity);

				DefAPI api = new DefAPI(EditLecture.this);

				GlobalContents.getGlobalContents(fragment.mainActivity)
				.setCurrentLecture(toSave);

				// Any of these exceptions is only printed; no toast is shown and the local copy
				// stays updated.
				try {
					toSave.edit(GlobalContents
							.getGlobalContents(fragment.mainActivity)
							.getAuthenticatedUser().getTokenID(), fields, api);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int position, int id) {
			}

			@Override
			public void requestResults(boolean response, HttpResponse result,
					JSONObject resultArray, String data) {

				//Work-around para impedir multiplos Toasts
				counter++;
				// The fifth reply chooses the toast by its status, unless a 406 came first. With
				// replies 200, 200, 406, 200, 200, the third shows the wrong-date toast and the
				// fifth shows nothing.
				if(counter == 5 && !alreadyShown){
					if (response) {
						switch (result.getStatusLine().getStatusCode()) {
						case 200:
							ToastHelper.make(R.string.toastLectureSynchronizedSuccessfully, fragment.mainActivity);
							break;
						case 401:
							ToastHelper.make(R.string.toastPleaseSignInAgain, fragment.mainActivity);
							EventBus.getDefault().post(
									new InEvent.UnauthorizedEvent());
							break;

						default:
							ToastHelper.make(R.string.toastCantSynchronize, fragment.mainActivity);
							break;
						}
					} else {
						ToastHelper.make(R.string.toastCantSynchronize, fragment.mainActivity);
					}
				}
				// A 406 on any reply shows the date toast. If it is the fifth reply, the check
				// above has already shown the default toast as well.
				if (response && result.getStatusLine().getStatusCode() == 406) {
					alreadyShown = true;
					ToastHelper.make(R.string.toastCreatedButDateWrong, fragment.mainActivity);
				} 
			}

			@Override
			public DefAPI getAPI() {
				return null;
			}

			@Override
			public Context getContext() {
				return fragment.mainActivity;
			}
		}

		@Override
		public void requestResults(boolean response, HttpResponse result,
				JSONObject resultArray, String data) {
			// response false means no HTTP result arrived, so result is only read when it is true.
			if (response) {
				switch (result.getStatusLine().getStatusCode()) {
				case 200:
					/* success */
					try {
						// The new lecture is taken from the first element of the "data" array; a
						// missing key or empty array raises JSONException and the failure toast.
						JSONArray array = resultArray.getJSONArray("data");
						Lecture toEdit = new Lecture(array.getJSONObject(0));

						new EditLecture(LectureNewFragment.this, toEdit);

						ToastHelper.make(R.string.toastLectureSynchronizedSuccessfully, mainActivity);
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
						e.printStackTrace();
					}

					break;
				case 401:
					/* unauthorized */

					ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
					// Other parts of the app can react to this posted event, such as by asking the
					// user to sign in again.
					EventBus.getDefault().post(
							new InEvent.UnauthorizedEvent());
					break;

				default:
					ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			// The keyboard is closed before the activity finishes. The activity closes with result
			// 100 right after the create request starts, without waiting for its reply.
			GlobalContents.dismissKeyboard(mainActivity);
			new SaveLecture();

			mainActivity.setResult(100);
			mainActivity.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
