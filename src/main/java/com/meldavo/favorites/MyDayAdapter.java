package com.meldavo.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of My Day: a planned session or an accepted meeting each, with its time, title,
 * subtitle and location. The bar beside the time is green while the item runs, the event colour
 * before, and faded once it has passed.
 */
public class MyDayAdapter extends RecyclerView.Adapter<MyDayAdapter.ViewHolder> {

	private List<MyDayListItem> items;

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView time;
		final TextView title;
		final TextView subtitle;
		final TextView location;
		final View indicator;

		ViewHolder(View view) {
			super(view);
			time = (TextView) view.findViewById(R.id.my_day_item_time);
			title = (TextView) view.findViewById(R.id.my_day_item_title);
			subtitle = (TextView) view.findViewById(R.id.my_day_item_subtitle);
			location = (TextView) view.findViewById(R.id.my_day_item_location);
			indicator = view.findViewById(R.id.my_day_item_indicator);
		}
	}

	public MyDayAdapter(List<MyDayListItem> items) {
		this.items = items != null ? items : new ArrayList<MyDayListItem>();
	}

	public MyDayListItem getItemAtPosition(int position) {
		return items.get(position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.my_day_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		MyDayListItem item = items.get(position);
		holder.time.setText(item.getTimeIntervalString());
		holder.title.setText(item.getTitle());
		setOptionalText(holder.subtitle, item.getSubtitle());
		setOptionalText(holder.location, item.getLocation());
		holder.indicator.setBackgroundColor(item.isOngoing()
				? ContextCompat.getColor(holder.itemView.getContext(), R.color.accept_color)
				: CurrentEventConfigurationProvider.getEventPrimaryColor());
		holder.itemView.setAlpha(item.isPassed() ? 0.5f : 1f);
	}

	private static void setOptionalText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/** Lets go of the items when the list's screen goes. */
	public void onDestroy() {
		items = new ArrayList<>();
	}
}
