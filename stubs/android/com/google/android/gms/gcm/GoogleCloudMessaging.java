/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging from Google Play services, which
 * no package registry serves. It issues registration ids for this install locally and reads the
 * type of a delivered message. It talks to no server and sends nothing: push messages reach the
 * app as Android delivers them, as a com.google.android.c2dm.intent.RECEIVE broadcast carrying
 * the message's extras, to the app's own receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** Registration and message-type reading for push messages. */
public class GoogleCloudMessaging {

    /** Type of a message the server reports it could not send. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** Type of a notice that pending messages were deleted on the server. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** Type of a plain message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** The stand-in's own private preferences file, holding this install's registration id. */
    private static final String PREFS_NAME = "com.google.android.gms.gcm.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Each call gives a new object here, where Play services keeps one shared instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * This install's registration id: made on the first call, the same on every later call until
     * {@link #unregister()}.
     */
    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored here; Play services sends them to the messaging server, which
        // issues the id for those senders.
        String regId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_REGISTRATION_ID, regId).commit()) {
                throw new IOException("Could not store the registration id");
            }
        }
        return regId;
    }

    /** Forgets this install's registration id, so the next {@link #register} gives a new one. */
    public void unregister() throws IOException {
        if (!prefs.edit().remove(KEY_REGISTRATION_ID).commit()) {
            throw new IOException("Could not remove the registration id");
        }
    }

    /**
     * The type the delivering intent carries in its "message_type" extra, or
     * {@link #MESSAGE_TYPE_MESSAGE} for a plain message, which carries none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
