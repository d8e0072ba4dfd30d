/*
 * Holds the views of an empty-state placeholder found in a root layout, with its button tinted in
 * the current event's primary color. Callers get the text, image and button to fill them in, and
 * toggle the container, image or button visibility. The no-argument constructor leaves every field
 * null until initProfileView is called.
 */
package com.meldavo.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class PlaceholderScreen {

    private View placeholderContainer;
    private TextView placeholderText;
    private ImageView placeholderImage;
    private TextView placeholderButton;

    public PlaceholderScreen()
    {

    }
    public PlaceholderScreen(View rootView)
    {
        this.initProfileView(rootView);
    }

    public void initProfileView(View rootView)
    {
        // A null root leaves all fields unset, so every show and hide method would then hit null
        // views.
        if(rootView==null)
            return;

        // The root must contain all four placeholder ids; the button lookup is dereferenced right
        // away below.
        placeholderContainer = rootView.findViewById(R.id.placeholder_screen_container);
        placeholderText = (TextView)rootView.findViewById(R.id.placeholder_screen_text);
        placeholderImage = (ImageView)rootView.findViewById(R.id.placeholder_screen_image);
        placeholderButton = (TextView)rootView.findViewById(R.id.placeholder_screen_button);

        // The button color is read once here, so a later change of event color needs another
        // initProfileView call.
        placeholderButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        placeholderButton.setTextColor(Color.WHITE);
    }

    public TextView getPlaceholderText() {
        return placeholderText;
    }

    public ImageView getPlaceholderImage() {
        return placeholderImage;
    }

    public TextView getPlaceholderButton() {
        return placeholderButton;
    }

    public void hidePlaceholder()
    {
        // Hiding the container hides text, image and button together regardless of their own
        // visibility.
        placeholderContainer.setVisibility(View.GONE);
    }
    public void showPlaceholder()
    {
        placeholderContainer.setVisibility(View.VISIBLE);
    }

    public void hideButton()
    {
        placeholderButton.setVisibility(View.GONE);
    }
    public void hideImage()
    {
        placeholderImage.setVisibility(View.GONE);
    }

    public void showImage(){
        placeholderImage.setVisibility(View.VISIBLE);
    }

    public void showButton() {
        placeholderButton.setVisibility(View.VISIBLE);
    }
}
