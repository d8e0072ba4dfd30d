/*
 * Presents a sign-up screen with two social-network sign-ups and an email-and-password form, and
 * reacts to their results. A click shows a progress dialog and starts a request; the outcome
 * arrives later as a broadcast that broadcastReceiver turns into navigation, an inline message or
 * a toast. onResume registers the receivers and onPause removes them, so results are handled only
 * while the fragment is resumed, and the shared-preference flag
 * SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS tells onResume whether to put the dialog back. Both
 * text fields share one TextWatcher, and afterTextChanged and the network-state receiver both
 * decide whether the email button is enabled.
 */
package com.meldavo.nativenetworking.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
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

/**
 * Acts as the click listener for its own buttons and as the TextWatcher for both input fields;
 * setupGuiComponents wires both roles.
 */
public class SignupFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Argument key under which newInstance stores the redirect meglink and onCreateView reads it
     * back.
     */
    private static String REDIRECT_MEGLINK = "REDIRECT_MEGLINK";

    private View view;
    private MegTextView txtTitle;
    private MegButton btnSignUpWithXing;
    private MegTextView txtVwSignUpWithXingValidationMessage;
    private MegButton btnSignUpWithLinkedin;
    private MegTextView txtVwSignUpWithLinkedinValidationMessage;
    private View orLayout;
    private MegTextView txtVwOr;
    private EditText edtTxtEmail;
    private EditText edtTxtPassword;
    private MegTextView txtVwSignUpWithEmailPasswordValidationMessage;
    private MegButton btnSignupWithEmailAndPassword;
    private View alreadyHaveAnAccountLayout;
    private MegTextView txtVwAlreadyHaveAnAccount;
    private MegButton btnLoginHere;
    private LinearLayout layoutNotConnected;
    private TextView txtVwNotConnected;
    private MegProcessDialog megProgressDialog;

    /**
     * Passed unchanged to the social sign-up calls and to the access-code, edit-profile and
     * social-login screens; it is null when newInstance was given null.
     */
    private String redirectMeglink;
    /**
     * Read once, when the fragment object is constructed, so the email button's background uses
     * the primary colour as it was at that moment.
     */
    int primaryColor = EventsManager.getInstance().getPrimaryColor();

    /**
     * Refreshes the offline banner and the enabled state of all three sign-up buttons on each
     * network-state broadcast; handledNetworkStateChange does the work.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };

    /**
     * Handles the three sign-up outcome actions that registerBroadcastReceivers subscribes to.
     * Each action carries its result under BROADCAST_PARAM_RESULT, and each uses its own enum
     * type, so the cast must match the action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Whatever the action, the in-progress flag is cleared and the dialog closed first, so
            // a later onResume does not show the dialog again for a request that has already
            // finished.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                    .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            if (megProgressDialog.isLoadingDialogShowing()) {
                megProgressDialog.dismissLoadingDialog();
            }
            // The action string picks which result enum to read; only these three actions reach
            // this receiver through its filters.
            if (intent.getAction().equals("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED")) {
                NetworkingConstants.EmailAndPasswordResult result = (NetworkingConstants.EmailAndPasswordResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case Succeeded:
                        handleSuccessfulSignup();
                        break;
                    // Only the email flow has this case; the message appears under the form, so
                    // the user stays on this screen and can change the address.
                    case EmailTaken:
                        displaySignnupWithEmailPasswordFailedValidationMessage();
                        break;
                    // An invalid result drops the session token and marks authentication as not
                    // successful before the access-code screen opens; both social branches below
                    // repeat these three steps.
                    case Invalid:
                        NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                        ApplicationManager.getAppSharedPreferences(context).edit()
                                .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
                        LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
                        break;
                    // A failed request only shows a long toast; the form keeps its input, so the
                    // user can press the button again.
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            } else if (intent.getAction().equals("BROADCAST_SIGN_UP_WITH_XING_FINISHED")) {
                // Same handling as the email branch, except that this result type has no
                // email-taken case.
                NetworkingConstants.XingAccessTokenResult result = (NetworkingConstants.XingAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case Succeeded:
                        handleSuccessfulSignup();
                        break;
                    case Invalid:
                        NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                        ApplicationManager.getAppSharedPreferences(context).edit()
                                .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
                        LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            } else if (intent.getAction().equals("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED")) {
                NetworkingConstants.LinkedinAccessTokenResult result = (NetworkingConstants.LinkedinAccessTokenResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    case Succeeded:
                        handleSuccessfulSignup();
                        break;
                    case Invalid:
                        NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                        ApplicationManager.getAppSharedPreferences(context).edit()
                                .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false).apply();
                        LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectMeglink);
                        break;
                    case RequestFailed:
                        displayCommunicationFailureMessage();
                        break;
                }
            }
        }
    };

    /**
     * The supported way to create this fragment: onCreateView reads the arguments bundle without a
     * null check, so an instance created without arguments fails there.
     */
    public static SignupFragment newInstance(String redirectMeglink) {
        Bundle bundle = new Bundle();
        bundle.putString(REDIRECT_MEGLINK, redirectMeglink);
        SignupFragment fragment = new SignupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root view at this point.
        view = View.inflate(getActivity(), R.layout.signup_fragment, null);

        Bundle bundle = getArguments();
        redirectMeglink = bundle.getString(REDIRECT_MEGLINK);

        // Order matters: both setup methods dereference the view fields that
        // initializeGuiRelatedVariables assigns.
        initializeGuiRelatedVariables();
        setupGuiComponents();
        setupLocalizations();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity title changes only when the fragment supplies a non-empty title key and
        // app-level login is off; otherwise the current title stays.
        if (!TextUtils.isEmpty(getTitle())) {
            if (!EventsManager.getInstance().isAppLevelLoginEnabled()) {
                getActivity().setTitle(LocalizationManager.getString(getTitle()));
            }
        }


        // Registered on every resume and removed on every pause, so outcome broadcasts sent while
        // the fragment is paused are not delivered here.
        registerBroadcastReceivers();

        // networking state
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            // The banner shows the state at resume time; later changes arrive through
            // networkStateBroadcastReceiver.
            layoutNotConnected.setVisibility(View.VISIBLE);
        } else {
            layoutNotConnected.setVisibility(View.GONE);
        }

        // The default is true: if the flag was never written, a request counts as in progress and
        // the dialog may be shown.
        boolean isRequestInProgress = ApplicationManager.getAppSharedPreferences(getActivity())
                .getBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true);

        // While the authorization flag is set, each resume continues the social sign-up with the
        // meglink parameters. The dialog comes back only if a request is still marked in progress.
        // Example: onPause cleared the in-progress flag, so on return no dialog appears but the
        // sign-up call still runs.
        if (isAuthorizingWithXing(getActivity())) {
            if (!megProgressDialog.isLoadingDialogShowing() && isRequestInProgress) {
                megProgressDialog.showLoadingDialog();
            }

            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithXing(getActivity(), getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.SIGNUP);
        }

        if (isAuthorizingWithLinkedin(getActivity())) {
            if (!megProgressDialog.isLoadingDialogShowing() && isRequestInProgress) {
                megProgressDialog.showLoadingDialog();
            }
            NativeNetworkingManager.getInstance(getActivity()).signUpOrLoginWithLinkedin(getActivity(), getMegLinkParameters(), NativeNetworkingManager.NetworkingAuthenticationType.SIGNUP);
        }

    }

    /**
     * Reads a flag written elsewhere; false when it was never stored.
     */
    private static boolean isAuthorizingWithXing(Context context) {
        return ApplicationManager.getAppSharedPreferences(context).getBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false);
    }

    private static boolean isAuthorizingWithLinkedin(Context context) {
        return false;
    }

    /**
     * Runs for every successful outcome, whether email or social. It fetches the attendee's
     * details and starts an attendee sync before navigating, and registers the device only after
     * navigation has started.
     */
    private void handleSuccessfulSignup() {
        NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        AttendeesSyncManager.getInstance(getActivity()).sync();
        // as a login does: the organiser and registration checks read it
        ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                .putString("SHARED_PREFERENCE_AUTHENTICATION_EMAIL", edtTxtEmail.getText().toString().trim()).apply();

        // With app-level login the user goes to the events list or the default event. Otherwise
        // the back stack is cleared first, so Back does not return to this screen, and the
        // edit-profile screen opens for the logged attendee with the networking-meetings setting
        // and the redirect meglink.
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            FragmentUtils.openEventsListOrDefaultEvent(getActivity());
        }
        else {
            boolean networkingMeetingsEnabled = CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
            FragmentUtils.clearFragmentBackStack(getActivity());
            FragmentUtils.openEditProfileScreen(getActivity(), networkingMeetingsEnabled, true, redirectMeglink,EventsManager.getInstance().getLoggedAttendee().getUuid());
        }

        NativeNetworkingManager.getInstance(getActivity()).registerDeviceToNetworking();
    }

    @Override
    public void onPause() {
        // The receivers that onResume registers go until the next onResume, so each result is
        // handled once. The flag is cleared together with the dismissed dialog, so a later
        // onResume does not reopen the dialog for a request the user left.
        unregisterBroadcastReceivers();
        if (megProgressDialog.isLoadingDialogShowing()) {
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                    .putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", false).apply();
            megProgressDialog.dismissLoadingDialog();
        }
        if (getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu actionBarMenu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(actionBarMenu, menuInflater);

        // The home item is added only when app-level login is off and the event has its home
        // button visible.
        if ( !EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(actionBarMenu);
        }
    }

    /**
     * Binds every view field and creates the progress dialog; onCreateView runs it before any
     * other method here touches a view.
     */
    private void initializeGuiRelatedVariables() {
        btnSignUpWithXing = (MegButton) view.findViewById(R.id.btnSignUpWithXing);
        txtVwSignUpWithXingValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithXingValidationMessage);
        btnSignUpWithLinkedin = (MegButton) view.findViewById(R.id.btnSignUpWithLinkedin);
        txtVwSignUpWithLinkedinValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithLinkedinValidationMessage);
        orLayout = view.findViewById(R.id.nn_or_layout);
        txtVwOr = (MegTextView) view.findViewById(R.id.txtVwOr);
        edtTxtEmail = (MegEditText) view.findViewById(R.id.edtTxtEmail);
        edtTxtPassword = (MegEditText) view.findViewById(R.id.edtTxtPassword);
        txtVwSignUpWithEmailPasswordValidationMessage = (MegTextView) view.findViewById(R.id.txtVwSignUpWithEmailPasswordValidationMessage);
        btnSignupWithEmailAndPassword = (MegButton) view.findViewById(R.id.btnSignupWithEmailAndPassword);
        alreadyHaveAnAccountLayout = view.findViewById(R.id.alreadyHaveAnAccountLayout);
        txtVwAlreadyHaveAnAccount = (MegTextView) view.findViewById(R.id.txt_already_have_account);
        btnLoginHere = (MegButton) view.findViewById(R.id.btn_login_here);
        layoutNotConnected = (LinearLayout) view.findViewById(R.id.layout_not_connected);
        // Looked up inside the banner layout rather than the root view.
        txtVwNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);
        megProgressDialog = new MegProcessDialog(getActivity());
        // Cancelable, so the user can close the dialog while a request runs; the outcome broadcast
        // is still handled afterwards, and each dismissal is guarded by isLoadingDialogShowing.
        megProgressDialog.setLoadingDialogCancelable(true);
        
        txtTitle = (MegTextView) view.findViewById(R.id.txtTitle);
    }

    private void setupGuiComponents() {
        // social buttons
        txtVwSignUpWithXingValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwSignUpWithXingValidationMessage.setVisibility(View.GONE);

        txtVwSignUpWithLinkedinValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwSignUpWithLinkedinValidationMessage.setVisibility(View.GONE);

        // OR label
        txtVwOr.setTextColor(getResources().getColor(R.color.or_text));

        // email field
        edtTxtEmail.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtEmail.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        // The filter caps the field at EMAIL_VALUE_MAX_LENGTH characters, so the length test in
        // isEmailValid acts only as a second guard.
        edtTxtEmail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.EMAIL_VALUE_MAX_LENGTH)});
        // Both fields register this fragment, so an edit in either one reruns afterTextChanged and
        // re-decides the email button.
        edtTxtEmail.addTextChangedListener(this);
        edtTxtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        
        

        // password field
        edtTxtPassword.setTextColor(getResources().getColor(R.color.input_field_text));
        edtTxtPassword.setHintTextColor(getResources().getColor(R.color.input_field_hint_text));
        edtTxtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH)});
        edtTxtPassword.addTextChangedListener(this);

        // email and password validation message when the user enabled the button and pressed on it
        txtVwSignUpWithEmailPasswordValidationMessage.setTextColor(getResources().getColor(R.color.validation_message_text));
        txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.GONE);

        // signup with email and password button
        btnSignupWithEmailAndPassword.setTextColor(getResources().getColor(R.color.button_text));
        // The button starts disabled; afterTextChanged or a network-state broadcast enables it
        // once both fields pass the local checks.
        deactivateSignUpWithEmailAndPasswordButton();
        btnSignupWithEmailAndPassword.setOnClickListener(this);
        // Built from primaryColor, which was captured when the fragment was constructed.
        btnSignupWithEmailAndPassword.setBackgroundDrawable(NetworkingUtils.getNetworkingButtonSelector(getContext(), primaryColor));

        // already have an account and login here
        alreadyHaveAnAccountLayout.setVisibility(View.VISIBLE);
        txtVwAlreadyHaveAnAccount.setTextColor(getResources().getColor(R.color.already_have_an_account_text));
        btnLoginHere.setTextColor(getResources().getColor(R.color.login_here_button_text));
        btnLoginHere.setOnClickListener(this);
        
        txtTitle.setText(LocalizationManager.getString("register"));
    }

    private void setupLocalizations() {
        txtVwOr.setText(LocalizationManager.getString("option_separator_title"));
        btnSignUpWithXing.setText(LocalizationManager.getString("button_label_sign_up_with_xing"));
        btnSignUpWithLinkedin.setText(LocalizationManager.getString("button_label_sign_up_with_linkedin"));
        edtTxtEmail.setHint(LocalizationManager.getString("input_field_hint_email"));
        edtTxtPassword.setHint(LocalizationManager.getString("input_field_hint_create_password"));
        btnSignupWithEmailAndPassword.setText(LocalizationManager.getString("button_label_submit_signup"));
        txtVwAlreadyHaveAnAccount.setText(LocalizationManager.getString("label_already_have_account"));

        SpannableString spannableString = new SpannableString(LocalizationManager.getString("button_label_login_here"));
        // Underlines the whole label with flags 0; an empty localized string gives a zero-length
        // span.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        btnLoginHere.setText(spannableString);

        txtVwNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
    }

    /**
     * Trims first, so a password of only spaces counts as empty: "   " has length 3 but trims to
     * length 0.
     */
    private boolean isPasswordFieldEmpty() {
        String password = edtTxtPassword.getText().toString().trim();
        return password.length() == 0;
    }

    private boolean isEmailFieldEmpty() {
        String email = edtTxtEmail.getText().toString().trim();
        return email.length() == 0;
    }

    /**
     * Only a length and emptiness check, used to enable the button; the format rules in
     * NetworkingUtils are checked on click. Length is measured before trimming and emptiness after
     * it, so " a@b " has length 5 and is not empty.
     */
    private boolean isEmailValid() {
        if (edtTxtEmail.getText().length() > NetworkingConstants.EMAIL_VALUE_MAX_LENGTH || isEmailFieldEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Same two checks as isEmailValid, using the password limit: the untrimmed length must not
     * exceed PASSWORD_VALUE_MAX_LENGTH and the trimmed text must not be empty.
     */
    private boolean isPasswordValid() {
        if (edtTxtPassword.getText().length() > NetworkingConstants.PASSWORD_VALUE_MAX_LENGTH || isPasswordFieldEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Builds one message from two independent format checks on the untrimmed text. If both fail,
     * the text is "- <invalid email>" and "- <invalid password>" on two lines; if only one fails,
     * its message appears alone with no dash. onClick calls this only after one of the same checks
     * failed, so the text is not empty there.
     */
    private void displayEmailPasswordValidationMessage() {
        boolean isEmailValid = NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString());
        String emailValidationError = "";
        String passwordFailedToMatchRegexValidationError = "";

        if (!isEmailValid) {
            emailValidationError = LocalizationManager.getString("validation_message_invalid_email");
        }

        boolean isPasswordMatchingRegex = NetworkingUtils.isPasswordValid(edtTxtPassword.getText().toString());
        if (!isPasswordMatchingRegex) {
            passwordFailedToMatchRegexValidationError = LocalizationManager.getString("validation_message_invalid_password");
        }

        String validationMessage = "";
        if (emailValidationError.length() > 0 && passwordFailedToMatchRegexValidationError.length() > 0) {
            validationMessage = String.format("%s\n%s", "- " + emailValidationError, "- " + passwordFailedToMatchRegexValidationError);
        } else if (emailValidationError.length() > 0) {
            validationMessage = emailValidationError;
        } else if (passwordFailedToMatchRegexValidationError.length() > 0) {
            validationMessage = passwordFailedToMatchRegexValidationError;
        }


        txtVwSignUpWithEmailPasswordValidationMessage.setText(validationMessage);
        txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the form's validation text view for the email-taken result, replacing any earlier
     * validation text.
     */
    private void displaySignnupWithEmailPasswordFailedValidationMessage() {
        String validationMessage = LocalizationManager.getString("validation_message_email_taken");
        txtVwSignUpWithEmailPasswordValidationMessage.setText(validationMessage);
        txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.VISIBLE);
    }

    private void displayCommunicationFailureMessage() {
        String message = LocalizationManager.getString("error_message_request_failed");
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only hides the three views; their old text stays until one of them is shown again with new
     * text.
     */
    private void clearValidationMessages() {
        txtVwSignUpWithXingValidationMessage.setVisibility(View.GONE);
        txtVwSignUpWithLinkedinValidationMessage.setVisibility(View.GONE);
        txtVwSignUpWithEmailPasswordValidationMessage.setVisibility(View.GONE);
    }

    private void activateSignUpWithEmailAndPasswordButton() {
        btnSignupWithEmailAndPassword.setEnabled(true);
    }

    private void deactivateSignUpWithEmailAndPasswordButton() {
        btnSignupWithEmailAndPassword.setEnabled(false);
    }

    /**
     * Within this class, only handledNetworkStateChange enables or disables the social buttons;
     * before the first network broadcast they keep the state set by the layout.
     */
    private void activateSignUpWithXingButton() {
        btnSignUpWithXing.setEnabled(true);
    }

    private void deactivateSignUpWithXingButton() {
        btnSignUpWithXing.setEnabled(false);
    }

    private void activateSignUpWithLinkedinButton() {
        btnSignUpWithLinkedin.setEnabled(true);
    }

    private void deactivateSignUpWithLinkedinButton() {
        btnSignUpWithLinkedin.setEnabled(false);
    }

    /**
     * Starts the social sign-up with the SIGNUP type and the redirect meglink and returns nothing;
     * the fragment handles the result only in broadcastReceiver and in the continuation in
     * onResume.
     */
    private void loginToXingServer() {
        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), NativeNetworkingManager.NetworkingAuthenticationService.XING, NativeNetworkingManager.NetworkingAuthenticationType.SIGNUP, redirectMeglink);
    }

    private void loginToLinkedinServer() {
        NativeNetworkingManager.getInstance(getActivity()).loginToSocialNetworkAndReturnToApplication(getActivity(), NativeNetworkingManager.NetworkingAuthenticationService.LINKEDIN, NativeNetworkingManager.NetworkingAuthenticationType.SIGNUP, redirectMeglink);
    }

    /**
     * Both values are trimmed, so leading and trailing spaces in the password are not sent.
     * Nothing is returned here; the fragment handles the email outcome in broadcastReceiver.
     */
    private void signUpWithEmailAndPassword() {
        String email = edtTxtEmail.getText().toString().trim();
        String password = edtTxtPassword.getText().toString().trim();
        EmailAndPasswordSignUpOrLoginTask emailAndPasswordSignUpTask = new EmailAndPasswordSignUpOrLoginTask(getActivity(), email, password, NativeNetworkingManager.NetworkingAuthenticationType.SIGNUP);
        emailAndPasswordSignUpTask.execute();
    }

    /**
     * Reads the current state from NetworkStateManager, not from the intent. Online hides the
     * banner, enables both social buttons and enables the email button only if both fields pass
     * the local checks; Offline shows the banner and disables all three. Any other state changes
     * nothing.
     */
    private void handledNetworkStateChange() {
        NetworkStateManager.NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (state == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);
            activateSignUpWithXingButton();
            activateSignUpWithLinkedinButton();

            if (isEmailValid() && isPasswordValid()) {
                activateSignUpWithEmailAndPasswordButton();
            } else {
                deactivateSignUpWithEmailAndPasswordButton();
            }
        } else if (state == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            deactivateSignUpWithEmailAndPasswordButton();
            deactivateSignUpWithXingButton();
            deactivateSignUpWithLinkedinButton();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for both fields before any branch runs, including the login-here
        // link.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
        	      Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtTxtEmail.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtTxtPassword.getWindowToken(), 0);
        if (v == btnSignUpWithXing) {
            // The dialog is shown before the request starts, so a later broadcast or onPause can
            // dismiss it.
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToXingServer();
        } else if (v == btnSignUpWithLinkedin) {
            megProgressDialog.showLoadingDialog();
            clearValidationMessages();
            loginToLinkedinServer();
        } else if (v == btnSignupWithEmailAndPassword) {
            // Stricter than the checks that enabled the button: here the NetworkingUtils format
            // rules decide, on the untrimmed text. On failure no request is sent and the combined
            // message is shown instead.
            if (NetworkingUtils.isEmailValid(edtTxtEmail.getText().toString()) && NetworkingUtils.isPasswordValid(edtTxtPassword.getText().toString())) {
                megProgressDialog.showLoadingDialog();
                clearValidationMessages();
                signUpWithEmailAndPassword();
            } else {
                displayEmailPasswordValidationMessage();
            }
        } else if (v == btnLoginHere) {
            // Switching to login sets SHARED_PREFERENCE_SIGNUP_SUCCESSFULL to true and drops the
            // session token before the social login screen opens with the same redirect meglink.
            ApplicationManager.getAppSharedPreferences(getActivity()).edit()
                    .putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
            NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
            LoginScreenManager.getInstance(getActivity()).openSocialLoginScreen(getActivity(), redirectMeglink);
        }
    }

    /**
     * Only afterTextChanged does work; this callback and onTextChanged are empty because the
     * interface requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Connectivity comes from NetworkUtils here, while the banner and
        // handledNetworkStateChange use NetworkStateManager; without a connection the button stays
        // disabled whatever the fields hold.
        if (NetworkUtils.isInternetActivated(getActivity())) {
            if (isEmailValid() && isPasswordValid()) {
                activateSignUpWithEmailAndPasswordButton();
            } else {
                deactivateSignUpWithEmailAndPasswordButton();
            }
        } else {
            deactivateSignUpWithEmailAndPasswordButton();
        }
    }

    /**
     * One receiver instance is registered under three filters; Android keeps them as one
     * registration of that receiver, so the single unregisterReceiver call in
     * unregisterBroadcastReceivers removes all three.
     */
    private void registerBroadcastReceivers() {
        registerAppReceiver(broadcastReceiver,
                new IntentFilter("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        registerAppReceiver(broadcastReceiver,
                new IntentFilter("BROADCAST_SIGN_UP_WITH_XING_FINISHED"));
        registerAppReceiver(broadcastReceiver,
                new IntentFilter("BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED"));

        registerAppReceiver(networkStateBroadcastReceiver,
                new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 on, registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app; older versions have no such parameter and use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws for a receiver that is not registered. The catch keeps
        // onPause from failing and only logs.
        try {
            if (networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }

    }
}
