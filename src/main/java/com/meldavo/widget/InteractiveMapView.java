/*
 * Shows a map bitmap in an image child and lays a clickable button over each map annotation,
 * placing every button by mapping the annotation's image-space rectangle through the image's
 * current matrix. Touches go to a GestureDetector first: a one-finger drag moves the image and
 * scrolls the button container by any part of the move the image did not take, and a pinch zooms
 * between 1 and 3 with the buttons hidden, which are then laid out again from the new matrix. The
 * fields scale, lastScale, mTouchState, wasZooming and isTap carry gesture state between
 * dispatchTouchEvent, onTouchEvent, the gesture listener and onClick. setBitmap must run before
 * anything else, because the child views are looked up there. focusAnnotation zooms one annotation
 * to fill about 70% of the view height, centers it and makes its button flash.
 */
package com.meldavo.widget;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.map.MapAnnotation;

import java.util.Vector;

/**
 * Registers itself as the click listener of every annotation button it inflates, while its own
 * setOnClickListener override drops any listener set from outside.
 */
public class InteractiveMapView extends FrameLayout implements View.OnClickListener {

    /**
     * Receives the annotation stored in the clicked button's tag, along with the focus identifier
     * saved by the last setBitmap call that had annotations.
     */
    public interface OnAnnotationClickListener {
        public void onAnnotationClicked(MapAnnotation annotation, String focusIdentifier);
    }
    
    private static final int TOUCH_STATE_REST = 0;
    
    private static final int TOUCH_STATE_SCROLLING = 2;

    boolean buttonTouch = false;

    /**
     * Holds the bitmap and the image matrix that positions both the map and the buttons. It stays
     * null until init runs.
     */
    private ImageViewTouchBase ivt;
    
    /**
     * Holds one inflated view per annotation. A null value also tells setBitmap and
     * resizeAndReposition that init has not run yet.
     */
    private ScrollHandler scrollHandler;
    
    float newDist;
    
    private int mTouchState;
    
    PointF start = new PointF();
    /**
     * The focal point of the pinch. It is updated only when the fingers start more than 5 px
     * apart, so otherwise the previous point is reused.
     */
    PointF mid = new PointF();

    /**
     * Size of the last bitmap that came with annotations, which setBitmap uses to spot a same-size
     * bitmap.
     */
    private int width;

    private int height;
        
    /**
     * Set when a second finger goes down. ACTION_UP, ACTION_CANCEL and onClick clear it, so the
     * click that ends a pinch is swallowed.
     */
    private boolean wasZooming;

    float oldDist = 1f;
    
    /**
     * Unlike the other touch states this one is an instance field, but it is compared in the same
     * way.
     */
    private int TOUCH_STATE_ZOOM = 1;
    
    /**
     * Until init creates this, dispatchTouchEvent passes every event straight to the normal
     * dispatch.
     */
    private GestureDetector gd;
    
    private OnAnnotationClickListener onAnnotaionClickListener;
    
    /**
     * Set by a single tap-up and cleared by any drag, so a finger dragged off a button does not
     * fire the listener.
     */
    private boolean isTap;

	/**
	 * The zoom at the start of the current pinch, which is the base that finger-spread changes are
	 * added to.
	 */
	float lastScale = 1.0f;

	float scale = 1f;

    private String focusIdentifier;
    
    /**
     * None of the constructors sets anything up; the children are found on the first setBitmap
     * call.
     */
    public InteractiveMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InteractiveMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveMapView(Context context) {
        super(context);
    }

    /**
     * Looks up the image child and the button-container child by id. This must run after both
     * children are attached, or the fields stay null.
     */
    private void init() {
        ivt = ((ImageViewTouchBase) findViewById(R.id.imageView));
        
        gd = new GestureDetector(getContext(), new MyGestureListener());

        
        scrollHandler = (ScrollHandler) findViewById(R.id.scrollHandler);
    }
    
    public ScrollHandler getScrollHandler() {
        return scrollHandler;
    }

    /**
     * On the first call, finds the children and then builds everything. On later calls, a bitmap
     * the same size as the last annotated one only swaps the image and leaves the overlays alone.
     * Any other bitmap clears and rebuilds the buttons.
     */
    public void setBitmap(Bitmap bitmap, Vector<MapAnnotation> annotations, final String focusIdentifier, boolean retainPreviousScale) {
        if(scrollHandler == null) {
            init();
        } else if(bitmap.getWidth() == width && bitmap.getHeight() == height) {
            ivt.setImageBitmap(bitmap, false);
            return;
        }
        View focus = null;
        
        // Old buttons are removed before the image is reset, so no button is left positioned for
        // the previous bitmap.
        scrollHandler.removeAllViews();
        ivt.setImageBitmapResetBase(bitmap, true, false, retainPreviousScale);
        ivt.center(true, true, false);

        if (null != annotations && annotations.size() > 0) {

            // These are recorded only when annotations are present, so a bitmap without
            // annotations never becomes the size used by the same-size check.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            this.focusIdentifier = focusIdentifier;
            Matrix m = ivt.getImageMatrix();
            
            for (MapAnnotation annotation : annotations) {
                View view = View.inflate(getContext(), R.layout.interactive_map_layout, null);
                Button v = (Button) view.findViewById(R.id.button);
                // The two ints passed here are the sums x+right and y+bottom. The button's real
                // position and size come from setButtonLayoutParams just after.
                scrollHandler.addView(view, annotation.x + annotation.right, annotation.y + annotation.bottom);

                // Placed with the matrix read after center, so the buttons match the image as it
                // is shown.
                setButtonLayoutParams(view, annotation, m);
                // The tag is the only link from a button back to its annotation.
                // resizeAndReposition, focusAnnotation and onClick all read it.
                v.setTag(annotation);
                v.setOnClickListener(this);
                v.setBackgroundDrawable(getListSelectorDrawable());
                // Matches by substring of either uuid. Because focus is overwritten on each match,
                // the last matching annotation wins.
                if(focusIdentifier != null && 
                        ((annotation.locationUuid != null && annotation.locationUuid.contains(focusIdentifier)) ||
                                (annotation.boothUuid != null && annotation.boothUuid.contains(focusIdentifier)))) {
                    focus = view;
                }
            }
            if(focus != null) {
                final View finalFocus = focus;
                // Posted so the new views get laid out first; focusAnnotation also re-posts itself
                // if sizes are still zero.
                new Handler().post(new Runnable() {
                    public void run() {
                        focusAnnotation(finalFocus);
                    }
                });
            }
        }
    }
    
    /**
     * Has one state only, for when the window lacks focus, and that state uses a color-0 fill with
     * a zero-width border. In every other state no drawable matches.
     */
    Drawable getListSelectorDrawable() {
        StateListDrawable slDraw = new StateListDrawable();
        slDraw
        .addState(new int[] { -android.R.attr.state_window_focused }, configureShapeDrawable(0, 0, 0));
      return slDraw;

    }
    
    /**
     * Returns 0 when the key is absent or its value is null, so the caller cannot tell these apart
     * from a stored 0.
     */
    public static int getIntValue(final ContentValues row, final String key) {
        Integer value = row.getAsInteger(key);
        if (value == null)
            return 0;
        return value.intValue();
    }
    
    /**
     * Draws the rectangle filled and then outlined. The outline paint is copied from the fill
     * paint on the first draw and cached for later draws.
     */
    Drawable configureShapeDrawable(final int fillColor, final int borderColor, final int borderWidth) {

        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape()) {

            Paint strokepaint;

            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint fillPaint) {
                if (strokepaint == null) {
                    strokepaint = new Paint(fillPaint);
                    strokepaint.setColor(borderColor);
                    strokepaint.setStrokeWidth(MeasureSpec.makeMeasureSpec(borderWidth, 1));
                    strokepaint.setStyle(Paint.Style.STROKE);
                }
                fillPaint.setColor(fillColor);
                shape.draw(canvas, fillPaint);
                shape.draw(canvas, strokepaint);
            }
        };
        return shapeDrawable;
    }

    /**
     * Works in three steps: zoom, then center, then flash. The lp read here is the view's own
     * params object, which resizeAndReposition updates in place, so after the zoom it holds the
     * new on-screen size.
     */
    public void focusAnnotation(final View button) {
        final MapAnnotation annotation = (MapAnnotation) button.findViewById(R.id.button).getTag();

        Matrix m = ivt.getImageMatrix();

        final AbsoluteLayout.LayoutParams lp = getLayoutParamsFor(button, annotation, m);

        //if dimensions are zero we havent been measured and we wait
        if(lp.height == 0 && annotation.bottom != annotation.y) {
            new Handler().post(new Runnable() {
                
                @Override
                public void run() {
                    focusAnnotation(button);
                }
            });
            return;
        }

        int targetHeight = (int) (0.7f * getHeight());
        int mapHeight = lp.height;
        //we're going to zoom the bounding box
        //to fit on the screen and so set the matrix
        //scale accordingly
        float matrixScale = (float) targetHeight / mapHeight;
        if(matrixScale > 3f) {
            matrixScale = 3f;
        }
        scale = matrixScale;
        // zoomTo returns the scale it actually applied. It is kept as lastScale too, so the next
        // pinch starts from it.
        scale = ivt.zoomTo(scale);
        lastScale = scale;
        resizeAndReposition();

        m = ivt.getImageMatrix();
        
        // This is the top-left point that would center the box. For example, an 800x1000 view and
        // a 300x700 box give (250,150).
        int[] screenCenter = {(getWidth() - lp.width) / 2, (getHeight() - lp.height) / 2};
        
        // The annotation's top-left is mapped with the new matrix, so h and v are how far that
        // corner is from (250,150).
        float[] mapCenter = {annotation.x, annotation.y};
        m.mapPoints(mapCenter);
        
        //first we translate the image so the center of our bounding box is at the view center
        float h = mapCenter[0] - screenCenter[0]; 
        float v = mapCenter[1] - screenCenter[1];
        ivt.postTranslate((int) -h, (int) -v);
        // The pair returned by center is taken from the requested shift, and what is left over
        // scrolls the button container instead.
        float[] scrollHandlerTranslate = ivt.center(true, true, false);

        //then if the image hit any edges set the translation back on the scroll handler
        //and compensate the scrollhandlers translation to make up the difference
        int x = (int) (h - scrollHandlerTranslate[0]);
        int y = (int) (v - scrollHandlerTranslate[1]);
        scrollHandler.scrollBy(x , y);

        //start a little animation to alert the user
 
        final Button b = (Button) button.findViewById(R.id.button);
        // Casting the background to TransitionDrawable depends on this resource inflating to one.
        b.setBackgroundResource(R.drawable.annotation_transition);
        final TransitionDrawable tran = (TransitionDrawable) b.getBackground();
        // Fades forward for 800 ms and back from 800 ms on, then the normal selector returns at
        // 2000 ms.
        tran.startTransition(800);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                tran.reverseTransition(800);                
            }
        }, 800);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                b.setBackgroundDrawable(getListSelectorDrawable());                
            }
        }, 2000);
        
        // Runs one more re-layout after this pass. That re-layout resets the container scroll to
        // zero and places the buttons from the image matrix.
        new Handler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        resizeAndReposition();
                    }
                }); 
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first. Drags, which onScroll consumes, second-finger downs
        // and events during a pinch go to onTouchEvent and are kept from the buttons. Taps are not
        // consumed, so they reach the buttons through the normal dispatch.
        if(gd != null && (gd.onTouchEvent(ev) || (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN || mTouchState == TOUCH_STATE_ZOOM)) {
            InteractiveMapView.this.onTouchEvent(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    
     /**
      * The distance between the first two pointers, which needs two pointers. For example, (0,0)
      * and (30,40) give 50.
      */
     private float spacing(MotionEvent event) {
         float x = event.getX(0) - event.getX(1);
         float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
     }

     private void midPoint(PointF point, MotionEvent event) {
         float x = event.getX(0) + event.getX(1);
         float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
     }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ivt == null) {
            return false;
        }
        // ACTION_DOWN arrives here only through the normal dispatch, because the detector does not
        // consume it.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mTouchState = TOUCH_STATE_SCROLLING;
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            lastScale = scale;
            wasZooming = true;
            mTouchState = TOUCH_STATE_ZOOM;
            oldDist = spacing(ev);
            if (oldDist > 5f) {
                midPoint(mid, ev);
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            if ( mTouchState == TOUCH_STATE_ZOOM ) {
                newDist = spacing(ev);
                // The spread ratio is scaled by 1.05 and turned into an additive step from
                // lastScale. For example, with lastScale 2 and spacing going from 100 to 150, the
                // result is 2.575. Going from 100 to 50 gives 2 - 0.475 = 1.525. The result is
                // then clamped to [1,3].
                scale = (newDist*1.05f) / oldDist;

                if(scale >= 1) {
                    scale = lastScale + (scale - 1f);
                } else {
                    scale = lastScale - (1f - scale);
                }

                if(scale < 1) {
                    scale = 1f;
                } else if(scale > 3) {
                    scale = 3f;
                }
                ivt.zoomTo(scale, mid.x, mid.y);
                // The buttons are hidden while their positions still belong to the old matrix.
                scrollHandler.setVisibility(View.INVISIBLE);
                //TODO check this works as we expect so that if one pointer is released we stop zooming and allow scrolling now
            }
            break;
            
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Re-lays the buttons now and again after pending layout, so they follow the final
            // zoom.
            if(wasZooming) {
                wasZooming = false;
                resizeAndReposition();
                new Handler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        resizeAndReposition();
                    }
                });
                
            }
            break;
        }   
        
        // Lifting one finger ends the pinch: lastScale takes the reached zoom, dragging works
        // again, and the buttons come back and are re-laid out.
        if (MotionEvent.ACTION_POINTER_UP == (ev.getAction() & MotionEvent.ACTION_MASK)) {
        	
        	lastScale = scale;
            mTouchState = TOUCH_STATE_REST;
            buttonTouch = false;
            if(MotionEvent.ACTION_POINTER_UP == (ev.getAction() & MotionEvent.ACTION_MASK)) {
            	new Handler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                        resizeAndReposition();
                    }
                });
            } 
            scrollHandler.setVisibility(View.VISIBLE);
            
        } 
        return true;
    }

    /**
     * Every child must contain an R.id.button whose tag holds its MapAnnotation.
     */
    public void resizeAndReposition() {
        if(scrollHandler != null) {
            scrollHandler.scrollTo(0, 0);
            
            Matrix m = ivt.getImageMatrix();
            
            int count = scrollHandler.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = scrollHandler.getChildAt(i);
    
                MapAnnotation annotation = (MapAnnotation) view.findViewById(R.id.button).getTag();
                setButtonLayoutParams(view, annotation, m);
            }
        }
    }

    /**
     * A box that is taller than it is wide gets a label with swapped size at (0, box height),
     * rotated 270 degrees around the label's top-left. For example, a 40x120 box gets a 120x40
     * label at (0,120), and after the rotation it covers exactly x 0..40 and y 0..120, reading
     * bottom to top.
     */
    private void setButtonLayoutParams(View view, MapAnnotation annotation, Matrix m) {
        
        AbsoluteLayout.LayoutParams lp = getLayoutParamsFor(view, annotation, m);

        TextView label = (TextView) view.findViewById(R.id.label);

        //deal with annotations that need to be rotated
        if (lp.width < lp.height) {
            annotation.rotated = true;
            AbsoluteLayout.LayoutParams labelLayout = new AbsoluteLayout.LayoutParams(lp.height, lp.width, 0, lp.height);
            label.setLayoutParams(labelLayout);
            // The rotation is applied only once, because the label keeps its fill-after animation.
            if (label.getAnimation() == null) {
                Animation a = getRoationAnimation(0, 0);
                label.setAnimation(a);
                a.startNow();
            }
        }
        view.setLayoutParams(lp);
    }

    /**
     * Maps both corners through the matrix. The square root of a square is just the absolute
     * difference, truncated to int. For example, scale 2 and translate (10,0) with corners (5,5)
     * and (25,45) give (20,10) and (60,90), so w=40, h=80, x=20, y=10.
     */
    private AbsoluteLayout.LayoutParams getLayoutParamsFor(View view, MapAnnotation annotation, Matrix m) {
        float[] bounds = {annotation.x, annotation.y};
        float[] rbounds = {annotation.right, annotation.bottom};

        m.mapPoints(bounds);
        m.mapPoints(rbounds);

        // Reuses the view's existing params object when it has one, so callers holding it see the
        // new values.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        if (lp == null) {
            lp = new AbsoluteLayout.LayoutParams((int) Math.sqrt((rbounds[0] - bounds[0]) * (rbounds[0] - bounds[0])), (int) Math.sqrt((rbounds[1] - bounds[1])
                    * (rbounds[1] - bounds[1])), (int) bounds[0], (int) bounds[1]);
        } else {
            lp.width = (int) Math.sqrt((rbounds[0] - bounds[0]) * (rbounds[0] - bounds[0]));
            lp.height = (int) Math.sqrt((rbounds[1] - bounds[1]) * (rbounds[1] - bounds[1]));
            lp.x = (int) (bounds[0]);
            lp.y = (int) (bounds[1]);
        }
        return lp;
    }

    private Animation getRoationAnimation(float x, float y) {
        // With zero duration and fill-after, the rotation takes effect at once and stays in place.
        Animation rotate = new RotateAnimation(0, 270, x, y);
        rotate.setDuration(0);
        rotate.setRepeatCount(0);
        rotate.setRepeatMode(Animation.REVERSE);

        rotate.setFillAfter(true);
        return rotate;
    }

    @Override
    public void onClick(final View view) {
        // A click that ends a pinch only clears wasZooming. Otherwise the background is reset, and
        // the listener is called on a later pass only if the gesture was a tap.
        if(!wasZooming) {
        	view.setBackgroundDrawable(getListSelectorDrawable());
            if(isTap && onAnnotaionClickListener != null) {
            	new Handler().post(new Runnable() {
                    
                    @Override
                    public void run() {
                    	onAnnotaionClickListener.onAnnotationClicked((MapAnnotation) view.getTag(), focusIdentifier);
                    }
                });
            }
        }
        wasZooming = false;
    }
    
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(mTouchState != TOUCH_STATE_ZOOM) {
                //first we scroll the image
                ivt.postTranslate((int) -distanceX, (int) -distanceY);
                //then if the image hit any edges move the scroll handler to make up the difference
                float[] springback = ivt.center(true, true, false);
                int x = (int) (distanceX - springback[0]);
                int y = (int) (distanceY - springback[1]);
                scrollHandler.scrollBy(x , y);
                isTap = false;
            }
            
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            isTap = true;
            // Returns false so dispatchTouchEvent does not keep the tap, and the button still
            // receives its click.
            return false;
        }
    }

    public void setOnAnnotaionClickListener(OnAnnotationClickListener l) {
        onAnnotaionClickListener = l;
    }

    /**
     * Does nothing until setBitmap has created the image reference.
     */
    public void clear() {
        if(ivt != null) {
            ivt.clear();
        }
    }

	/**
	 * ivt is assigned only in init, so this needs a prior setBitmap. It does not change scale or
	 * lastScale.
	 */
	public void zoomOut() {
		ivt.zoomOut();
	}

	public void zoomIn() {
		ivt.zoomIn();
	}
	
	/**
	 * Any listener passed in is dropped, so the view itself takes no outside click listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}
}
