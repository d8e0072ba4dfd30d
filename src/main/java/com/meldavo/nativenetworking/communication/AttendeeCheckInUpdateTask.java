/*
 * Marks an attendee as checked in or out for the current event in the background. doInBackground
 * PUTs a status body to the event's check_in endpoint with the session token and maps the HTTP
 * status into result. On the main thread, onPostExecute refreshes the logged attendee's details,
 * shows a toast on failure and broadcasts BROADCAST_ATTENDEE_CHECK_IN_FINISHED with the outcome
 * and the attendee uuid. A current event must exist when the task is constructed, since its uuid
 * goes into the URL.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeDetailsUpdateResult;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeCheckInUpdateTask extends AsyncTask<Void, Void, Void> {

	private HttpResponse response;

	private WeakReference<Context> context;
	private String urlString;
	private AttendeeDetailsUpdateResult result;
	private String attendeeUuid;
	/**
	 * The default true is always replaced by the constructor argument.
	 */
	private boolean checkIn = true;
	
	public AttendeeCheckInUpdateTask(Context context, String attendeeUuid, boolean checkIn) {	
		this.response = null;
		this.result = AttendeeDetailsUpdateResult.Undefined;
		
		this.context = new WeakReference<Context>(context);
		this.checkIn = checkIn;
		this.attendeeUuid = attendeeUuid;
		
		// The attendee is named in the query string, while the body carries only the status.
		this.urlString = String.format("%s/v1/networks/%s/events/%s/check_in?attendee_id=%s",
				NativeNetworkingManager.getInstance(context).getApiHost(),
				NativeNetworkingManager.getInstance(context).getApiKey(),
				EventsManager.getInstance().getCurrentEvent().getUuid(),
				attendeeUuid);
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
			// The refresh is requested before the broadcast and runs whatever the outcome.
			NativeNetworkingManager.getInstance(context.get()).fetchLoggedAttendeeDetailsFromServer(true);
			Intent intent = new Intent("BROADCAST_ATTENDEE_CHECK_IN_FINISHED");
			
			//Check is result is OK or NOT?
			if (result != null && !result.equals(AttendeeDetailsUpdateResult.Succeeded)) {
				// Receivers see the enum name (for example RequestFailed or Invalid) as the first
				// result on failure and an empty string on success; the uuid is sent either way.
				// result is never null here, since every path sets it.
				Toast.makeText(context.get(), LocalizationManager.getString("checkin_failed"), Toast.LENGTH_SHORT).show();
				intent.putExtra("BROADCAST_PARAM_RESULT", result.toString());
				intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", attendeeUuid);
			} else {
				intent.putExtra("BROADCAST_PARAM_RESULT", "");
				intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", attendeeUuid);
			}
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
		
		JSONObject jObjRequest = getRequestJSON();
	
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// This bounds only the connection: 10 s.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout limit
		
		try {						
			HttpPut httpPut = new HttpPut(urlString);
			
			httpPut.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
			
			StringEntity se = new StringEntity(jObjRequest.toString(), "UTF-8");
			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
			httpPut.setEntity(se);
			
			response = httpClient.execute(httpPut);
		} catch (Exception e) {
			// A network error, or the null body from getRequestJSON, skips handleResponse and
			// leaves RequestFailed.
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
				// Only 200 succeeds. 401 maps to Invalid, and every other status, 404 included,
				// maps to RequestFailed.
				case HttpStatus.SC_OK:
					result = AttendeeDetailsUpdateResult.Succeeded;
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					result = AttendeeDetailsUpdateResult.Invalid;
					break;
				case HttpStatus.SC_NOT_FOUND:
					result = AttendeeDetailsUpdateResult.RequestFailed;
					break;
				default:
					result = AttendeeDetailsUpdateResult.RequestFailed;
					break;
			}
			
			//Release the connection by consuming the response body
			if (response.getEntity() != null) {
				try {
					response.getEntity().consumeContent();
				} catch (Exception e) {
				}
			}

	} catch (Exception e) {
			result = AttendeeDetailsUpdateResult.RequestFailed;
			return;
		}
	}
	
	private JSONObject getRequestJSON() {
		
		JSONObject jObjRequest = new JSONObject();
		
		try {
			// checkIn true sends "checked_in"; false sends "checked_out".
			jObjRequest.put("status", checkIn ? "checked_in" : "checked_out");
		} catch (JSONException e) {
			return null;
		}
		
		return jObjRequest;
	}
}
