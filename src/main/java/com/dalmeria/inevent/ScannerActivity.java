/*
 * Scans a barcode or QR code with ZBarScannerView. Depending on the TYPE read from the launching
 * Intent, it either returns the raw text to the caller or treats the text as a numeric person ID.
 * The camera starts only after the runtime permission flow that onResume runs through
 * PermissionsManager, and onRequestPermissionsResult feeds the system's answer back into that
 * manager. A person ID is looked up in the local ORMLite table first; when it is missing,
 * loadPerson posts a request on EventBus, and onLoadPerson or onLoadPersonError carries on once
 * the reply arrives. A found person is shown in a confirmation dialog, and closing that dialog
 * marks the person as a lead or as present and resumes scanning.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity to capture and parse barcode data
 *
 * An {@code Intent} object can be used to open the activity to pass data to it and get the results
 * <p/>
 * Intent intent = new Intent(this, ScannerActivity.class);
 * intent.putExtra("type", (Serializable) ScannerActivity.TYPE.person);
 * startActivityForResult(intent, ScannerActivity.QRCODE_REQ_CODE);
 * <p/>
 * The data to be passed to the activity must be the key "type" and the value the object
 * {@code TYPE}, from this {@code Enum} we have the following cases:
 * <p/>
 * ScannerActivity.TYPE.person - we are looking for a barcode or QR-Code with the Person ID
 * ScannerActivity.TYPE.checkin - we are looking for a barcode or QR-Code with the person ID and mark the person present in the current event
 * <p/>
 * In case of error when scanning or parsing the code it will show a toast message and finish
 * <p/>
 * The returned result uses the Activity's {@code result} with the following data:
 * <p/>
 * {@code 112} - OK
 * {@code 1112} - the camera permissions were denied
 * <p/>
 * For the generic type the OK result also has the extra "code" with the value of the code read from the barcode
 * <p/>
 * For more detaiLs refer to {@see android.app.Activity}
 */
public class ScannerActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler, ActionPermission {

    public static final String TAG = "ScannerActivity";

    /**
     * Request code that callers pass to startActivityForResult; this class also uses it as the key
     * for its permission callbacks in PermissionsManager.
     */
    public static final int QRCODE_REQ_CODE = 0;

    /**
     * Enum to be sent to this activity indicating the expected content for this scanning
     */
    public enum TYPE {
        /**
         * Expects a numeric person ID; the scanned person is saved as a favorite lead with the
         * scanner as source.
         */
        person,
        /**
         * Expects a numeric person ID; the scanned person is marked present in the current event.
         */
        checkin,
        /**
         * Used when the Intent carries no readable type; the raw scanned text is returned in the
         * "code" extra.
         */
        generic
    }

    // Manages the runtime permissions
    private final PermissionsManager permissionsManager = new PermissionsManager();

    private ZBarScannerView mScannerView;

    private GlobalContents globalContents;

    /**
     * The authenticated user and the current event are read once in onCreate and sent with the
     * person request posted by loadPerson.
     */
    private Person user;
    private Event event;
    /**
     * Person being confirmed; each handleFor call resets it to null, and the dialog's dismiss
     * listener reads it later.
     */
    private Person person;

    /**
     * Created by loadPerson and dismissed by either EventBus subscriber, so those subscribers rely
     * on loadPerson having run first.
     */
    private ProgressDialog progressDialog;

    private TYPE type = TYPE.generic;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Runs after the default back handling has finished the activity, so the caller receives
        // whatever result was set before, normally 112.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The flag becomes true only for the toolbar home button, which acts like a back press;
        // every other item returns false without reaching super.
        boolean falhou = false;

        if(item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            falhou = true;
        }

        return falhou;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);

        // Initialize this activity's toolbar to navigate up and set its title.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.scanner);


        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();

        event = globalContents.getCurrentEvent();

        try {
            // When the Intent has no extras, getExtras() returns null and the call throws; a value
            // of another type fails the cast instead. Both cases land in the catch and fall back
            // to generic.
            type = (TYPE) getIntent().getExtras().getSerializable("type");
        } catch (Exception ex) {
            type = TYPE.generic;
        }

        // OK is the default result, so leaving with back or the home button still reports 112;
        // only a permission denial replaces it with 1112.
        setResult(112);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the type under the same key that the launching Intent uses.
        savedInstanceState.putSerializable("type", type);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scan results from the view are delivered to handleResult on this activity.
        mScannerView.setResultHandler(this);

        final PermissionsManager permissionsManager = getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionsManager
                .getPermissionCallbacks(QRCODE_REQ_CODE);
        // Callbacks are registered only when none exist yet for QRCODE_REQ_CODE, so repeated
        // resumes reuse the first set instead of adding new ones.
        if (permissionCallbacks == null) {
            permissionsManager.registerPermissionCallbacks(QRCODE_REQ_CODE,
                    new PermissionCallbacks() {
                        @Override
                        public void onPermissionsAlreadyGranted(int requestCode,
                                                                List<String> perms) {
                            // The permissions are already held, so the camera starts at once
                            // without a prompt.
                            mScannerView.startCamera();
                        }

                        @Override
                        public void onPermissionsGranted(int requestCode,
                                                         List<String> perms) {
                            mScannerView.startCamera();
                        }

                        @Override
                        public void onPermissionsDenied(int requestCode,
                                                        List<String> perms) {
                            // Denying the permissions ends scanning with 1112, replacing the 112
                            // set in onCreate.
                            setResult(1112);
                            finish();
                        }
                    });

        }
        // Asks for both the camera and the external storage permission; the matching callback
        // above either starts the camera or finishes the activity.
        permissionsManager.doCheckForPermissions(this,
                QRCODE_REQ_CODE,
                R.string.access_storage_take_picture_rationale,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Paired with the unregister call in onPause, so person replies are handled only while the
        // activity is in the foreground; EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera that the permission callbacks started; the next resume runs the
        // permission check again, and that check restarts it.
        mScannerView.stopCamera();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void handleResult(Result rawResult) {
        switch (type) {
            case person:
                try {
                    // The whole scanned text must parse as an int: "42" gives person 42, while
                    // "abc" or "42a" throws NumberFormatException, which shows the invalid-code
                    // toast and finishes. Any exception thrown while handling the person also ends
                    // up here.
                    final int personID = Integer.parseInt(rawResult.getContents());
                    handleForPerson(personID);
                } catch (Exception ex) {
                    ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
                    finish();
                }
                break;
            case checkin:
                try {
                    final int personID = Integer.parseInt(rawResult.getContents());
                    handleForCheckIn(personID);
                } catch (Exception ex) {
                    ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
                    finish();
                }
                break;
            default:
                // A generic scan returns the raw text under "code" with 112 and closes after the
                // first read.
                Intent bundle = new Intent();
                bundle.putExtra("code", rawResult.getContents());
                setResult(112, bundle);
                finish();
        }
    }

    /**
     * Resolves the ID against the local Person table. A failure to get the DAO ends the activity,
     * while a query error only leaves person null and is treated like a missing row.
     */
    private void handleForPerson(int personID) {
        person = null;

        Dao<Person, Integer> personDao;
        try {
            final DatabaseHelper dh = ContentHelper.getDbHelper(this);
            personDao = dh.getPersonDao();
        } catch (SQLException ex) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
            finish();
            return;
        }

        try {
            person = personDao.queryForId(personID);
        } catch (SQLException ignore) {
        }

        // A miss starts a remote load; onLoadPerson saves the reply and calls this method again,
        // which then finds the row locally.
        if (person == null) {
            loadPerson(personID);
        } else {
            // Inflate the layout for the dialog
            final LayoutInflater inflater = LayoutInflater.from(this);
            final View confirmDialogView = inflater.inflate(R.layout.dialog_scanner_person, null, false);

            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_scanner_confirmation_person_title)
                    .setView(confirmDialogView)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                        // The button does nothing itself: a click closes the dialog, and the
                        // dismiss listener does the work.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            // All side effects run on dismissal, which comes either from the button or from the
            // timed dismiss below. Either way the lead is saved, the preview resumes and the
            // success snackbar appears.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    person.setFavoriteWithSource(true, globalContents.getAuthenticatedUser(), event, Person.FAVORITE_SOURCE.scanner);
                    person.saveToBD(ScannerActivity.this);
                    // The scanner reads no further codes until the preview is resumed here, so the
                    // next scan can only happen after the dialog closes.
                    mScannerView.resumeCameraPreview(ScannerActivity.this);
                    SnackbarHelper.success(mScannerView, R.string.snackbar_text_added_to_leads);
                }
            });
            alertDialog.show();

            // Dismiss the dialog in 2500 ms
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Closes the dialog automatically 2500 ms after it was shown.
                    alertDialog.dismiss();
                }
            }, 2500);
        }
    }

    private void handleForCheckIn(int personID) {
        // Uses the same local lookup and remote fallback as handleForPerson, but the dismiss
        // listener marks the person present in the event read fresh from GlobalContents instead of
        // adding a lead.
        person = null;

        Dao<Person, Integer> personDao;
        try {
            final DatabaseHelper dh = ContentHelper.getDbHelper(this);
            personDao = dh.getPersonDao();
        } catch (SQLException ex) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
            finish();
            return;
        }

        try {
            person = personDao.queryForId(personID);
        } catch (SQLException ignore) {
        }

        if (person == null) {
            loadPerson(personID);
        } else {
            // Inflate the layout for the dialog
            final LayoutInflater inflater = LayoutInflater.from(this);
            final View confirmDialogView = inflater.inflate(R.layout.dialog_scanner_person, null, false);

            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_scanner_confirmation_person_title)
                    .setView(confirmDialogView)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    person.setPresent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent(), true, getApplicationContext());
                    user.saveToBD(ScannerActivity.this);
                    mScannerView.resumeCameraPreview(ScannerActivity.this);
                    SnackbarHelper.success(mScannerView, R.string.snackbar_text_checkin_success);
                }
            });
            alertDialog.show();

            // Dismiss the dialog in 2500 ms
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    alertDialog.dismiss();
                }
            }, 2500);
        }
    }

    private void loadPerson(int personID) {
        // Shows a progress dialog and posts LoadPersonEvent; the reply comes back as PersonEvent
        // or PersonErrorEvent and is handled below on the main thread.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        // Touches outside the dialog do not close it, so it stays until one of the reply handlers
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        EventBus.getDefault().post(new PersonService.LoadPersonEvent(user, event, personID));
    }

    // This method will be called when a PersonEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent event) {
        // Inside this method the parameter named event is the bus message and hides the Event
        // field.
        progressDialog.dismiss();

        // An empty response body means no person for this ID and is treated like an unreadable
        // code.
        if (event.response.body() == null) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
            finish();
        } else {
            Person person = event.response.body();
            // Saving first lets the repeated handleFor call find the person locally instead of
            // going back into loadPerson.
            person.saveToBD(this);
            if (type == TYPE.person) {
                handleForPerson(person.getPersonID());
            } else if (type == TYPE.checkin) {
                handleForCheckIn(person.getPersonID());
            }
        }
    }

    // This method will be called when a PersonErrorEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent event) {
        // Any failed request dismisses the progress dialog and closes the scanner with the
        // invalid-code toast, leaving result 112.
        progressDialog.dismiss();
        ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
        finish();
    }

    @Override
    public PermissionsManager getPermissionManager() {
        // Returns the one manager that onResume registers its callbacks on, so ActionPermission
        // users share those same callbacks.
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's answer so the manager can call the callbacks registered for this
        // request code.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
