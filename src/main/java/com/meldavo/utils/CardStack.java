package com.meldavo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A stack of cards, one per adapter item, of which the top one is shown in full with the next
 * ones peeking out below it. The top card leaves the stack by discardTop or by being swiped off
 * sideways: direction 1 to the right (accepted), 0 to the left (declined). The next item then
 * comes to the top.
 */
public class CardStack extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private static final int VISIBLE_CARDS = 3;
    private static final int CARD_OFFSET_DP = 8;
    private static final long DISCARD_DURATION_MS = 250;

    private Adapter adapter;
    private int topIndex = 0;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            loadCards();
        }

        @Override
        public void onInvalidated() {
            loadCards();
        }
    };

    /** Cards on their way out: no longer part of the stack. */
    private final java.util.Set<View> leaving = new java.util.HashSet<>();

    private float downX;
    private boolean dragging;
    private final int touchSlop;

    public CardStack(Context context) {
        this(context, null);
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        topIndex = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        loadCards();
    }

    /** Index in the adapter of the card on top; equals the count once every card is gone. */
    public int getTopIndex() {
        return topIndex;
    }

    /** Moves the top card off to the right (1) or left (0) and brings up the next one. */
    public void discardTop(int direction) {
        final View top = getTopCard();
        if (top == null) {
            return;
        }
        topIndex++;
        leaving.add(top);
        float distance = (direction == DIRECTION_RIGHT ? 1 : -1) * Math.max(getWidth(), 1) * 1.5f;
        top.animate().translationX(distance).alpha(0f).setDuration(DISCARD_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                leaving.remove(top);
                removeView(top);
                addBottomCardAndLayOut();
            }
        }).start();
    }

    private View getTopCard() {
        // Cards are added bottom first, so the top card is the last child still in the stack.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (!leaving.contains(getChildAt(i))) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void loadCards() {
        leaving.clear();
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int last = Math.min(adapter.getCount(), topIndex + VISIBLE_CARDS) - 1;
        for (int i = last; i >= topIndex; i--) {
            addView(adapter.getView(i, null, this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        layOutDepths();
    }

    /** After a discard the cards left stay; only the one now coming into view is built. */
    private void addBottomCardAndLayOut() {
        int stacked = getChildCount() - leaving.size();
        int next = topIndex + stacked;
        if (adapter != null && stacked < VISIBLE_CARDS && next < adapter.getCount()) {
            addView(adapter.getView(next, null, this), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        layOutDepths();
    }

    private void layOutDepths() {
        int offset = (int) (CARD_OFFSET_DP * getResources().getDisplayMetrics().density);
        int depth = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View card = getChildAt(i);
            if (!leaving.contains(card)) {
                card.setTranslationY(depth * offset);
                card.setScaleX(1f - depth * 0.04f);
                depth++;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A sideways move past the slop becomes a swipe of the top card; taps and
                // vertical scrolls stay with the card's own views.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View top = getTopCard();
        if (top == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                top.setTranslationX(dx);
                top.setRotation(dx / Math.max(getWidth(), 1) * 15f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                top.setRotation(0f);
                // Swiped past a third of the width: the card leaves that way; else it returns.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3f) {
                    discardTop(dx > 0 ? DIRECTION_RIGHT : DIRECTION_LEFT);
                } else {
                    top.animate().translationX(0f).setDuration(DISCARD_DURATION_MS).start();
                }
                return true;
            default:
                return true;
        }
    }
}
