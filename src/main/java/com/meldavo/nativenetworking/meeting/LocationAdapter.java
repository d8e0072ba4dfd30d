/*
 * Shows a list of LocationIdPair items as text rows in a RecyclerView and marks the row whose id
 * matches the selected pair with the accent color and a check icon. The selection and the click
 * listener are set from outside, and a tap reports the tapped pair through OnItemClickListener.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

    private List<LocationIdPair> locationIdPairList;
    /**
     * A tinted check icon shared by all rows; it is created in onCreateViewHolder, so it exists
     * before any row is bound.
     */
    private Drawable selectedDrawableIndicator;

    /**
     * Matched against rows by id, not by object identity.
     */
    private LocationIdPair selectedLocationIdPair;

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, LocationIdPair location);
    }

    public LocationAdapter(List<LocationIdPair> locationIdPairList) {
        this.locationIdPairList = locationIdPairList;
    }

    @Override
    public LocationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.location_list_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(view);

        // Recreated and retinted for each new holder; the field keeps the latest one, and every
        // row uses it on bind.
        selectedDrawableIndicator = ContextCompat.getDrawable(context, R.drawable.we_check);
        selectedDrawableIndicator.setColorFilter(ContextCompat.getColor(context, R.color.accept_color), PorterDuff.Mode.SRC_IN);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull LocationAdapter.ViewHolder holder, int position) {
        // holder.location is the TextView found by R.id.item in the inflated row.
        setListViewItemForLocation(holder.location, locationIdPairList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return locationIdPairList == null ? 0 : locationIdPairList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView location;

        public ViewHolder(View itemView) {
            super(itemView);

            location = itemView.findViewById(R.id.item);

            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at tap time, so one set after the holders exist still
                    // receives taps.
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // Ignores taps on a row that currently has no adapter position, such as
                        // one being removed.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, locationIdPairList.get(position));
                        }
                    }
                }
            });
        }
    }

    private void setListViewItemForLocation(View itemView, LocationIdPair locationIdPair) {
        TextView tv = (TextView) itemView;
        String locationName = locationIdPair.getLocationName();
        tv.setText(locationName);

        // Both branches set the color and the end drawable, so a recycled row does not keep the
        // previous row's check.
        if (isSelectedLocation(locationIdPair)) {
            setSelected(tv);
        } else {
            setNotSelected(tv);
        }
    }

    private boolean isSelectedLocation(LocationIdPair locationIdPair) {
        // Ids are compared with equals, so two distinct pair objects with the same id both count
        // as selected.
        return locationIdPair != null && selectedLocationIdPair != null &&
            locationIdPair.getId().equals(selectedLocationIdPair.getId());
    }

    private void setSelected(TextView tv) {
        tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.accept_color));
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, selectedDrawableIndicator, null);
    }

    private void setNotSelected(TextView tv) {
        tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.colorPrimaryGray));
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }

    public void setSelectedLocationIdPair(LocationIdPair selectedLocationIdPair) {
        // Only stores the pair; rows already on screen change once they are rebound, for example
        // after the caller notifies the adapter.
        this.selectedLocationIdPair = selectedLocationIdPair;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
