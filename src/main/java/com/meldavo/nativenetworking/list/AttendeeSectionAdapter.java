/*
 * Flattens a cursor of attendee sections into one ListView row sequence in which each non-empty
 * section gives a header row followed by one row per attendee, bound from per-section child
 * cursors that arrive separately. The section cursor supplies LABEL, ITEMS_COUNT and ETAG;
 * changeAllSectionsCursor replaces it and recomputes per-label row counts, while
 * changeSectionCursor installs one label's child cursor and updates that label's count. Position
 * lookups walk the section cursor against the count map and are cached in one shared
 * AttendeeSectionInfo that getView, getItemViewType and the content-availability check all read.
 * Rows without loaded data show a loading or failed placeholder, and binding tracks the labels of
 * attached rows so the observer is asked to fetch sections that lack an ETag or have just come
 * into view.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Owns every cursor handed to it: the section cursor and each per-label child cursor are closed
 * when replaced, and a child cursor is also closed once its label leaves the section cursor.
 */
@Deprecated
public class AttendeeSectionAdapter extends BaseAdapter {

    /**
     * Callback through which the adapter asks its owner to load section content; the owner answers
     * later by calling changeSectionCursor with the loaded cursor.
     */
    public interface OnSectionRefreshRequiredObserver {

        /**
         * Called when the section has no ETag or is not among the visible sections.
         *
         * @param sectionLabel The label of the section that should be refreshed
         * @param etag         The ETag of the section
         * @return true if the section content will be available on the next call of {@link AttendeeSectionAdapter#changeSectionCursor(String, Cursor)} method, false otherwise.
         */
        boolean onSectionRefreshRequired(String sectionLabel, String etag);

        /**
         * This method is similar to {@link OnSectionRefreshRequiredObserver#onSectionRefreshRequired(String, String)} except that the section has an ETag and this will be called only when
         * the section content is not ready and the section is visible.
         *
         * @param sectionLabel The label of the section that should be refreshed
         */
        void onSectionRequired(String sectionLabel);

    }

    /**
     * Row type values must stay within 0 and getViewTypeCount() - 1, which returns 2.
     */
    private final int ITEM_VIEW_TYPE_SECTION = 0;

    private final int ITEM_VIEW_TYPE_CHILD = 1;

    /**
     * A value of -1 means stale; getCount recomputes it from sectionItemCountMap on the next call.
     */
    private int totalItemCount = -1;

    /**
     * A value of -1 means stale; getChildCount then rebuilds all counts from the section cursor.
     */
    private int totalChildItemCount = -1;

    /**
     * One row per section, in display order; the walks in getItemUsingMemoryOptimization,
     * updateSectionCount and isSectionContentWillBeAvailable all move its shared position, so each
     * one repositions it before reading.
     */
    private Cursor sectionCursor;

    /**
     * Loaded attendee rows per section label; a label has no entry until changeSectionCursor gives
     * it a non-null cursor.
     */
    private Map<String, Cursor> sectionCursorMap;

    /**
     * Number of child rows shown per label, including rows not loaded yet outside search; a label
     * with 0 gets neither a header nor child rows.
     */
    private Map<String, Integer> sectionItemCountMap;

    /**
     * Row index of each label inside sectionCursor, used to reread its ITEMS_COUNT without a full
     * walk.
     */
    private Map<String, Integer> sectionIndexMap;

    /**
     * Cached in swapAllSectionsCursor so each new section cursor only needs its column names
     * resolved once.
     */
    private int SECTION_COLUMN_INDEX_LABEL, SECTION_COLUMN_INDEX_ITEM_COUNT, SECTION_COLUMN_INDEX_ETAG;

    /**
     * Single reused lookup result; each position lookup overwrites it, so callers that keep it
     * must take getItem's clone.
     */
    private AttendeeSectionInfo sectionInfo;

    private FragmentActivity fragmentActivity;

    private final int sectionLayout;

    private final int childLayout;

    private LayoutInflater inflater;

    private ImageLoader imageLoader;

    private OnSectionRefreshRequiredObserver onSectionRefreshRequiredObserver;

    /**
     * Labels tagged on the rows currently attached to the ListView, rebuilt in
     * updateVisibleSections; a label missing here makes the next bind ask for a refresh.
     */
    private Set<String> visibleSectionsSet;

    private boolean isFavoritesList;

    /**
     * Switches row counts from the larger of ITEMS_COUNT and loaded rows to loaded rows only; the
     * flag is only read at the next recount, since the setter notifies nothing.
     */
    private boolean searchOn;

    public AttendeeSectionAdapter(FragmentActivity fragmentActivity, Cursor sectionCursor, int sectionLayout, int childLayout,
                                  OnSectionRefreshRequiredObserver onSectionRefreshRequiredObserver) {
        this.fragmentActivity = fragmentActivity;
        this.sectionCursorMap = new HashMap<String, Cursor>();
        this.sectionItemCountMap = new HashMap<String, Integer>();
        this.sectionIndexMap = new HashMap<String, Integer>();
        this.sectionInfo = new AttendeeSectionInfo();
        this.sectionLayout = sectionLayout;
        this.childLayout = childLayout;
        this.inflater = LayoutInflater.from(fragmentActivity);
        this.onSectionRefreshRequiredObserver = onSectionRefreshRequiredObserver;
        this.visibleSectionsSet = new HashSet<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The returned object is the shared sectionInfo, so the availability check on the next
        // line reads the section index of this same lookup and must run after it.
        AttendeeSectionInfo currentSectionInfo = getItemUsingMemoryOptimization(position);

        boolean sectionContentWillBeAvailable = isSectionContentWillBeAvailable();
        boolean shouldUpdateVisibleSections = false;

        View view = null;

        // A header that canDisplaySectionView rejects gets a zero divider and leaves view null, so
        // the fallback below inflates an unbound header layout as an empty row.
        if (currentSectionInfo.getViewType() == ITEM_VIEW_TYPE_SECTION && canDisplaySectionView(currentSectionInfo)) {
            ((ListView) parent).setDividerHeight(Utils.dpToPx(1, fragmentActivity));
            shouldUpdateVisibleSections = true;
            view = getSectionView(currentSectionInfo, convertView, parent);
        } else if (currentSectionInfo.getViewType() == ITEM_VIEW_TYPE_SECTION) {
            ((ListView) parent).setDividerHeight(0);
        }

        if (currentSectionInfo.getViewType() == ITEM_VIEW_TYPE_CHILD) {
            view = getChildView(currentSectionInfo, convertView, parent, sectionContentWillBeAvailable);
        }

        // Also reached when a position falls outside every section and the lookup kept an older or
        // cleared type.
        if (view == null) {
            view = inflater.inflate(sectionLayout, parent, false);
        }

        if (view != null) {
            // The label tag is what updateVisibleSections reads back from attached rows.
            view.setTag(R.id.lblListHeader, currentSectionInfo.getSectionLabel());
        }

        // Binding a header, or a row whose label is not yet known as visible, rebuilds the set
        // from attached rows; the current label is added afterwards because this view may not be
        // attached yet.
        if (shouldUpdateVisibleSections || !visibleSectionsSet.contains(currentSectionInfo.getSectionLabel())) {
            updateVisibleSections((ListView) parent);
            visibleSectionsSet.add(currentSectionInfo.getSectionLabel());
        }

        return view;
    }

    /**
     * Swapping first recomputes sectionItemCountMap from the new cursor, and the pruning loop
     * relies on that refreshed map to find labels that disappeared; a null cursor empties the map,
     * so every child cursor is closed.
     */
    public void changeAllSectionsCursor(Cursor newCursor) {

        int oldTotalSize = totalItemCount;
        Cursor oldCursor = swapAllSectionsCursor(newCursor);
        sectionInfo.clear();

        // close the child cursors of labels that are no longer in the section cursor
        Iterator<Map.Entry<String, Cursor>> iterator = sectionCursorMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Cursor> entry = iterator.next();
            if (!sectionItemCountMap.containsKey(entry.getKey())) {
                entry.getValue().close();
                iterator.remove();
            }
        }

        // close the old cursor
        if (oldCursor != null) {
            oldCursor.close();
        }

        // The list is only notified when the total row count changes; rows whose contents changed
        // at an unchanged total are left as bound, and shouldNotifyDataSetChanged can rebind them.
        if (getCount() != oldTotalSize) {
            super.notifyDataSetChanged();
        }
    }

    /**
     * sectionLabel must already be in sectionItemCountMap, since its count is unboxed below and a
     * missing label throws NullPointerException; a null or closed cursor counts as 0 loaded rows.
     */
    public void changeSectionCursor(String sectionLabel, Cursor newCursor) {
        int newSectionItemCount = 0;
        if (newCursor != null && !newCursor.isClosed()) {
            newSectionItemCount = newCursor.getCount();
        }

        int oldSectionItemCount = sectionItemCountMap.get(sectionLabel);

        // Outside search the section keeps at least its advertised ITEMS_COUNT, e.g. ITEMS_COUNT
        // 20 with 5 loaded rows stays at 20 rows, 15 of them placeholders; in search only the 5
        // loaded rows count.
        if (!isSearchOn()) {
            Integer sectionCursorIndex = sectionIndexMap.get(sectionLabel);
            int sectionCursorItemCount = 0;
            if (sectionCursorIndex != null && sectionCursor != null && !sectionCursor.isClosed() && sectionCursorIndex < sectionCursor.getCount() &&
                    sectionCursor.moveToPosition(sectionCursorIndex)) {
                sectionCursorItemCount = sectionCursor.getInt(SECTION_COLUMN_INDEX_ITEM_COUNT);
            }

            newSectionItemCount = Math.max(sectionCursorItemCount, newSectionItemCount);
        }

        // Passing a null cursor removes the label's entry, so its rows fall back to placeholders.
        Cursor oldCursor = swapSectionCursor(sectionLabel, newCursor);
        sectionInfo.clear();

        // close the old cursor
        if (oldCursor != null) {
            oldCursor.close();
        }

        // invalidateSize marks both totals stale so getCount recomputes them from the updated map
        // before the list asks for rows.
        if (newSectionItemCount != oldSectionItemCount) {
            sectionItemCountMap.put(sectionLabel, newSectionItemCount);
            invalidateSize();
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // The total is a header plus its children for each label with a positive count, e.g.
        // counts 3, 0 and 2 give 4 + 0 + 3 = 7 rows.
        if (totalItemCount < 0) {
            countTotalItems();
        }
        return totalItemCount;
    }

    /**
     * Unlike getCount, a stale value here rereads the whole section cursor, which also rebuilds
     * sectionItemCountMap and sectionIndexMap.
     */
    public int getChildCount() {
        if (totalChildItemCount < 0) {
            updateSectionCount();
        }
        return totalChildItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        AttendeeSectionInfo currentSectionInfo = getItemUsingMemoryOptimization(position);
        return currentSectionInfo.getViewType();
    }

    @Override
    public AttendeeSectionInfo getItem(int position) {

        // The shared lookup object changes on the next lookup, so callers get a copy.
        AttendeeSectionInfo currentSectionInfo = getItemUsingMemoryOptimization(position);
        return currentSectionInfo.clone();
    }

    @Override
    public long getItemId(int position) {

        AttendeeSectionInfo currentSectionInfo = getItemUsingMemoryOptimization(position);
        // Rows without a child cursor, including every header of a section that has not loaded,
        // all share id 0; the sum is not unique across positions or cursors, and hasStableIds
        // reports false accordingly.
        return currentSectionInfo.getChildCursor() == null ? 0 : currentSectionInfo.getChildCursor().hashCode() + currentSectionInfo.getTopCount() + currentSectionInfo
                .getDecodedPosition() + currentSectionInfo.getOriginalPosition();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rebinds the attached rows in place by passing each existing row view to getView as
     * convertView; the returned view is discarded, so only rows whose view getView reuses are
     * refreshed.
     */
    public void shouldNotifyDataSetChanged(ListView list) {
        if (list != null) {
            int childCount = list.getChildCount();
            int position = list.getFirstVisiblePosition();
            for (int i = 0; i < childCount; i++) {
                getView(position + i, list.getChildAt(i), list);
            }
        }
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setSearchOn(boolean searchOn) {
        this.searchOn = searchOn;
    }

    public boolean isSearchOn() {
        return searchOn;
    }

    public void setIsFavoritesList(boolean isFavoritesList) {
        this.isFavoritesList = isFavoritesList;
    }

    public boolean isFavoritesList() {
        return isFavoritesList;
    }

    /**
     * The cache is reused only for the same position with a child cursor; any other call walks
     * sections in order, skipping labels with 0 rows, and records the decoded position, where 0 is
     * the header and n is child row n - 1.
     */
    private AttendeeSectionInfo getItemUsingMemoryOptimization(int position) {

        // Example with counts A=3, B=0, C=2: position 5 fails A (end 4, so count becomes 4), skips
        // B, and matches C (end 7) with decoded position 1, a child row, top count 4 and section
        // index 2, since skipped sections still advance the index.
        if (sectionInfo.getOriginalPosition() != position || sectionInfo.getChildCursor() == null) {
            if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToFirst()) {
                int count = 0, sectionIndex = 0;
                do {
                    String label = sectionCursor.getString(SECTION_COLUMN_INDEX_LABEL);
                    // Every label in the section cursor gets an entry in updateSectionCount, so
                    // this unboxing assumes the map was rebuilt for the current cursor.
                    int itemsCount = sectionItemCountMap.get(label);
                    if (itemsCount > 0) {
                        // sum the items of the previous labels + 1 for the section label
                        itemsCount++;
                        itemsCount += count;

                        if (itemsCount > position) {
                            // we found the position
                            sectionInfo.setOriginalPosition(position);
                            sectionInfo.setDecodedPosition(position - count);
                            sectionInfo.setViewType(sectionInfo.getDecodedPosition() == 0 ? ITEM_VIEW_TYPE_SECTION : ITEM_VIEW_TYPE_CHILD);
                            sectionInfo.setSectionLabel(label);
                            sectionInfo.setChildCursor(sectionCursorMap.get(sectionInfo.getSectionLabel()));
                            sectionInfo.setTopCount(count);
                            sectionInfo.setSectionIndex(sectionIndex);
                            break;
                        } else {
                            count = itemsCount;
                        }
                    }
                    sectionIndex++;
                } while (sectionCursor.moveToNext());
            }
        }

        // If no section covers the position, the shared object keeps whatever the previous lookup
        // or clear left in it.
        return sectionInfo;

    }

    /**
     * The holder is stored under the sectionLayout key, so a recycled child row, which has no such
     * tag, is never mistaken for a header and a fresh header is inflated instead.
     */
    private View getSectionView(AttendeeSectionInfo attendeeSectionInfo, View convertView, ViewGroup parent) {
        String headerTitle = attendeeSectionInfo.getSectionLabel();

        SectionViewHolder holder;

        if (convertView == null || convertView.getTag(sectionLayout) == null) {
            holder = new SectionViewHolder();

            convertView = inflater
                    .inflate(sectionLayout, parent, false);

            holder.lblListHeader = (TextView) convertView
                    .findViewById(R.id.lblListHeader);

            convertView.setTag(sectionLayout, holder);

        } else {
            holder = (SectionViewHolder) convertView.getTag(sectionLayout);
        }

        convertView.setBackgroundResource(R.color.gray);

        holder.lblListHeader.setText(headerTitle);
        holder.lblListHeader.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());

        return convertView;
    }

    /**
     * Child row n of a section reads cursor row n - 1; when that row is not loaded, a
     * non-favorites list shows either a loading state or a failed state, chosen by the observer's
     * answer.
     */
    private View getChildView(final AttendeeSectionInfo attendeeSectionInfo, View convertView, ViewGroup parent, boolean sectionContentWillBeAvailable) {
        ChildViewHolder holder;

        // The holder is stored under the childLayout key, keeping child holders apart from header
        // holders on recycled views.
        if (convertView == null || convertView.getTag(childLayout) == null) {
            holder = new ChildViewHolder();

            convertView = inflater
                    .inflate(childLayout, parent, false);

            holder.niv = (NetworkImageView) convertView
                    .findViewById(R.id.image);

            holder.loadingBackground = convertView.findViewById(R.id.loadingBackground);
            holder.loadingIndicator = convertView.findViewById(R.id.loadingIndicator);
            holder.txtLoading = (TextView) convertView.findViewById(R.id.txtLoading);
            holder.layoutLoading = convertView.findViewById(R.id.layoutLoading);
            holder.layoutLoadingFailed = convertView.findViewById(R.id.layoutLoadingFailed);
            holder.layoutCell = convertView.findViewById(R.id.layoutCell);

            convertView.setTag(childLayout, holder);

        } else {
            holder = (ChildViewHolder) convertView.getTag(childLayout);
        }

        Cursor cursor = attendeeSectionInfo.getChildCursor();

        // loading, failed to load cases
        holder.txtLoading.setText(LocalizationManager.getString("attendee_cell_loading"));
        // moveToPosition fails when the cursor has not arrived or holds fewer rows than
        // ITEMS_COUNT, as in the 20-versus-5 case in changeSectionCursor.
        if (cursor != null && cursor.moveToPosition(attendeeSectionInfo.getDecodedPosition() - 1)) {
            // Visibility is restored because a recycled view may have been hidden by the favorites
            // branch.
            convertView.setVisibility(View.VISIBLE);
            setupAttendeeListItem(fragmentActivity, convertView, cursor, holder.niv, getImageLoader(), FavoritesNavigationUtils.getFavoritesOnClickListener());
        } else if (!isFavoritesList()) {
            // True means the observer will deliver the section content, so the spinner with
            // localized text is shown; false shows the failed layout over a fixed grey background.
            if (sectionContentWillBeAvailable) {
                int listHeaderColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

                holder.loadingBackground.setBackgroundColor(listHeaderColor);

                holder.loadingIndicator.setVisibility(View.VISIBLE);
                holder.txtLoading.setVisibility(View.VISIBLE);

                holder.layoutLoading.setVisibility(View.VISIBLE);
                holder.layoutLoadingFailed.setVisibility(View.GONE);
                holder.layoutCell.setVisibility(View.GONE);
                holder.niv.setVisibility(View.GONE);
            } else {
                holder.loadingBackground.setBackgroundColor(0xff777777);

                holder.loadingIndicator.setVisibility(View.VISIBLE);
                holder.txtLoading.setVisibility(View.GONE);

                holder.layoutLoading.setVisibility(View.VISIBLE);
                holder.layoutLoadingFailed.setVisibility(View.VISIBLE);
                holder.layoutCell.setVisibility(View.GONE);
                holder.niv.setVisibility(View.GONE);

            }
        } else {
            // empty rows are hidden in the favorites list
            convertView.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Clearing sectionInfo forces the next lookup to walk again, since positions shift when any
     * section count changes.
     */
    private void invalidateSize() {
        sectionInfo.clear();
        totalItemCount = -1;
        totalChildItemCount = -1;
    }

    /**
     * Summation order does not matter, so HashMap iteration order is harmless here.
     */
    private void countTotalItems() {

        int count = 0;
        // sum the items of all labels + 1 for every label
        for (Map.Entry<String, Integer> item : sectionItemCountMap.entrySet()) {
            if (item.getValue() > 0) {
                count += item.getValue() + 1;
            }
        }
        totalItemCount = count;
    }

    /**
     * Labels with 0 rows add nothing, so this equals the number of child rows across all sections.
     */
    private void updateChildList() {
        int count = 0;
        for (Integer itemCount : sectionItemCountMap.values()) {
            count += itemCount;
        }
        totalChildItemCount = count;
    }

    /**
     * Runs against the section index of the latest lookup; without an observer, or when the cursor
     * cannot reach that index, the result is false, which child rows show as the failed state.
     */
    private boolean isSectionContentWillBeAvailable() {
        if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToPosition(sectionInfo.getSectionIndex())) {
            String label = sectionCursor.getString(SECTION_COLUMN_INDEX_LABEL);
            if (onSectionRefreshRequiredObserver != null) {
                String etag = sectionCursor.getString(SECTION_COLUMN_INDEX_ETAG);
                // A section is refreshed when it has no ETag or was not among the attached rows,
                // which is the case the first time one of its rows is bound.
                boolean shouldRefreshSection = TextUtils.isEmpty(etag) || !visibleSectionsSet.contains(label);

                // Here the observer's answer decides the result; otherwise the section counts as
                // available, and onSectionRequired is only sent when its child cursor is missing
                // or closed.
                if (shouldRefreshSection) {
                    return onSectionRefreshRequiredObserver.onSectionRefreshRequired(label, etag);
                } else if (sectionInfo.getChildCursor() == null || sectionInfo.getChildCursor().isClosed()) {
                    // the section is visible but its content is not loaded
                    onSectionRefreshRequiredObserver.onSectionRequired(label);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the label tags set in getView; attached rows with no tag add a null entry.
     */
    private void updateVisibleSections(ListView list) {
        visibleSectionsSet.clear();
        int childCount = list.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = list.getChildAt(i);
            String label = (String) child.getTag(R.id.lblListHeader);
            visibleSectionsSet.add(label);
        }
    }

    /**
     * Column indexes are resolved by name each time the cursor changes, and the counts are rebuilt
     * at once, before the caller uses them to prune child cursors.
     */
    private Cursor swapAllSectionsCursor(Cursor newCursor) {
        Cursor oldCursor = this.sectionCursor;
        this.sectionCursor = newCursor;
        if (newCursor != null) {
            // cache the column indexes
            SECTION_COLUMN_INDEX_LABEL = newCursor.getColumnIndex("LABEL");
            SECTION_COLUMN_INDEX_ITEM_COUNT = sectionCursor.getColumnIndex("ITEMS_COUNT");
            SECTION_COLUMN_INDEX_ETAG = sectionCursor.getColumnIndex("ETAG");
        }

        updateSectionCount();

        return oldCursor;
    }

    /**
     * The old cursor is returned rather than closed, leaving closing to the caller after the swap.
     */
    private Cursor swapSectionCursor(String sectionLabel, Cursor cursor) {
        Cursor oldCursor = sectionCursorMap.remove(sectionLabel);
        if (cursor != null) {
            sectionCursorMap.put(sectionLabel, cursor);
        }
        return oldCursor;
    }

    /**
     * Rebuilds all per-label counts and indexes from the section cursor and child cursors, then
     * sets both totals, so getCount and getChildCount become valid together.
     */
    private void updateSectionCount() {
        sectionItemCountMap.clear();
        sectionIndexMap.clear();

        int count = 0;
        if (sectionCursor != null && !sectionCursor.isClosed() && sectionCursor.moveToFirst()) {
            int index = 0;

            do {
                int itemsCount = sectionCursor.getInt(SECTION_COLUMN_INDEX_ITEM_COUNT);
                String label = sectionCursor.getString(SECTION_COLUMN_INDEX_LABEL);
                // This local shadows the field only inside the loop body; the while condition
                // below is outside its scope and advances the field.
                Cursor sectionCursor = sectionCursorMap.get(label);
                int size = 0;
                if (sectionCursor != null && !sectionCursor.isClosed()) {
                    size = sectionCursor.getCount();
                }
                // Outside search a label keeps at least its advertised ITEMS_COUNT, so rows not
                // loaded yet still get positions.
                if (!isSearchOn()) {
                    size = Math.max(itemsCount, size);
                }
                sectionItemCountMap.put(label, size);
                sectionIndexMap.put(label, index);
                // sum the items of the previous labels + 1 for the section label
                if (size > 0) {
                    size++;
                    count += size;
                }
                index++;
            } while (sectionCursor.moveToNext());
        }

        totalItemCount = count;
        updateChildList();
    }

    /**
     * Binds one attendee row: it swaps the loading layout for the cell, fills the name, company
     * and position lines, the matching score, tags, image and meeting indicator, and hides empty
     * text lines.
     */
    private void setupAttendeeListItem(Context context, View view, Cursor cursor, NetworkImageView niv, ImageLoader loader, View.OnClickListener listener) {

        String attendeeUUID = cursor.getString(cursor.getColumnIndex("UUID"));
        FavoritesNavigationUtils.configureMyPlanForItem(view, attendeeUUID, listener);

        view.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        view.findViewById(R.id.layoutCell).setVisibility(View.VISIBLE);

        // Builds TITLE FIRST_NAME LAST_NAME, skipping empty parts; trimToSize only shrinks
        // capacity, so an empty LAST_NAME leaves a trailing space, e.g. "Dr Ann ".
        StringBuilder sb = new StringBuilder();

        String temp = cursor.getString(cursor.getColumnIndex("TITLE"));
        if (!TextUtils.isEmpty(temp)) {
            sb.append(temp).append(" ");
        }
        temp = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        if (!TextUtils.isEmpty(temp)) {
            sb.append(temp).append(" ");
        }
        temp = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        if (!TextUtils.isEmpty(temp)) {
            sb.append(temp);
        }
        sb.trimToSize();

        if (!TextUtils.isEmpty(sb.toString())) {
            ((TextView) view.findViewById(R.id.txtFirstLine)).setText(sb.toString());
            view.findViewById(R.id.txtFirstLine).setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.txtFirstLine)).setText(null);
            view.findViewById(R.id.txtFirstLine).setVisibility(View.GONE);
        }

        temp = cursor.getString(cursor.getColumnIndex("COMPANY"));
        if (!TextUtils.isEmpty(temp)) {
            ((TextView) view.findViewById(R.id.txtSecondLine)).setText(temp);
            view.findViewById(R.id.txtSecondLine).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtSecondLine)).setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        } else {
            ((TextView) view.findViewById(R.id.txtSecondLine)).setText(null);
            view.findViewById(R.id.txtSecondLine).setVisibility(View.GONE);
        }
        temp = cursor.getString(cursor.getColumnIndex("POSITION"));
        if (!TextUtils.isEmpty(temp)) {
            ((TextView) view.findViewById(R.id.txtThirdLine)).setText(temp);
            view.findViewById(R.id.txtThirdLine).setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.txtThirdLine)).setText(null);
            view.findViewById(R.id.txtThirdLine).setVisibility(View.GONE);
        }

        /*
         * Set smaller progress bar and assign the score value.
         */
        Integer matching_score = cursor.getInt(cursor.getColumnIndex("MATCHING_SCORE"));

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
        TextView matchScoreTextView = (TextView) view.findViewById(R.id.match_score_text);

        MatchingScoreUtils.setSmallProgressStyle(progressBar, matchScoreTextView);
        // The score is shown through matchScoreTextView only; the small bar is styled above but
        // receives null here.
        MatchingScoreUtils.setSmallProgress(null, matchScoreTextView, matching_score, 11, false);

        /*
         * Disable progressBar & matchScoreTextView if the attendee corresponds to the logged one
         */
        if (NativeNetworkingManager.getInstance(context).isLoggedAttendee(attendeeUUID)) {
            progressBar.setVisibility(View.GONE);
            matchScoreTextView.setVisibility(View.GONE);
        }

        TagsManager.addTagsToView(context, view, TagsManager.getAttendeeTagsList(cursor.getString(cursor.getColumnIndex("TAGS"))), 11);

        niv.setVisibility(View.VISIBLE);

        setupItemImage(loader, niv, cursor, listener);

        // A STATUS above 0 shows the meeting status icon, and INITIATED_BY_REMOTE_ATTENDEE equal
        // to 1 selects the remote-initiated variant.
        int status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        String meetingUUid = cursor.getString(cursor.getColumnIndex("UUID_MEETING"));
        configureAttachments(view, status, meetingUUid, cursor.getInt(cursor.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")) == 1);

    }

    /**
     * Tolerates layouts without the indicator view; a tap only opens the meeting screen when a
     * meeting UUID is present.
     */
    private void configureAttachments(View view, int status, final String meetingUUid, boolean initiatedByRemoteAttendee) {
        ImageView attachmentsIV = (ImageView) view.findViewById(R.id.attachment_indicator);

        if (attachmentsIV != null) {
            if (status > 0) {
                attachmentsIV.setImageDrawable(MeetingsManager.getMeetingStatusImage(attachmentsIV.getContext(), status, initiatedByRemoteAttendee));
                attachmentsIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (meetingUUid != null) {
                            FragmentUtils.openMeetingDetailViewScreen(fragmentActivity, meetingUUid);
                        }
                    }
                });
                attachmentsIV.setVisibility(View.VISIBLE);
            } else {
                attachmentsIV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The placeholder is the uppercased initials of the first and last names, e.g. "ann" and "lee"
     * give "AL", and an empty result when both are empty; the click listener is attached to the
     * image as well.
     */
    private static void setupItemImage(ImageLoader loader, NetworkImageView imageView, Cursor cursor, View.OnClickListener listener) {
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));

        StringBuilder defaultImageStringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && firstName.length() > 0) {
            defaultImageStringBuilder.append(String.valueOf(firstName.charAt(0)));
        }
        if (!TextUtils.isEmpty(lastName) && lastName.length() > 0) {
            defaultImageStringBuilder.append(String.valueOf(lastName.charAt(0)));
        }
        defaultImageStringBuilder.trimToSize();

        String defaultImageString = defaultImageStringBuilder.toString().toUpperCase();

        String attendeeImageUrl = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));

        int textSize = 28;

        Utils.setupItemImageUrlWithPlaceHolder(loader, imageView, defaultImageString.trim(), attendeeImageUrl, textSize);
        imageView.setOnClickListener(listener);

    }

    /**
     * Same initials placeholder and image URL as setupItemImage, but sets no click listener.
     */
    private static void setupItemLogoImage(ImageLoader loader, NetworkImageView imageView, Cursor cursor) {
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));

        StringBuilder defaultImageStringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName) && firstName.length() > 0) {
            defaultImageStringBuilder.append(String.valueOf(firstName.charAt(0)));
        }
        if (!TextUtils.isEmpty(lastName) && lastName.length() > 0) {
            defaultImageStringBuilder.append(String.valueOf(lastName.charAt(0)));
        }
        defaultImageStringBuilder.trimToSize();

        String defaultImageString = defaultImageStringBuilder.toString().toUpperCase();

        String attendeeImageUrl = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));

        int textSize = 28;

        Utils.setupItemImageUrlWithPlaceHolder(loader, imageView, defaultImageString.trim(), attendeeImageUrl, textSize);

    }

    /**
     * Headers are hidden only in a favorites list whose section info reports no children; other
     * lists always show them.
     */
    private boolean canDisplaySectionView(AttendeeSectionInfo currentSectionInfo) {
        int itemCount = currentSectionInfo.getChildCount();
        return !isFavoritesList() || itemCount != 0;
    }

    /**
     * Cached per header view under the sectionLayout tag key.
     */
    private class SectionViewHolder {
        TextView lblListHeader;
    }

    /**
     * Cached per child view under the childLayout tag key, holding the loading, failed and cell
     * layouts toggled in getChildView.
     */
    private class ChildViewHolder {
        NetworkImageView niv;
        TextView txtLoading;
        View loadingBackground;
        View layoutLoading;
        View layoutLoadingFailed;
        View layoutCell;
        View loadingIndicator;
    }
}
