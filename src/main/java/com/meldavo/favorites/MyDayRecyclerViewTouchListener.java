package com.meldavo.favorites;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into onClick and onLongClick with the
 * row's view and adapter position. The RecyclerView touched is the one the events come from, so
 * the listener also works when it was built before the view existed.
 */
public class MyDayRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

	public interface ClickListener {
		void onClick(View view, int position);

		void onLongClick(View view, int position);
	}

	private final ClickListener clickListener;
	private final GestureDetector gestureDetector;
	private RecyclerView recyclerView;

	public MyDayRecyclerViewTouchListener(Context context, RecyclerView recyclerView, final ClickListener clickListener) {
		this.clickListener = clickListener;
		this.recyclerView = recyclerView;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				View child = MyDayRecyclerViewTouchListener.this.recyclerView != null
						? MyDayRecyclerViewTouchListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY()) : null;
				if (child != null && clickListener != null) {
					clickListener.onLongClick(child, MyDayRecyclerViewTouchListener.this.recyclerView.getChildAdapterPosition(child));
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		recyclerView = rv;
		View child = rv.findChildViewUnder(e.getX(), e.getY());
		if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
			int position = rv.getChildAdapterPosition(child);
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onClick(child, position);
			}
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
