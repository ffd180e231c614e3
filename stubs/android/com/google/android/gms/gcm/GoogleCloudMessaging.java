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
import java.security.SecureRandom;

/** Registration and message-type reading for push messages. */
public class GoogleCloudMessaging {

    /** Type of a message the server reports it could not send. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** Type of a notice that pending messages were deleted on the server. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** Type of a plain message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Action of the broadcast that delivers a push message. */
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Extra of the delivering intent naming the message type. */
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    /** The stand-in's own private preferences file. */
    static final String PREFS_NAME = "com.google.android.gms.gcm.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_SENDER_IDS = "sender_ids";

    private static final char[] TOKEN_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final int TOKEN_LENGTH = 64;

    private static final Object LOCK = new Object();
    private static GoogleCloudMessaging instance;

    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** The one instance for this process, bound to the application context. */
    public static GoogleCloudMessaging getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (LOCK) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new GoogleCloudMessaging(app != null ? app : context);
            }
            return instance;
        }
    }

    /**
     * Registers this install and returns its registration id. The id is a random token made on
     * the first call and kept in the stand-in's private preferences; every later call returns
     * the same id until {@link #unregister()}.
     *
     * @param senderIds the sender (project) ids allowed to send to this install; at least one
     * @throws IOException if the id cannot be stored
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.length() == 0) {
                throw new IllegalArgumentException("Empty sender id");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id);
        }
        synchronized (LOCK) {
            SharedPreferences prefs = prefs();
            String regId = prefs.getString(KEY_REGISTRATION_ID, null);
            boolean fresh = regId == null || regId.length() == 0;
            if (fresh) {
                regId = newToken();
            }
            if (fresh || !senders.toString().equals(prefs.getString(KEY_SENDER_IDS, null))) {
                if (!prefs.edit()
                        .putString(KEY_REGISTRATION_ID, regId)
                        .putString(KEY_SENDER_IDS, senders.toString())
                        .commit()) {
                    throw new IOException("Could not store the registration id");
                }
            }
            return regId;
        }
    }

    /**
     * Forgets this install's registration id, so the next {@link #register} gives a new one.
     *
     * @throws IOException if the change cannot be stored
     */
    public void unregister() throws IOException {
        synchronized (LOCK) {
            if (!prefs().edit()
                    .remove(KEY_REGISTRATION_ID)
                    .remove(KEY_SENDER_IDS)
                    .commit()) {
                throw new IOException("Could not remove the registration id");
            }
        }
    }

    /**
     * The type of the message {@code intent} delivers: its "message_type" extra, or
     * {@link #MESSAGE_TYPE_MESSAGE} for a plain message that carries none. Answers {@code null}
     * for no intent, or for an intent whose action is set to something other than the
     * com.google.android.c2dm.intent.RECEIVE delivery action (a receiver that passes the
     * intent on keeps that action; one without an action is taken as a message too).
     */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        if (action != null && !ACTION_RECEIVE.equals(action)) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String newToken() {
        char[] token = new char[TOKEN_LENGTH];
        for (int i = 0; i < token.length; i++) {
            token[i] = TOKEN_ALPHABET[random.nextInt(TOKEN_ALPHABET.length)];
        }
        return new String(token);
    }
}
