/*
 * Sends a new wall post, optionally with one image, as a single JSON POST from a background task,
 * then decides on the main thread what to report. doInBackground builds the body, where an image
 * becomes a nested object holding its filename, content type and base64 data. It then runs the
 * request and turns the status code into the shared result field. onPostExecute reads that field
 * once the background work is done. getImageContentType is static and package-visible, so it can
 * be called without a task.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostsSyncManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a wall post, with an optional image sent as base64. A failure is broadcast as it is;
 * after a success onPostExecute refetches every post, whose broadcast reports the success.
 */
public class CreateWallPostTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> context;
    private WallPost wallPost;
    /**
     * May be null, in which case "image" is sent as JSON null.
     */
    private File postImageFile;
    private String urlString;
    /**
     * Written by performRequest and read by handleResponse during the same background run.
     */
    private HttpResponse response = null;
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;

    public CreateWallPostTask(Context context, WallPost wallPost, File postImageFile) {
        this.context = new WeakReference<Context>(context);
        this.wallPost = wallPost;
        this.postImageFile = postImageFile;
        // Fixed here from the post's event uuid. For example, host h, key k and event e1 give
        // "h/v1/networks/k/events/e1/activities".
        this.urlString = String.format("%s/v1/networks/%s/events/%s/activities",
                NativeNetworkingManager.getInstance(context).getApiHost(),
                NativeNetworkingManager.getInstance(context).getApiKey(),
                wallPost.getEventUuid());
    }

    @Override
    protected Void doInBackground(Void... params) {
        performAddPostUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The refetch runs after a success, and is skipped when the context has been collected. It
        // uses the current event's uuid, not the post's.
        if (context.get() != null && result != NetworkingConstants.WallPostUpdateResult.Succeeded) {
            // This carries only the result extra; receivers of this action also get one from
            // GetAllWallPostsRequest after the refetch, with Succeeded.
            Intent failedIntent = new Intent("BROADCAST_WALLPOST_UPDATE_FINISHED");
            failedIntent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(failedIntent);
        } else if (context.get() != null) {
            WallPostsSyncManager.getInstance(context.get(), EventsManager.getInstance().getCurrentEvent().getUuid()).fetchWallPosts();
        }
    }

    // *******************************************
    // region Performing add update
    // *******************************************

    private void performAddPostUpdate() {
        // If the send throws, result is already RequestFailed and handleResponse is skipped.
        boolean requestSucceeded = performRequest();
        if (requestSucceeded) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        JSONObject requestJSON = getRequestJSON();
        // Only a 10-second connect timeout is set; any image data travels inside this one JSON
        // body.
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Set a timeout for the request
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        // Prepare the request with a JSON entity
        try {
            HttpPost post = new HttpPost(urlString);
            post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
            StringEntity se = new StringEntity(requestJSON.toString(), "UTF-8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            post.setEntity(se);
            // A non-2xx status still returns true here; only an exception, such as a timeout,
            // returns false.
            response = client.execute(post);
            return true;
        } catch (Exception e) {
            result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
            return false;
        }
    }

    private void handleResponse() {
        try {
            if (response != null) {
                switch (response.getStatusLine().getStatusCode()) {
                    // Only 200 and 201 count as success here, unlike the 202 also accepted for
                    // comments.
                    case 200:
                    case 201:
                        result = NetworkingConstants.WallPostUpdateResult.Succeeded;
                        break;
                    // 401 is reported as Invalid, and 404 and every other status as RequestFailed.
                    case 401:
                        result = NetworkingConstants.WallPostUpdateResult.Invalid;
                        break;
                    case 404:
                        result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
                        break;
                    default:
                        result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
                        break;
                }
            } else {
                result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
            }
        } catch (Exception e) {
            result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
        }
    }

    /**
     * The four text fields come from wallPost. A JSONException stops filling at the failing key,
     * and the partial object is still returned and sent.
     */
    private JSONObject getRequestJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_uuid", wallPost.getEventUuid());
            json.put("attendee_uuid", wallPost.getAttendeeUuid());
            json.put("title", wallPost.getTitle());
            json.put("message", wallPost.getContent());

            // Built up front but attached only when the image encodes.
            JSONObject imageObject = new JSONObject();
            if (postImageFile != null) {
                // A null result from the encoder sends "image" as JSON null, so the post is still
                // created without an image.
                String postImageBase64 = Utils.getBase64EncodedImage(postImageFile.getAbsolutePath());
                if (postImageBase64 == null) {
                    json.put("image", JSONObject.NULL);
                } else {
                    imageObject.put("filename", postImageFile.getName());
                    // The content type is taken from the file extension, e.g. "/sdcard/pic.PNG"
                    // gives "image/png", or from the decoded image when there is no extension.
                    imageObject.put("content_type", getImageContentType(postImageFile));
                    imageObject.put("base64_encoded_data", postImageBase64);
                    json.put("image", imageObject);
                }
            } else {
                json.put("image", JSONObject.NULL);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * "image/" and the file's extension, lower-cased; the decoded image's type when the name has
     * no extension.
     */
    static String getImageContentType(File file) {
        String name = file.getName();
        // lastIndexOf picks the final dot, so "a.b.jpg" gives "jpg". A trailing dot, as in "pic.",
        // gives an empty extension and takes the decode path, as does a name with no dot.
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1) : "";
        if (extension.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the header is read: outMimeType is filled without
            // allocating pixels, and decodeFile returns null, which is ignored here.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outMimeType != null) {
                return options.outMimeType;
            }
        }
        // When decoding cannot tell the type, an empty extension falls through to here and yields
        // the bare "image/".
        return "image/" + extension.toLowerCase();
    }

    // endregion
}
