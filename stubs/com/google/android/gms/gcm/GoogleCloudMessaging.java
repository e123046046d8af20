package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (the old GCM client API). Registration
 * makes its id on this machine; pushes arrive through GcmReceiver.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * A new registration id for the given senders.
     */
    public String register(String... senderIds) throws IOException {
        return "gcm-" + UUID.randomUUID().toString();
    }

    /**
     * The "message_type" extra of a received push, MESSAGE_TYPE_MESSAGE when it has none, or
     * null for an intent that is no push.
     */
    public String getMessageType(Intent intent) {
        if (!GcmReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
