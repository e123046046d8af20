/*
 * Shows a form for editing the current event's details and saves the edits both locally and to the
 * server. onCreateView inflates the form, onViewCreated fills it from the Event, and setDates
 * turns the event's second-based begin and end times into UTC calendars that two focus listeners
 * change through chained date and time dialogs. When Save is chosen, a local Delegate subclass
 * records which fields differ from the Event, copies every form value into it, stores it and sends
 * the changed field names to the API, then shows the server's answer in a snackbar. Save and
 * cancel both hand control back to the host, which must be an EventActivity or an
 * EventInformationActivity.
 */
package com.dalmeria.inevent.fragment;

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
import android.widget.TimePicker;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Provides a fragment that is a form to edit the event information
 */

public class EventEditInformationFragment extends Fragment {

    private View rootView = null;
    /**
     * Cast from getActivity() in onCreateView; it supplies the Context for dialogs and storage and
     * the coordinatorLayout for snackbars.
     */
    private ToolbarActivity mainActivity = null;
    /**
     * Kept from onCreateView so the focus listeners can inflate the date and time dialog layouts
     * later, outside the view creation call.
     */
    private LayoutInflater inflater = null;
    private ViewGroup container = null;

    /**
     * Stays null until onViewCreated loads the current event; after a save it refers to the edited
     * object.
     */
    private Event event;

    // Fields
    private EditText eventName;
    private EditText eventDateBegin;
    /**
     * UTC calendar holding the begin time being edited; the dialogs change it and Save reads it
     * back as seconds.
     */
    private Calendar dateBegin;
    private EditText eventDateEnd;
    private Calendar dateEnd;
    private EditText eventOrganizer;
    private EditText eventURL;
    private EditText eventEmail;
    private EditText eventDescription;
    private EditText eventWIFI;
    private EditText eventAddress;
    private EditText eventCity;
    private EditText eventState;

    /**
     * Default locale date-time format, switched to UTC in setDates so the text shows the same
     * fields the UTC calendars hold.
     */
    private final DateFormat formatter = DateFormat.getDateTimeInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (ToolbarActivity) getActivity();
        this.inflater = inflater;
        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_event_info_edit, container, false);

        eventName = (EditText) rootView.findViewById(R.id.editTextName);
        eventDateBegin  = (EditText) rootView.findViewById(R.id.editTextDateBegin);
        eventDateEnd = (EditText) rootView.findViewById(R.id.editTextDateEnd);
        eventOrganizer = (EditText) rootView.findViewById(R.id.editTextOrganizer);
        eventURL = (EditText) rootView.findViewById(R.id.editTextURL);
        eventEmail = (EditText) rootView.findViewById(R.id.editTextEmail);
        eventDescription = (EditText) rootView.findViewById(R.id.editTextDescription);
        eventWIFI = (EditText) rootView.findViewById(R.id.editTextWIFI);
        eventAddress = (EditText) rootView.findViewById(R.id.editTextAddress);
        eventCity = (EditText) rootView.findViewById(R.id.editTextCity);
        eventState = (EditText) rootView.findViewById(R.id.editTextState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An event already held by the fragment is kept, so only the first view creation reads it
        // from GlobalContents.
        if (event == null) {
            event = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
        }

        eventName.setText(event.getName());
        eventOrganizer.setText(event.getFugleman());
        eventURL.setText(event.getTicketURL());
        eventEmail.setText(event.getEmail());
        eventDescription.setText(event.getDescription());
        eventWIFI.setText(event.getWireless());
        eventAddress.setText(event.getAddress());
        eventCity.setText(event.getCity());
        eventState.setText(event.getState());
        // Dates are filled last because they need parsing and also install the listeners that open
        // the pickers.
        setDates();
    }

    /**
     * Set begin and end date and hour info to the fields of edit date
     */
    private void setDates() {
        // Both calendars use UTC, so the year, month, day, hour and minute read from the pickers
        // are taken as UTC fields.
        dateBegin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The event stores times as strings of whole seconds, so the value is scaled to
        // milliseconds; for example "1500000000" becomes 1500000000000. A value that is not
        // numeric makes parseLong throw.
        dateBegin.setTime(new Timestamp(Long.parseLong(event.getDateBegin()) * 1000));
        dateEnd.setTime(new Timestamp(Long.parseLong(event.getDateEnd()) * 1000));

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        eventDateBegin.setText(formatter.format(dateBegin.getTime()));
        eventDateEnd.setText(formatter.format(dateEnd.getTime()));

        eventDateBegin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Guards against re-entry: clearFocus below fires this same listener again with focus
            // lost, and the flag makes that nested call do nothing.
            private boolean lock = false;
            private DatePicker datePicker;
            private TimePicker timePicker;
            @Override
            public void onFocusChange(View view, boolean focus) {
                // Any focus change outside the lock opens the picker, and clearing focus at once
                // keeps the text field from being typed into.
                if(!lock) {
                    lock = true;
                    eventDateBegin.clearFocus();
                    lock = false;

                    // A fresh dialog view is inflated on every opening, and the picker reference
                    // is stored in a listener field so the button callback can read it.
                    View dateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker)dateDialogView.findViewById(R.id.date);
                    // Calendar.MONTH and DatePicker months both count from zero, so the value
                    // passes through unchanged.
                    datePicker.updateDate(dateBegin.get(Calendar.YEAR),
                                          dateBegin.get(Calendar.MONTH),
                                          dateBegin.get(Calendar.DATE));

                    AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                    alert.setTitle(R.string.pickADate);
                    alert.setView(dateDialogView);
                    alert.setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int whichButton) {
                            // Only the date fields are replaced; the hour and minute of the
                            // earlier time are kept until the time dialog that follows changes
                            // them.
                            dateBegin.set(Calendar.YEAR, datePicker.getYear());
                            dateBegin.set(Calendar.MONTH, datePicker.getMonth());
                            dateBegin.set(Calendar.DATE, datePicker.getDayOfMonth());

                            eventDateBegin.setText(formatter.format(dateBegin.getTime()));

                            // The time dialog opens only after a date is confirmed, so cancelling
                            // the date dialog leaves both date and time as they were.
                            View timeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
                            timePicker = (TimePicker)timeDialogView.findViewById(R.id.time);
                            timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));

                            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                            alert.setTitle(R.string.pickATime);
                            alert.setView(timeDialogView);
                            alert.setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                public void onClick (DialogInterface dialog, int whichButton){
                                    // Clearing focus makes the picker commit any value typed into
                                    // its fields before the hour and minute are read.
                                    timePicker.clearFocus();
                                    dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                    dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                                    eventDateBegin.setText(formatter.format(dateBegin.getTime()));
                                }
                            });
                            alert.setNegativeButton(R.string.buttonCancel, null);
                            alert.create().show();
                        }
                    });
                    alert.setNegativeButton(R.string.buttonCancel, null);
                    alert.create().show();
                }
            }
        });

        // Same chained date then time flow as the begin field, applied to dateEnd and
        // eventDateEnd.
        eventDateEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private boolean lock = false;
            private DatePicker datePicker;
            private TimePicker timePicker;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!lock) {
                    lock = true;
                    // Same re-entry guard as the begin listener: the nested focus-lost call from
                    // clearFocus does nothing.
                    eventDateEnd.clearFocus();
                    lock = false;

                    View dateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
                    datePicker = (DatePicker)dateDialogView.findViewById(R.id.date);
                    datePicker.updateDate(dateEnd.get(Calendar.YEAR),
                                          dateEnd.get(Calendar.MONTH),
                                          dateEnd.get(Calendar.DATE));

                    AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                    alert.setTitle(R.string.pickADate);
                    alert.setView(dateDialogView);
                    alert.setPositiveButton(R.string.pickThisDate, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int whichButton){
                            dateEnd.set(Calendar.YEAR, datePicker.getYear());
                            dateEnd.set(Calendar.MONTH, datePicker.getMonth());
                            dateEnd.set(Calendar.DATE,  datePicker.getDayOfMonth());

                            eventDateEnd.setText(formatter.format(dateEnd.getTime()));

                            View timeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
                            timePicker = (TimePicker)timeDialogView.findViewById(R.id.time);
                            timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));

                            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                            alert.setTitle(R.string.pickATime);
                            alert.setView(timeDialogView);
                            alert.setPositiveButton(R.string.pickThisTime, new DialogInterface.OnClickListener() {
                                public void onClick (DialogInterface dialog, int whichButton){
                                    timePicker.clearFocus();
                                    dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                    dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                                    formatter.setCalendar((Calendar) dateEnd.clone());

                                    eventDateEnd.setText(formatter.format(dateEnd.getTime()));
                                }
                            });
                            alert.setNegativeButton(R.string.buttonCancel, null);
                            alert.create().show();
                        }
                    });
                    alert.setNegativeButton(R.string.buttonCancel, null);
                    alert.create().show();
                }
            }
        });
    }

    /**
     * Create the user AppBar menu for this fragment
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Removes the items the host placed in the menu, so only the Save and Cancel actions of
        // edit_event show while editing.
        menu.clear();
        inflater.inflate(R.menu.edit_event, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the save and cancel actions of the AppBar menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Save: compares the form to the Event, writes it locally and remotely, then returns
            // to the host's view without waiting for the server.
            case R.id.action_save:
                GlobalContents.dismissKeyboard(mainActivity);
                // Local class so the API callbacks can reach the form fields and the host; all the
                // work happens in its constructor.
                class SaveEvent extends Delegate {
                    /**
                     * Counts finished API callbacks; one result is expected for each changed field
                     * name.
                     */
                    private int counter = 0;
                    /**
                     * Names of fields whose form value differs from the Event; these are the names
                     * passed to edit.
                     */
                    private List<String> fieldList = new ArrayList<String>();
                    public SaveEvent(){
                        Event toEdit = event;
                        // Every comparison runs before any setter, because once the setters run
                        // the Event equals the form and no field would be listed.
                        if(!(toEdit.getName()           .equals(eventName.getText().toString()))) fieldList.add("name");
                        if(!(toEdit.getDescription()    .equals(eventDescription.getText().toString()))) fieldList.add("description");
                        if(!(toEdit.getFugleman()       .equals(eventOrganizer.getText().toString()))) fieldList.add("fugleman");
                        if(!(toEdit.getTicketURL()      .equals(eventURL.getText().toString()))) fieldList.add("ticketURL");
                        if(!(toEdit.getEmail()          .equals(eventEmail.getText().toString()))) fieldList.add("email");
                        if(!(toEdit.getWireless()       .equals(eventWIFI.getText().toString()))) fieldList.add("wireless");
                        // Times are compared as whole seconds; a calendar built from the stored
                        // seconds has zero milliseconds, so an untouched date divides back to the
                        // same value and is not listed.
                        if(!(Long.parseLong(toEdit.getDateBegin()) == dateBegin.getTimeInMillis() / 1000 )) fieldList.add("dateBegin");
                        if(!(Long.parseLong(toEdit.getDateEnd()) == dateEnd.getTimeInMillis() / 1000 )) fieldList.add("dateEnd");
                        if(!(toEdit.getAddress()        .equals(eventAddress.getText().toString()))) fieldList.add("address");
                        if(!(toEdit.getCity()           .equals(eventCity.getText().toString()))) fieldList.add("city");
                        if(!(toEdit.getState()          .equals(eventState.getText().toString()))) fieldList.add("state");

                        // All fields are written back, changed or not; only the fieldList decides
                        // what is sent.
                        toEdit.setName          (eventName.getText().toString());
                        toEdit.setDescription   (eventDescription.getText().toString());
                        toEdit.setFugleman      (eventOrganizer.getText().toString());
                        toEdit.setTicketURL     (eventURL.getText().toString());
                        toEdit.setEmail         (eventEmail.getText().toString());
                        toEdit.setWireless      (eventWIFI.getText().toString());
                        toEdit.setDateBegin     (String.valueOf(dateBegin.getTimeInMillis() / 1000));
                        toEdit.setDateEnd       (String.valueOf(dateEnd.getTimeInMillis() / 1000));
                        toEdit.setAddress       (eventAddress.getText().toString());
                        toEdit.setCity          (eventCity.getText().toString());
                        toEdit.setState         (eventState.getText().toString());

                        // The SaveEvent instance is the delegate, so requestResults receives each
                        // server reply.
                        DefAPI api = new DefAPI(this);

                        // The edited Event is stored on the device and made the session's current
                        // event before the request is sent, so the local copy changes even if the
                        // server call fails.
                        toEdit.saveToBD(mainActivity);
                        event = toEdit;
                        GlobalContents.getGlobalContents(mainActivity).setCurrentEvent(toEdit);
                        GlobalContents.getGlobalContents(mainActivity).storeCurrentEventForSession();

                        try{
                            // Sends the user's token and the changed field names; the
                            // reflection-related exceptions are only printed, so a failure there
                            // still leaves the local changes in place.
                            toEdit.edit(GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), fieldList.toArray(new String[fieldList.size()]), api);
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void requestResults(boolean internetConnection, HttpResponse responseServer, JSONObject responseBody, String exception) {
                        counter++;
                        // The snackbar is shown only on the callback whose count equals the number
                        // of changed fields, so with three changed fields the third reply decides
                        // the message.
                        if(counter == fieldList.size()) {
                            // Without a connection the status is treated as 0, which matches no
                            // case and falls through to the network error message.
                            switch (!internetConnection ? 0 : responseServer.getStatusLine().getStatusCode()) {
                                case HttpURLConnection.HTTP_OK:
                                    SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                                    break;
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_sign_in);
                                    // Besides the message, an UnauthorizedEvent is posted on the
                                    // default EventBus for other components to act on.
                                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                    break;
                                default:
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                    break;
                            }
                        }
                    }

                    @Override
                    public Context getContext() {
                        return mainActivity;
                    }
                }

                // The constructor starts the save; the instance lives on only through the
                // callbacks it registered.
                new SaveEvent();

                // On an EventActivity the event fragment is loaded with true after a save and with
                // false after a cancel; any other host is cast to EventInformationActivity.
                if(mainActivity instanceof EventActivity){
                    ((EventActivity)mainActivity).loadFragment(EventActivity.Type.EVENT, true);
                }
                else {
                    ((EventInformationActivity)mainActivity).dismissEdit();
                }
                break;

            // Cancel leaves the Event untouched; text typed into the form is dropped when the host
            // leaves the edit view.
            case R.id.action_cancel:
                GlobalContents.dismissKeyboard(mainActivity);
                if(mainActivity instanceof EventActivity){
                    ((EventActivity)mainActivity).loadFragment(EventActivity.Type.EVENT, false);
                }
                else {
                    ((EventInformationActivity)mainActivity).dismissEdit();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
