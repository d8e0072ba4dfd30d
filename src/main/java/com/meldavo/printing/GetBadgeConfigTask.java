/*
 * Fetches the current event's badge and printer configuration from the API on a background thread,
 * stores it as printer settings in the default SharedPreferences, then broadcasts the outcome. The
 * constructor builds the request URL. doInBackground runs performRequest and, only when that
 * returns true, handleResponse, which either parses the body through processResponse or writes
 * fixed fallback settings. The response and result fields carry state between these steps, and
 * onPostExecute reads result on the main thread. The parsed configuration is also kept in a static
 * field shared by every instance.
 */
package com.meldavo.printing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.brother.ptouch.sdk.PrinterInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.BadgeConfig;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class GetBadgeConfigTask extends AsyncTask<Void, Void, Void> {

    // region Static fields
    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Static, so it holds the last configuration parsed by any instance; it is not cleared when a
     * later request fails.
     */
    public static BadgeConfig badgeConfig;
    // endregion


    // region Fields
    private String urlString;
    /**
     * Set by performRequest and read afterwards by handleResponse and processResponse on the same
     * background thread.
     */
    private HttpResponse response = null;
    /**
     * Starts as Undefined; each path through performAttendeeDetailsUpdate that ends without a
     * thrown Error replaces it before onPostExecute sends it.
     */
    private NetworkingConstants.AttendeeDetailsUpdateResult result = NetworkingConstants.AttendeeDetailsUpdateResult.Undefined;
    /**
     * Held weakly so the task does not keep the Context alive; onPostExecute and processResponse
     * check get() for null before using it.
     */
    private WeakReference<Context> context;
    // endregion

    // region Constructor
    public GetBadgeConfigTask(Context context) {
        this.context = new WeakReference<>(context);
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        NativeNetworkingManager.getInstance(context).getApiKey();
        // Yields <apiHost>/v1/events/<uuid>/badge_config; a current event must exist at
        // construction, since getUuid is called directly on what getCurrentEvent returns.
        this.urlString = String.format("%s/v1/events/%s/badge_config",
                apiHost,
                EventsManager.getInstance().getCurrentEvent().getUuid());
    }
    // endregion
    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread; the Void return carries nothing because the outcome
        // is kept in result.
        this.performAttendeeDetailsUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread after doInBackground; if the Context has been collected, no
        // broadcast is sent.
        if(this.context.get() != null) {
            Intent broadcastIntent = new Intent("BROADCAST_BADGE_CONFIG_FINISHED");
            broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", this.result);
            this.context.get().sendBroadcast(broadcastIntent);
        }
    }

    // region Private Methods
    private void performAttendeeDetailsUpdate()
    {
        // A false return means the request threw and result is already RequestFailed, so no
        // response is examined.
        if (this.performRequest()) this.handleResponse();
    }

    private boolean performRequest()
    {
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // Limits only the time to establish a connection, to 10000 ms; reading the body is not
        // bounded by this setting.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        try
        {
            HttpGet httpGet = new HttpGet(this.urlString);
            httpGet.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(this.context.get()).getSessionToken());
            // Any HTTP status, including 4xx and 5xx, counts as success here; status handling is
            // left to handleResponse.
            this.response = httpClient.execute(httpGet);
            return true;
        }
        catch (Exception e)
        {
            this.result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
            return false;
        }
    }

    private void handleResponse()
    {
        try
        {
            if (this.response == null)
            {
                this.result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
                return;
            }

            int statusCode = this.response.getStatusLine().getStatusCode();

            // 200 reports Succeeded unless processResponse throws; its early returns store nothing
            // and still report Succeeded. 401 leaves the preferences as they are. 404 and any
            // other code overwrite them with defaults.
            switch (statusCode)
            {
                case 200:
                    this.processResponse();
                    this.result = NetworkingConstants.AttendeeDetailsUpdateResult.Succeeded;
                    break;

                case 404:
                    this.setDefaultPrinterPrefsIfMissing();
                    this.result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
                    break;

                case 401:
                    this.result = NetworkingConstants.AttendeeDetailsUpdateResult.Invalid;
                    break;

                default:
                    this.setDefaultPrinterPrefsIfMissing();
                    this.result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
                    break;
            }
        }
        catch (Exception e)
        {
            this.result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
        }
    }

    private void processResponse()
    {
        // The three early returns below cover a body that parses to null, a missing badge_config
        // key and a collected Context.
        JSONObject responseJson = NetworkingUtils.getJSONObjectFromResponseBody(this.response);
        if (responseJson == null) return;

        if (!responseJson.has("badge_config")) return;

        if (this.context.get() == null) return;

        try {
            // getString returns the value as text even when it is a nested JSON object, and Gson
            // then parses that text into BadgeConfig.
            String badgeConfigString = responseJson.getString("badge_config");
            this.badgeConfig = GSON.fromJson(badgeConfigString, BadgeConfig.class);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context.get().getApplicationContext()).edit();
            if(EventsManager.getInstance().getCurrentEvent() != null)
                EventsManager.getInstance().getCurrentEvent().getIdentifier();
            // A dotted IP selects network printing at that address. "{wifi}" selects network with
            // that text as the address. "{bluetooth}" selects Bluetooth with that text as the address. Any
            // other value is stored as a Bluetooth MAC. A null value throws and is caught below.
            if(Patterns.IP_ADDRESS.matcher(this.badgeConfig.printer_ip_address).matches()) {
                editor.putString("address", this.badgeConfig.printer_ip_address);
                editor.putString("macAddress", "");
                editor.putString("port", PrinterInfo.Port.NET.name());
            }
            else if(this.badgeConfig.printer_ip_address.equalsIgnoreCase("{wifi}")) {
                editor.putString("address", "{wifi}");
                editor.putString("macAddress", "");
                editor.putString("port", PrinterInfo.Port.NET.name());
            }
            else if(this.badgeConfig.printer_ip_address.equalsIgnoreCase("{bluetooth}")) {
                editor.putString("address", "{bluetooth}");
                editor.putString("macAddress", "");
                editor.putString("port", PrinterInfo.Port.BLUETOOTH.name());
            }
            else {
                editor.putString("address", "");
                editor.putString("macAddress", this.badgeConfig.printer_ip_address);
                editor.putString("port", PrinterInfo.Port.BLUETOOTH.name());
            }
            // Dashes become underscores, e.g. QL-820NWB becomes QL_820NWB, the same form as the
            // Model enum name written by the defaults; a null printer_model throws here and is
            // caught below.
            editor.putString("printerModel", this.badgeConfig.printer_model.replace("-", "_"));
            // The width gets a W prefix, so a paper size of 62 is stored as W62, matching the
            // default.
            editor.putString("paperSize", "W" + this.badgeConfig.printer_paper_size);
            editor.putString("qrCodeValue", this.badgeConfig.qr_code_value);
            editor.putString("coffeeCodes", this.badgeConfig.coffee_code);
            // These flags are stored as the string true, not as booleans, unlike cmsConfig below.
            editor.putString("autoCut", "true");
            editor.putString("isCutAtEnd", "true");
            editor.putString("printer", this.badgeConfig.printer_model.replace("-", "_"));
            editor.putString("orientation", "LANDSCAPE");
            // setDefaultPrinterPrefsIfMissing never writes cmsConfig, so once set it stays true
            // after later failures.
            editor.putBoolean("cmsConfig", true);
            // apply updates the in-memory preferences at once and writes to disk in the background
            // without reporting a write error.
            editor.apply();
        }catch (Exception e) {
            // When this catch runs, apply has not been called, so no key is written. The static
            // badgeConfig may still hold the newly parsed object. The rethrow reaches the catch in
            // handleResponse, so the result is RequestFailed rather than Succeeded.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void setDefaultPrinterPrefsIfMissing()
    {
        // macAddress and cmsConfig are not written here, so any earlier values of those keys
        // remain beside the defaults.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context.get()).edit();
        editor.putString("address", "192.168.179.61");
        // Stored via name(), the same underscore form that processResponse produces from the
        // server's model text.
        editor.putString("printerModel", PrinterModelInfo.Model.QL_820NWB.name());
        editor.putString("port", PrinterInfo.Port.NET.name());
        editor.putString("paperSize", "W62");
        editor.putString("autoCut", "true");
        editor.putString("isCutAtEnd", "true");
        editor.putString("coffeeCodes", "");
        editor.putString("printer",PrinterModelInfo.Model.QL_820NWB.name());
        editor.putString("qrCodeValue", "");

        editor.putString("orientation", "LANDSCAPE");

        editor.apply();
    }
    // endregion
}
