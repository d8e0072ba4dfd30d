/*
 * Radio button that hides the standard check mark and draws the radio_check_selector drawable
 * itself near the right edge of the display. onDraw syncs the drawable's state with the button,
 * positions it vertically by the view's gravity and horizontally from the display width found
 * through the hosting Activity.
 */
package com.meldavo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.meldavo.R;
import com.meldavo.utils.Utils;

public class RadioButtonRight extends AppCompatRadioButton {
    Drawable buttonDrawable;
    /**
     * Reused on each draw; stays zeroed until an Activity supplies the display metrics.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    public RadioButtonRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonDrawable = context.getResources().getDrawable(R.drawable.radio_check_selector);
        // A transparent button drawable removes the built-in check mark so only the drawable
        // painted in onDraw shows.
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable == null) {
            return;
        }
        // Copying the view's state lets the selector show its checked or pressed image.
        buttonDrawable.setState(getDrawableState());
        int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int height = buttonDrawable.getIntrinsicHeight();

        // Top or any other vertical gravity keeps the drawable at the top edge.
        int y = 0;

        switch (verticalGravity) {
            case Gravity.BOTTOM:
                y = getHeight() - height;
                break;
            case Gravity.CENTER_VERTICAL:
                y = (getHeight() - height) / 2;
                break;
        }

        // --- get display width ---
        if(getActivity()!=null)
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // With no Activity found, this keeps the previous value, zero on the first draw.
        int displayWidth = displayMetrics.widthPixels;
        // --- get width of button drawable ---
        int width = buttonDrawable.getIntrinsicWidth();

        int marginRight = Utils.dpToPx(30);

        // Measured from the display's right edge, not the view's: a 1080 px display, 60 px
        // drawable and a 90 px margin give left 930 and right 990.
        int left = displayWidth - width - marginRight;

        buttonDrawable.setBounds(left, y, left + width, y + height);
        buttonDrawable.draw(canvas);
    }

    /**
     * Walks base contexts through wrappers until an Activity is found; returns null when the chain
     * ends without one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
