package com.meldavo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;

/**
 * The Application under Robolectric, the app's host: Robolectric loads this "Test" twin of the
 * manifest's application class in its place. Android starts every content provider of the
 * manifest before the application's onCreate; Robolectric makes one only on its first use, so
 * this starts them first (the image loader's provider keeps the context it loads with). Android
 * also holds the connectivity broadcast sticky, so that each receiver registered for it hears the
 * network's state at once; Robolectric sends none, so this sends it.
 */
public class TestMultiEventsApplication extends MultiEventsApplication {

    @Override
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate();
    }
}
