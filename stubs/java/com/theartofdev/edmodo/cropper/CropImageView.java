// Stand-in for the edmodo cropper's com.theartofdev.edmodo.cropper.CropImageView (not served): shows
// an image with a crop window of a fixed aspect ratio that the user drags into place. The window is
// kept in image coordinates, so the crop does not depend on the view's size.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * resetWindow recomputes the window for each new bitmap or aspect ratio. onTouchEvent moves it
 * after mapping touches through the inverted image matrix, and onDraw maps it back through the
 * image matrix, so both work in image pixels.
 */
public class CropImageView extends ImageView {

    /** When the rule-of-thirds lines are drawn in the crop window. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private final Paint borderPaint = new Paint();
    private final Paint guidelinePaint = new Paint();
    private Bitmap bitmap;
    /** Crop window in image pixels. */
    private final RectF window = new RectF();
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int aspectX;
    private int aspectY;
    private boolean touching;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        guidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        guidelinePaint.setStrokeWidth(1);
    }

    void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** 0 for either side leaves the window free: the whole image. */
    void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        resetWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetWindow();
    }

    /** The crop window in image pixels. */
    Rect getCropRect() {
        Rect rect = new Rect();
        window.round(rect);
        return rect;
    }

    /** The largest window of the aspect ratio, centred. */
    private void resetWindow() {
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        window.set(left, top, left + w, top + h);
        invalidate();
    }

    /**
     * A drag only moves the window, clamped to the image; unlike the library, there are no handles
     * for resizing it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.max(-window.left, Math.min(point[0] - lastX, bitmap.getWidth() - window.right));
                float dy = Math.max(-window.top, Math.min(point[1] - lastY, bitmap.getHeight() - window.bottom));
                window.offset(dx, dy);
                break;
            default:
                touching = false;
                break;
        }
        lastX = point[0];
        lastY = point[1];
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF shown = new RectF(window);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, borderPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = shown.left + shown.width() * i / 3;
                float y = shown.top + shown.height() * i / 3;
                canvas.drawLine(x, shown.top, x, shown.bottom, guidelinePaint);
                canvas.drawLine(shown.left, y, shown.right, y, guidelinePaint);
            }
        }
    }
}
