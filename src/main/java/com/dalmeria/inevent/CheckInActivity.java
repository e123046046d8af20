/*
 * Check-in screen that keeps Bluetooth discovery running and lists attendees whose nearby devices
 * use a person ID as their Bluetooth name. Each discovered device is matched against the local
 * database. Unknown IDs are requested through the event bus and come back in onLoadPerson, which
 * saves and lists them. When a scan finishes, the receiver restarts it through the
 * location-permission check, so scanning loops until opening the scanner screen sets the pause
 * flag; onActivityResult clears the flag again. Tapping an entry marks the person present and
 * removes the row after a short delay.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dalmeria.inevent.adapter.CheckInAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckInActivity extends ToolbarActivity implements ActionPermission {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Request code for the location permission request, and also the key under which this screen's
     * permission callbacks are stored in the manager.
     */
    public static final int PERM_LOCATION = 16;

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private Handler handler;
    /**
     * True while the scanner screen is open; it stops the discovery-finished broadcast from
     * restarting a scan through checkForLocationPermissionsAndDoDiscovery.
     */
    private boolean pause = false;

    private Person user;
    private GlobalContents globalContents;
    private RecyclerView recyclerView;
    private CheckInAdapter checkInAdapter;
    /**
     * IDs of people with a load request posted and no reply yet, so repeated discovery hits for
     * the same device don't post duplicate requests.
     */
    private List<Integer> loadingPeople;

    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        // Returning to the caller reports RESULT_CANCELED; no other result is set on this screen.
        setResult(RESULT_CANCELED);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        RippleBackground rpl = (RippleBackground)findViewById(R.id.ripple);
        rpl.startRippleAnimation();

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        loadingPeople = new ArrayList<>();

        checkInAdapter = new CheckInAdapter(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(checkInAdapter);

        checkInAdapter.setOnClickListener(new CheckInAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, CheckInAdapter.ViewHolder viewHolder, int pos) {
            }

            @Override
            public void onCheckInClick(View view, CheckInAdapter.ViewHolder viewHolder, int pos) {
                final Person person = (Person) checkInAdapter.getItem(pos);
                // Only people not yet present are handled: the row shows the confirmed state at
                // once, and the person is passed to setPresent with the signed-in user and the
                // current event.
                if (!person.isPresent()) {
                    viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin_filled);
                    viewHolder.bullet.setText(R.string.md_check);
                    viewHolder.status.setText(R.string.text_status_check_in_confirmed);
                    person.setPresent(user, globalContents.getCurrentEvent(), true, getApplicationContext());
                    // The row stays visible for 1500 ms so the confirmed state can be seen, then
                    // it is dropped from the list; posting to the main looper keeps the adapter
                    // change on the UI thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkInAdapter.removeFromDataList(person);
                        }
                    }, 1500);
                }
            }
        });

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles all three actions. It is registered once per filter here and
        // unregistered once in onDestroy, which removes every registration for it.
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Discovery starts only after the coarse location permission is granted; if it is denied,
        // the screen closes.
        checkForLocationPermissionsAndDoDiscovery();

        getSupportActionBar().setTitle(R.string.checkIn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Replies posted while this screen was unregistered are lost, so those people may be
        // requested again.
        loadingPeople.clear();
        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Discovery is cancelled so the adapter stops scanning once this screen is gone; without
        // an adapter there is nothing to cancel.
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        this.unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_checkin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_scan:
                Intent serverIntent = new Intent(this, ScannerActivity.class);
                serverIntent.putExtra("type", ScannerActivity.TYPE.checkin);
                startActivityForResult(serverIntent, 12);

                // Setting pause before cancelling means the discovery-finished broadcast that
                // follows won't restart scanning while the scanner screen is in front.
                pause = true;
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }

                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * restarts discovery when it is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        List<BluetoothDevice> devices = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
Log.d("DeviceListActivity", "1");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    DatabaseHelper dh = ContentHelper.getDbHelper(context);
                    // The remote device's Bluetooth name is read as a person ID, so a device named
                    // 42 is looked up as person 42. A name that isn't a whole number throws, and
                    // the empty catch skips that device.
                    Person person = dh.getPersonDao().queryForId(Integer.parseInt(device.getName()));
                    if (person != null) {
                        // People already present or already listed are left out, so the same
                        // person is not added twice.
                        if (!person.isPresent() && !checkInAdapter.hasItem(person)) {
                            checkInAdapter.addToDataList(person);
                        }
                    } else {
                        // The person is not in the local database yet, so they are requested from
                        // the service; the reply arrives in onLoadPerson.
                        loadPerson(Integer.parseInt(device.getName()));
                    }
                } catch (Exception e) {}
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
Log.d("DeviceListActivity", "2");
                // Restarts the scan each time one finishes, going through the permission check so
                // nothing starts while paused.
                checkForLocationPermissionsAndDoDiscovery();
            } else if (BluetoothDevice.ACTION_UUID.equals(action)){
Log.d("DeviceListActivity", "3");
            }
        }
    };

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        Log.d("DeviceListActivity", "doDiscovery()");

        // Without a Bluetooth adapter the device can't scan, so the screen closes.
        if (mBtAdapter == null) {
            finish();
        } else {
            // If we're already discovering, stop it
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            mBtAdapter.startDiscovery();
        }
    }

    public void checkForLocationPermissionsAndDoDiscovery() {
        // Nothing happens while paused; onActivityResult clears the flag and calls this again.
        if (!pause) {
            PermissionsManager permissionsManager = getPermissionManager();
            PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(PERM_LOCATION);

            // Callbacks are created and registered only on the first call. Later calls, such as
            // each restart after a scan finishes, reuse the stored ones.
            if (permissionCallbacks == null) {
                permissionCallbacks = new PermissionCallbacks() {
                    @Override
                    public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                        // already granted.
                        doDiscovery();
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode, List<String> perms) {
                        // granted.
                        doDiscovery();
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                        ToastHelper.make(R.string.toastAcceptPermissions, CheckInActivity.this);
                        finish();
                    }
                };
                permissionsManager.registerPermissionCallbacks(PERM_LOCATION, permissionCallbacks);
            }

            // The manager picks the callback: already granted, granted after the prompt, or
            // denied. The first two both start discovery.
            permissionsManager.doCheckForPermissions(this, PERM_LOCATION, R.string.location_rationale, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void loadPerson(int personID) {
        // The null checks allow a call before onCreate has created the list; an ID already waiting
        // for a reply is not requested again.
        if (loadingPeople == null || !loadingPeople.contains(personID)) {
            if (loadingPeople == null) {
                loadingPeople = new ArrayList<>();
            }
            loadingPeople.add(personID);
            // The request carries the signed-in user and the current event; the answer is handled
            // as a PersonEvent in onLoadPerson.
            EventBus.getDefault().post(new PersonService.LoadPersonEvent(user, globalContents.getCurrentEvent(), personID));
        }
    }

    /**
     * Runs on the main thread because it changes the adapter. It is delivered only between
     * onResume and onPause, while this screen is registered with the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        // A reply without a body is ignored, and its ID stays in loadingPeople until the next
        // onResume clears it.
        if (ev.response.body() != null) {
            Person person = ev.response.body();
            // Saving first means the next discovery hit for this ID is answered from the database
            // instead of by another request.
            person.saveToBD(this);
            if (!person.isPresent() && !checkInAdapter.hasItem(person)) {
                checkInAdapter.addToDataList(person);
            }
            if (loadingPeople != null && loadingPeople.contains(person.getPersonID())) {
                // The cast to Integer makes the list remove the matching value rather than the
                // element at that index: ID 42 removes the entry 42, not position 42.
                loadingPeople.remove((Integer) person.getPersonID());
            }
        }
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The manager matches the result to the callbacks registered under the same request code.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checkInAdapter != null) {
            // Runs for any returning activity: the list is emptied, pause is cleared and scanning
            // restarts from scratch.
            checkInAdapter.setDataList(new ArrayList<Person>());
        }
        pause = false;
        checkForLocationPermissionsAndDoDiscovery();
    }
}
