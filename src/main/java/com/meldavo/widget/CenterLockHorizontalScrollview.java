/*
 * Lays out an adapter's item views in a row inside the single ViewGroup child this horizontal
 * scroller must already hold, and smoothly scrolls so a chosen item sits at the middle of the
 * screen. setAdapter rebuilds that row. setCenter then reads the children's laid-out positions, so
 * it only gives a correct offset after layout has run.
 */
package com.meldavo.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.meldavo.homescreen.OldHomeScreenAdapter;

public class CenterLockHorizontalScrollview extends HorizontalScrollView {

    /**
     * Must be an Activity, since setCenter casts it to read the display width.
     */
    Context context;
    int prevIndex = 0;

    public CenterLockHorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setSmoothScrollingEnabled(true);
    }

    public void setAdapter(OldHomeScreenAdapter adapter) {
        this.fillViewWithAdapter(adapter);
    }

    private void fillViewWithAdapter(OldHomeScreenAdapter _adapter) {
        // Returns without doing anything when there is no child container yet or no adapter.
        // Otherwise every existing item view is removed first, so calling it again replaces the
        // row rather than appending to it.
        if (getChildCount() == 0 || _adapter == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) getChildAt(0);
        parent.removeAllViews();

        for (int i = 0; i < _adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh view for each position.
            View item = _adapter.getView(i, null, parent);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(15, 5, 15, 5);
            item.setLayoutParams(layoutParams);
            parent.addView(item);
        }
    }

    public void setCenter(int i) {
        ViewGroup vg = (ViewGroup) getChildAt(0);
        View child = vg.getChildAt(i);
        int currentCellScrollDelta = child.getLeft();
        int screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        // Subtracting half the screen width and adding half the cell width lines the cell's centre
        // up with the screen's centre. For example, left 600, screen 1080 and cell 200 give 600 -
        // 540 + 100 = 160.
        int scrollDelta = currentCellScrollDelta - (screenWidth / 2) + (child.getWidth() / 2);
        smoothScrollTo(scrollDelta, 0);
        prevIndex = i;
    }
}
