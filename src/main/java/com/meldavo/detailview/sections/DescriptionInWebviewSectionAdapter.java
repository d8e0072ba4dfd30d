/*
 * Renders one description column of the cursor's first row as HTML inside a WebView row, with its
 * font size taken from the app's font style. Each bind reconfigures the WebView and installs a
 * client that keeps link taps inside the app: mailto and tel links go to a system activity, and
 * every other URL goes to FragmentLauncher.handleMeglink. Before loading,
 * getDescriptionToSupportedHtmlFormat rewrites the first 11pt font size to the configured size and
 * the first two asterisks to body.
 */
package com.meldavo.detailview.sections;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

import java.util.regex.Pattern;

/**
 * This is the section adapter displaying the description in a webview.
 */
public class DescriptionInWebviewSectionAdapter extends MegCursorAdapter {

	Context context;
	String databaseColumn;

	public DescriptionInWebviewSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
											  String databaseColumn) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.databaseColumn = databaseColumn;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolderItem;

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.detail_view_section_description_item, null);

			viewHolderItem = new ViewHolderItem();
			viewHolderItem.webView = (WebView) convertView.findViewById(R.id.webview);
			convertView.setTag(viewHolderItem);
		} else {
			viewHolderItem = (ViewHolderItem) convertView.getTag();
		}

		// Settings are applied on every bind, so a recycled row's WebView is configured the same
		// way as a new one.
		WebSettings settings = viewHolderItem.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");

		// Scrollbars, focus and scrolling are turned off so the WebView sits in the list as static
		// content and does not take touch focus or scroll by itself.
		viewHolderItem.webView.setVerticalScrollBarEnabled(false);
		viewHolderItem.webView.setHorizontalScrollBarEnabled(false);
		viewHolderItem.webView.setFocusable(false);
		viewHolderItem.webView.setFocusableInTouchMode(false);
		viewHolderItem.webView.setScrollContainer(false);

		viewHolderItem.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// if the webview will open any link for a mobile event guide entity
				// instead we launch a new fragment
				
				if (url.contains("meglink") || url.startsWith("meg-")) {
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
				}
				// else if it's an email or a number, launch dialer or email intent
				else if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					// ACTION_VIEW on a mailto or tel URI opens the mail composer or the dialer.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app on this device handles the scheme; the link is ignored.
					}
				}
				// else let the meglink handler open the url
				else {
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
				}
				// Returning true for every URL stops the WebView from loading any link itself.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		
			@Override
			public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, SslError error) {
				super.onReceivedSslError(webView, sslErrorHandler, error);
			}
		});

		Cursor cursor = this.getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
			ContentValues contentValues = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
			String description = contentValues.getAsString(databaseColumn);
			if (!TextUtils.isEmpty(description))
			{
				description = getDescriptionToSupportedHtmlFormat(description);
				// Loaded with null base and history URLs, as a UTF-8 HTML string.
				viewHolderItem.webView.loadDataWithBaseURL(null, description, "text/html",
						"utf-8", null);
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// One row whenever the cursor has rows, else none.
		Cursor cursor = getCursor();
		if (cursor != null && cursor.getCount() > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	private static class ViewHolderItem {
		WebView webView;
	}
	
    private String getDescriptionToSupportedHtmlFormat (String description){
    	
    	// The integer resource is looked up by the name "xsmall" followed by the font style, so a
    	// style S gives the name xsmallS.
    	int descriptionSize = context.getResources().getInteger(
                Utils.getResourcesInteger("xsmall"
                		.concat(ApplicationManager.getInstance(context).getFontStyle())));
    	System.out.println("Description text font size:" + descriptionSize);
    	// Pattern.quote makes each pattern literal, so "*" matches an asterisk rather than acting
    	// as a regex quantifier. Only first matches change: with a size of 14, "* {font-size:
    	// 11pt;} * p" becomes "body {font-size: 14pt;} body p".
    	return description.replaceFirst(Pattern.quote("font-size: 11pt;"), "font-size: " + descriptionSize + "pt;")
    			.replaceFirst(Pattern.quote("*"), "body")
    			.replaceFirst(Pattern.quote("*"), "body");
    }
}
