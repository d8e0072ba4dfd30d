/*
 * Shows the logged-in attendee's UUID as a QR code and lets the user scan other attendees' codes
 * to record them as shared contacts. onCreateView sets the localized texts and finds the image
 * view, and onActivityCreated then draws the QR bitmap into it. The scan button starts the scanner
 * activity with request code 8765. onActivityResult reads the scanned codes and the chosen
 * location from the returned intent. It looks up each code as an attendee UUID and pushes one
 * favorite entry per code to the backend.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.ScannerActivity;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;

import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

public class ShareContactQRCode extends BaseFragment {

    /**
     * Assigned in onCreateView and filled in onActivityCreated; the null check before drawing
     * keeps the bitmap from being set on a missing view.
     */
    private ImageView qrCodeImage;

    public ShareContactQRCode() {
        super();
        this.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int resource = R.layout.share_qr_code_layout;
        final View view = inflater.inflate(resource, container, false);

        TextView title = (TextView) view.findViewById(R.id.share_qr_code_title);
        title.setText(LocalizationManager.getString("my_qr_code"));

        TextView subtitle = (TextView) view.findViewById(R.id.share_qr_code_subtitle);
        subtitle.setText(LocalizationManager.getString("contact_share_subtitle"));

        setScanQRCodeButton((Button) view.findViewById(R.id.scan_qr_code_button));

        qrCodeImage = (ImageView) view.findViewById(R.id.share_qr_code_image_qrcode);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drawing happens here because onCreateView has already assigned qrCodeImage by this
        // point.
        fillBadgeCoffeeNumbersAndQRCode();
    }

    private void setScanQRCodeButton(Button button) {
        button.setText(LocalizationManager.getString("scan_share_code"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQRCodeScanner();
            }
        });
    }

    private void fillBadgeCoffeeNumbersAndQRCode() {
        String uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        // An empty UUID draws nothing and leaves the image blank.
        if (qrCodeImage != null && uuid.length() > 0) {
            // The code is rendered square, with both sides taken from the qr_code_size dimension
            // and truncated to whole pixels.
            Bitmap bitmap = QRCode.from(uuid).withSize((int)getResources().getDimension(R.dimen.qr_code_size), (int)getResources().getDimension(R.dimen.qr_code_size)).bitmap();
            qrCodeImage.setImageBitmap(bitmap);
        }
    }

    private void openQRCodeScanner() {
        Intent intent = new Intent(getActivity(), ScannerActivity.class);
        // The same 8765 is checked in onActivityResult to recognise this scanner's result.
        startActivityForResult(intent, 8765);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any returned data with this request code is processed.
        if (requestCode == 8765 && data != null) {
            ArrayList<String> qrCodes = data.getStringArrayListExtra("QRCODES");
            String selectedLocation = data.getStringExtra("SELECTED_LOCATION");
            addAttendeeUuidsToSharedContacts(qrCodes, selectedLocation);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void addAttendeeUuidsToSharedContacts(ArrayList<String> qrCodes, String selectedLocation)
    {
        // A null or empty list returns without pushing anything.
        if (qrCodes == null || qrCodes.size() < 1) {
            return;
        }

        for (String code : qrCodes) {
            // Each scanned string is used directly as an attendee UUID for the local lookup.
            Attendee attendee = AttendeeQueries.getInstance(getActivity()).getAttendee(code);
            pushSharedContactToBackend(attendee, selectedLocation);
        }
    }

    private void pushSharedContactToBackend(Attendee attendee, String location) {
        // Nothing is pushed once the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            FavoriteEntity entity = new FavoriteEntity();
            entity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            entity.attendee_uuid =EventsManager.getInstance().getLoggedAttendeeUuid();
            // Each shared contact becomes a favorite in the sharedcontacts category, keyed by the
            // scanned attendee's UUID, with the scan location as its value.
            entity.category = "sharedcontacts";
            entity.f_key = attendee.getUuid();
            // A null or empty location is stored as n/a.
            entity.f_value = location == null || location.length() <= 0 ? "n/a" : location;
            FavoritesManager.getInstance(getActivity()).pushFavoriteToBackend(entity);
        }
    }
}
