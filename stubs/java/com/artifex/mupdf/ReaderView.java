// Stand-in for the ReaderView of the app's MuPDF fork (com.artifex.mupdf.ReaderView). A PDF renderer
// is not rebuilt: this view holds one blank page of the document's size, in which MuPDFActivity's
// adapter stacks the map's layers, and lets the user drag, pinch-zoom and tap it. The page is laid
// out at its zoomed size, so layers place their content in page coordinates.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout {
    static final float MAX_ZOOM = 8f;

    /** Told of taps on the page, in page coordinates from 0 to 1. */
    interface TapListener {
        void onTap(float normalizedX, float normalizedY, boolean longPress);

        void onTouchFinished();
    }

    private final FrameLayout page;
    private final float pageWidth;
    private final float pageHeight;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private TapListener tapListener;
    private float zoom = 1f;
    /** Top-left corner of the page in this view's coordinates. */
    private float offsetX;
    private float offsetY;
    private boolean positioned;
    private RectF pendingFocus;
    private boolean interacting;
    private boolean moved;

    ReaderView(Context context, float pageWidth, float pageHeight) {
        super(context);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        page = new FrameLayout(context) {
            // Every layer covers the page and is measured and laid out, hidden ones too: a layer
            // (the logos) decides in its own layout pass whether it shows at the zoom level.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // ReaderView measures the page exactly, at its zoomed size.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                for (int i = 0; i < getChildCount(); i++) {
                    getChildAt(i).layout(0, 0, right - left, bottom - top);
                }
            }
        };
        page.setBackgroundColor(Color.WHITE);
        addView(page);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                offsetX -= distanceX;
                offsetY -= distanceY;
                moved = true;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(e, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                tap(e, true);
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                moved = true;
                return true;
            }
        });
    }

    void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /** The group the map layers are added to; it covers the page. */
    FrameLayout getPageGroup() {
        return page;
    }

    /** True while a finger is on the map. */
    public boolean isUserInteracting() {
        return interacting;
    }

    /** 1 when the page fits the view, more when zoomed in. */
    public float getMapZoomLevel() {
        return zoom;
    }

    /** The part of the page on screen, in page coordinates from 0 to 1. */
    public RectF getCurrentFocusingRect() {
        float width = pageWidthPx();
        float height = pageHeightPx();
        if (width <= 0 || height <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        return new RectF(clamp(-offsetX / width), clamp(-offsetY / height),
                clamp((getWidth() - offsetX) / width), clamp((getHeight() - offsetY) / height));
    }

    /** Zooms so that the given part of the page (0 to 1) fills the view, centred on it. */
    void setCenterAndScale(RectF normalized) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingFocus = new RectF(normalized);
            return;
        }
        float base = baseScale();
        float zoomX = normalized.width() > 0 ? getWidth() / (normalized.width() * pageWidth * base) : MAX_ZOOM;
        float zoomY = normalized.height() > 0 ? getHeight() / (normalized.height() * pageHeight * base) : MAX_ZOOM;
        zoom = Math.max(1f, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        offsetX = getWidth() / 2f - normalized.centerX() * pageWidthPx();
        offsetY = getHeight() / 2f - normalized.centerY() * pageHeightPx();
        positioned = true;
        requestLayout();
    }

    private void zoomAround(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        offsetX = focusX - (focusX - offsetX) * newZoom / zoom;
        offsetY = focusY - (focusY - offsetY) * newZoom / zoom;
        zoom = newZoom;
        requestLayout();
    }

    private void tap(MotionEvent e, boolean longPress) {
        float width = pageWidthPx();
        float height = pageHeightPx();
        if (tapListener != null && width > 0 && height > 0) {
            tapListener.onTap((e.getX() - offsetX) / width, (e.getY() - offsetY) / height, longPress);
        }
    }

    private float baseScale() {
        if (getWidth() == 0 || getHeight() == 0) {
            return 0;
        }
        return Math.min(getWidth() / pageWidth, getHeight() / pageHeight);
    }

    private float pageWidthPx() {
        return pageWidth * baseScale() * zoom;
    }

    private float pageHeightPx() {
        return pageHeight * baseScale() * zoom;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        float base = width == 0 || height == 0 ? 0 : Math.min(width / pageWidth, height / pageHeight);
        page.measure(MeasureSpec.makeMeasureSpec(Math.round(pageWidth * base * zoom), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(pageHeight * base * zoom), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (pendingFocus != null && getWidth() > 0) {
            RectF focus = pendingFocus;
            pendingFocus = null;
            setCenterAndScale(focus);
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        }
        float width = page.getMeasuredWidth();
        float height = page.getMeasuredHeight();
        float viewWidth = right - left;
        float viewHeight = bottom - top;
        if (!positioned) {
            offsetX = (viewWidth - width) / 2;
            offsetY = (viewHeight - height) / 2;
            positioned = viewWidth > 0;
        }
        // A page smaller than the view is centred; a larger one never shows past its edges.
        offsetX = width <= viewWidth ? (viewWidth - width) / 2 : Math.max(viewWidth - width, Math.min(0, offsetX));
        offsetY = height <= viewHeight ? (viewHeight - height) / 2 : Math.max(viewHeight - height, Math.min(0, offsetY));
        page.layout(Math.round(offsetX), Math.round(offsetY),
                Math.round(offsetX + width), Math.round(offsetY + height));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps go on to the layers' own views; a drag or a pinch is the map's.
        track(event);
        gestures.onTouchEvent(event);
        scaleGestures.onTouchEvent(event);
        return moved || scaleGestures.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        return true;
    }

    private void track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                interacting = true;
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (interacting) {
                    interacting = false;
                    requestLayout();
                    if (moved && tapListener != null) {
                        tapListener.onTouchFinished();
                    }
                }
                break;
            default:
                break;
        }
    }
}
