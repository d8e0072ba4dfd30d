package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeResendResult;

/**
 * Asks the server to send an attendee's access code again: POST {api}/auth/access_code_resend; broadcasts BROADCAST_ACCESS_CODE_RESEND_FINISHED with a AccessCodeResendResult.
 */
public class RequestAccessCodeTask extends ResendCredentialTask<AccessCodeResendResult> {

    public RequestAccessCodeTask(Context context, String emailAccessCodeIdentifier) {
        super(context, emailAccessCodeIdentifier, "access_code_resend", "BROADCAST_ACCESS_CODE_RESEND_FINISHED", AccessCodeResendResult.class);
    }
}
