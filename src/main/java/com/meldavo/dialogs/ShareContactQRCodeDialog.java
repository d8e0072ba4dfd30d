/*
 * Shows the logged-in attendee's UUID as a QR code inside a fragment that can only be closed with
 * its own button. onCreateView inflates the layout, labels the title and close button, and keeps
 * the image view. onActivityCreated then renders the code into that view.
 */
package com.meldavo.dialogs;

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
import com.meldavo.main.BaseFragment;

import net.glxn.qrgen.android.QRCode;

/**
 * Dialog Fragment to Share Contact Details
 */
public class ShareContactQRCodeDialog extends BaseFragment {
    private ImageView qrCodeImage;

    public ShareContactQRCodeDialog() {
        // With cancel turned off, back presses and outside taps do not dismiss the dialog, so the
        // localized close button is the only way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_qr_code_layout, container, false);

        TextView shareTitle = (TextView)rootView.findViewById(R.id.share_qr_code_title);
        shareTitle.setText(LocalizationManager.getString("contact_share"));

        Button close = (Button) rootView.findViewById(R.id.cancel_btn);
        setCloseButton(close);

        qrCodeImage = (ImageView) rootView.findViewById(R.id.share_qr_code_image_qrcode);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so qrCodeImage has already been looked up when the code is
        // drawn.
        fillBadgeCoffeeNumbersAndQRCode();
    }

    private void setCloseButton(Button closeBtn) {
        closeBtn.setText(LocalizationManager.getString("close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareContactQRCodeDialog.this.dismiss();
            }
        });
    }

    private void fillBadgeCoffeeNumbersAndQRCode() {
        String formattedQrCodeString = EventsManager.getInstance().getLoggedAttendeeUuid();
        // Nothing is drawn when the image view is missing or the attendee UUID is empty. Otherwise
        // the UUID itself is encoded, unchanged.
        if (qrCodeImage != null && formattedQrCodeString.length() > 0) {
            // The same qr_code_size dimension is used for width and height, so the bitmap is
            // square. Its pixel value is truncated to an int.
            Bitmap bmQrcode = QRCode.from(formattedQrCodeString).withSize((int) getResources().getDimension(R.dimen.qr_code_size),
                    (int) getResources().getDimension(R.dimen.qr_code_size)).bitmap();
            qrCodeImage.setImageBitmap(bmQrcode);
        }
    }
}
