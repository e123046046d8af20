/*
 * Shows a staff-only form for editing the current lecture and saves the changes locally and to the
 * server. onCreateView reads the lecture from GlobalContents and fills the fields, and setDates
 * loads the begin and end times into two UTC calendars. Focusing a date field opens a date dialog
 * and then a time dialog, and each confirmed step writes into its calendar. Saving sends only the
 * changed field names through Lecture.edit, then swaps this fragment for a LectureFragment in the
 * activity's container.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LectureEditFragment extends Fragment
{
	private View rootView = null;

	private LectureActivity mainActivity = null;
	private GlobalContents globalContents = null;

	/**
	 * The shared current lecture from GlobalContents; saving changes this same object, so other
	 * holders of the reference also see the edits.
	 */
	private Lecture lecture = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;

	private EditText lectureName = null;
	private EditText lectureDescription = null;
	private EditText lectureDateBegin = null;
	private EditText lectureDateEnd = null;
	private EditText lecturePlace = null;

	/**
	 * These hold the edited begin and end times in UTC. They are filled by setDates, changed by
	 * the picker dialogs and read back only when saving.
	 */
	private Calendar dateBegin;
	private Calendar dateEnd;

	/**
	 * One formatter is shared by both date fields and their dialogs, so a time zone or calendar
	 * set on it affects every later format call.
	 */
	private final DateFormat formatter = DateFormat.getDateTimeInstance();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		mainActivity = (LectureActivity) this.getActivity();

		globalContents = GlobalContents.getGlobalContents(mainActivity);

		lecture = globalContents.getCurrentLecture();

		View view = null;

		// elaborateView and the picker listeners inflate later with these, so they must be stored
		// before elaborateView runs.
		this.inflater = inflater;
		this.container = container;
		
		mainActivity.getSupportActionBar().setTitle(R.string.Lecture);

		// A non-staff user gets the activity finished and a null view, so no form is built and the
		// picker listeners are never set.
		if(!globalContents.getAuthenticatedUser().isStaff(mainActivity)) {
			mainActivity.finish();
		} else {
			view = elaborateView();
		}

		return view;
	}

	private View elaborateView() {
		rootView = inflater.inflate(R.layout.fragment_lecture_edit,
				container, false);

		lectureName = (EditText)rootView.findViewById(R.id.editTextName);
		lectureDescription = (EditText)rootView.findViewById(R.id.editTextDescription);
		lectureDateBegin = (EditText)rootView.findViewById(R.id.editTextDateBegin);
		lectureDateEnd = (EditText)rootView.findViewById(R.id.editTextDateEnd);
		lecturePlace = (EditText)rootView.findViewById(R.id.editTextPlace);

		lectureName.setText(lecture.getName());
		lectureDescription.setText(lecture.getDescription());
		setDates();
		lecturePlace.setText(lecture.getLocation());

		return rootView;
	}

	/**
	 * Lecture times are strings of Unix seconds; multiplying by 1000 gives the milliseconds
	 * Timestamp expects, e.g. "1500000000" becomes 1500000000000. A non-numeric string makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private void setDates() {
		dateBegin = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		dateEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		dateBegin.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000));
		dateEnd.setTime(new Timestamp(Long.parseLong(lecture.getDateEnd()) * 1000));
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		lectureDateBegin.setText(formatter.format(dateBegin.getTime()));
		lectureDateEnd.setText(formatter.format(dateEnd.getTime()));

		// Focusing the field opens a date picker followed by a time picker
		class EditTextDateBeginListener implements View.OnFocusChangeListener {
			private DatePicker dp;
			private TimePicker tp;
			private boolean lock = false;
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// clearFocus can fire this listener again from inside the call; the lock makes
				// that nested call do nothing, so one focus event opens only one dialog. hasFocus
				// is never read, so any focus change outside the lock opens the picker.
				if(!lock) {
					lock = true;
					lectureDateBegin.clearFocus();
					lock = false;
					View view = inflater.inflate(R.layout.dialog_date, container, false);
					dp = (DatePicker) view.findViewById(R.id.date);

					dp.updateDate(dateBegin.get(Calendar.YEAR),
							dateBegin.get(Calendar.MONTH),
							dateBegin.get(Calendar.DAY_OF_MONTH));

					// The picker is limited to the current event's begin and end seconds,
					// converted to milliseconds, only when this GlobalContents check returns
					// false.
					if(!GlobalContents.oldAsFuckingShit()) {
						dp.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
						dp.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);
					}

					AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
					dialog.setTitle(R.string.pickADate);
					dialog.setView(view);
					dialog.setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the date parts change here; the hour and minute stay as they
							// were until the time dialog is confirmed, and cancelling it keeps the
							// new date with the old time.
							dateBegin.set(Calendar.YEAR, dp.getYear());
							dateBegin.set(Calendar.MONTH, dp.getMonth());
							dateBegin.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
							lectureDateBegin.setText(formatter.format(dateBegin.getTime()));
							View timeView = inflater.inflate(R.layout.dialog_time, container, false);
							tp = (TimePicker) timeView.findViewById(R.id.time);
							tp.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
							tp.setCurrentMinute(dateBegin.get(Calendar.MINUTE));
							AlertDialog.Builder timeDialog = new AlertDialog.Builder(mainActivity);
							timeDialog.setTitle(R.string.pickATime);
							timeDialog.setView(timeView);
							timeDialog.setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									tp.clearFocus();
									dateBegin.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
									dateBegin.set(Calendar.MINUTE, tp.getCurrentMinute());
									// A clone is given so that later changes to dateBegin do not
									// change the formatter's own calendar; the clone is in UTC, so
									// output stays in UTC.
									formatter.setCalendar((Calendar) dateBegin.clone());
									lectureDateBegin.setText(formatter.format(dateBegin.getTime()));
								}
							});
							timeDialog.setNegativeButton(R.string.buttonCancel, null);
							timeDialog.create().show();
						}
					});
					dialog.setNegativeButton(R.string.buttonCancel, null);
					dialog.create().show();
				}
			}
		}

		lectureDateBegin.setOnFocusChangeListener(new EditTextDateBeginListener());

		class EditTextDateEndListener implements View.OnFocusChangeListener {
			private DatePicker dp;
			private TimePicker tp;
			private boolean lock = false;
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same guard as the begin listener, but it works on dateEnd and lectureDateEnd.
				if(!lock) {
					lock = true;
					lectureDateEnd.clearFocus();
					lock = false;
					View view = inflater.inflate(R.layout.dialog_date, container, false);
					dp = (DatePicker) view.findViewById(R.id.date);

					dp.updateDate(dateEnd.get(Calendar.YEAR),
							dateEnd.get(Calendar.MONTH),
							dateEnd.get(Calendar.DAY_OF_MONTH));

					if(!GlobalContents.oldAsFuckingShit()) {
						dp.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000);
						dp.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000);
					}

					AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
					dialog.setTitle(R.string.pickADate);
					dialog.setView(view);
					dialog.setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dateEnd.set(Calendar.YEAR, dp.getYear());
							dateEnd.set(Calendar.MONTH, dp.getMonth());
							dateEnd.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
							lectureDateEnd.setText(formatter.format(dateEnd.getTime()));
							View timeView = inflater.inflate(R.layout.dialog_time, container, false);
							tp = (TimePicker) timeView.findViewById(R.id.time);
							tp.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
							tp.setCurrentMinute(dateEnd.get(Calendar.MINUTE));
							AlertDialog.Builder timeDialog = new AlertDialog.Builder(mainActivity);
							timeDialog.setTitle(R.string.pickATime);
							timeDialog.setView(timeView);
							timeDialog.setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									tp.clearFocus();
									dateEnd.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
									dateEnd.set(Calendar.MINUTE, tp.getCurrentMinute());
									formatter.setCalendar((Calendar) dateEnd.clone());
									lectureDateEnd.setText(formatter.format(dateEnd.getTime()));
								}
							});
							timeDialog.setNegativeButton(R.string.buttonCancel, null);
							timeDialog.create().show();
						}
					});
					dialog.setNegativeButton(R.string.buttonCancel, null);
					dialog.create().show();
				}
			}
		}

		lectureDateEnd.setOnFocusChangeListener(new EditTextDateEndListener());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so that only the edit_lecture items show while this fragment
		// is active.
		menu.clear();
		inflater.inflate(R.menu.edit_lecture, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				GlobalContents.dismissKeyboard(mainActivity);
				// SaveLecture does all its work in its constructor; the instance then lives on
				// only as the delegate for the server replies.
				class SaveLecture extends Delegate {
					/**
					 * counter counts server replies; alreadyShown is set after a 406 so that a
					 * later final reply shows no snackbar.
					 */
					private int counter = 0;
					private boolean alreadyShown = false;

					private List<String> fieldList;

					public SaveLecture() {
						super();
						Lecture toEdit = lecture;
						fieldList = new ArrayList<>();
						// Each field is compared with the stored value before any setter runs;
						// after the setters the comparison would always find them equal.
						if (!toEdit.getName().equals(lectureName.getText().toString()))
							fieldList.add("name");
						if (!toEdit.getDescription().equals(lectureDescription.getText().toString()))
							fieldList.add("description");
						// A date that was never changed compares equal, since the calendar was set
						// from seconds times 1000 and dividing by 1000 gives the same seconds
						// back.
						if (Long.parseLong(toEdit.getDateBegin()) != dateBegin.getTimeInMillis()/1000)
							fieldList.add("dateBegin");
						if (Long.parseLong(toEdit.getDateEnd()) != dateEnd.getTimeInMillis()/1000)
							fieldList.add("dateEnd");
						if (!toEdit.getLocation().equals(lecturePlace.getText().toString()))
							fieldList.add("location");

						toEdit.setName(lectureName.getText().toString());
						toEdit.setDescription(lectureDescription.getText().toString());
						toEdit.setDateBegin(String.valueOf(dateBegin.getTimeInMillis()/1000));
						toEdit.setDateEnd(String.valueOf(dateEnd.getTimeInMillis()/1000));
						toEdit.setLocation(lecturePlace.getText().toString());
						DefAPI api = new DefAPI(this);
						// The local save happens before the server call, so local data already
						// holds the new values whatever the server answers.
						toEdit.saveToBD(mainActivity);

						globalContents.setCurrentLecture(toEdit);

						try {
							// Only the names in fieldList are sent, e.g. ["name", "location"] when
							// just those two changed.
							toEdit.edit(globalContents.getAuthenticatedUser().getTokenID(),
									fieldList.toArray(new String[fieldList.size()]), api);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}


						mainActivity.currentLecture = toEdit;

						// The old fragment is removed and a new LectureFragment is added, and its
						// loaded callback hands its scroll view to the activity's pull-to-refresh
						// layout. commitAllowingStateLoss commits even if the activity state has
						// already been saved, instead of throwing.
						mainActivity.getSupportFragmentManager().beginTransaction()
								.remove(mainActivity.currentFragment).commit();
						mainActivity.currentFragment = new LectureFragment();
						((LectureFragment)mainActivity.currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
							@Override
							public void loaded(ScrollView scrollView) {
								mainActivity.mPullToRefreshLayout.setScrollView(scrollView);
							}
						});
						mainActivity.getSupportFragmentManager().beginTransaction()
								.add(R.id.container, mainActivity.currentFragment)
								.commitAllowingStateLoss();
					}

					@Override
					public void requestResults(boolean hasInternet, HttpResponse res, JSONObject result, String token) {
						// The snackbar is shown on the reply whose count equals the number of
						// changed fields, e.g. on the second reply when two fields changed. With
						// no changed fields, counter is at least 1 and never equals 0, so no
						// snackbar is shown.
						counter ++;
						if(counter == fieldList.size() && !alreadyShown) {
							if(hasInternet) {
								int statusCode = res.getStatusLine().getStatusCode();
								switch (statusCode) {
									case 200:
										SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
										break;
									case 406:
										break;
									default:
										SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
										break;
								}
							} else {
								SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
							}
						}

						// This is checked on every reply; a 406 on the last reply shows only this
						// toast.
						if(hasInternet && res.getStatusLine().getStatusCode() == 406) {
							alreadyShown = true;
							ToastHelper.make(R.string.toastCreatedButDateWrong, mainActivity);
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
				}
				new SaveLecture();
				break;
			case R.id.action_cancel:
				GlobalContents.dismissKeyboard(mainActivity);
				// Cancel discards nothing by hand: the lecture object has not been changed, so
				// only the fragment swap is needed, done with a plain commit.
				mainActivity.getSupportFragmentManager().beginTransaction()
						.remove(mainActivity.currentFragment).commit();
				mainActivity.currentFragment = new LectureFragment();
				((LectureFragment)mainActivity.currentFragment).setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
					@Override
					public void loaded(ScrollView scrollView) {
						mainActivity.mPullToRefreshLayout.setScrollView(scrollView);
					}
				});
				mainActivity.getSupportFragmentManager().beginTransaction()
						.add(R.id.container, mainActivity.currentFragment).commit();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
