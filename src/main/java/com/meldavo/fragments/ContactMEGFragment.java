/*
 * Builds the about screen in code, without a layout file: a vertical column with the app name, the
 * installed version and a tappable licences line that pushes the licence screen onto the back
 * stack.
 */
package com.meldavo.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.main.BaseFragment;

/**
 * About the app: its name and version, and the open-source licences it uses.
 */
public class ContactMEGFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.0. The same value also pads the licences line
        // above and below.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(getActivity());
        name.setText(getString(R.string.app_name));
        name.setTextSize(20);
        layout.addView(name);

        TextView version = new TextView(getActivity());
        // If the package lookup throws, the error is printed and the version view is still added,
        // left empty.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version.setText(LocalizationManager.getString("version") + " " + info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        layout.addView(version);

        TextView licenses = new TextView(getActivity());
        licenses.setText(LocalizationManager.getString("licenses"));
        licenses.setPadding(0, padding, 0, padding);
        // getActivity() is called when the line is tapped, not when the view is built.
        licenses.setOnClickListener(v -> pushDetailsFragmentToBackStack(getActivity().getSupportFragmentManager(),
                new LicenseFragment(), "meglink://licenses", getActivity()));
        layout.addView(licenses);
        return layout;
    }
}
