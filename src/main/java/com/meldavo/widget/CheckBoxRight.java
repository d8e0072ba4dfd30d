/*
 * Shows a check box whose state drawable is painted against the view's right edge. The constructor
 * makes the built-in button transparent, and onDraw paints the loaded selector over the normal
 * rendering. It passes the selector the current drawable state so the image follows checked and
 * pressed changes.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.meldavo.R;

public class CheckBoxRight extends AppCompatCheckBox {

    Drawable buttonDrawable;

    public CheckBoxRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonDrawable = context.getResources().getDrawable(R.drawable.checkbox_check_selector);
        this.setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable == null)
            return;

        // Copies the current checked and pressed state so the selector picks its matching image on
        // every draw.
        buttonDrawable.setState(getDrawableState());
        int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int height = buttonDrawable.getIntrinsicHeight();

        int y = 0;

        // Any vertical gravity other than centre or bottom leaves the drawable at the top. For
        // example, a 48 px tall view with a 24 px drawable and centre gravity gives y = 12.
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL:
                y = (getHeight() - height) / 2;
                break;
            case Gravity.BOTTOM:
                y = getHeight() - height;
                break;
        }

        int buttonWidth = buttonDrawable.getIntrinsicWidth();
        // Puts the drawable flush against the right edge, using its intrinsic width.
        int buttonLeft = getWidth() - buttonWidth;

        buttonDrawable.setBounds(buttonLeft, y, buttonLeft + buttonWidth, y + height);
        buttonDrawable.draw(canvas);
    }
}
