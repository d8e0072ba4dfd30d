/*
 * Holds references to the child views of a profile header layout so that screens can fill them in.
 * initProfileView must be called with the inflated header before the getters return anything.
 * Until then, or if it was passed null, every getter returns null. Any view whose id is missing
 * from the given layout also stays null, so each getter can return null.
 */
package com.meldavo.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * Not a View itself; it only wraps views looked up from another view's hierarchy.
 */
public class ProfileHeaderView
{
    private TextView firstNameTextView, lastNameTextView, positionTextView, companyNameTextView;
    private NetworkImageView profileImageView, companyLogoImageView;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView checkInImageView, favoriteIndicator;


    /**
     * Looks up each child by id under the given root. A second call rebinds all fields to the new
     * root, and a null root leaves the earlier bindings in place.
     */
    public void initProfileView(View profileInfoView)
    {
        if (profileInfoView == null)
        {
            return;
        }

        firstNameTextView = (TextView) profileInfoView.findViewById(R.id.profile_header_first_name);
        lastNameTextView = (TextView) profileInfoView.findViewById(R.id.profile_header_last_name);
        positionTextView = (TextView) profileInfoView.findViewById(R.id.profile_header_position);
        companyNameTextView = (TextView) profileInfoView.findViewById(R.id.profile_header_company_text);
        // Only the company name is tinted, using the current event's primary color. The null check
        // allows layouts that lack that view.
        if (companyNameTextView != null)
        {
            companyNameTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
        // Uses the generic R.id.image, so findViewById returns the first descendant with that id.
        profileImageView = (NetworkImageView) profileInfoView.findViewById(R.id.image);
        companyLogoImageView = (NetworkImageView) profileInfoView.findViewById(R.id.profile_header_company_logo);

        // The match score bar and text, the favorite indicator and the check-in view stay null in
        // layouts that do not contain them.
        progressBar = (ProgressBar) profileInfoView.findViewById(R.id.matching_progress_bar_small);
        progressText = (TextView) profileInfoView.findViewById(R.id.match_score_text);
        favoriteIndicator = (ImageView) profileInfoView.findViewById(R.id.my_favorit_indicator);
        checkInImageView = (ImageView) profileInfoView.findViewById(R.id.check_in_view);
    }

    public TextView getFirstNameTextView()
    {
        return firstNameTextView;
    }

    public TextView getLastNameTextView()
    {
        return lastNameTextView;
    }

    public TextView getPositionTextView()
    {
        return positionTextView;
    }

    public TextView getCompanyNameTextView()
    {
        return companyNameTextView;
    }

    public NetworkImageView getProfileImageView()
    {
        return profileImageView;
    }

    public NetworkImageView getCompanyLogoImageView()
    {
        return companyLogoImageView;
    }

    public ProgressBar getProgressBar()
    {
        return progressBar;
    }

    public TextView getProgressText()
    {
        return progressText;
    }

    public ImageView getFavoriteIndicator()
    {
        return favoriteIndicator;
    }

    public ImageView getCheckInImageView()
    {
        return checkInImageView;
    }
}
