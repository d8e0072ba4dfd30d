/*
 * Sends an attendee's edited profile to the networking API as a JSON PUT on a background thread
 * and broadcasts the outcome. The constructor fixes the target URL from the API host, the API key
 * and the attendee's UUID. doInBackground builds the body with getRequestJSON, sends it in
 * performRequest and maps the status code in handleResponse; each step writes the shared response
 * and result fields. onPostExecute then runs on the main thread. It refetches the logged
 * attendee's details if that attendee was the one edited, and broadcasts the result.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//====================================================================================================
public class AttendeeDetailsUpdateTask extends AsyncTask<Void, Void, Void> {
    //====================================================================================================
    private WeakReference<Context> context;
    /**
     * Built once in the constructor, so the UUID in the path is the one the attendee had at
     * construction time.
     */
    private String urlString;
    private Attendee modifiedAttendee;
    private File attendeeImageFile;
    private File companyLogoFile;
    /**
     * These two flags decide whether the "image" and "company_logo" keys appear in the body at
     * all; the matching file fields are read only when their flag is true.
     */
    private boolean attendeeImageModified;
    private boolean companyLogoModified;

    /**
     * Written by performRequest and read by handleResponse, both on the worker thread; it stays
     * null when execute throws.
     */
    private HttpResponse response = null;
    /**
     * Every path through performAttendeeDetailsUpdate overwrites this, so onPostExecute always
     * sees Succeeded, Invalid or RequestFailed, never Undefined.
     */
    private NetworkingConstants.AttendeeDetailsUpdateResult result = NetworkingConstants.AttendeeDetailsUpdateResult.Undefined;

    //====================================================================================================
    public AttendeeDetailsUpdateTask(Context context, Attendee modifiedAttendee, File attendeeImageFile, File companyLogoFile, boolean attendeeImageModified, boolean companyLogoModified) {
        this.context = new WeakReference<Context>(context);
        this.modifiedAttendee = modifiedAttendee;
        this.attendeeImageFile = attendeeImageFile;
        this.companyLogoFile = companyLogoFile;
        this.attendeeImageModified = attendeeImageModified;
        this.companyLogoModified = companyLogoModified;

        this.urlString = String.format("%s/v1/networks/%s/attendees/%s", NativeNetworkingManager.getInstance(context).getApiHost(), NativeNetworkingManager.getInstance(context).getApiKey(), modifiedAttendee.getUuid());
    }

    //====================================================================================================
    @Override
    protected Void doInBackground(Void... voids) {
        // Runs off the main thread; the result field it leaves behind is read by onPostExecute
        // afterwards.
        performAttendeeDetailsUpdate();

        return null;
    }

    //====================================================================================================
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // If the context has been collected, neither the refetch nor the broadcast happens, so
        // receivers hear nothing.
        if (context.get() != null) {
            Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
            if (attendee != null) {
                // Reload logged attendee details.
                if (attendee.getUuid().equalsIgnoreCase(modifiedAttendee.getUuid())) {
                    // The refetch runs whatever the result was, including RequestFailed, so local
                    // data is reloaded from the server even after a failed update.
                    NativeNetworkingManager.getInstance(context.get()).fetchLoggedAttendeeDetailsFromServer(true);
                }
            }

            Intent intent = new Intent("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED");
            // Receivers read the outcome enum under this extra key; it travels as a Serializable
            // extra.
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    //====================================================================================================
    private void performAttendeeDetailsUpdate() {
        // handleResponse runs only when execute returned normally; otherwise performRequest has
        // already set RequestFailed.
        boolean requestSucceeded = performRequest();
        if (requestSucceeded) {
            handleResponse();
        }
    }

    //====================================================================================================
    private boolean performRequest() {
        JSONObject requestJSONObject = getRequestJSON();

        HttpClient httpclient = HttpsNetworkManager.getDefaultHttpClient();
        // Limits only the time to open the connection to 10 seconds, not the wait for the
        // response.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);

        try {
            HttpPut request = new HttpPut(urlString);
            request.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

            // If getRequestJSON returned null, because an image failed to encode or a
            // JSONException occurred, toString throws here inside the try, so nothing is sent and
            // the result is RequestFailed.
            StringEntity entity = new StringEntity(requestJSONObject.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);

            // Any response counts as success here, whatever its status; handleResponse sorts out
            // the status codes.
            response = httpclient.execute(request);
            return true;
        }
        catch (Exception ex) {
            result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
        }

        return false;
    }

    //====================================================================================================
    private void handleResponse() {
        try {
            if (response == null) {
                result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
                return;
            }

            int responseCode = response.getStatusLine().getStatusCode();
            // Only 200 gives Succeeded and 401 gives Invalid; 404 and every other code give
            // RequestFailed.
            switch (responseCode) {
                case 200:
                    result = NetworkingConstants.AttendeeDetailsUpdateResult.Succeeded;
                    break;
                case 401:
                    result = NetworkingConstants.AttendeeDetailsUpdateResult.Invalid;
                    break;
                case 404:
                    result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
                    break;
                default:
                    result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
            }
            
        }
        catch (Exception ex) {
            result = NetworkingConstants.AttendeeDetailsUpdateResult.RequestFailed;
        }
    }

    //====================================================================================================
    private JSONObject getRequestJSON() {
        JSONObject requestJSON = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null attendee field is
            // left out of the body rather than sent as JSON null.
            requestJSON.put("title", modifiedAttendee.getTitle());
            requestJSON.put("first_name", modifiedAttendee.getFirstName());
            requestJSON.put("last_name", modifiedAttendee.getLastName());
            requestJSON.put("company", modifiedAttendee.getCompany());
            requestJSON.put("position", modifiedAttendee.getPosition());

            // only admins can edit their tags
            if ((context.get() != null)
                    && NativeNetworkingManager.getInstance(context.get()).isLoggedAttendeeAdmin()) {
                JSONObject tagsJSON = new JSONObject(modifiedAttendee.getCompleteTags());

                requestJSON.put("tags", tagsJSON);
            }

            String aboutMeHTML = "";
            String aboutMe = modifiedAttendee.getAboutMe();
            // Null or empty text is sent as an empty string. Non-empty text goes through
            // Html.toHtml, which wraps it in paragraph markup and escapes special characters.
            if (!TextUtils.isEmpty(aboutMe)) {
                aboutMeHTML = Html.toHtml(new SpannableString(aboutMe));
            }
            requestJSON.put("about_me", aboutMeHTML);

            String aboutMyCompanyHTML = "";
            String aboutMyCompany = modifiedAttendee.getAboutMyCompany();
            if (!TextUtils.isEmpty(aboutMyCompany)) {
                aboutMyCompanyHTML = Html.toHtml(new SpannableString(aboutMyCompany));
            }
            requestJSON.put("about_my_company", aboutMyCompanyHTML);

            requestJSON.put("phone", modifiedAttendee.getPhone());
            requestJSON.put("email", modifiedAttendee.getEmail());
            requestJSON.put("twitter", modifiedAttendee.getTwitter());
            requestJSON.put("xing", modifiedAttendee.getXing());
            requestJSON.put("linkedin", modifiedAttendee.getLinkedInd());
            requestJSON.put("company_size", modifiedAttendee.getCompanySize());
            requestJSON.put("company_location", modifiedAttendee.getCompanyLocation());
            requestJSON.put("industry", modifiedAttendee.getIndustry());
            requestJSON.put("job_level", modifiedAttendee.getJobLevel());
            requestJSON.put("influencer_decisionmaker", modifiedAttendee.getInfluencerDecisionmaker());
            requestJSON.put("vendor_enduser", modifiedAttendee.getVendorEnduser());
            requestJSON.put("investment", modifiedAttendee.getInvestment());

            // getWebSites must return a non-null list: iterating null throws NullPointerException,
            // which this method's catch does not handle. An empty list is sent as an empty array.
            List<String> websites = modifiedAttendee.getWebSites();
            JSONArray webs = new JSONArray();
            for(String w: websites){
                webs.put(w);
            }
            requestJSON.put("websites", webs);


            // There are three cases. With the flag false, "image" is absent and the server image
            // is left as is. With the flag true and no file, it is sent as JSON null. With the
            // flag true and a file, it is an object holding the name, the type and base64 data.
            if (attendeeImageModified) {
                JSONObject attendeeImageJSON = new JSONObject();

                if (attendeeImageFile != null) {
                    attendeeImageJSON.put("filename", attendeeImageFile.getName());
                    // The encoded bytes are always JPEG, so the type is always "image/jpeg".
                    attendeeImageJSON.put("content_type", "image/jpeg");
                    String imageData = Utils.getBase64EncodedImage(attendeeImageFile.getAbsolutePath());
                    if (imageData == null) {
                        // A failed encoding drops the whole body, so performRequest sends nothing
                        // and reports RequestFailed.
                        return null;
                    }
                    attendeeImageJSON.put("base64_encoded_data", imageData);

                    requestJSON.put("image", attendeeImageJSON);
                } else {
                    requestJSON.put("image", JSONObject.NULL);
                }
            }

            // The company logo follows the same three cases as the attendee image, under
            // "company_logo".
            if (companyLogoModified) {
                JSONObject companyLogoJSON = new JSONObject();

                if (companyLogoFile != null) {
                    companyLogoJSON.put("filename", companyLogoFile.getName());
                    companyLogoJSON.put("content_type", "image/jpeg");
                    String logoData = Utils.getBase64EncodedImage(companyLogoFile.getAbsolutePath());
                    if (logoData == null) {
                        return null;
                    }
                    companyLogoJSON.put("base64_encoded_data", logoData);

                    requestJSON.put("company_logo", companyLogoJSON);
                } else {
                    requestJSON.put("company_logo", JSONObject.NULL);
                }
            }

        } catch (JSONException jsonException) {
            // A null return makes performRequest fail before sending anything.
            requestJSON = null;
        }

        return requestJSON;
    }
    //====================================================================================================
}
