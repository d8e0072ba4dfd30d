/*
 * Shows a list of choices in a RecyclerView. Each row takes its label from one list and its value
 * from the other at the same index. The row whose value equals the selected value is drawn in the
 * accent color with a tinted check drawable. A click on a row hands that row's value to the
 * registered listener. Callers set the selection with setSelectedStringValue, and rows pick it up
 * the next time they are bound.
 */
package com.meldavo.detailview.sections;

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

public class StringKeyValueAdapter extends RecyclerView.Adapter<StringKeyValueAdapter.ViewHolder> {
    private OnItemClickListener listener;
    private String selectedChoice;
    /**
     * Labels and values are read at the same index, so the values list must hold at least as many
     * entries as the labels; getItemCount counts only the labels.
     */
    private List<String> choicesText;
    private List<String> choicesValues;
    /**
     * Re-created and tinted on every onCreateViewHolder and shared by every selected row; since a
     * holder is always created before it is bound, it is set before setSelected uses it.
     */
    private Drawable selectedDrawableIndicator;

    public StringKeyValueAdapter(List<String> choicesNames, List<String> choicesValues) {
        this.choicesText = choicesNames;
        this.choicesValues = choicesValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.location_list_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        selectedDrawableIndicator = ContextCompat.getDrawable(context, R.drawable.we_check);
        selectedDrawableIndicator.setColorFilter(ContextCompat.getColor(context, R.color.accept_color), PorterDuff.Mode.SRC_IN);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind applies either the selected or the unselected style, so a recycled row never
        // keeps the check mark from an earlier position.
        setListViewItemForLocation(holder.textview, choicesText.get(position), choicesValues.get(position));
    }

    @Override
    public int getItemCount() {
        // A null label list gives an empty list instead of a crash.
        return choicesText == null ? 0 : choicesText.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textview;

        public ViewHolder(final View itemView) {
            super(itemView);
            textview = itemView.findViewById(R.id.item);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The adapter position is NO_POSITION while an item is being removed or
                        // the data has changed but is not yet laid out; such clicks are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, choicesValues.get(position));
                        }
                    }
                }
            });
        }
    }

    private void setListViewItemForLocation(View view, String textValue, String stringValue) {
        TextView textview = (TextView) view;
        textview.setText(textValue);
        if (isSelectedLocation(stringValue)) {
            setSelected(textview);
        } else {
            setNotSelected(textview);
        }
    }

    private boolean isSelectedLocation(String string) {
        // A null row value never matches, even when no choice is selected.
        return string != null && string.equals(selectedChoice);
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
     * Only stores the value; rows already on screen keep their look until the adapter is notified
     * and they are bound again.
     */
    public void setSelectedStringValue(String locationValue) {
        this.selectedChoice = locationValue;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, String stringValue);
    }
}
