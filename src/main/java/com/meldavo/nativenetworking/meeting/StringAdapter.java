/*
 * Shows a list of choices in a RecyclerView, one TextView per row, and marks the row whose value
 * equals the selected value with the accent colour and a check icon. Two parallel lists hold the
 * shown text and the value behind each row. Binding compares by value, and clicks report the
 * value, not the text, to the listener. setSelectedStringValue only stores the selection, so the
 * caller must refresh the adapter before rows already on screen change.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;

import java.util.List;

public class StringAdapter extends RecyclerView.Adapter<StringAdapter.ViewHolder> {
    /**
     * Its size sets the item count, so choicesValues needs at least as many entries, or binding
     * and clicks fail with an index error.
     */
    private List<String> choicesText;
    private List<String> choicesValues;
    private String selectedChoice;
    private Drawable selectedDrawableIndicator;
    private OnItemClickListener listener;
    public StringAdapter(List<String> choicesText,List<String> choicesValues) {
        this.choicesText = choicesText;
        this.choicesValues = choicesValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.location_list_item, parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        // A drawable is made for each new holder but kept in one field, so all rows use the latest
        // one. It is tinted before any row binds, because binding always follows holder creation.
        selectedDrawableIndicator = ContextCompat.getDrawable(context, R.drawable.we_check);
        selectedDrawableIndicator.setColorFilter(ContextCompat.getColor(context, R.color.accept_color), PorterDuff.Mode.SRC_IN);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View listViewItem = holder.textview;
        // The selection is matched by value, the row shows the display text. Both lists are
        // indexed by the same position.
        setListViewItemForLocation(listViewItem, choicesValues.get(position));
        ((TextView) listViewItem).setText(choicesText.get(position));
    }

    @Override
    public int getItemCount() {
        return choicesText == null ? 0 : choicesText.size();
    }

    /**
     * Sets the value as the text and applies the selected look. onBindViewHolder then overwrites
     * the text with the display string, so that call must come after this one.
     */
    private void setListViewItemForLocation(View view, String location) {
        TextView textView = (TextView) view;
        textView.setText(location);
        if (isSelectedLocation(location)) {
            setSelected(textView);
        } else {
            setNotSelected(textView);
        }
    }

    private boolean isSelectedLocation(String stringToCheck) {
        // A null value never matches, even when no choice is selected.
        return stringToCheck != null && stringToCheck.equals(selectedChoice);
    }

    private void setSelected(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.accept_color));
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, selectedDrawableIndicator, null);
    }

    private void setNotSelected(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.colorPrimaryGray));
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * An inner class, so the click handler reads the adapter's current listener and values at
     * click time. A listener set after rows exist still receives clicks.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textview;

        public ViewHolder(final View itemView) {
            super(itemView);
            textview = itemView.findViewById(R.id.item);// get the reference of TextView
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // getAdapterPosition gives NO_POSITION while the holder is not bound to an
                        // item, for example during removal, and indexing with it would throw.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, choicesValues.get(position));
                        }
                    }
                }
            });
        }
    }

    /**
     * Does not notify the adapter, so call notifyDataSetChanged or a similar method afterwards to
     * redraw rows that are already bound.
     */
    public void setSelectedStringValue(String selectedStringValue) {
        this.selectedChoice = selectedStringValue;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, String value);
    }

    // Setter method for listener
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
