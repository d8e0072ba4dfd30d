/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager detaches the shared listener
 * from any earlier pager, clears the row and builds one tab per adapter page; the options read
 * while building (even distribution, minimum width, custom titles) must therefore be set before it
 * is called. While the pager moves, PageListener passes the page position and scroll fraction to
 * TabStrip, which stores them, marks the selected tab and redraws the indicator, and scrollToTab
 * moves the scroll view so the tab stays on screen.
 */
package com.meldavo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.notifications.MessageTabs;

/**
 * Tab strip over a ViewPager: one tab per page, titled by setCustomTitle or else by the adapter's
 * page title, with a line under the selected tab that follows the pager while it scrolls. A tap
 * on a tab shows its page. Tabs of the message centre carry a dot while they hold unread items.
 * setViewPager may be called again to rebuild the tabs (titles, unread dots).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 12;
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int UNREAD_DOT_DP = 8;

    private final TabStrip tabStrip;
    /**
     * Keyed by page position and never cleared by setViewPager, so custom titles survive each
     * rebuild of the tabs.
     */
    private final SparseArray<String> customTitles = new SparseArray<>();
    private ViewPager viewPager;
    /**
     * Both options are read only while tabs are built, so a change takes effect at the next
     * setViewPager.
     */
    private boolean distributeEvenly;
    private int tabMinimumWidthDp;
    /**
     * A single listener instance, so the same object can be removed from the previous pager when
     * another one is set.
     */
    private final ViewPager.OnPageChangeListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width when the tabs are narrower, which is what the
        // weighted layout of distributeEvenly divides up.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Minimum width of each tab, in dp. */
    public void setTabMinimumWidth(int widthDp) {
        this.tabMinimumWidthDp = widthDp;
    }

    /** Title of the tab at position, used instead of the adapter's page title. */
    public void setCustomTitle(int position, String title) {
        customTitles.put(position, title);
        // Before the tabs exist only the map is updated; populateTabStrip applies the title when
        // it builds the tab. Every child is a TextView from createTabView, so the cast holds.
        if (position < tabStrip.getChildCount()) {
            ((TextView) tabStrip.getChildAt(position)).setText(title);
        }
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Colours are picked by tab position modulo the array length, so fewer colours than tabs
        // repeat in turn.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Without this the old pager would keep moving the indicator of this strip.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        // Cleared even when the new pager is null, so a null argument leaves an empty strip.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            // The listener stays attached, but with no adapter there are no tabs to build.
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            String title = customTitles.get(i);
            tab.setText(title != null ? title : adapter.getPageTitle(i));
            // Only this adapter type reports unread pages; for it, an unread page gets the dot
            // drawn right of its title.
            if (adapter instanceof MessageTabs.MessageListPagerAdapter && ((MessageTabs.MessageListPagerAdapter) adapter).isUnread(i)) {
                tab.setCompoundDrawablesWithIntrinsicBounds(null, null, createUnreadDot(), null);
                tab.setCompoundDrawablePadding(dp(4));
            }
            // With width 0 and weight 1, every tab gets an equal share of the strip; otherwise
            // each tab is as wide as its text and padding.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        // Marks and underlines the tab of the pager's current page at once, before any scroll
        // event arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        tab.setTextColor(ContextCompat.getColor(context, R.color.input_field_text));
        tab.setPadding(dp(TAB_PADDING_DP), dp(TAB_PADDING_DP), dp(TAB_PADDING_DP), dp(TAB_PADDING_DP));
        if (tabMinimumWidthDp > 0) {
            tab.setMinWidth(dp(tabMinimumWidthDp));
        }
        return tab;
    }

    private GradientDrawable createUnreadDot() {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(getContext(), R.color.unread_dot));
        dot.setSize(dp(UNREAD_DOT_DP), dp(UNREAD_DOT_DP));
        return dot;
    }

    private int dp(int value) {
        // Converts dp to pixels for the screen density, e.g. 12 dp at density 2 gives 24 px; the
        // cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // E.g. a tab at left 300 px, 200 px wide, half scrolled (offset 0.5) gives 400; with
            // 48 dp at density 2 (96 px) the view scrolls to 304, and never below 0.
            int target = tab.getLeft() + (int) (offset * tab.getWidth());
            // Keeps the selected tab a little in from the left edge.
            scrollTo(Math.max(0, target - dp(48)), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A selection without scrolling, such as a tap, resets the offset so the indicator
            // sits fully under the chosen tab.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** The row of tabs; draws the indicator under the selected one. */
    private class TabStrip extends LinearLayout {
        int[] indicatorColors = {Color.DKGRAY};
        private final Paint indicatorPaint = new Paint();
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, and the indicator would then never be
            // painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // The selected state lets a state-dependent text colour or background of the tabs
                // follow the pager.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && next != null) {
                // Slides both edges towards the next tab by the offset: a tab at 0–100 px, a next
                // tab at 100–250 px and offset 0.4 give an indicator from 40 to 160 px.
                left = (int) (left + selectionOffset * (next.getLeft() - left));
                right = (int) (right + selectionOffset * (next.getRight() - right));
            }
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // A bar INDICATOR_HEIGHT_DP high along the bottom edge of the strip, spanning the
            // computed left and right.
            canvas.drawRect(left, getHeight() - dp(INDICATOR_HEIGHT_DP), right, getHeight(), indicatorPaint);
        }
    }
}
