package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.LinkedinAccessTokenResult;

/**
 * Signs up or logs in with LinkedIn (POST {api}/auth/linkedin_add or linkedin_login), broadcasting
 * BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED or BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED with a LinkedinAccessTokenResult.
 */
public class LinkedinSingupAndLoginTask extends OAuthSignupAndLoginTask<LinkedinAccessTokenResult> {

    public LinkedinSingupAndLoginTask(Context context, OAuth20Service oAuthService, String authorizationCode,
                                      NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        super("linkedin", LinkedinAccessTokenResult.class, context, oAuthService, authorizationCode, authenticationType);
    }
}
