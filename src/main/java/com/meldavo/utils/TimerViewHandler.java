/*
 * Shows a countdown to a start time as seven flip-card digits (three for hours, two each for
 * minutes and seconds), each held in its own container. initView binds the containers, then either
 * shows zeros and fires the callback when the time has passed, or draws the remaining time and
 * starts a one-second CountDownTimer. Each tick splits the remaining milliseconds into digits and
 * replaces only the containers whose digit changed with a new card fragment, using flip
 * animations. cancelTimer stops the ticks.
 */
package com.meldavo.utils;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meldavo.R;

import java.util.Date;

public class TimerViewHandler {

    private FragmentManager fragmentManager;
    private long profileMatchingStartTime;
    /**
     * Last digit shown in each position; starting at -1 means the first draw always flips every
     * card.
     */
    private long hour_digit_0 = -1L;
    private long hour_digit_1 = -1L;
    private long hour_digit_2 = -1L;
    private long minute_digit_0 = -1L;
    private long minute_digit_1 = -1L;
    private long second_digit_0 = -1L;
    private long second_digit_1 = -1L;
    private FrameLayout hour_id_0_container;
    private FrameLayout hour_id_1_container;
    private FrameLayout hour_id_2_container;
    private FrameLayout minute_id_0_container;
    private FrameLayout minute_id_1_container;
    private FrameLayout second_id_0_container;
    private FrameLayout second_id_1_container;
    private CountDownTimer countDownTimer;

    private OnTimerFinished onTimerFinished;


    public TimerViewHandler(FragmentManager fragmentManager, OnTimerFinished onTimerFinished, long profileMatchingStartTime) {
        this.fragmentManager = fragmentManager;
        this.profileMatchingStartTime = profileMatchingStartTime;
        this.onTimerFinished = onTimerFinished;
    }

    /**
     * Must run with the view that holds the seven containers, since setTimeZero reads them; the
     * remaining time is measured against the device clock at this call.
     */
    public void initView(ViewGroup mainView) {
        if (mainView != null) {
            hour_id_0_container = (FrameLayout) mainView.findViewById(R.id.hour_id_0_container);
            hour_id_1_container = (FrameLayout) mainView.findViewById(R.id.hour_id_1_container);
            hour_id_2_container = (FrameLayout) mainView.findViewById(R.id.hour_id_2_container);
            minute_id_0_container = (FrameLayout) mainView.findViewById(R.id.minute_id_0_container);
            minute_id_1_container = (FrameLayout) mainView.findViewById(R.id.minute_id_1_container);
            second_id_0_container = (FrameLayout) mainView.findViewById(R.id.second_id_0_container);
            second_id_1_container = (FrameLayout) mainView.findViewById(R.id.second_id_1_container);
        }

        // Example: a start time 90,000 ms ahead starts a 90-second countdown, while one already
        // past shows zeros and fires the callback at once.
        long timeToFinish = profileMatchingStartTime - new Date().getTime();
        if (timeToFinish <= 0) {
            setTimeZero();
            onTimerFinished.onTimerFinish();
        } else {
            setTimeUtilFinished(timeToFinish);
            setupCountdownTimer(timeToFinish);
        }
    }
    
    /**
     * Clears the field after cancelling, so a second call does nothing and no further ticks redraw
     * the cards.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void setTimeZero() {
        ((TextView) hour_id_0_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) hour_id_1_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) hour_id_2_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) minute_id_0_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) minute_id_1_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) second_id_0_container.findViewById(R.id.digit_textView)).setText("0");
        ((TextView) second_id_1_container.findViewById(R.id.digit_textView)).setText("0");
    }

    /**
     * Example: 3,725,000 ms gives 1 hour, a rest of 125,000 ms gives 2 minutes, and the remaining
     * 5,000 ms gives 5 seconds.
     */
    private void setTimeUtilFinished(long timeToFinish) {

        long hours = (timeToFinish / (60 * 60 * 1000));
        long restInSeconds = timeToFinish % (60 * 60 * 1000);
        long minutes = (restInSeconds / (60 * 1000));
        restInSeconds = restInSeconds % (60 * 1000);
        long seconds = (restInSeconds / 1000);

        setTime(hours, minutes, seconds);

    }

    /**
     * Digit 0 is the ones place, 1 the tens and 2 the hundreds: 123 hours show 3, 2 and 1. Minutes
     * and seconds stay below 60, so their tens digit needs no modulo.
     */
    private void setTime(long hours, long minutes, long seconds) {

        long nextDigit = hours % 10;
        if (hour_digit_0 != nextDigit) {
            hour_digit_0 = nextDigit;
            flipToNewCardInContainer(R.id.hour_id_0_container, R.layout.timer_card_number_layout, String.format("%01d", hour_digit_0));
        }
        nextDigit = (hours / 10) % 10;
        if (hour_digit_1 != nextDigit) {
            hour_digit_1 = nextDigit;
            flipToNewCardInContainer(R.id.hour_id_1_container, R.layout.timer_card_number_layout, String.format("%01d", hour_digit_1));
        }
        nextDigit = (hours / 100);
        if (hour_digit_2 != nextDigit) {
            hour_digit_2 = nextDigit;
            flipToNewCardInContainer(R.id.hour_id_2_container, R.layout.timer_card_number_layout, String.format("%01d", hour_digit_2));
        }
        nextDigit = minutes % 10;
        if (minute_digit_0 != nextDigit) {
            minute_digit_0 = nextDigit;
            flipToNewCardInContainer(R.id.minute_id_0_container, R.layout.timer_card_number_layout, String.format("%01d", minute_digit_0));
        }
        nextDigit = (minutes / 10);
        if (minute_digit_1 != nextDigit) {
            minute_digit_1 = nextDigit;
            flipToNewCardInContainer(R.id.minute_id_1_container, R.layout.timer_card_number_layout, String.format("%01d", minute_digit_1));
        }
        nextDigit = seconds % 10;
        if (second_digit_0 != nextDigit) {
            second_digit_0 = nextDigit;
            flipToNewCardInContainer(R.id.second_id_0_container, R.layout.timer_card_number_layout, String.format("%01d", second_digit_0));
        }
        nextDigit = (seconds / 10);
        if (second_digit_1 != nextDigit) {
            second_digit_1 = nextDigit;
            flipToNewCardInContainer(R.id.second_id_1_container, R.layout.timer_card_number_layout, String.format("%01d", second_digit_1));
        }
    }

    /**
     * Replaces the container's card with a new one, using the given enter, exit and pop
     * animations. A rejected transaction is skipped, but the digit field is already updated, so
     * that card stays as it was until its digit changes again.
     */
    private void flipToNewCardInContainer(int container_id, int layout, String newDigit) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(
                    R.animator.card_flip_top_in, R.animator.card_flip_top_out,
                    R.animator.card_flip_bottom_in, R.animator.card_flip_bottom_out);

            // A tick after the host's state is saved still flips the card, as its digit is
            // stored already.
            transaction.replace(container_id, new CardBackFragment(layout, newDigit)).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Transaction not allowed in the current state; skip this flip
        }
    }

    /**
     * The no-argument constructor lets the system re-create the card; the digit and layout then
     * come back from the arguments bundle in onCreate.
     */
    public static class CardBackFragment extends Fragment {
        int layout;
        String newDigit;

        public CardBackFragment() {
        }

        public CardBackFragment(int layout, String newDigit) {
            this.layout = layout;
            this.newDigit = newDigit;
            // Kept in the arguments too, for the card that the system re-creates.
            Bundle arguments = new Bundle();
            arguments.putInt("layout", layout);
            arguments.putString("newDigit", newDigit);
            setArguments(arguments);
        }

        @Override
        public void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            layout = getArguments().getInt("layout");
            newDigit = getArguments().getString("newDigit");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            // The card layout's root must be a TextView, since it is cast and given the digit as
            // its text.
            TextView newCard = (TextView) inflater.inflate(layout, container, false);
            newCard.setText(newDigit);
            return newCard;
        }
    }

    private void setupCountdownTimer(long timeToFinish) {
        // Ticks every 1000 ms with the remaining milliseconds; onFinish shows zeros and fires the
        // callback.
        countDownTimer = new CountDownTimer(timeToFinish, 1000) {

            public void onTick(long millisUntilFinished) {
                setTimeUtilFinished(millisUntilFinished);
            }

            public void onFinish() {
                setTimeZero();
                onTimerFinished.onTimerFinish();
            }
        }.start();
    }

    /**
     * Called when the countdown reaches its start time, either at once in initView or when the
     * timer finishes.
     */
    public interface OnTimerFinished {
        public void onTimerFinish();
    }
}
