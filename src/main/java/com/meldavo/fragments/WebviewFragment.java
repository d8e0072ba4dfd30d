/*
 * Shows a web page inside the app. setPage keeps the url and html in the arguments and the title
 * through setTitle. onCreateView builds a WebView with JavaScript and DOM storage on, attaches a
 * client, then loads the url or else the html. The client hands mailto and tel links to other apps
 * and may adopt the page's own title. onResume reapplies a given title.
 */
package com.meldavo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavo.main.BaseFragment;

/**
 * An in-app web page: the page at url, or the given html, with the title given (or, when title
 * updates are allowed and none is given, the page's own). Mail and phone links open their apps.
 */
public class WebviewFragment extends BaseFragment {

    private static final String ARG_URL = "url";
    private static final String ARG_HTML = "html";

    private WebView webView;

    public static WebviewFragment newInstance(String title, String url, String html) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setPage(title, url, html);
        return fragment;
    }

    /**
     * Protected so subclasses can set their page the same way; it replaces any earlier arguments.
     */
    protected void setPage(String title, String url, String html) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_HTML, html);
        setArguments(args);
        setTitle(title);
    }

    /**
     * Null when the fragment has no arguments or no url.
     */
    public String getUrl() {
        return getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes the link, so the WebView never tries to load it. If no
                // app can take it, the exception is logged and the link is still consumed.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Every other link loads inside the WebView itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's title is used only when updates are allowed, no title was given, and
                // the page has a non-empty title.
                if (getActivity() != null && isTitleUpdateAllowed() && TextUtils.isEmpty(title) && !TextUtils.isEmpty(view.getTitle())) {
                    getActivity().setTitle(view.getTitle());
                }
            }
        });
        String url = getUrl();
        String html = getArguments() != null ? getArguments().getString(ARG_HTML) : null;
        // A url takes precedence over html. With neither, the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url.startsWith("www") ? "http://" + url : url);
        } else if (html != null) {
            // The asset base lets relative references in the html resolve to files in the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen; an empty title leaves the activity's title
        // untouched.
        if (getActivity() != null && !TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }
}
