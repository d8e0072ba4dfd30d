/*
 * Chooses which login fragment a login link shows and opens the networking screens by meglink.
 * getLoginFragment checks the stored session token, a stored authentication flag, whether the user
 * is logged in and the event's consumer keys. Each open method hands a fixed meglink, the redirect
 * and a localized title to FragmentLauncher.
 */
package com.meldavo.nativenetworking.login;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;

/**
 * Opens the login screens. A login link shows the sign-up screen while the session comes from an
 * access code and is not signed up yet, the social login screen when a sign-in service is set up,
 * else the email and password login. The access code and resend screens open through their
 * meglinks (FragmentLauncher).
 */
public class LoginScreenManager {

    /**
     * Created lazily on first request; synchronized keeps two threads from building two instances.
     */
    private static LoginScreenManager instance;

    public static synchronized LoginScreenManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginScreenManager();
        }
        return instance;
    }

    public BaseFragment getLoginFragment(FragmentActivity activity, String redirectMeglink) {
        NativeNetworkingManager networkingManager = NativeNetworkingManager.getInstance(activity);
        // A missing flag counts as false.
        boolean authenticated = ApplicationManager.getAppSharedPreferences(activity).getBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false);
        BaseFragment fragment;
        // All three must hold. For example, a stored session token with the flag set and no
        // logged-in user gives the sign-up screen; once the user is logged in, the next branches
        // decide.
        if (networkingManager.getSessionToken() != null && authenticated && !networkingManager.userIsLogged()) {
            fragment = SignupFragment.newInstance(redirectMeglink);
            // SignupFragment shows its title as a localization key
            fragment.setTitle("register");
        } else if (isSocialLoginEnabled()) {
            fragment = LoginSocialFragment.newInstance(redirectMeglink);
            fragment.setTitle(LocalizationManager.getString("sign_in"));
        } else {
            fragment = LoginUPFragment.newInstance(redirectMeglink, true, false);
            fragment.setTitle(LocalizationManager.getString("sign_in"));
        }
        return fragment;
    }

    private boolean isSocialLoginEnabled() {
        EventsManager eventsManager = EventsManager.getInstance();
        // Any one non-empty key among the three is enough; empty and null both count as unset.
        return !TextUtils.isEmpty(eventsManager.getLinkedinConsumerKey()) || !TextUtils.isEmpty(eventsManager.getFacebookConsumerKey())
                || !TextUtils.isEmpty(eventsManager.getXingConsumerKey());
    }

    public void openLoginScreen(FragmentActivity activity, String redirectMeglink) {
        // Unlike the access code and resend screens, this passes true as the last argument.
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/login", redirectMeglink, LocalizationManager.getString("sign_in"), true);
    }

    public void openSocialLoginScreen(FragmentActivity activity, String redirectMeglink) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/social_login", redirectMeglink, LocalizationManager.getString("sign_in"), true);
    }

    /**
     * Delegates, so both methods open the same meglink.
     */
    public void openAccessCodeScreen(FragmentActivity activity, String redirectMeglink) {
        openAccessCodeValidationScreen(activity, redirectMeglink);
    }

    public void openAccessCodeValidationScreen(FragmentActivity activity, String redirectMeglink) {
        // Titled with the register string, as is the access code resend screen.
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/access_code_validation", redirectMeglink, LocalizationManager.getString("register"), false);
    }

    public void openPasswordResendScreen(FragmentActivity activity, String redirectMeglink) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/password_resend", redirectMeglink, LocalizationManager.getString("button_label_forgot_password"), false);
    }

    public void openAccessCodeResendScreen(FragmentActivity activity, String redirectMeglink) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/access_code_resend", redirectMeglink, LocalizationManager.getString("register"), false);
    }
}
