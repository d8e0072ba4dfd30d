/*
 * Renders one portrait section from the first row of the cursor. It shows an image that Picasso
 * loads from a URL column, plus HTML text that is either the short summary or the full bio. When
 * both texts exist, a read-more button toggles portraitExpanded through onClick, which makes this
 * adapter and the enclosing DetailViewAdapter redraw. When collapsing, onClick also moves the list
 * back to the group position set by setGroupPosition. The helper methods work on the view field,
 * so they depend on getView having set it first.
 */
package com.meldavo.detailview.sections;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.DetailViewAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewFloatingGroupExpandableListView;
import com.meldavo.utils.Utils;
import com.meldavo.widget.ReadMoreButton;
import com.squareup.picasso.Picasso;

public class PortraitAdapter extends MegCursorAdapter implements View.OnClickListener {

    private Context context;
    private int groupPosition;
    /**
     * Starts collapsed, so the summary shows first. The flag survives redraws because it belongs
     * to the adapter, not to the view.
     */
    private boolean portraitExpanded = false;
    private DetailViewAdapter detailViewAdapter;
    View view;
    public PortraitAdapter(Context context, DetailViewAdapter detailViewAdapter) {
        super(context, 0, null, new String[]{}, new int[]{}, 0);
        this.context = context;
        this.detailViewAdapter = detailViewAdapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.detail_view_section_portrait, null);
        } else {
            view = convertView;
        }
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Only the first row is read, and the column names come from EntityColumns.BOOTH.
            String bio = cursor.getString(cursor.getColumnIndex(((EntityColumns.BOOTH) null).PORTRAIT_TEXT));
            String summary = cursor.getString(cursor.getColumnIndex(((EntityColumns.BOOTH) null).PORTRAIT_SUMMARY));

            configureImage();

            String contentToDisplay = "";
            // When both texts are present, the button appears and the flag picks the bio or the
            // summary. When only the bio is present, it is shown with no button.
            if (!TextUtils.isEmpty(bio) && !TextUtils.isEmpty(summary)) {
                configureReadMoreButton();
                contentToDisplay = portraitExpanded ? bio : summary;
            } else if (TextUtils.isEmpty(summary) && !TextUtils.isEmpty(bio)) {
                contentToDisplay = bio;
            }

            configureContent(contentToDisplay);
        }
        return view;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    @Override
    public void onClick(View v) {
        this.portraitExpanded = !portraitExpanded;
        notifyDataSetChanged();
        detailViewAdapter.notifyDataSetChanged();

        // The context must be an Activity whose layout holds R.id.detail_view_list, or this cast
        // fails.
        DetailViewFloatingGroupExpandableListView detailViewFloatingGroupExpandableListView = ((Activity) context).findViewById(R.id.detail_view_list);
        // The group is reselected only on collapse, which brings the shortened section back into
        // view.
        if (!portraitExpanded) {
            detailViewFloatingGroupExpandableListView.setSelectedGroup(groupPosition);
        }
    }

    private void configureContent(String contentToDisplay) {
        TextView contentTextView = ((TextView) view.findViewById(R.id.portrait_text));
        contentTextView.setVisibility(View.VISIBLE);
        contentTextView.setLinksClickable(true);
        Utils.bindHtmlToTextView(context, contentToDisplay, contentTextView);
    }

    private void configureImage() {
        // Relies on getView having moved the cursor to the first row.
        String portraitImageFullUrl = getCursor().getString(getCursor().getColumnIndex(((EntityColumns.BOOTH) null).PORTRAIT_IMAGE_FULL_URL));
        if (!TextUtils.isEmpty(portraitImageFullUrl)) {
            ImageView portraitImageView = ((ImageView) view.findViewById(R.id.portrait_image));
            Picasso.get().load(portraitImageFullUrl).into(portraitImageView);
            portraitImageView.requestLayout();
        } else {
            // An empty URL hides the image slot instead of leaving it blank.
            view.findViewById(R.id.portrait_image).setVisibility(View.GONE);
        }
    }

    private void configureReadMoreButton() {
        ReadMoreButton readMoreButton = ((ReadMoreButton) view.findViewById(R.id.read_more));
        readMoreButton.setOnClickListener(this);
        readMoreButton.setVisibility(View.VISIBLE);

        if (portraitExpanded) {
            readMoreButton.setContentExpanded();
        } else {
            readMoreButton.setContentCollapsed();
        }
    }
}
