/*
 * Turns a failed create-meeting network response into feedback for the user. Both public handlers
 * treat status 422 as a known rejection: they unpack the response, read the JSON "code" and map it
 * to a localization key, whose "_description" variant is formatted with the remote attendee's full
 * name. Any other code in the body falls back to the generic toast. Statuses 401 and 403 produce
 * no feedback here, and every other status shows the toast. The two handlers differ in how an
 * already existing meeting is handled and in which code means that no slot is free.
 */
package com.meldavo.nativenetworking.meeting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.meldavo.LocalizationManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingResponseHandler {

    public static void handleFailedCreateMeetingResponse(final FragmentActivity activity, NetworkResponse response, final Attendee remoteAttendee) {
        // Status 422 is the only status whose response body is parsed.
        if (response.statusCode == 422) {
            NetworkResponse unpackedResponse = Request.unpackData(response);
            try {
                final JSONObject data = new JSONObject(new String(unpackedResponse.processedData));
                final String responseKey = data.optString("code");

                String titleKey = null;
                // An existing meeting gets the "meeting_already_pending" texts and a button
                // leading to that meeting, and "no_matching_time_found" gets the no-slot texts.
                final boolean isMeetingExists = "meeting_already_exists".equals(responseKey);
                if (isMeetingExists) {
                    titleKey = "meeting_already_pending";
                } else {
                    if ("no_matching_time_found".equals(responseKey)) {
                        titleKey = "meeting_no_slot_available";
                    } else {
                        showServerCausedMeetingError(activity);
                        return;
                    }
                }
                String title = LocalizationManager.getString(titleKey);
                String fullname = Attendee.getFullName(remoteAttendee.getTitle(), remoteAttendee.getFirstName(), remoteAttendee.getLastName());
                // The description key is the title key plus "_description"; for example,
                // "meeting_no_slot_available" reads its text from
                // "meeting_no_slot_available_description", with the full name as the single format
                // argument.
                String message = String.format(LocalizationManager.getString(titleKey + "_description"), fullname);
                // Without an activity no dialog can be built, so nothing is shown in that case.
                if (activity != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(LocalizationManager.getString("ok"), null);

                    if (isMeetingExists) {
                        builder.setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The existing meeting's UUID is read from the same response body
                                // when the button is tapped, not when the dialog is built.
                                final String responseKey = data.optString("uuid");
                                FragmentUtils.openMeetingDetailViewScreen(activity, responseKey);
                            }
                        });
                    }

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The message view is looked up after show(), once the dialog's content has
                    // been set up, and then limited to six lines.
                    TextView msgTxt = (TextView) alertDialog.findViewById(android.R.id.message);
                    msgTxt.setMaxLines(6);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 401 and 403 are left without any message here; every other status besides 422 gets
            // the generic toast.
            if (response.statusCode != 401 && response.statusCode != 403) {
                showServerCausedMeetingError(activity);
            }
        }
    }

    /**
     * Same mapping as the handler above, with two differences: "time_no_longer_available" is the
     * no-slot code, and an existing meeting opens its detail screen at once instead of showing a
     * dialog.
     */
    public static void handleFailedCreateMeetingResponseWithoutRedirect(final FragmentActivity activity, NetworkResponse response, final Attendee remoteAttendee) {
        if (response.statusCode == 422) {
            NetworkResponse unpackedResponse = Request.unpackData(response);
            try {
                final JSONObject data = new JSONObject(new String(unpackedResponse.processedData));
                final String responseKey = data.optString("code");

                String titleKey = null;
                final boolean isMeetingExists = "meeting_already_exists".equals(responseKey);
                if (isMeetingExists) {
                    titleKey = "meeting_already_pending";
                } else {
                    if ("time_no_longer_available".equals(responseKey)) {
                        titleKey = "meeting_no_slot_available";
                    } else {
                        showServerCausedMeetingError(activity);
                        return;
                    }
                }
                if (isMeetingExists) {

                    final String uuidResponse = data.optString("uuid");

                    if(uuidResponse != null && activity != null) {
                        FragmentUtils.openMeetingDetailViewScreen(activity, uuidResponse);
                    }

                } else {
                    String title = LocalizationManager.getString(titleKey);
                    String fullname = Attendee.getFullName(remoteAttendee.getTitle(), remoteAttendee.getFirstName(), remoteAttendee.getLastName());
                    String message = String.format(LocalizationManager.getString(titleKey + "_description"), fullname);

                    if (activity != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(message)
                                .setNegativeButton(LocalizationManager.getString("ok"), null);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        TextView msgTxt = (TextView) alertDialog.findViewById(android.R.id.message);
                        msgTxt.setMaxLines(6);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (response.statusCode != 401 && response.statusCode != 403) {
                showServerCausedMeetingError(activity);
            }
        }
    }

    /**
     * Short toast with the generic localized failure text, used for unrecognised 422 codes and for
     * every other status except 401 and 403.
     */
    public static void showServerCausedMeetingError(FragmentActivity activity) {
        Toast.makeText(activity, LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

}
