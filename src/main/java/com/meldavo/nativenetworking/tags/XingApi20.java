package com.meldavo.nativenetworking.tags;

import com.github.scribejava.core.builder.api.DefaultApi20;
import com.meldavo.eventsmanager.EventsManager;

/**
 * The Xing OAuth 2 endpoints for ScribeJava. The sign-in service is reached at the app's
 * networking API host ({host}/xing/oauth/authorize and {host}/xing/oauth/token), so that the
 * app's setting decides where the Xing sign-in goes; the server replacement answers there with a
 * plain stand-in.
 */
public class XingApi20 extends DefaultApi20 {

    private static final XingApi20 INSTANCE = new XingApi20();

    protected XingApi20() {
    }

    public static XingApi20 instance() {
        return INSTANCE;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return EventsManager.getInstance().getNetworkApiHost() + "/xing/oauth/token";
    }

    @Override
    protected String getAuthorizationBaseUrl() {
        return EventsManager.getInstance().getNetworkApiHost() + "/xing/oauth/authorize";
    }
}
