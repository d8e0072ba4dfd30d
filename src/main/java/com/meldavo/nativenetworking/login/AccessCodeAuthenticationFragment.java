/*
 * Validates an access code entered by the attendee and reacts to the result broadcast. A click on
 * the validate button trims the code, shows the progress dialog and asks NativeNetworkingManager
 * to authorize. The receiver, registered while the screen is resumed, closes the dialog and either
 * opens the login link or shows a message. The redirect meglink from the arguments is passed on to
 * each screen opened from here.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.widget.MegProcessDialog;

/**
 * The access code screen: the code an attendee got from the organiser opens a session for the
 * attendee, who then signs up with email and password (the login link shows the sign-up screen
 * for such a session). The attendee can ask for the code again by email.
 */
public class AccessCodeAuthenticationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key of the redirect meglink, which this screen only passes on to the next screens.
     */
    private static final String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    private String redirectMeglink;
    private EditText edtTxtAccessCode;
    private TextView txtVwValidationMessage;
    private View btnValidateAccessCode, btnRequestAccessCode, layoutNotConnected;
    private MegProcessDialog megProgressDialog;

    public static AccessCodeAuthenticationFragment newInstance(String redirectMeglink) {
        Bundle args = new Bundle();
        args.putString(REDIRECT_MEGLINK, redirectMeglink);
        AccessCodeAuthenticationFragment fragment = new AccessCodeAuthenticationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.access_code_fragment, container, false);
        redirectMeglink = getArguments() != null ? getArguments().getString(REDIRECT_MEGLINK) : null;
        edtTxtAccessCode = (EditText) view.findViewById(R.id.edtTxtAccessCode);
        // Limits input to ACCESS_CODE_MAX_VALUE_LENGTH characters; longer typed or pasted text is
        // cut.
        edtTxtAccessCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.ACCESS_CODE_MAX_VALUE_LENGTH)});
        txtVwValidationMessage = (TextView) view.findViewById(R.id.txtVwValidationMessage);
        btnValidateAccessCode = view.findViewById(R.id.btnValidateAccessCode);
        // The button background follows the event's primary colour.
        btnValidateAccessCode.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), EventsManager.getInstance().getPrimaryColor()));
        btnValidateAccessCode.setOnClickListener(this);
        btnRequestAccessCode = view.findViewById(R.id.btnRequestAccessCode);
        btnRequestAccessCode.setOnClickListener(this);
        layoutNotConnected = view.findViewById(R.id.layout_not_connected);
        ((TextView) view.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));
        megProgressDialog = new MegProcessDialog(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so a result that arrives while paused is
        // not received. onPause also closes the dialog so it does not stay open.
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Applies the current network state right away; any state other than Offline counts as
        // online.
        handleNetworkStateChange(true, NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(receiver);
        megProgressDialog.dismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        // Only validation is tied to the network; the resend button stays enabled offline.
        btnValidateAccessCode.setEnabled(isOnline);
    }

    @Override
    public void onClick(View v) {
        if (v == btnValidateAccessCode) {
            String accessCode = edtTxtAccessCode.getText().toString().trim();
            // An empty or blank code is rejected here without a request.
            if (accessCode.isEmpty()) {
                showValidationMessage(getString(R.string.validation_message_invalid_access_code));
                return;
            }
            // Hides a message left from an earlier attempt.
            txtVwValidationMessage.setVisibility(View.GONE);
            megProgressDialog.showLoadingDialog();
            NativeNetworkingManager.getInstance(getActivity()).performAccessCodeAuthorization(accessCode);
        } else if (v == btnRequestAccessCode) {
            // Opens the resend screen by its meglink and keeps the redirect.
            LoginScreenManager.getInstance(getActivity()).openAccessCodeResendScreen(getActivity(), redirectMeglink);
        }
    }

    private void showValidationMessage(String message) {
        txtVwValidationMessage.setText(message);
        txtVwValidationMessage.setVisibility(View.VISIBLE);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the dialog first, whatever the outcome.
            megProgressDialog.dismissLoadingDialog();
            NetworkingConstants.AccessCodeAuthenticationResult result =
                    (NetworkingConstants.AccessCodeAuthenticationResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
            // A missing extra gives null and, like any constant not tested here, ends in the
            // request-failed toast.
            if (result == NetworkingConstants.AccessCodeAuthenticationResult.Succeeded) {
                // the session of the code is not signed up yet: the login link shows the sign-up screen
                LoginScreenManager.getInstance(getActivity()).openLoginScreen(getActivity(), redirectMeglink);
            } else if (result == NetworkingConstants.AccessCodeAuthenticationResult.AlreadyActivated) {
                // The code was accepted but has already been used.
                showValidationMessage(getString(R.string.validation_message_access_code_used));
            } else if (result == NetworkingConstants.AccessCodeAuthenticationResult.Failed) {
                // Failed shows the same message as an empty code.
                showValidationMessage(getString(R.string.validation_message_invalid_access_code));
            } else {
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
            }
        }
    };
}
