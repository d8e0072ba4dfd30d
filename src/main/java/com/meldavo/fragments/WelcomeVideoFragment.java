/*
 * Shows the event's welcome video full screen and records in the event's shared preferences that
 * it has been shown. onCreateView starts playback when the configured file exists, and otherwise
 * goes straight to onCompletion. Reaching the end of playback and pressing back also route through
 * onCompletion, which sets the flag and dismisses. onDismiss then forwards to the listener given
 * to newInstance. shouldDisplayWelcomeVideo reads the same flag, so it returns false once any of
 * these paths has run.
 */
package com.meldavo.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;

import java.io.File;

public class WelcomeVideoFragment extends BaseFragment implements MediaPlayer.OnCompletionListener {

    /**
     * Preference key shared by the writes in onActivityCreated and onCompletion and the read in
     * shouldDisplayWelcomeVideo.
     */
    public static final String EVENT_WELCOME_VIDEO_DISPLAYED = "EVENT_WELCOME_VIDEO_DISPLAYED";
    /**
     * Set only through newInstance; an instance built with the no-argument constructor has no
     * listener, and onDismiss checks for that.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public WelcomeVideoFragment() {
        setLayout(R.layout.welcome_video_fragment);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    public static WelcomeVideoFragment newInstance(DialogInterface.OnDismissListener onDismissListener) {
        final WelcomeVideoFragment videoFragment = new WelcomeVideoFragment();
        videoFragment.onDismissListener = onDismissListener;
        return videoFragment;
    }

    @Override
    protected int getFragmentOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    /**
     * Marks the video as displayed as soon as the activity exists, so leaving before the end or
     * without pressing back still counts as shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventsManager.getEventSharedPreferences(getActivity())
                .edit()
                .putBoolean(EVENT_WELCOME_VIDEO_DISPLAYED, true)
                .apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.welcome_video_fragment, null);

        final String welcomeVideoFilePath = CurrentEventConfigurationProvider.getWelcomeVideoFilePath();
        // An empty path and a path whose file is absent are both treated as no video.
        boolean welcomeVideoExists = !TextUtils.isEmpty(welcomeVideoFilePath) && new File(welcomeVideoFilePath).exists();
        if (welcomeVideoExists) {
            final VideoView videoView = (VideoView) view.findViewById(R.id.videoView);
            videoView.setVideoURI(Uri.parse(welcomeVideoFilePath));
            // With this fragment registered, the natural end of playback calls onCompletion and
            // the dialog dismisses.
            videoView.setOnCompletionListener(this);
            videoView.setMediaController(new MediaController(getActivity()));
            videoView.start();
        } else {
            onCompletion(null); // this will cause the dialog to dismiss
        }

        return view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        EventsManager.getEventSharedPreferences(getActivity())
                .edit()
                .putBoolean(EVENT_WELCOME_VIDEO_DISPLAYED, true)
                .apply();
        dismiss();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back dismisses through the same path as finishing the video, and the key event is still
        // passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCompletion(null); // this will cause the dialog to dismiss
        }
        return super.onKey(v, keyCode, event);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's listener hears about the dismissal before the superclass handles it.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    /**
     * True only when configuration enables the video and the flag is unset. An absent flag reads
     * as false, so the video is offered until one of the marking paths has run.
     */
    public static boolean shouldDisplayWelcomeVideo(Context context) {
        return CurrentEventConfigurationProvider.isWelcomeVideoEnabled() &&
                !EventsManager.getEventSharedPreferences(context).getBoolean(EVENT_WELCOME_VIDEO_DISPLAYED, false);
    }

}
