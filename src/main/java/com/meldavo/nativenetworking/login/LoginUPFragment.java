/*
 * Shows an email-and-password sign-in screen whose submit button is enabled only while both fields
 * hold non-blank text within their length limits and the device reports being online. Submitting
 * shows a progress dialog and starts an EmailAndPasswordSignUpOrLoginTask. The outcome arrives as
 * a broadcast, caught by a receiver that onResume registers and onPause removes. That receiver
 * clears the in-progress preference and dismisses the dialog. It then either stores the email and
 * navigates onward, shows an invalid-credentials message, or shows a failure toast. A second
 * receiver follows network-state broadcasts to toggle the offline banner and the submit button,
 * while the other buttons hand off to LoginScreenManager screens.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NetworkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegEditText;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;

import java.net.URLDecoder;

/**
 * The fragment is both the click listener for all five buttons and the TextWatcher for both input
 * fields, so a change in either field reaches the same afterTextChanged, which re-evaluates the
 * submit button.
 */
public class LoginUPFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private EditText edtTxtEmail, edtTxtPassword;
    private MegTextView txtVwLoginWithEmailPasswordValidationMessage;
    private MegButton btnLoginWithEmailAndPassword, btnForgotPassword, btnRequestAccessCode, btnSocialLoginSwitch,
            btnValidation;
    private TextView txtVwNotConnected;
    private LinearLayout layoutNotConnected;
    private MegProcessDialog megProgressDialog;
    private View view;
    private MegTextView txtTitle, txtDescription;

    private boolean isSocialLoginEnabled;

    /**
     * Read once at construction and used only for the submit button's selector background; the
     * other buttons read the primary color from EventsManager again each time.
     */
    int primaryColor;

    /**
     * Bundle key under which newInstance stores the redirect link and from which onCreateView
     * reads it back.
     */
    private static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";
    /**
     * When non-empty after a successful login, it is URL-decoded and handed to FragmentLauncher
     * instead of opening the attendees list.
     */
    private String redirectMeglink;

    private boolean isAccessCodeRequired;

    public LoginUPFragment() {
        primaryColor = EventsManager.getInstance().getPrimaryColor();
    }

    /**
     * Only the redirect link goes into the arguments Bundle; the two flags are assigned straight
     * to fields and must be set before onCreateView, because setupGuiComponents reads them to
     * choose button visibility.
     */
    public static LoginUPFragment newInstance(String redirectMeglink, boolean isAccessCodeRequired,
            boolean isSocialLoginEnabled) {
        Bundle args = new Bundle();
        args.putString(REDIRECT_MEGLINK, redirectMeglink);

        LoginUPFragment fragment = new LoginUPFragment();
        fragment.setArguments(args);
        fragment.isAccessCodeRequired = isAccessCodeRequired;
        fragment.isSocialLoginEnabled = isSocialLoginEnabled;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(getActivity(), R.layout.login_up_fragment, null);

        // Relies on the arguments that newInstance sets; a fragment made with the bare constructor
        // has no Bundle here, and this call throws.
        redirectMeglink = getArguments().getString(REDIRECT_MEGLINK);

        // These three steps must run in this order: the later two dereference the views that
        // initializeGuiRelatedVariables looks up, and setupLocalizations overrides some colors set
        // by setupGuiComponents.
        initializeGuiRelatedVariables();
        setupGuiComponents();
        setupLocalizations();

        view.setVisibility(View.VISIBLE);
        // Hides the activity toolbar with INVISIBLE, so it keeps its layout space while this
        // screen is shown.
        configureActionBar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering for both broadcast receivers
        registerBroadcastReceivers();

        // The activity title is replaced only when the fragment has a non-empty title and
        // app-level login is off.
        if (!TextUtils.isEmpty(getTitle()) && !(EventsManager.getInstance().isAppLevelLoginEnabled()))
            getActivity().setTitle(getResources().getString(R.string.sign_in));

        // The banner is set from the current state here because network broadcasts sent while the
        // fragment was paused were not received.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline)
            layoutNotConnected.setVisibility(View.VISIBLE);
        else
            layoutNotConnected.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // Pausing mid-login clears the in-progress flag and drops the dialog; the receivers that
        // onResume registers go until the next onResume, so each result is handled once.
        unregisterBroadcastReceivers();
        // A showing dialog means a login was still in flight; the result receiver was just
        // unregistered and will not clear the flag or the dialog, so both are done here.
        if (megProgressDialog.isLoadingDialogShowing()) {
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                    .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            megProgressDialog.dismissLoadingDialog();
        }

        // getView can be null once the view is gone, so the keyboard is hidden only when a window
        // token is available.
        if (getView() != null) Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu actionBarMenu, MenuInflater inflater) {
        super.onCreateOptionsMenu(actionBarMenu, inflater);
        // The home item is added only when app-level login is off and the event allows a home
        // button.
        if (!(EventsManager.getInstance().isAppLevelLoginEnabled())) {
            if(EventsManager.getInstance().isHomeButtonVisibleInApp()) {
                addHomeMenuItem(actionBarMenu);
            }
        }
    }

    private void configureActionBar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if(toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
        }
    }

    private void initializeGuiRelatedVariables() {
        // The casts require the layout to declare MegEditText widgets; a plain EditText there
        // would throw ClassCastException.
        edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
        edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
        txtVwLoginWithEmailPasswordValidationMessage = (MegTextView) view
                .findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);
        btnLoginWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnLoginWithEmailAndPassword);
        btnForgotPassword = (MegButton) view.findViewById(R.id.btnForgotPassword);
        btnRequestAccessCode = (MegButton) view.findViewById(R.id.btnRequestAccessCode);
        btnSocialLoginSwitch = (MegButton) view.findViewById(R.id.btnSocialLoginSwitch);
        btnValidation = (MegButton) view.findViewById(R.id.btnValidation);
        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);
        megProgressDialog = new MegProcessDialog(getActivity());
        megProgressDialog.setLoadingDialogCancelable(true);
        txtTitle = (MegTextView) view.findViewById(R.id.txtTitle);
        txtDescription = (MegTextView) view.findViewById(R.id.txtDescription);
    }

    private void setupGuiComponents() {
        edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        // The LengthFilter stops typing beyond EMAIL_VALUE_MAX_LENGTH, so the length half of
        // isEmailValid normally holds and the blank check decides the result.
        edtTxtEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.EMAIL_VALUE_MAX_LENGTH)});
        edtTxtEmail.addTextChangedListener(this);
        edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        edtTxtPassword.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtPassword.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        edtTxtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH)});
        edtTxtPassword.addTextChangedListener(this);
        edtTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action does the same as tapping submit. While the button is
                // disabled it still returns true, so the action is consumed without a login.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (!btnLoginWithEmailAndPassword.isEnabled()) return true;
                    megProgressDialog.showLoadingDialog();
                    clearValidationMessages();
                    loginWithEmailAndPassword();
                    return true;
                }
                return false;
            }
        });

        txtVwLoginWithEmailPasswordValidationMessage
                .setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);

        btnLoginWithEmailAndPassword.setTextColor(getResources().getColor(R.color.button_text));
        // The button starts disabled and is enabled again only by afterTextChanged or by a
        // network-state broadcast, each of which checks both fields and connectivity.
        deactivateLoginWithEmailAndPasswordButton();
        btnLoginWithEmailAndPassword.setOnClickListener(this);
        btnLoginWithEmailAndPassword
                .setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), primaryColor));

        btnForgotPassword.setTextColor(getResources().getColor(R.color.forgot_password_button_text));
        btnForgotPassword.setOnClickListener(this);

        btnRequestAccessCode.setTextColor(getResources().getColor(R.color.forgot_password_button_text));
        btnRequestAccessCode.setOnClickListener(this);

        btnSocialLoginSwitch.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnSocialLoginSwitch.setOnClickListener(this);
        // Visibility comes from the flag newInstance assigned.
        btnSocialLoginSwitch.setVisibility(isSocialLoginEnabled ? View.VISIBLE : View.GONE);

        btnValidation.setTextColor(EventsManager.getInstance().getPrimaryColor());
        btnValidation.setOnClickListener(this);
        btnValidation.setVisibility(isAccessCodeRequired ? View.VISIBLE : View.GONE);
    }

    private void setupLocalizations() {
        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_password"));
        btnLoginWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_login"));

        btnForgotPassword.setText(LocalizationManager.getString("button_label_forgot_password"));
        // Runs after setupGuiComponents, so this primary color replaces the
        // forgot_password_button_text color set there; the same happens for the access-code button
        // below.
        btnForgotPassword.setTextColor(EventsManager.getInstance().getPrimaryColor());

        btnRequestAccessCode.setText(LocalizationManager.getString("button_label_submit_signup"));
        btnRequestAccessCode.setTextColor(EventsManager.getInstance().getPrimaryColor());

        btnSocialLoginSwitch.setText(LocalizationManager.getString("switch_to_social_login"));
        btnValidation.setText(LocalizationManager.getString("goto_validate"));

        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));

        txtTitle.setText(LocalizationManager.getString("sign_in"));
        // Unlike the other texts, the description comes from Android string resources, not from
        // LocalizationManager.
        txtDescription.setText(getResources().getString(R.string.login_description));
    }

    private void displayLoginWithEmailPasswordFailedValidationMessage() {
        String invalidCredentialsLocalization = LocalizationManager.getString("validation_message_invalid_credentials");
        txtVwLoginWithEmailPasswordValidationMessage.setText(invalidCredentialsLocalization);
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    private void displayCommunicationFailureMessage() {
        String requestFailedLocalization = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), requestFailedLocalization, Toast.LENGTH_LONG).show();
    }

    private void clearValidationMessages() {
        txtVwLoginWithEmailPasswordValidationMessage.setVisibility(View.GONE);
    }

    private void activateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(true);
    }

    private void deactivateLoginWithEmailAndPasswordButton() {
        btnLoginWithEmailAndPassword.setEnabled(false);
    }

    private boolean isPasswordFieldEmpty() {
        // Trimming makes whitespace-only input count as empty; for example, "   " trims to length
        // 0 and returns true.
        return edtTxtPassword.getText().toString().trim().length() == 0;
    }

    private boolean isEmailFieldEmpty() {
        return edtTxtEmail.getText().toString().trim().length() == 0;
    }

    private boolean isEmailValid() {
        // Length is checked on the untrimmed text against the cap, and emptiness on the trimmed
        // text; with a cap of 100, a 100-character address passes and "  " fails.
        return edtTxtEmail.getText().length() <= NetworkingConstants.EMAIL_VALUE_MAX_LENGTH && !isEmailFieldEmpty();
    }

    private boolean isPasswordValid() {
        return edtTxtPassword.getText().length() <= NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH && !isPasswordFieldEmpty();
    }

    private void loginToServiceServer(String loginWithSocialExtra,
            NativeNetworkingManager.NetworkingAuthenticationService service) {
        ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                .putBoolean(loginWithSocialExtra, true).apply();

        NativeNetworkingManager.NetworkingAuthenticationType authenticationType =
                NativeNetworkingManager.NetworkingAuthenticationType.LOGIN;

        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(),
                service, authenticationType, redirectMeglink);
    }

    private void loginWithEmailAndPassword() {
        // Both values are trimmed, so leading and trailing spaces in the password are dropped
        // before sending. The same trimmed email is stored later on success.
        String userEmail = edtTxtEmail.getText().toString().trim();
        String password = edtTxtPassword.getText().toString().trim();

        // The result receiver below expects the outcome of this login under the
        // BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED action.
        new EmailAndPasswordSignUpOrLoginTask(getActivity(), userEmail, password,
                NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
    }

    private void handledNetworkStateChange() {
        // This path uses NetworkStateManager's state, while afterTextChanged uses
        // NetworkUtils.isInternetActivated. A state other than Online or Offline leaves the banner
        // and button unchanged.
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (currentState == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);

            if (!isEmailValid() || !isPasswordValid()) {
                deactivateLoginWithEmailAndPasswordButton();
            } else {
                activateLoginWithEmailAndPasswordButton();
            }
        } else if (currentState == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateLoginWithEmailAndPasswordButton();
        }
    }

    private void handleSuccessfulLogin() {
        // the navigation below detaches this fragment
        FragmentActivity activity = getActivity();
        // The attendee fetch and sync are started before navigation, using the activity captured
        // above.
        NativeNetworkingManager.getInstance(activity).fetchLoggedAttendeeDetailsFromServer(false);
        AttendeesSyncManager.getInstance(activity).sync();
        // The email field is read before navigation replaces this screen, while its view is still
        // present.
        String userEmail = edtTxtEmail.getText().toString().trim();

        ApplicationManager.getAppSharedPreferences(activity).edit()
                .putString("SHARED_PREFERENCE_AUTHENTICATION_EMAIL", userEmail).apply();

        if(EventsManager.getInstance().isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(activity);
        } else {
            // With app-level login off, a stored redirect link takes priority over the default
            // attendees list.
            if(!TextUtils.isEmpty(redirectMeglink)) {
                // Decodes percent-encoding, so "%2F" becomes "/", before the decoded link is
                // passed as both URL arguments.
                String decodeUrl = URLDecoder.decode(redirectMeglink);
                FragmentLauncher.handleNetworkingFragment(activity, decodeUrl, decodeUrl, "", true);
            } else {
                // Clearing the back stack first keeps Back from returning to this sign-in screen
                // after the attendees list opens.
                FragmentUtils.clearFragmentBackStack(activity);
                FragmentUtils.openAttendeesListScreen(activity);
            }
        }

        // Device registration runs after the navigation calls, through the activity captured
        // before this fragment was detached.
        NativeNetworkingManager.getInstance(activity).registerDeviceToNetworking();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // onClick Implementation
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden for both fields on any button click, before dispatching on
        // the button.
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);

        if (v == btnLoginWithEmailAndPassword) {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginWithEmailAndPassword();
        } else if (v == btnSocialLoginSwitch) {
            LoginScreenManager.getInstance(getActivity()).openSocialLoginScreen(getActivity(), null);
        } else if ((v == btnForgotPassword || v == btnRequestAccessCode)) {
            LoginScreenManager.getInstance(getActivity()).openPasswordResendScreen(getActivity(), null);
        } else if (v == btnValidation) {
            LoginScreenManager.getInstance(getActivity()).openAccessCodeValidationScreen(getActivity(), null);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Implementation of TextWatcher interface
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!NetworkUtils.isInternetActivated(getActivity()) || !isEmailValid() || !isPasswordValid()) {
            deactivateLoginWithEmailAndPasswordButton();
        } else {
            activateLoginWithEmailAndPasswordButton();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Broadcast Receivers Management
    // ///////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called for each BROADCAST_NETWORK_STATE_CHANGED broadcast received while the
            // fragment is resumed.
            handledNetworkStateChange();
        }
    };

    private void registerBroadcastReceivers() {
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from within this app;
        // both are registered on the activity and unregistered from it in onPause.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver,
                new IntentFilter("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(getActivity(), networkStateBroadcastReceiver,
                new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Such exceptions are caught and logged rather than crashing onPause.
        try {
            if (broadcastReceiver != null)
                getActivity().unregisterReceiver(broadcastReceiver);
            if (networkStateBroadcastReceiver != null)
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
        } catch (Exception ex) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The in-progress flag is cleared and the dialog dismissed for every broadcast
            // received, before the result is inspected.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
            .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();

            if (megProgressDialog.isLoadingDialogShowing())
                megProgressDialog.dismissLoadingDialog();

            // The intent filter registers only this action, so this check passes for every
            // broadcast that reaches this receiver.
            if (intent.getAction().equals("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED")) {
                NetworkingConstants.EmailAndPasswordResult result = (NetworkingConstants.EmailAndPasswordResult) intent
                        .getSerializableExtra("BROADCAST_PARAM_RESULT");

                // The sender must include BROADCAST_PARAM_RESULT; a missing extra yields null, and
                // switching on a null enum throws NullPointerException.
                switch (result) {
                case Succeeded:
                    handleSuccessfulLogin();
                    break;
                case Invalid:
                    displayLoginWithEmailPasswordFailedValidationMessage();
                    break;
                case RequestFailed:
                    displayCommunicationFailureMessage();
                    break;
                // Any other result value does nothing further, leaving the screen as it was with
                // the dialog already dismissed.
                default:
                    break;
                }
            }
        }
    };
}
