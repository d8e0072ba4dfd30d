/*
 * Asks for the event password at startup and remembers a correct entry so later launches can skip
 * the prompt. The dialog compares the typed text with the configured event password and honours
 * the case-sensitivity setting. A match on a MainActivity host closes it and saves the text under
 * the "startupAuthenticate" preference key; anything else clears the field and shows an
 * invalid-password alert. Cancel finishes the host activity. The static authenticationRequired
 * check reads that same key, so a saved entry counts only while it still matches the current
 * configured password.
 */
package com.meldavo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.widget.MegButton;

public class AuthenticationDialog extends AlertDialog implements View.OnClickListener
{
    private EditText edtTxtAuthenticationDialogPassword;
	/**
	 * Kept for the preferences, the alert theme and finishing the host. Cancel casts it to
	 * MainActivity, so the dialog must be opened from that activity.
	 */
	private Context mContext;
	
	public AuthenticationDialog(final Context context)
	{
		super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		mContext = context;
		View authenticationDialogView = View.inflate(context, R.layout.authentication_dialog, null);

		setTitle(LocalizationManager.getString("password"));
        edtTxtAuthenticationDialogPassword = (EditText) authenticationDialogView.findViewById(R.id.edtTxtAuthenticationDialogPassword);
		edtTxtAuthenticationDialogPassword.setTextColor(context.getResources().getColor(android.R.color.white));
		MegButton btnAuthenticationDialogVerify = (MegButton) authenticationDialogView.findViewById(R.id.btnAuthenticationDialogVerify);
		btnAuthenticationDialogVerify.setText(LocalizationManager.getString("ok"));
		btnAuthenticationDialogVerify.setOnClickListener(this);
		MegButton btnAuthenticationDialogCancel = (MegButton) authenticationDialogView.findViewById(R.id.btnAuthenticationDialogCancel);
		btnAuthenticationDialogCancel.setText(LocalizationManager.getString("cancel"));
		btnAuthenticationDialogCancel.setOnClickListener(this);
		setView(authenticationDialogView);
	}


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnAuthenticationDialogVerify) {
            // Both conditions must hold. A correct password typed into a dialog hosted by any
            // other context falls through to the failure branch.
            if(verifyPassword() && mContext instanceof MainActivity) {
                dismiss();
                // The typed text is stored, not the configured value. Later checks compare it
                // using the same case rule, so with case-insensitive passwords a saved "ABC" still
                // satisfies a configured "abc".
                String currentStartupAuthenticate = edtTxtAuthenticationDialogPassword.getText().toString();
                SharedPreferences eventSharedPreferences = EventsManager.getEventSharedPreferences(mContext);
                eventSharedPreferences.edit().putString("startupAuthenticate",currentStartupAuthenticate ).apply();
            } else {
                final AlertDialog authenticationFailureAlertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Dialog_NoActionBar)).
                        setMessage(LocalizationManager.getString("invalid_password_message")).
                        setPositiveButton(LocalizationManager.getString("ok"), null).
                        create();
                // Clears the rejected entry so the next attempt starts from an empty field.
                setPassword("");
                authenticationFailureAlertDialog.show();

            }
        } else if(view.getId() == R.id.btnAuthenticationDialogCancel) {
            ((MainActivity)mContext).finish();
        }
    }

    /**
     * Read the current value in edtTxtAuthenticationDialogPassword and
     * verify if the event password from the configuration matches that value.
     * @return
     * - true if password is correct.
     * - false otherwise.
     */
    private boolean verifyPassword() {
        final String currentAuthenticate = edtTxtAuthenticationDialogPassword.getText().toString();
        if(CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled()) {
            return currentAuthenticate.equals(CurrentEventConfigurationProvider.getEventPasswordValue());
        } else {
            return currentAuthenticate.equalsIgnoreCase(CurrentEventConfigurationProvider.getEventPasswordValue());
        }
    }

    public String getPassword() {
        return edtTxtAuthenticationDialogPassword.getText().toString();
    }

    public void setPassword(String password) {
         edtTxtAuthenticationDialogPassword.setText(password);
    }

    /**
     * Returns true only when a password is enabled, is non-empty, and the saved entry does not
     * match it. A first launch has no saved entry, so getString gives null, and both String.equals
     * and equalsIgnoreCase return false for null, so the prompt is required. Example: configured
     * "abc", case-insensitive, saved "ABC" gives a match, so the result is false.
     */
    public static boolean authenticationRequired(Context context) {
        if(CurrentEventConfigurationProvider.isEventPasswordEnabled()) {
            final String eventPasswordValue = CurrentEventConfigurationProvider.getEventPasswordValue();
            if (!TextUtils.isEmpty(eventPasswordValue)) {
                final String startupAuthenticate = EventsManager.getEventSharedPreferences(context).getString("startupAuthenticate", null);
                return !(CurrentEventConfigurationProvider.isEventPasswordCaseSensitiveEnabled() == true ? eventPasswordValue.equals(startupAuthenticate) :eventPasswordValue.equalsIgnoreCase(startupAuthenticate));
            }
        }
        return false;
    }

}
