/*
 * Wraps a fixed layout as a one-row section and, if the layout has a bottom banner image, fills it
 * with the event's banner ad image. asSection links the section to the section above it. The row
 * appears only while that section has rows, or when no section is given. Every position maps to
 * itself, and the section reports itself as the adapter for any position.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.adapters.MEGBaseAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class ViewLayoutAsSection extends MEGBaseAdapter {

    private int layout;
    private MEGAdapter trackingSection;

    @Override
    public int getCount() {
        // Examples: no tracking section gives 1; a tracking section with 3 rows gives 1; one with
        // 0 rows gives 0, hiding this section along with it.
        return trackingSection == null || trackingSection.getCount() > 0 ? 1 : 0;
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0L;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolderItem viewHolderItem;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // layout must be set before the first getView; asSection sets it when it builds the
            // section.
            view = inflater.inflate(layout, null);
            viewHolderItem = new ViewHolderItem();
            viewHolderItem.bannerImage = view.findViewById(R.id.bottom_banner_image);
            view.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem) view.getTag();
        }

        // Layouts without a bottom_banner_image view show no banner.
        if (viewHolderItem.bannerImage != null) {
            viewHolderItem.bannerImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
        }

        return view;
    }

    @Override
    public int decodeAdapterIndex(final int position) {
        // Being a single self-contained section, a position is returned unchanged as its own
        // index.
        return position;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(final int position) {
        return this;
    }

    public void setLayout(final int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return this.layout;
    }

    public static MEGAdapter asSection(int layout, MEGAdapter trackingSection) {
        ViewLayoutAsSection section = new ViewLayoutAsSection();
        section.setLayout(layout);
        section.setSectionAbove(trackingSection);
        return section;
    }

    private void setSectionAbove(final MEGAdapter trackingSection) {
        this.trackingSection = trackingSection;
    }

    private static class ViewHolderItem {
        ImageView bannerImage;
    }
}
