/*
 * Collects an email, checks it, and asks NativeNetworkingManager to send either a new password or
 * the access code, depending on the type argument. The answer comes back as a broadcast, caught by
 * a receiver registered only between onResume and onPause. Success shows a toast and pops this
 * screen. An unknown email shows an inline message, and any other outcome a generic error toast.
 * The send button is disabled while offline.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.widget.MegProcessDialog;

/**
 * Asks the server to mail the attendee's access code (ACCESS_CODE) or a new password (PASSWORD)
 * to the email entered; on success the screen closes.
 */
public class ResendCredentialsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Chooses both the description text and the request that onClick sends.
     */
    public enum ResendCredentialsType {
        ACCESS_CODE,
        PASSWORD
    }

    private static final String TYPE = "TYPE";
    private static final String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    private ResendCredentialsType type;
    private EditText edtTxtEmail;
    private TextView txtVwValidationMessage;
    private View btnSend, layoutNotConnected;
    private MegProcessDialog megProgressDialog;

    /**
     * Type and link go into the arguments so they survive the system recreating the fragment.
     */
    public static ResendCredentialsFragment newInstance(ResendCredentialsType type, String redirectMeglink) {
        Bundle args = new Bundle();
        args.putSerializable(TYPE, type);
        args.putString(REDIRECT_MEGLINK, redirectMeglink);
        ResendCredentialsFragment fragment = new ResendCredentialsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.resend_credentials_fragment, container, false);
        // Expects the arguments set by newInstance. A null type shows the access-code text and
        // later sends an access-code request.
        type = (ResendCredentialsType) getArguments().getSerializable(TYPE);
        ((TextView) view.findViewById(R.id.txtDescription)).setText(type == ResendCredentialsType.PASSWORD
                ? R.string.resend_password_description : R.string.resend_access_code_description);
        edtTxtEmail = (EditText) view.findViewById(R.id.edtTxtEmail);
        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        txtVwValidationMessage = (TextView) view.findViewById(R.id.txtVwValidationMessage);
        btnSend = view.findViewById(R.id.btnSend);
        // The button's background selector is built from the event's primary colour.
        btnSend.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), EventsManager.getInstance().getPrimaryColor()));
        btnSend.setOnClickListener(this);
        layoutNotConnected = view.findViewById(R.id.layout_not_connected);
        ((TextView) view.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));
        megProgressDialog = new MegProcessDialog(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One action per request type, matching the two requests onClick can send.
        IntentFilter filter = new IntentFilter("BROADCAST_ACCESS_CODE_RESEND_FINISHED");
        filter.addAction("BROADCAST_PASSWORD_RESEND_FINISHED");
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sets the banner and the button state from the current connectivity as soon as the screen
        // shows.
        handleNetworkStateChange(true, NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline);
    }

    @Override
    public void onPause() {
        // Undoes the registration in onResume; the two must stay paired.
        getActivity().unregisterReceiver(receiver);
        megProgressDialog.dismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        // A disabled button keeps onClick from sending requests without a connection.
        btnSend.setEnabled(isOnline);
    }

    @Override
    public void onClick(View v) {
        String email = edtTxtEmail.getText().toString().trim();
        // An invalid address shows the message and returns before the dialog or any request.
        if (!NetworkingUtils.isEmailValid(email)) {
            showValidationMessage(LocalizationManager.getString("validation_message_invalid_email"));
            return;
        }
        // Hides a message left over from an earlier attempt.
        txtVwValidationMessage.setVisibility(View.GONE);
        megProgressDialog.showLoadingDialog();
        // Any type other than PASSWORD, null included, requests the access code.
        if (type == ResendCredentialsType.PASSWORD) {
            NativeNetworkingManager.getInstance(getActivity()).performRequestPasswordTask(email);
        } else {
            NativeNetworkingManager.getInstance(getActivity()).performRequestAccessCodeTask(email);
        }
    }

    private void showValidationMessage(String message) {
        txtVwValidationMessage.setText(message);
        txtVwValidationMessage.setVisibility(View.VISIBLE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissed first, whatever the outcome.
            megProgressDialog.dismissLoadingDialog();
            // Both result enums name their outcomes alike
            Enum<?> result = (Enum<?>) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
            // A missing result becomes "" and ends in the generic failure toast.
            String outcome = result != null ? result.name() : "";
            if (outcome.equals("Succeeded")) {
                Toast.makeText(getActivity(), R.string.credentials_sent, Toast.LENGTH_LONG).show();
                // Closes this screen after the confirmation toast.
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (outcome.equals("EmailNotFound")) {
                // This text comes from Android string resources, unlike the LocalizationManager
                // texts used elsewhere on this screen.
                showValidationMessage(getString(R.string.validation_message_email_not_found));
            } else {
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
            }
        }
    };
}
