/*
 * Item decoration that reserves space above section-starting rows and draws a shared header view
 * there, optionally sticking the first visible header to the top. A SectionCallback supplies, per
 * adapter position, whether a section starts and the header's title, line color and line alpha.
 * One header view is inflated and measured on the first draw, then rebound and drawn for each
 * visible child that needs a header.
 */
package com.meldavo.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;

public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Extra top space, in pixels, given to each row where a section starts.
     */
    private final int headerOffset;
    private final boolean sticky;
    private final SectionCallback sectionCallback;

    /**
     * Inflated lazily on first draw and reused for every header, so it is rebound before each
     * draw.
     */
    private View headerView;
    private TextView header;
    private View line;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky,  SectionCallback sectionCallback) {
        this.headerOffset = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // For a child being removed this can be RecyclerView.NO_POSITION, which is passed on to
        // the callback as is.
        int pos = parent.getChildAdapterPosition(view);

        if(sectionCallback.isSection(pos)){
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        if (headerView == null) {
            headerView = inflateHeaderView(parent);
            header = (TextView) headerView.findViewById(R.id.my_day_item_section_text);
            line = headerView.findViewById(R.id.my_day_item_section_line);
            fixLayoutSize(headerView, parent);
        }

        // Starting empty makes the first visible child with a non-empty title draw a header, which
        // gives the sticky effect at the top.
        CharSequence previousHeader = "";

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);

            CharSequence title = sectionCallback.getSectionHeader(position);
            // Text and line are rebound for every child even when no header is drawn for it.
            header.setText(title);
            line.setBackgroundColor(sectionCallback.getSectionHeaderLineColor(position));
            line.setAlpha(sectionCallback.getSectionHeaderLineAlpha(position));
            
            // A header is drawn when the title differs from the previous visible child's or the
            // row starts a section, so one section's header is drawn once while several of its
            // rows show.
            if (!previousHeader.equals(title) || sectionCallback.isSection(position)) {
                drawHeader(c, child, headerView);
                previousHeader = title;
            }
        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        // With a child top of 40 and header height 100, sticky mode draws at max(0, -60) = 0,
        // keeping it pinned; the other mode draws at -60, partly off screen.
        if (sticky) {
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            c.translate(0, child.getTop() - headerView.getHeight());
        }
        headerView.draw(c);
        c.restore();
    }

    private View inflateHeaderView(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_section_header, parent, false);
    }

    /**
     * Measures the header view to make sure its size is greater than 0 and will be drawn
     */
    private void fixLayoutSize(View view, ViewGroup parent) {
        // Specs for parent (RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // Measured with the parent's size at first draw only; later resizes do not remeasure the
        // header.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Specs for children (headers)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        // Width is exact minus the parent's horizontal padding; height is whatever the header
        // layout asks for.
        view.measure(childWidthSpec, childHeightSpec);

        // Laying out at the origin gives the view real bounds so draw produces output after the
        // canvas translation.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Supplies per-position section data; every method may be called for each visible child on
     * every draw.
     */
    public interface SectionCallback {
        boolean isSection(int position);
        CharSequence getSectionHeader(int position);
        int getSectionHeaderLineColor(int position);
        float getSectionHeaderLineAlpha(int position);
    }
}
