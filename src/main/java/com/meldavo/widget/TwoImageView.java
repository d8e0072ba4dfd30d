/*
 * Draws a translucent dark circle with a white plus sign after the image itself. showEnlargeButton
 * sets the flag, init prepares the paints once per constructor, and onDraw sizes the badge from
 * the screen density so it keeps its physical size.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that can draw a second image over its picture: a round "enlarge" badge in the
 * bottom right corner, telling that a tap opens the image full size.
 */
public class TwoImageView extends AppCompatImageView {

    private boolean enlargeButtonShown = false;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TwoImageView(Context context) {
        super(context);
        init();
    }

    public TwoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        badgePaint.setColor(Color.argb(0xB0, 0, 0, 0));
        signPaint.setColor(Color.WHITE);
        signPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        signPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void showEnlargeButton(boolean show) {
        // Redraws only when the flag really changes, so repeating the same value costs no
        // invalidate.
        if (enlargeButtonShown != show) {
            enlargeButtonShown = show;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No badge over an empty view: without a drawable there is nothing to enlarge.
        if (enlargeButtonShown && getDrawable() != null) {
            float density = getResources().getDisplayMetrics().density;
            float radius = 16 * density;
            // The centre sits one radius plus an 8 dp margin in from the padded bottom-right
            // corner. At density 2 in a 300 px wide view without padding, cx = 300 - 32 - 16 =
            // 252.
            float cx = getWidth() - getPaddingRight() - radius - 8 * density;
            float cy = getHeight() - getPaddingBottom() - radius - 8 * density;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            // Each arm reaches half a radius from the centre, so the plus spans 16 dp.
            float arm = radius / 2;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, signPaint);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, signPaint);
        }
    }
}
