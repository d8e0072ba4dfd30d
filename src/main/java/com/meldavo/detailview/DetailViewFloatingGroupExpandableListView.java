/*
 * Shows a detail screen's sections in an expandable list. After each normal draw, it paints the
 * header of the section that owns the topmost visible row across the list's top band. The same
 * scroll callback drives both features: it compares the first visible row with the previous one to
 * call the title-bar listener, then invalidates so dispatchDraw repaints the pinned header. The
 * adapter must be set through the typed setAdapter, because the pinned header views are built from
 * it.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.interfaces.OnAdsTitleBarListener;

/**
 * The detail screen's list of sections. While scrolling through a section its header stays pinned
 * at the top (the floating group), and the scroll direction is reported to the activity's title-bar
 * ads.
 */
public class DetailViewFloatingGroupExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * Only the typed setAdapter sets this field. An adapter set through ExpandableListView's own
     * setAdapter leaves it null, and no header is pinned.
     */
    private DetailViewWrapperExpandableListAdapter adapter;
    private OnAdsTitleBarListener onAdsTitleBarListener;
    private Context context;
    private boolean floatingGroupEnabled = true;
    /**
     * The first visible row seen by the previous onScroll call. It starts at 0.
     */
    private int lastFirstVisibleItem;

    public DetailViewFloatingGroupExpandableListView(Context context) {
        super(context);
        // The list registers itself as its own scroll listener. Any later setOnScrollListener call
        // replaces it, which stops both the title-bar callbacks and the header repaints.
        super.setOnScrollListener(this);
    }

    public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public DetailViewFloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setAdapter(DetailViewWrapperExpandableListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public void setFloatingGroupEnabled(boolean floatingGroupEnabled) {
        this.floatingGroupEnabled = floatingGroupEnabled;
        invalidate();
    }

    public void setOnAdsTitleBarListener(OnAdsTitleBarListener onAdsTitleBarListener) {
        this.onAdsTitleBarListener = onAdsTitleBarListener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a change of the first visible row is reported. For example, moving from row 3 to
        // row 5 calls onDownScrolling, and moving from 5 to 4 calls onUpScrolling.
        if (onAdsTitleBarListener != null && firstVisibleItem != lastFirstVisibleItem) {
            if (firstVisibleItem > lastFirstVisibleItem) {
                onAdsTitleBarListener.onDownScrolling();
            } else {
                onAdsTitleBarListener.onUpScrolling();
            }
        }
        lastFirstVisibleItem = firstVisibleItem;
        if (floatingGroupEnabled) {
            // Forces dispatchDraw to run again so the pinned header follows the newly topmost
            // section.
            invalidate();
        }
    }

    /** Draws the header of the section the first visible row belongs to over the top rows. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!floatingGroupEnabled || adapter == null || getChildCount() == 0) {
            return;
        }
        // Converts the flat adapter position into a packed group/child position. A header is
        // pinned only while a child row is at the top; when a group header is already at the top,
        // nothing extra is drawn.
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_CHILD) {
            return;
        }
        int group = getPackedPositionGroup(packed);
        // No convertView is passed, so the adapter builds a view on each draw. It is then measured
        // at the list's width with an unspecified height.
        View header = adapter.getGroupView(group, true, null, this);
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Headers one pixel tall or less are not drawn.
        if (header.getMeasuredHeight() <= 1) {
            return;
        }
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        canvas.save();
        // Painting is clipped to the header's band. That band is filled with the list's solid
        // color, or opaque white when that color is 0, so rows scrolled beneath do not show
        // through the header.
        canvas.clipRect(0, 0, getWidth(), header.getMeasuredHeight());
        canvas.drawColor(getSolidColor() != 0 ? getSolidColor() : 0xFFFFFFFF);
        header.draw(canvas);
        canvas.restore();
    }
}
