package com.meldavo.push;

import android.content.Context;

import com.meldavo.ApplicationManager;

/**
 * The push registration's settings, read from the app configuration (app_configuration.json):
 * the GCM sender id and the AWS credentials of the SNS client. Empty when the configuration has
 * none, which leaves push registration without a token.
 */
public class PushNotificationConstants {

	public static String readProjectNumber(Context context) {
		return read(context, "gcm_project_number");
	}

	public static String readAccessKey(Context context) {
		return read(context, "amazon_access_key");
	}

	public static String readSecretKey(Context context) {
		return read(context, "amazon_secret_key");
	}

	private static String read(Context context, String key) {
		return ApplicationManager.getInstance(context).getAppConfiguration().optString(key, "");
	}
}
