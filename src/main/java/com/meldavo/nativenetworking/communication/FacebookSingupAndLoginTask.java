package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.FacebookAccessTokenResult;

/**
 * Signs up or logs in with Facebook (POST {api}/auth/facebook_add or facebook_login), broadcasting
 * BROADCAST_SIGN_UP_WITH_FACEBOOK_FINISHED or BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED with a FacebookAccessTokenResult.
 */
public class FacebookSingupAndLoginTask extends OAuthSignupAndLoginTask<FacebookAccessTokenResult> {

    public FacebookSingupAndLoginTask(Context context, OAuth20Service oAuthService, String authorizationCode,
                                      NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        super("facebook", FacebookAccessTokenResult.class, context, oAuthService, authorizationCode, authenticationType);
    }
}
