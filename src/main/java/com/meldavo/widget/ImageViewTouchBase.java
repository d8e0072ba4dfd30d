package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that shows a bitmap through a matrix which InteractiveMapView zooms and pans. The
 * matrix is the product of a base matrix, which fits the bitmap into the view, and a zoom/pan
 * matrix. Zoom goes from 1 (the fitted image) to 3.
 */
public class ImageViewTouchBase extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;
    private static final float ZOOM_STEP = 1.25f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private Bitmap bitmap;
    private boolean cropToFill;
    /** Zoom to apply once the view has a size, or 0 when nothing waits. */
    private float pendingZoom = 0f;

    public ImageViewTouchBase(Context context) {
        super(context);
        init();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Swaps the bitmap. With resetZoom false the current zoom and pan stay, which suits a bitmap
     * of the same size; with true the image is fitted anew.
     */
    public void setImageBitmap(Bitmap bitmap, boolean resetZoom) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        if (resetZoom) {
            suppMatrix.reset();
        }
        fitBase();
        applyMatrix();
    }

    /**
     * Shows a bitmap and fits it into the view: whole when cropToFill is false, filling the view
     * when true. resetSupp drops the zoom and pan; retainPreviousScale then zooms back to the
     * scale the previous image had, around the view centre.
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean cropToFill, boolean retainPreviousScale) {
        float previousScale = getScale();
        this.cropToFill = cropToFill;
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        if (resetSupp) {
            suppMatrix.reset();
        }
        fitBase();
        applyMatrix();
        if (resetSupp && retainPreviousScale && previousScale > MIN_ZOOM) {
            if (getWidth() == 0) {
                pendingZoom = previousScale;
            } else {
                zoomTo(previousScale);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && bitmap != null) {
            fitBase();
            applyMatrix();
            if (pendingZoom > 0f) {
                float zoom = pendingZoom;
                pendingZoom = 0f;
                zoomTo(zoom);
            }
            center(true, true, false);
        }
    }

    private void fitBase() {
        baseMatrix.reset();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (bitmap == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float widthScale = viewWidth / bitmap.getWidth();
        float heightScale = viewHeight / bitmap.getHeight();
        float scale = cropToFill ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - bitmap.getWidth() * scale) / 2f, (viewHeight - bitmap.getHeight() * scale) / 2f);
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    /** The zoom of the pan/zoom matrix: 1 shows the fitted image. */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image on screen: along each asked axis an image smaller than the view is centred
     * and a larger one is moved so that no gap shows at its edges. Returns the translation
     * applied, {dx, dy}, so that a caller moving other views with the image can take it off.
     */
    public float[] center(boolean horizontal, boolean vertical, boolean animate) {
        float[] delta = {0f, 0f};
        if (bitmap == null) {
            return delta;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        displayMatrix.mapRect(rect);
        if (horizontal) {
            delta[0] = correction(rect.left, rect.right, getWidth());
        }
        if (vertical) {
            delta[1] = correction(rect.top, rect.bottom, getHeight());
        }
        if (delta[0] != 0f || delta[1] != 0f) {
            suppMatrix.postTranslate(delta[0], delta[1]);
            applyMatrix();
        }
        return delta;
    }

    private static float correction(float start, float end, int viewSize) {
        float size = end - start;
        if (size < viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0f;
    }

    /** Zooms around the view centre and returns the scale applied, held within 1 to 3. */
    public float zoomTo(float scale) {
        return zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms around (centerX, centerY) in view coordinates; returns the scale applied. */
    public float zoomTo(float scale, float centerX, float centerY) {
        float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        float factor = target / getScale();
        suppMatrix.postScale(factor, factor, centerX, centerY);
        applyMatrix();
        center(true, true, false);
        return target;
    }

    public void zoomIn() {
        zoomTo(getScale() * ZOOM_STEP);
    }

    public void zoomOut() {
        zoomTo(getScale() / ZOOM_STEP);
    }

    public void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /** Drops the bitmap and the zoom. The bitmap is not recycled: the caller owns it. */
    public void clear() {
        bitmap = null;
        pendingZoom = 0f;
        suppMatrix.reset();
        baseMatrix.reset();
        super.setImageBitmap(null);
        applyMatrix();
    }
}
