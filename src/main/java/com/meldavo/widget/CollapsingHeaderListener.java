/*
 * Turns each scroll event into one progress value, from 0 with the header fully open to 1 once the
 * list has scrolled past the gap between the header height and the action bar height. The title's
 * horizontal shift, vertical position and scale are all derived from that value. All dimensions
 * are read from resources once, in the constructor.
 */
package com.meldavo.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.meldavo.R;

/*
 * Scroll listener for a list with a collapsing header: moves and scales the
 * floating title as the header shrinks from its full height to the action bar height.
 */
public class CollapsingHeaderListener implements AbsListView.OnScrollListener {

    private float headerHeight;
    private float minHeaderHeight;
    private float floatTitleLeftMargin;
    private float floatTitleSize;
    private float floatTitleSizeLarge;
    private View floatTitle;
    private Context context;

    public CollapsingHeaderListener(Context context, View view) {
        this.context = context;
        this.floatTitle = view;
        initMeasure();
    }

    private void initMeasure() {
        headerHeight = context.getResources().getDimension(R.dimen.header_height);
        minHeaderHeight = context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        floatTitleLeftMargin = context.getResources().getDimension(R.dimen.float_title_left_margin);
        floatTitleSize = context.getResources().getDimension(R.dimen.float_title_size);
        floatTitleSizeLarge = context.getResources().getDimension(R.dimen.float_title_size_large);
    }

    /**
     * For example, header 200 and minimum 56 give a range of 144. A scroll of 72 gives 1 - 0.5 =
     * 0.5, and any scroll of 144 or more gives 1.
     */
    @Override
    public void onScroll(AbsListView view, int itemsFirstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Get list scroll length
        float listScrollY = getScrollY(view);
        // The float_title 's moving range
        float movePosHeight = headerHeight - minHeaderHeight;
        // Animation progress, capped at 1 once the header is fully collapsed
        float completeProgress = 1 - Math.max((movePosHeight - listScrollY) / movePosHeight, 0);

        /////////////////////////////////////////////////////
        // Set "float_title" pivotX
        /////////////////////////////////////////////////////
        floatTitle.setPivotX(floatTitle.getLeft() + floatTitle.getPaddingLeft());

        /////////////////////////////////////////////////////
        // Set "float_title" move animate
        /////////////////////////////////////////////////////
        float sizeChange = floatTitleSize / floatTitleSizeLarge;

        // Remaining fraction, which weights the expanded position at the bottom of the header.
        float newProgress = 1 - completeProgress;

        // Slides the title right by up to the left margin as the header collapses.
        floatTitle.setTranslationX(completeProgress * floatTitleLeftMargin);
        // At progress 0 the title's top sits at headerHeight minus its own height. At progress 1
        // the first term centres it in the action bar height, corrected for the shrink about its
        // centre. For example, title 80, bar 56 and size ratio 0.5 give (-24 + 40) / 2 = 8.
        floatTitle.setTranslationY(completeProgress * (-(floatTitle.getHeight() - minHeaderHeight) + floatTitle.getHeight() * (1 - sizeChange)) / 2
                + newProgress * (headerHeight - floatTitle.getHeight()));

        // scale
        float floatTitleScale = 1 - completeProgress * (1 - sizeChange);
        // Scale runs from 1 down to the small-to-large size ratio. For example, 20 and 40 give 0.5
        // when fully collapsed.
        floatTitle.setScaleX(floatTitleScale);
        floatTitle.setScaleY(floatTitleScale);
    }

    /**
     * Only the scroll offset drives the animation, so state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Compatible method for getScrollY.
    private float getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        // An empty list counts as not scrolled.
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();

        float headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = this.headerHeight;
        }

        // Estimates the offset as the hidden part of the first visible child plus its position
        // times that child's height. The header height is added once the first visible position is
        // past 0. For example, position 0 with top -30 gives 30.
        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }
}
