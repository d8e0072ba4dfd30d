/*
 * Builds a scroll view around one padded text view that shows the HTML passed in through the
 * fragment arguments.
 */
package com.meldavo.nativenetworking.detail_view;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldavo.utils.Utils;

/**
 * The survey's introduction or closing page: its HTML shown as formatted, scrollable text.
 */
public class SurveyHtmlPageFragment extends Fragment {

    private static final String ARG_HTML = "html";

    public SurveyHtmlPageFragment() {
    }

    /**
     * The HTML goes into the arguments so it survives when the system recreates the fragment
     * through the empty constructor.
     */
    public SurveyHtmlPageFragment(String html) {
        Bundle args = new Bundle();
        args.putString(ARG_HTML, html);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String html = getArguments() != null ? getArguments().getString(ARG_HTML) : null;
        ScrollView scrollView = new ScrollView(inflater.getContext());
        TextView textView = new TextView(inflater.getContext());
        int padding = Utils.dpToPx(16, inflater.getContext());
        textView.setPadding(padding, padding, padding, padding);
        // Missing HTML shows as empty text.
        textView.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
        // Lets the links in the HTML open on tap.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView.addView(textView);
        return scrollView;
    }
}
