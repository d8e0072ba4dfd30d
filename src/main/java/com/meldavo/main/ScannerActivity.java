/*
 * Scans QR codes with the camera, looks each decoded value up in the local attendee database, and
 * collects the ones that match an attendee while broadcasting success or failure for each scan.
 * The ZBar scanner view is created only once camera permission is held, either directly in
 * onCreate or later in onRequestPermissionsResult, so the lifecycle methods and result callbacks
 * treat the view as possibly null. Tapping the finish button opens a location chooser whose choice
 * arrives through setString. That choice ends the activity with the collected values and the
 * chosen location as the result.
 */
package com.meldavo.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.dialogs.ListChooserDialog;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.StringKeyValueSetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScannerActivity extends BaseActivity implements ZBarScannerView.ResultHandler, StringKeyValueSetter{
    public static final String SCANNER_RESULT_KEY = "scanner_result_key";
    /**
     * Request code for the camera permission request; onRequestPermissionsResult does not compare
     * against it and rechecks the actual permission state instead.
     */
    private static final int PERMISSION_REQUESTS = 1;

    private ZBarScannerView mScannerView;
    /**
     * Set only in setString from the chooser; stays null when the activity finishes through the
     * fallback in openSelectLocationDialog.
     */
    private String selectedLocation;
    /**
     * Scanned strings that matched an attendee, in scan order; returned to the caller under
     * "QRCODES".
     */
    private ArrayList<String> attendeeList;
    private Button finishScanning;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView((R.layout.activity_scan_qrcode));
        finishScanning = findViewById(R.id.finish_scanning);
        finishScanning.setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
        finishScanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing always goes through the location chooser first; the result is
                // delivered from setString once a location is picked.
                openSelectLocationDialog();
            }
        });

        // Created before the scanner can exist, so handleResult always has a list to add to.
        attendeeList = new ArrayList<>();

        // Without camera permission no scanner view is built here; it is built in
        // onRequestPermissionsResult once the permission is granted.
        if (allPermissionsGranted()) {
            loadScannerView();
        } else {
            getRuntimePermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        if(mScannerView != null) {
            mScannerView.setResultHandler(this);
            // Start camera on resume
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop camera on pause
        if(mScannerView != null)
            mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // A known attendee, new or repeated, counts as successful; unknown or null contents do
        // not.
        boolean successful = addAttendeeUuidToSharedContacts(result.getContents());
        // Posting on the main looper keeps the preview restart on the UI thread, and the delay
        // gives a pause after an unrecognised code.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resume the preview right away after a known attendee, otherwise after 2 seconds.
                if(mScannerView != null)
                    mScannerView.resumeCameraPreview(ScannerActivity.this);
            }
        }, successful ? 0 : 2000);
    }

    private void openSelectLocationDialog(){
        try {
            // The choices come from the comma-separated localized string "scan_locations"; for
            // example "Hall A,Hall B" yields two entries, used both as labels and as values.
            List<String> strings = Arrays.asList(LocalizationManager.getString("scan_locations").split(","));
            ListChooserDialog locationChooser = new ListChooserDialog(null, null, this, strings, strings, null, false);
            locationChooser.show(getSupportFragmentManager(), "locationChooser");
        } catch (Exception e) {
            finishWithResult(attendeeList);
        }
    }

    /**
     * Returns RESULT_OK with the list under "QRCODES" and the location under "SELECTED_LOCATION",
     * which may be null.
     */
    public void finishWithResult(ArrayList<String> list) {
        Intent returnIntent = new Intent();
        returnIntent.putStringArrayListExtra("QRCODES", list);
        returnIntent.putExtra("SELECTED_LOCATION", selectedLocation);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    private String[] getRequiredPermissions() {
        try {
            // Camera is the only permission checked; an empty array would make
            // allPermissionsGranted return true.
            return new String[] {Manifest.permission.CAMERA};
        } catch (Exception e) {
            return new String[0];
        }
    }

    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions still missing, and makes no request when none are.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // If permission is still denied, no scanner view is created and no camera starts.
        if (allPermissionsGranted()) {
            loadScannerView();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void loadScannerView(){
        // Programmatically initialize the scanner view
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        // Built in code and added to content_frame; limiting formats to QR codes means other
        // barcode types produce no result.
        mScannerView = new ZBarScannerView(this);
        mScannerView.setAutoFocus(true);
        ArrayList<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QRCODE);
        mScannerView.setFormats(formats);
        // Add the scanner view to the content frame
        contentFrame.addView(mScannerView);
    }

    /**
     * Returns true for any scanned value that matches an attendee, even one already collected, in
     * which case nothing is added or broadcast again. Returns false with no broadcast for null
     * contents, and false after a failure broadcast when no attendee matches. The duplicate check
     * looks for the attendee's uuid in the list, while the list stores the scanned text.
     */
    private boolean addAttendeeUuidToSharedContacts(String contents) {
        if(contents == null)
            return false;
        AttendeeQueries query = AttendeeQueries.getInstance(this);
        Attendee attendeeInfo = query.getAttendee(contents);
        if (attendeeInfo != null) {
            // Check if the item was already added
            if (!attendeeList.contains(attendeeInfo.getUuid())) {
                attendeeList.add(contents);
                sendSuccessfullyAddedAttendeeBroadcast(contents);
                // The finish button is shown after the first newly added attendee.
                if(finishScanning != null)
                    finishScanning.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            sendFailedToAddedAttendeeBroadcast();
        }
        return false;
    }

    // Broadcast that a known attendee was scanned.
    private void sendSuccessfullyAddedAttendeeBroadcast(String attendeeUuid) {
        Intent intent = new Intent("BROADCAST_NETWORKING_SCAN_SUCCESSFUL");
        intent.putExtra("BROADCAST_PARAM_RESULT", attendeeUuid);
        sendBroadcast(intent);
    }

    // Broadcast that the scanned attendee was not found in the local database.
    private void sendFailedToAddedAttendeeBroadcast() {
        Intent intent = new Intent("BROADCAST_NETWORKING_SCAN_FAILED");
        sendBroadcast(intent);
    }

    @Override
    public void setString(String key, String value) {
        // The key is ignored; the chosen value becomes the location and the activity finishes
        // immediately.
        selectedLocation = value;
        finishWithResult(attendeeList);
    }
}
