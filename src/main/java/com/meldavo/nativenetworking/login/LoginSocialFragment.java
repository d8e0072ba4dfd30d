/*
 * Shows the sign-in choices and drives the login through NativeNetworkingManager, whose outcome
 * comes back as a broadcast. A service button hands off to that service. Returning with "service"
 * and "authorizationCode" parameters makes onResume finish the login. The receiver, registered
 * only between onResume and onPause, dismisses the progress dialog and on "Succeeded" runs
 * handleSuccessfulLogin, which refreshes attendee data and picks the next screen. The email and
 * access-code buttons open other screens instead, handing redirectMeglink on.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationService;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationType;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.MegProcessDialog;

import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * The login screen when sign-in services are set up: log in with LinkedIn, Facebook or Xing (the
 * buttons of the services with a consumer key), switch to the email and password login, or enter
 * an access code to sign up. The sign-in service's callback link comes back to this screen with
 * the "service" and "authorizationCode" parameters, which finish the login against the
 * networking API.
 */
public class LoginSocialFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the redirect link; onCreateView reads it back.
     */
    private static final String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    /**
     * Where to go after a login when app-level login is off; null or empty means the attendee list
     * opens instead.
     */
    private String redirectMeglink;
    /**
     * onClick compares against these by identity to choose the action.
     */
    private View btnLinkedin, btnFacebook, btnXing, btnEmail, btnAccessCode, layoutNotConnected;
    private TextView txtVwValidationMessage;
    /**
     * Shown while a login request runs; the receiver and onPause dismiss it.
     */
    private MegProcessDialog megProgressDialog;

    /**
     * The link goes into the arguments rather than a field, so it survives the system recreating
     * the fragment.
     */
    public static LoginSocialFragment newInstance(String redirectMeglink) {
        Bundle args = new Bundle();
        args.putString(REDIRECT_MEGLINK, redirectMeglink);
        LoginSocialFragment fragment = new LoginSocialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_social_fragment, container, false);
        // A fragment made without newInstance has no arguments, which leaves the link null.
        redirectMeglink = getArguments() != null ? getArguments().getString(REDIRECT_MEGLINK) : null;
        EventsManager eventsManager = EventsManager.getInstance();
        // A service button is shown only when the event has a consumer key for it;
        // TextUtils.isEmpty treats null as empty too.
        btnLinkedin = setUpButton(view, R.id.btnLoginWithLinkedin, !TextUtils.isEmpty(eventsManager.getLinkedinConsumerKey()));
        btnFacebook = setUpButton(view, R.id.btnLoginWithFacebook, !TextUtils.isEmpty(eventsManager.getFacebookConsumerKey()));
        btnXing = setUpButton(view, R.id.btnLoginWithXing, !TextUtils.isEmpty(eventsManager.getXingConsumerKey()));
        btnEmail = setUpButton(view, R.id.btnLoginWithEmail, true);
        btnAccessCode = setUpButton(view, R.id.btnAccessCode, true);
        ((TextView) btnEmail).setText(LocalizationManager.getString("button_label_submit_login"));
        txtVwValidationMessage = (TextView) view.findViewById(R.id.txtVwValidationMessage);
        layoutNotConnected = view.findViewById(R.id.layout_not_connected);
        ((TextView) view.findViewById(R.id.txt_not_connected)).setText(LocalizationManager.getString("no_internet_connection"));
        megProgressDialog = new MegProcessDialog(getActivity());
        megProgressDialog.setLoadingDialogCancelable(true);
        return view;
    }

    /**
     * Routes the view's clicks to onClick and either shows it or sets it GONE, which also frees
     * its space in the layout.
     */
    private View setUpButton(View view, int id, boolean visible) {
        View button = view.findViewById(id);
        button.setOnClickListener(this);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One action per service's finished-login broadcast; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        IntentFilter filter = new IntentFilter("BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED");
        filter.addAction("BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED");
        filter.addAction("BROADCAST_LOGIN_WITH_XING_FINISHED");
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sets the offline banner from the current state; the wasOnline argument is not read by
        // this screen's handler.
        handleNetworkStateChange(true, NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline);

        // Back from the sign-in service: finish the login once
        Hashtable<String, String> parameters = getMegLinkParameters();
        // Both keys must be present before the login is finished; otherwise the screen just shows
        // the buttons.
        if (parameters != null && parameters.containsKey("authorizationCode") && parameters.containsKey("service")) {
            // Taking "service" out leaves the manager with the remaining parameters, the
            // authorization code among them.
            String service = parameters.remove("service");
            NativeNetworkingManager manager = NativeNetworkingManager.getInstance(getActivity());
            megProgressDialog.showLoadingDialog();
            // Only "facebook", in any letter case, takes the Facebook call; any other value, such
            // as "xing" or "linkedin", takes the LinkedIn call.
            if ("facebook".equalsIgnoreCase(service)) {
                manager.signUpOrLoginWithFacebook(getActivity(), parameters, NetworkingAuthenticationType.LOGIN);
            } else {
                manager.signUpOrLoginWithLinkedin(getActivity(), parameters, NetworkingAuthenticationType.LOGIN);
            }
        }
    }

    @Override
    public void onPause() {
        // Must stay paired with the registration in onResume; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
        megProgressDialog.dismissLoadingDialog();
        super.onPause();
    }

    @Override
    protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        // Only the banner reacts to connectivity; the buttons stay enabled while offline.
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(getActivity());
        // Any tap hides an earlier invalid-credentials message.
        txtVwValidationMessage.setVisibility(View.GONE);
        if (v == btnLinkedin) {
            // The three service buttons differ only in the service enum they pass.
            manager.loginToSocialNetworkAndReturnToApplication(getActivity(), NetworkingAuthenticationService.LINKEDIN, NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (v == btnFacebook) {
            manager.loginToSocialNetworkAndReturnToApplication(getActivity(), NetworkingAuthenticationService.FACEBOOK, NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (v == btnXing) {
            manager.loginToSocialNetworkAndReturnToApplication(getActivity(), NetworkingAuthenticationService.XING, NetworkingAuthenticationType.LOGIN, redirectMeglink);
        } else if (v == btnEmail) {
            LoginUPFragment fragment = LoginUPFragment.newInstance(redirectMeglink, true, true);
            fragment.setTitle(LocalizationManager.getString("sign_in"));
            FragmentLauncher.pushDetailsFragmentToBackStack(getActivity(), fragment, "meglink://networking/login?email");
        } else if (v == btnAccessCode) {
            LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
        }
    }

    /**
     * Runs after a "Succeeded" result. The next screen is chosen in this order: the events list or
     * default event when app-level login is on, else the decoded redirect link, else the attendee
     * list. Device registration runs last whichever branch is taken.
     */
    private void handleSuccessfulLogin() {
        NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        AttendeesSyncManager.getInstance(getActivity()).sync();
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(getActivity());
        } else if (!TextUtils.isEmpty(redirectMeglink)) {
            String decodeUrl = URLDecoder.decode(redirectMeglink);
            FragmentLauncher.handleNetworkingFragment(getActivity(), decodeUrl, decodeUrl, "", true);
        } else {
            // Clears the back stack first, so the login screens are no longer on it beneath the
            // list.
            FragmentUtils.clearFragmentBackStack(getActivity());
            FragmentUtils.openAttendeesListScreen(getActivity());
        }
        NativeNetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            megProgressDialog.dismissLoadingDialog();
            // The three services' result enums name their outcomes alike
            Enum<?> result = (Enum<?>) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
            // A missing result becomes "", which falls through to the request-failed toast.
            String outcome = result != null ? result.name() : "";
            // Outcomes are matched by enum constant name, so each service's result enum must use
            // exactly these names.
            if (outcome.equals("Succeeded")) {
                handleSuccessfulLogin();
            } else if (outcome.equals("Invalid")) {
                txtVwValidationMessage.setText(LocalizationManager.getString("validation_message_invalid_credentials"));
                txtVwValidationMessage.setVisibility(View.VISIBLE);
            } else {
                // Any outcome other than "Succeeded" or "Invalid" ends here.
                Toast.makeText(getActivity(), LocalizationManager.getString("error_message_request_failed"), Toast.LENGTH_LONG).show();
            }
        }
    };
}
