/*
 * Registers the device for push notifications: it gets a GCM registration token, makes sure an
 * Amazon SNS platform endpoint exists for it, and keeps the endpoint's token and enabled flag
 * current. On creation it starts an AsyncTask that reads the stored endpoint ARN, gets the token
 * (cached in GCM preferences per app version), creates the endpoint when none is stored or when
 * reading its attributes fails, and rewrites the attributes when they differ. Creating an endpoint
 * also creates the default topic and subscribes the endpoint to it. The SNS client and credentials
 * are built lazily and cached in fields, with the region taken from the configured topic ARN.
 */
package com.meldavo.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Topic;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonPushNotificationService extends Service {

    /**
     * Key for the version code stored with the token, so a token from another app version counts
     * as missing.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Set in getAmazonRegistrationToken and reused by registerInGCMAndGetToken.
     */
    GoogleCloudMessaging gcm;


    private AWSCredentials awsCredentials;

    private AmazonSNSClient amazonSNSClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // GCM registration and SNS requests are blocking network calls, so they run in the
        // AsyncTask off the main thread.
        registerWithSNS(AmazonPushNotificationService.this);
    }

    private void registerWithSNS(final Context context) {

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {

                String endpointArn = retrieveEndpointArn(context);
                boolean updateNeeded = false;
                // True only when no ARN is stored in the app preferences.
                boolean createNeeded = (null == endpointArn);
                boolean exists = false;
                Log.i("SNS:", "Retrieve endpoint arn");
                Log.i("SNS:", "Get registration token");
                String token = getAmazonRegistrationToken(context);

                // With a null or empty token the task does nothing and leaves the stored ARN
                // unchanged.
                if (!TextUtils.isEmpty(token)) {
                    if (createNeeded) {
                        Log.i("SNS:", "Create endpoint");
                        endpointArn = createEndpoint(context, token);
                        createNeeded = false;
                    }

                    Log.i("SNS:", " Retrieving endpoint data...");
                    try {
                        final GetEndpointAttributesRequest geaRequest = new GetEndpointAttributesRequest()
                                .withEndpointArn(endpointArn);

                        final GetEndpointAttributesResult response = getAmazonSnsClient().getEndpointAttributes(geaRequest);

                        // If the Token attribute is absent, tokenResponse is null and the equals
                        // call throws, which leads to re-creation below. A stored token "abc"
                        // against a current token "xyz" sets updateNeeded.
                        final String tokenResponse = response.getAttributes().get("Token");
                        final String enabledSNS = response.getAttributes().get("Enabled");

                        if (!tokenResponse.equals(token) || !enabledSNS.equalsIgnoreCase("true")) {
                            updateNeeded = true;
                        }
                    } catch (Exception exception) {
                        // Any failure to read the attributes, such as a deleted endpoint or a
                        // network error, marks the endpoint for re-creation.
                        exists = true;
                    }

                    if (exists) {
                        Log.i("SNS:", "Re Create endpoint");
                        // updateNeeded is still false on this path, because the exception happened
                        // before it could be set.
                        endpointArn = createEndpoint(context, token);
                    }

                    Log.i("SNS:", "UpdateNeeded = " + updateNeeded);
                    if (updateNeeded) {
                        // Update endpoint
                        Log.i("SNS:", "Updating endpoint " + endpointArn);
                        // The update writes the current token and sets Enabled to "true".
                        final Map<String, String> attribs = new HashMap<String, String>();
                        attribs.put("Token", token);
                        attribs.put("Enabled", "true");
                        final SetEndpointAttributesRequest saeRequest = new SetEndpointAttributesRequest()
                                .withEndpointArn(endpointArn)
                                .withAttributes(attribs);
                        getAmazonSnsClient().setEndpointAttributes(saeRequest);
                    }
                }
                // The result is never read.
                return true;
            }
        }.execute(null, null, null);
    }

    private String createEndpoint(Context context, String token) {
        String endpointArn = null;
        try {
            Log.i("SNS:", "Creating endpoint with token " + token);
            final String applicationARN = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsArn();

            final CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest();
            cpeReq.withToken(token);
            cpeReq.withPlatformApplicationArn(applicationARN);
            // The custom user data is the topic identifier, the last segment of the topic ARN.
            cpeReq.withCustomUserData(getCustomData());
            CreatePlatformEndpointResult createResponse = getAmazonSnsClient().createPlatformEndpoint(cpeReq);

            endpointArn = createResponse.getEndpointArn();
            createDefaultTopicForSnsClient();
            // Topic creation and subscription run only when the endpoint was newly created; they
            // are skipped on the "already exists" path below.
            subscribeToDefaultTopic(createResponse);

        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            Log.e("SNS:", "Create endpoint exception message: " + message);
            // SNS rejects a duplicate token with a message that names the existing endpoint; group
            // 1 takes the ARN from "arn:aws:sns" up to the next space, and that endpoint is
            // reused.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // No need to recover in this case
                endpointArn = m.group(1);
            } else {
                Log.e("SNS:", "Amazon Exception Error" + ipe.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored even when null, replacing any earlier ARN, so the next run tries to create an
        // endpoint again.
        storeEndpointArn(context, endpointArn);
        return endpointArn;
    }


    protected String getAmazonRegistrationToken(Context context) {
        String registrationId = null;
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        String storedRegistrationId = getRegistrationId(getBaseContext());
        // A stored registration is the token; a new one is stored for this app version, which
        // getRegistrationId checks.
        registrationId = storedRegistrationId;
        // Never null: getRegistrationId returns either the stored value or an empty string.
        if (storedRegistrationId.isEmpty()) {
            registrationId = registerInGCMAndGetToken(context);
            // Only a non-empty token is cached, together with the current version code.
            if (!TextUtils.isEmpty(registrationId)) {
                ApplicationManager.getGCMPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId)
                        .putInt(PROPERTY_APP_VERSION, MultiEventsApplication.getInstance().currentVersionCode(context)).apply();
            }
        }

        Log.i("SNS: ", "Registration Id: " + registrationId);
        return registrationId;
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = ApplicationManager.getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("SNS: ", "Registration not found.");
            return "";
        }
        // A registration stored by another app version counts as missing
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = MultiEventsApplication.getInstance().currentVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i("SNS: ", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private String registerInGCMAndGetToken(Context context) {
        String tempRegId = null;
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            // Blocking network call; any exception is swallowed and null is returned, which the
            // caller treats as no token.
            tempRegId = gcm.register(PushNotificationConstants.readProjectNumber(context));
        } catch (Exception ex) {
        }
        return tempRegId;
    }

    protected AmazonSNSClient getAmazonSnsClient() {
        if (amazonSNSClient == null) {
            AmazonSNSClient amazonSns = new AmazonSNSClient(getAwsCredentials());
            Region region = getRegion();
            amazonSns.setRegion(region);
            amazonSNSClient = amazonSns;
        }
        return amazonSNSClient;
    }

    private AWSCredentials getAwsCredentials() {
        if (awsCredentials == null) {
            // Both keys are read from PushNotificationConstants once and then kept in
            // awsCredentials.
            String accessKey = PushNotificationConstants.readAccessKey(this);
            String secretKey = PushNotificationConstants.readSecretKey(this);
            awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
        }
        return awsCredentials;
    }

    private String retrieveEndpointArn(Context context) {
        return ApplicationManager.getAppSharedPreferences(context)
                .getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);
    }

    private void storeEndpointArn(Context context, String endpointArn) {
        ApplicationManager.getAppSharedPreferences(context).edit()
                .putString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", endpointArn)
                .apply();
    }

    private String getTopicIdentifier() {
        final String topicARN = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn();
        // Takes the text after the last colon: "arn:aws:sns:us-east-1:111:news" gives "news".
        return topicARN.substring(topicARN.lastIndexOf(":") + 1, topicARN.length());
    }

    private Region getRegion() {
        final String region = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn().replace("arn:aws:sns:", "");
        // After the prefix is removed, the text up to the first colon is the region: the same
        // example gives "us-east-1". A remainder with no colon makes indexOf return -1 and
        // substring throw.
        return RegionUtils.getRegion(region.substring(0, region.indexOf(":", 0)));
    }

    private String getCustomData() {
        return getTopicIdentifier();
    }

    protected void createDefaultTopicForSnsClient() {
        final CreateTopicRequest createTopicRequest = createDefaultTopicRequest();
        getAmazonSnsClient().createTopic(createTopicRequest);
    }

    private CreateTopicRequest createDefaultTopicRequest() {
        final CreateTopicRequest createTopicRequest = new CreateTopicRequest();
        createTopicRequest.setName(getTopicIdentifier());
        // Sets the same credentials on the request itself, in addition to the client's.
        createTopicRequest.setRequestCredentials(getAwsCredentials());
        return createTopicRequest;
    }

    protected void subscribeToDefaultTopic(CreatePlatformEndpointResult createResponse) {
        SubscribeRequest subscribeRequest = createSubscribeRequest(createResponse);
        getAmazonSnsClient().subscribe(subscribeRequest);
    }

    protected SubscribeRequest createSubscribeRequest(CreatePlatformEndpointResult endpointResult) {
        final SubscribeRequest request = new SubscribeRequest();
        request.setTopicArn(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn());
        request.setEndpoint(endpointResult.getEndpointArn());
        // The "application" protocol delivers to mobile platform endpoints.
        request.setProtocol("application");
        return request;
    }

    protected void subscribeToDefaultTopicGivenTheListofAllTopis(CreatePlatformEndpointResult endpointResult) {
        // listTopics returns only the first page of topics, so a matching topic beyond it is not
        // found.
        ListTopicsResult rslt = getAmazonSnsClient().listTopics();
        List<Topic> array = rslt.getTopics();
        for (Topic l : array) {
            // The match is case-insensitive; each matching topic triggers one subscribe call.
            if (l.getTopicArn().equalsIgnoreCase(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn())) {
                // Subscribe the endpoint ARN to the topic ARN
                final SubscribeRequest request = new SubscribeRequest();
                request.setTopicArn(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn());
                request.setEndpoint(endpointResult.getEndpointArn());
                request.setProtocol("application");
                getAmazonSnsClient().subscribe(request);
            }
        }
    }
}
