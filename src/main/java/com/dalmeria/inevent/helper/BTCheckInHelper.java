/*
 * Decides whether the signed-in attendee may announce a check-in over Bluetooth, and publishes it.
 * To publish, it renames the local adapter to the person's ID and opens an insecure RFCOMM
 * listening socket whose service UUID is built from the current event ID. One shared instance
 * keeps the Context from the call that created it, while the adapter reference is re-read on every
 * getInstance call. Callers are expected to check canStartPublish before startPublishing, and to
 * call dispose to close the socket and clear the shared instance.
 */
package com.dalmeria.inevent.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.io.IOException;
import java.util.UUID;

public class BTCheckInHelper {

	private static BTCheckInHelper instance = null;
	private static BluetoothAdapter bluetoothAdapter = null;
	private Context hookContext = null;
	private AcceptThread acceptThread;
	private BluetoothServerSocket serverSocket;

	private BTCheckInHelper(Context context) {
		hookContext = context;
	}

	/**
	 * Only the first call's context is kept. After dispose, the next call creates a fresh instance
	 * with the new context.
	 */
	public static BTCheckInHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BTCheckInHelper(context);
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return instance;
	}

	/**
	 * The finally block clears acceptThread even if cancel throws. Clearing the static instance
	 * means the next getInstance builds a new helper.
	 */
	public void dispose() {
		try {
			if (acceptThread != null) {
				acceptThread.cancel();
			}
		} finally {
			acceptThread = null;
		}

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}

		// disposing resources
		bluetoothAdapter = null;
		hookContext = null;
		instance = null;
	}
	
	/**
	 * Requires all of the following: a company tool with check-in enabled, a Bluetooth adapter on
	 * the device, a current event, and a signed-in user who is neither staff nor already marked
	 * present. With no event or no user, both user checks are false, so the result is false.
	 */
	public boolean isElegibleToPublishCheckIn() {
		CompanyTool companyTool = GlobalContents.getCompanyTool(hookContext);
		boolean companyToolNotNull = (companyTool != null);
		boolean companyHasBeacons = (companyToolNotNull && companyTool.isCheckIn());
		
		boolean deviceHasBluetooth = (bluetoothAdapter != null);
		
		GlobalContents globalContents = GlobalContents.getGlobalContents(hookContext);
		Event event = globalContents.getCurrentEvent();
		boolean eventNotNull = (event != null);
		
		Person me = globalContents.getAuthenticatedUser();
		boolean isNotStaff = (eventNotNull && (me != null) && (!me.isStaff(hookContext)));
		boolean isChekedIn = (eventNotNull && (me != null) && me.isPresent());
		
		return (companyToolNotNull && eventNotNull && companyHasBeacons && deviceHasBluetooth && isNotStaff && !isChekedIn);
	}
	
	/**
	 * Adds the requirement that Bluetooth is switched on. The null check comes first, so isEnabled
	 * is never called on a missing adapter.
	 */
	public boolean canStartPublish() {
		return (bluetoothAdapter != null && isElegibleToPublishCheckIn() && bluetoothAdapter.isEnabled());
	}

	/**
	 * Does nothing without a signed-in user. If setName or closing the old socket throws, the
	 * catch skips the new listen and serverSocket keeps its previous value.
	 */
	public void startPublishing() {
		GlobalContents globalContents = GlobalContents.getGlobalContents(hookContext);
		Person me = globalContents.getAuthenticatedUser();
		boolean authenticatedNotNull = (me != null);
		if (authenticatedNotNull) {
			try {
				bluetoothAdapter.setName(String.valueOf(me.getPersonID()));
				// Each resume publishes again, so the socket of the last one is closed first.
				if (serverSocket != null)
					serverSocket.close();
				serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(String.valueOf(me.getPersonID()), UUID.fromString(makeUUID()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the service UUID from a fixed prefix plus the event ID, left-padded with zeros to 12
	 * digits. For example, event 42 becomes "42", which is reversed to "24", padded to
	 * "240000000000", and reversed back to "000000000042". With no current event it returns an
	 * empty string, so publishing needs an event.
	 */
	private String makeUUID() {
		String ret = "";
		String eventID;

		GlobalContents globalContents = GlobalContents.getGlobalContents(hookContext);
		Event event = globalContents.getCurrentEvent();
		boolean eventNotNull = (event != null);
		if (eventNotNull) {
			eventID = String.valueOf(event.getEventID());
			StringBuilder builder = new StringBuilder();
			builder.append(eventID);
			builder.reverse();
			int len = 12 - eventID.length();
			while (len > 0) {
				builder.append("0");
				len--;
			}
			builder.reverse();
			ret = new StringBuilder("68BDA01F-6094-46C6-8339-").append(builder.toString()).toString();
		}

		return ret;
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread(Person me) {
			// Use a temporary object that is later assigned to mmServerSocket,
			// because mmServerSocket is final
			BluetoothServerSocket tmp = null;
			try {
				bluetoothAdapter.setName(String.valueOf(me.getPersonID()));
				tmp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(String.valueOf(me.getPersonID()), UUID.fromString(makeUUID()));
			} catch (IOException e) {
			}
			mmServerSocket = tmp;
		}

		@Override
		public void run() {
			BluetoothSocket socket = null;
			// Keep listening until exception occurs or a socket is returned
			while (true) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				// If a connection was accepted
				if (socket != null) {
					try {
						mmServerSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}

		/**
		 * Will cancel the listening socket, and cause the thread to finish
		 */
		public void cancel() {
			try {
				mmServerSocket.close();
			} catch (IOException e) {
			}
		}
	}

}
