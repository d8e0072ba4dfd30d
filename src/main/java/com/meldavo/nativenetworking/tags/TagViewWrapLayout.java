/*
 * Measures and places tag chips in wrapping rows. onMeasure and onLayout walk the children in the
 * same order with the same wrap rule: a chip that is not first in its row starts a new row when it
 * would pass the right edge. Because of this, the laid-out positions match the measured size when
 * the view gets the width it asked for. GONE children take no space, and widths and heights
 * include each child's margins.
 */
package com.meldavo.nativenetworking.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (tag chips) out in rows from left to right, starting a new row when the next
 * chip does not fit, and honours the children's margins.
 */
public class TagViewWrapLayout extends ViewGroup {

    public TagViewWrapLayout(Context context) {
        super(context);
    }

    public TagViewWrapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width the limit is Integer.MAX_VALUE, so every chip stays on one
        // row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each chip is measured against the full parent spec with no width used, so it can be
            // as wide as the content width less its margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            // The x > 0 guard puts a chip wider than the row alone on its own row instead of
            // leaving an empty row before it. Example: with a limit of 100 and chip widths 60, 50
            // and 120, there are three rows and width ends at 120.
            if (x > 0 && x + childWidth > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += childWidth;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, childHeight);
        }
        height += rowHeight;
        // resolveSize keeps an exact size; under an upper limit it takes the smaller of the wanted
        // size and the limit.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int maxX = right - left - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            // Same wrap rule as onMeasure, shifted by the left padding.
            if (x > getPaddingLeft() && x + childWidth > maxX) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x + params.leftMargin, y + params.topMargin,
                    x + params.leftMargin + child.getMeasuredWidth(), y + params.topMargin + child.getMeasuredHeight());
            x += childWidth;
            // Row height includes the margins, so the next row starts below the tallest chip's
            // bottom margin.
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }
}
