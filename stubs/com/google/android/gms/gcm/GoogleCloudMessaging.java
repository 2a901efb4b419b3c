// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM,
// play-services-gcm), which the package registry does not serve. Only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    /** Made here once per process; no Google server is asked. */
    private final String registrationId = "standin-" + UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Returns the same id on every call, like a registration that is already in place. */
    public String register(String... senderIds) throws IOException {
        return registrationId;
    }

    /** The "message_type" extra of a received message, "gcm" when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
