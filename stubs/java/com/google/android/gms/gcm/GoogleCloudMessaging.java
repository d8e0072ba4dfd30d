// Plain stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (a push service, shut down by
// Google and not served): registration cannot reach it, so register fails as it does offline.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Always throws: there is no messaging service to give a registration token. */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
