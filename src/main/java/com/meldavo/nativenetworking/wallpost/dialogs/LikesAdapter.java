/*
 * Shows attendees in a RecyclerView as one row each, with each row's text set to the attendee's
 * full name.
 */
package com.meldavo.nativenetworking.wallpost.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.LocationIdPair;

import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.ViewHolder> {

    /**
     * May be null, in which case getItemCount reports zero rows and no binding runs.
     */
    private List<Attendee> attendeeList;

    private OnItemClickListener listener;


    public LikesAdapter(List<Attendee> attendeeList) {
        this.attendeeList = attendeeList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.likes_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Binds by position into the list given at construction. Later changes to that list show
        // only after the adapter is notified of them.
        setListViewItemForAttendee(viewHolder.attendeeName, attendeeList.get(i));
    }

    @Override
    public int getItemCount() {
        if (attendeeList == null) {
            return 0;
        } else {
            return attendeeList.size();
        }
    }

    /**
     * Caches the row's name view, so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView attendeeName;

        public ViewHolder(View view) {
            super(view);
            attendeeName = view.findViewById(R.id.item);
        }
    }

    private void setListViewItemForAttendee(View view, final Attendee attendeeHolder) {
        ((TextView) view).setText(attendeeHolder.getFullName());
    }

    public interface OnItemClickListener {
        void onItemClick(View view, LocationIdPair item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
