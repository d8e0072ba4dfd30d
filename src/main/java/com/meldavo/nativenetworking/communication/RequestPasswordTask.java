package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.meldavo.nativenetworking.NetworkingConstants.PasswordResendResult;

/**
 * Asks the server to mail a new password to the account with this email (forgotten password):
 * POST {api}/auth/password_resend; broadcasts BROADCAST_PASSWORD_RESEND_FINISHED with a PasswordResendResult.
 */
public class RequestPasswordTask extends ResendCredentialTask<PasswordResendResult> {

    public RequestPasswordTask(Context context, String email) {
        super(context, email, "password_resend", "BROADCAST_PASSWORD_RESEND_FINISHED", PasswordResendResult.class);
    }
}
