/*
 * Creates a new attendee on the server in the background, then reports the outcome by broadcast.
 * doInBackground builds a JSON body from the Attendee and the optional image files, POSTs it with
 * the session token, and maps the HTTP status to a result plus a message string. Both are kept in
 * fields that onPostExecute reads on the main thread. If the context is still alive, onPostExecute
 * first queues a Volley request for the attendee's details and then broadcasts
 * BROADCAST_ADD_ATTENDEE_FINISHED.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeDetailsUpdateResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.service.HttpsNetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAttendeeTask extends AsyncTask<Void, Void, Void> {

	private HttpResponse response;

	/**
	 * Held weakly so the task does not keep an Activity alive. Each use reads it again, and
	 * onPostExecute does nothing once it has been cleared.
	 */
	private WeakReference<Context> context;
	/**
	 * Starts as Undefined. Every path through doInBackground overwrites it with Succeeded or
	 * RequestFailed before onPostExecute reads it.
	 */
	private AttendeeDetailsUpdateResult result;
	private String urlString;
	private String password;
	/**
	 * Also carries the server's "message" or "error" text when no access code is returned, and is
	 * sent as the broadcast's second result.
	 */
	private String accessCode;
	private Attendee modifiedAttendee;
	private File attendeeImageFile;
	private File companyLogoFile;
	/**
	 * When false, the matching key is left out of the request. When true with a null file, JSON
	 * null is sent for it.
	 */
	private boolean attendeeImageModified;
	private boolean companyLogoModified;
	private String eventUuid;
	
	public AddNewAttendeeTask(Context context, Attendee modifiedAttendee, File attendeeImageFile, File companyLogoFile, boolean attendeeImageModified, boolean companyLogoModified, String eventUuid, String password) {	
		this.response = null;
		this.result = AttendeeDetailsUpdateResult.Undefined;
		
		this.context = new WeakReference<Context>(context);
		this.modifiedAttendee = modifiedAttendee;
		this.attendeeImageFile = attendeeImageFile;
		this.companyLogoFile = companyLogoFile;
		this.attendeeImageModified = attendeeImageModified;
		this.companyLogoModified = companyLogoModified;
		this.password = password;
		this.eventUuid = eventUuid;
		// The API key is a path segment: host/v1/networks/<key>/attendees.
		this.urlString = String.format("%s/v1/networks/%s/attendees", NativeNetworkingManager.getInstance(context).getApiHost(),
																	  NativeNetworkingManager.getInstance(context).getApiKey());

	}
	
	@Override
	protected Void doInBackground(Void... params) {		
		performAttendeeDetailsUpdate();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void valor) {
		super.onPostExecute(valor);
		
		if (context.get() != null) {
			
			fetchAttendeeDetails();
			
			Intent intent = new Intent("BROADCAST_ADD_ATTENDEE_FINISHED");
			intent.putExtra("BROADCAST_PARAM_RESULT", result);
			intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", accessCode);
			// Always true here, so receivers treat the result as coming from the profile-editing
			// flow.
			intent.putExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", true);
			context.get().sendBroadcast(intent);
		}
	}

	//*** Private methods ***
	private void performAttendeeDetailsUpdate() {
		
		//Perform the HTTP request and get a valid response
		if (!performRequest())
			return;
		
		//Handle the response
		handleResponse();
	}
		
	private boolean performRequest() {
		
		// This may be null if a JSON put fails or an image can't be encoded. In that case
		// jObjRequest.toString() inside the try throws, and the catch records RequestFailed.
		JSONObject jObjRequest = getRequestJSON();
	
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// This bounds only the connection: 10 s.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout limit
		
		try {						
			HttpPost httpPost  = new HttpPost(urlString);
			
			httpPost.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
			
			StringEntity se = new StringEntity(jObjRequest.toString(), "UTF-8");
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
			httpPost.setEntity(se);
			
			// Any exception, including a network error or the null body above, ends the task with
			// RequestFailed and skips handleResponse.
			response = httpClient.execute(httpPost);
		} catch (Exception e) {
			result = AttendeeDetailsUpdateResult.RequestFailed;
			return false;
		}
		
		return true;
	}
	
	private void handleResponse() {
		try {
			//Check if the request returned a valid response
			if (response == null) {
				result = AttendeeDetailsUpdateResult.RequestFailed;
				return;
			}
			
			//Check the HTTP status of the response
			int requestStatus = response.getStatusLine().getStatusCode();
			switch (requestStatus) {
				// Both 200 and 201 count as success. The body's access_code is preferred; if it is
				// missing or empty, the message field is used instead, so accessCode may still end
				// up empty.
				case HttpStatus.SC_OK:
				case HttpStatus.SC_CREATED:
					JSONObject body = NetworkingUtils.getJSONObjectFromResponseBody(response);
					accessCode = body.optString("access_code");
					if (TextUtils.isEmpty(accessCode)) {
						accessCode = body.optString("message");
					}
					
					result = AttendeeDetailsUpdateResult.Succeeded;
					break;
				// Every other status is a failure. The text for receivers comes from "error", or
				// else from "message". Any exception while reading the body falls through to the
				// outer catch, which keeps RequestFailed.
				default:
					result = AttendeeDetailsUpdateResult.RequestFailed;
					JSONObject errorBody = NetworkingUtils.getJSONObjectFromResponseBody(response);
					accessCode = errorBody.optString("error");
					if (TextUtils.isEmpty(accessCode)) 
						accessCode = errorBody.optString("message");
					return;
			}

	} catch (Exception e) {
			result = AttendeeDetailsUpdateResult.RequestFailed;
			return;
		}
	}
	
	private JSONObject getRequestJSON() {
		
		JSONObject jObjRequest = new JSONObject();
		
		try {
			jObjRequest.put("attendee_uuid", modifiedAttendee.getUuid());
			jObjRequest.put("event_uuid", eventUuid);
			jObjRequest.put("title", modifiedAttendee.getTitle());
			jObjRequest.put("first_name", modifiedAttendee.getFirstName());
			jObjRequest.put("last_name", modifiedAttendee.getLastName());
			jObjRequest.put("company", modifiedAttendee.getCompany());
			jObjRequest.put("position", modifiedAttendee.getPosition());
			jObjRequest.put("tags", modifiedAttendee.getTags());
			//Free text fields are sent as HTML built from a SpannableString
			String aboutMe = modifiedAttendee.getAboutMe();
			// Null or empty text becomes "" instead of HTML.
			jObjRequest.put("about_me", !TextUtils.isEmpty(aboutMe) ? Html.toHtml(new SpannableString(aboutMe)) : "");
			String aboutMyCompany = modifiedAttendee.getAboutMyCompany();
			jObjRequest.put("about_my_company", !TextUtils.isEmpty(aboutMyCompany) ? Html.toHtml(new SpannableString(aboutMyCompany)) : "");
			jObjRequest.put("phone", modifiedAttendee.getPhone());
			jObjRequest.put("email", modifiedAttendee.getEmail());
			jObjRequest.put("twitter", modifiedAttendee.getTwitter());
			jObjRequest.put("xing", modifiedAttendee.getXing());
			jObjRequest.put("linkedin", modifiedAttendee.getLinkedInd());
			// "tags" was already put above. JSONObject.put replaces the value, so the object built
			// from getCompleteTags is what gets sent.
			jObjRequest.put("tags", new JSONObject(modifiedAttendee.getCompleteTags()));
			jObjRequest.put("company_size", modifiedAttendee.getCompanySize());
			jObjRequest.put("company_location", modifiedAttendee.getCompanyLocation());
			jObjRequest.put("industry", modifiedAttendee.getIndustry());
			jObjRequest.put("job_level", modifiedAttendee.getJobLevel());
			jObjRequest.put("influencer_decisionmaker", modifiedAttendee.getInfluencerDecisionmaker());
			jObjRequest.put("vendor_enduser", modifiedAttendee.getVendorEnduser());
			jObjRequest.put("investment", modifiedAttendee.getInvestment());

			List<String> webSites = modifiedAttendee.getWebSites();
			JSONArray websitesArray = new JSONArray();
			// An empty list sends an empty array.
			for (String webSite : webSites) {
				websitesArray.put(webSite);
			}
			jObjRequest.put("websites", websitesArray);

			if (attendeeImageModified) {
				JSONObject jObjRequestImage = new JSONObject();
				if (attendeeImageFile != null) {
					jObjRequestImage.put("filename", attendeeImageFile.getName());
					// The encoded bytes are always JPEG, so the type is always "image/jpeg".
					jObjRequestImage.put("content_type", "image/jpeg");
					String imageData = getBase64EncodedImage(attendeeImageFile.getAbsolutePath());
					// A file that can't be decoded drops the whole request body rather than
					// sending the attendee without the image.
					if (imageData == null)
						return null;
					jObjRequestImage.put("base64_encoded_data", imageData);
					jObjRequest.put("image", jObjRequestImage);
				} else {
					jObjRequest.put("image", JSONObject.NULL);
				}
			}
			if (companyLogoModified) {
				JSONObject jObjRequestImage = new JSONObject();
				if (companyLogoFile != null) {
					jObjRequestImage.put("filename", companyLogoFile.getName());
					jObjRequestImage.put("content_type", "image/jpeg");
					String logoData = getBase64EncodedImage(companyLogoFile.getAbsolutePath());
					if (logoData == null)
						return null;
					jObjRequestImage.put("base64_encoded_data", logoData);
					jObjRequest.put("company_logo", jObjRequestImage);
				} else {
					jObjRequest.put("company_logo", JSONObject.NULL);
				}
			}
		} catch (JSONException e) {
			return null;
		}
		
		return jObjRequest;
	}
    
	private String getBase64EncodedImage(String path) {

		try {
			Bitmap bm = BitmapFactory.decodeFile(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 re-encodes the file as JPEG whatever its format was. If decodeFile
			// returns null, compress throws and the method returns null.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object   
			byte[] byteArrayImage = baos.toByteArray();
		 
			// Base64.DEFAULT inserts line breaks into the encoded text.
			return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
			 
		 } catch (Exception e) {
			 return null;
		 }	 
	}
	
	/**
	 * Both listeners are empty, so nothing in this task waits on or reacts to the reply. The
	 * broadcast is sent right after the request is queued.
	 */
	private void fetchAttendeeDetails() {
		if (modifiedAttendee != null) {
			AttendeeDetailsRequest jsonRequest = AttendeeDetailsRequest.newRequest(context.get().getApplicationContext(),
					modifiedAttendee.getUuid(), null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(Request<JSONObject> request, JSONObject response, Response<JSONObject> responseType) {
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(com.android.volley.Request request, VolleyError error) {
						}
					}
			);
			VolleyNetworkQueue.getInstance(context.get().getApplicationContext()).sendJSONRequest(jsonRequest);
		}
	}
}
