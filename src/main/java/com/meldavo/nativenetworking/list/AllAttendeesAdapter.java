/*
 * Binds attendee rows from a database cursor into list item views. newView inflates a row and
 * caches its child views in an AttendeeViewHolder stored as the view's tag. bindView fills that
 * holder from the current row: name, company, position, matching score, tags, avatar with an
 * initials placeholder, check-in colour, meeting status icon, badge print button and section
 * header. swapCursor scans the whole new cursor once and records the first position of each
 * section key for the current sort order. setSectionNameIfNeeded uses those positions so a header
 * appears only on the first row of its section.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.CheckInEvent;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.printing.BadgePreviewDialog;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AllAttendeesAdapter  extends MegCursorAdapter {

    private FragmentActivity fragmentActivity;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Section key mapped to the cursor position of the first row with that key; rebuilt in
     * swapCursor and cleared in setSortOrder.
     */
    private Map<String, Integer> sections = new HashMap<>();
    private AllAttendeeContentCursorLoader.SortType sortOrder;
    /**
     * Parsed from localized JSON; keys are raw COMPANY_SIZE column values, values are the section
     * labels, and insertion order follows the JSON.
     */
    private LinkedHashMap<String, String> companySizesMap;

    public AllAttendeesAdapter(FragmentActivity fragmentActivity, Cursor c, AllAttendeeContentCursorLoader.SortType sortOrder) {
        // Empty from/to arrays because every field is bound by hand in bindView.
        super(fragmentActivity, R.layout.nn_list_item_attendees_child, null, new String[] { }, new int[] { }, 0);
        inflater = LayoutInflater.from(fragmentActivity);
        this.fragmentActivity = fragmentActivity;
        this.sortOrder = sortOrder;
        Gson gson = new Gson();
        String ns = LocalizationManager.getString("company_size_matchings");
        companySizesMap = gson.fromJson(ns, new TypeToken<LinkedHashMap<String, String>>(){}.getType());
    }

    /**
     * Holds a row's child views so recycled rows skip repeated findViewById calls.
     */
    private class AttendeeViewHolder
    {
        NetworkImageView niv;
        View loadingBackground;
        View loadingIndicator;
        TextView txtLoading;
        TextView txtFirstLine;
        TextView txtSecondLine;
        TextView txtThirdLine;
        MegTextView txtSectionText;
        View layoutLoading;
        View layoutLoadingFailed;
        View layoutCell;
        ProgressBar matchingProgress;
        TextView progressText;
        ImageView attachmentIndicator;
        ImageView favoriteIndicator;
        TagViewWrapLayout tagViewWrapLayout;
        ImageView checkInView;
        View printButtonContainer;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.nn_list_item_attendees_child, parent, false);
        AttendeeViewHolder holder = new AttendeeViewHolder();
        holder.niv = (NetworkImageView) v.findViewById(R.id.image);
        holder.loadingBackground = v.findViewById(R.id.loadingBackground);
        holder.loadingIndicator = v.findViewById(R.id.loadingIndicator);
        holder.txtLoading = (TextView) v.findViewById(R.id.txtLoading);
        holder.txtFirstLine = (TextView) v.findViewById(R.id.txtFirstLine);
        holder.txtSecondLine = (TextView) v.findViewById(R.id.txtSecondLine);
        holder.txtThirdLine = (TextView) v.findViewById(R.id.txtThirdLine);
        holder.txtSectionText = (MegTextView) v.findViewById(R.id.txtSectionText);
        holder.layoutLoading = v.findViewById(R.id.layoutLoading);
        holder.layoutLoadingFailed = v.findViewById(R.id.layoutLoadingFailed);
        holder.layoutCell = v.findViewById(R.id.layoutCell);
        holder.matchingProgress = (ProgressBar) v.findViewById(R.id.matching_progress_bar_small);
        holder.progressText = (TextView) v.findViewById(R.id.match_score_text);
        holder.attachmentIndicator = (ImageView) v.findViewById(R.id.attachment_indicator);
        holder.favoriteIndicator = (ImageView) v.findViewById(R.id.my_favorit_indicator);
        holder.tagViewWrapLayout = (TagViewWrapLayout) v.findViewById(R.id.tagsView);
        holder.checkInView = (ImageView) v.findViewById(R.id.check_in_view);
        holder.printButtonContainer = v.findViewById(R.id.list_item_print_container);

        // bindView reads this tag back, so every row must be created here.
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        AttendeeViewHolder vh = (AttendeeViewHolder) v.getTag();
        if(cursor != null) {
            // Even positions get light gray and odd ones white; for example, row 0 is gray and row
            // 1 is white.
            setAlternatingGrayBackground(v, cursor.getPosition());
            v.setVisibility(View.VISIBLE);
            setupAttendeeListItem(context, vh, cursor, getImageLoader(), FavoritesNavigationUtils.getFavoritesOnClickListener());
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // super returns the previous cursor, and this override closes it below rather than leaving
        // that to the caller.
        Cursor oldCursor = super.swapCursor(cursor);
        sections.clear();

        // Only the first position per key is kept; last names Adams, Allen and Baker at rows 0, 1
        // and 2 give {A:0, B:2}. For MATCHING and JOB_TITLE every key is null, so one null entry
        // maps to 0.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                String section = getFirstLetterForSection(cursor, sortOrder);
                if (!sections.containsKey(section)) {
                    sections.put(section, cursor.getPosition());
                }
            } while (cursor.moveToNext());
            // Rewinds after the scan, which left the cursor past its last row.
            cursor.moveToFirst();
        }

        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        return oldCursor;
    }

    public void setImageLoader(ImageLoader imageLoader)
    {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader()
    {
        return imageLoader;
    }

    private void setupAttendeeListItem(Context context, AttendeeViewHolder vh, Cursor cursor, ImageLoader imageLoader, View.OnClickListener onClickListener)
    {

        String attendeeUUID = cursor.getString(cursor.getColumnIndex("UUID"));

        FavoritesNavigationUtils.configureMyPlanForItem(vh.favoriteIndicator, attendeeUUID, onClickListener);

        vh.layoutLoading.setVisibility(View.GONE);
        vh.layoutCell.setVisibility(View.VISIBLE);

        // The name is built as title, first name, last name with blank parts skipped. trimToSize
        // only shrinks capacity, so a trailing space remains when LAST_NAME is empty, and the line
        // is hidden only when all three parts are empty.
        StringBuilder nameBuilder = new StringBuilder();

        String title = cursor.getString(cursor.getColumnIndex("TITLE"));
        if(!TextUtils.isEmpty(title))
        {
            nameBuilder.append(title).append(" ");
        }

        String first = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        if(!TextUtils.isEmpty(first))
        {
            nameBuilder.append(first).append(" ");
        }

        String last = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
        if(!TextUtils.isEmpty(last))
        {
            nameBuilder.append(last);
        }

        nameBuilder.trimToSize();
        if(!TextUtils.isEmpty(nameBuilder.toString()))
        {

            vh.txtFirstLine.setText(nameBuilder.toString());
            vh.txtFirstLine.setVisibility(View.VISIBLE);
        }
        else
        {
            vh.txtFirstLine.setText(null);
            vh.txtFirstLine.setVisibility(View.GONE);
        }

        String company = cursor.getString(cursor.getColumnIndex("COMPANY"));
        if(!TextUtils.isEmpty(company))
        {
            vh.txtSecondLine.setText(company);
            vh.txtSecondLine.setVisibility(View.VISIBLE);
            vh.txtSecondLine.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
        else
        {
            vh.txtSecondLine.setText(null);
            vh.txtSecondLine.setVisibility(View.GONE);
        }

        String position = cursor.getString(cursor.getColumnIndex("POSITION"));
        if(!TextUtils.isEmpty(position))
        {
            vh.txtThirdLine.setText(position);
            vh.txtThirdLine.setVisibility(View.VISIBLE);
        }
        else
        {
            vh.txtThirdLine.setText(null);
            vh.txtThirdLine.setVisibility(View.GONE);
        }

        final Integer matchingScore = cursor.getInt(cursor.getColumnIndex("MATCHING_SCORE"));
        MatchingScoreUtils.setSmallProgressStyle(vh.matchingProgress, vh.progressText);
        // Only the text view is passed for the score value; the progress bar gets just the small
        // style set above.
        MatchingScoreUtils.setSmallProgress(null, vh.progressText, matchingScore, 11, false);


        // The logged-in attendee's own row shows no matching score.
        if(NativeNetworkingManager.getInstance(context).isLoggedAttendee(attendeeUUID)) {
            vh.matchingProgress.setVisibility(View.GONE);
            vh.progressText.setVisibility(View.GONE);
        }

        String tags = cursor.getString(cursor.getColumnIndex("TAGS"));
        ArrayList<String> tagList = TagsManager.getAttendeeTagsList(tags);
        // Parsed tags are rendered into the wrap layout in this row.
        TagsManager.addTagsToView(context, vh.tagViewWrapLayout, tagList, 11);

        vh.niv.setVisibility(View.VISIBLE);
        setupItemImage(imageLoader, vh.niv, cursor, onClickListener);

        // First meeting with this attendee, or null; it decides whether the meeting status
        // indicator is shown.
        Meeting meeting =  MeetingQueries.getInstance(context).getFirstMeetingWithAttendee(attendeeUUID);

        CheckInEvent checkInEvent = Attendee.getCheckedIn(cursor.getString(cursor.getColumnIndex("ATTENDEE_EVENTS")));
        // The same check-in colour is also used to tint the print button in configurePrintButton.
        vh.checkInView.setColorFilter(ContextCompat.getColor(context, getCheckInColor(checkInEvent)), PorterDuff.Mode.SRC_IN);

        configureAttachments(vh.attachmentIndicator, meeting);
        configurePrintButton(vh.printButtonContainer, attendeeUUID, checkInEvent);
        // The print container gets the same alternating background as the row, so it matches the
        // row's colour.
        setAlternatingGrayBackground(vh.printButtonContainer, cursor.getPosition());

        setSectionNameIfNeeded(vh.txtSectionText, cursor, sortOrder);
    }

    private void setAlternatingGrayBackground(View view, int position) {
        int bgColor = position % 2 == 1 ? R.color.white : R.color.light_gray;
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), bgColor));
    }

    @ColorRes
    private int getCheckInColor(CheckInEvent event) {
        // Gray when there is no event or the status is the text "null"; green-style accept colour
        // when status is "checked_in"; any other status turns to the decline colour only for an
        // admin, otherwise it stays gray.
        @ColorRes int checkInColor = R.color.colorPrimaryGray;
        if (event == null || event.status.equalsIgnoreCase("null")) {
            return checkInColor;
        } else {
            if ("checked_in".equalsIgnoreCase(event.status)) {
                checkInColor = R.color.accept_color;
            } else {
                if (NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeAdmin()) {
                    checkInColor = R.color.decline_color;
                }
            }
        }
        return checkInColor;
    }

    /**
     * The header shows only when this row's position equals the first position recorded in
     * sections for its key.
     */
    private void setSectionNameIfNeeded(MegTextView sectionText, Cursor cursor, AllAttendeeContentCursorLoader.SortType sortType) {
        if (shouldShowSection(sortType)) {
            String sectionName = getFirstLetterForSection(cursor, sortType);
            if (sectionText != null) {
                // Unboxes the stored Integer to compare it with the current position.
                if (sections.containsKey(sectionName) && sections.get(sectionName) == cursor.getPosition()) {
                    sectionText.setText(sectionName);
                    sectionText.setVisibility(View.VISIBLE);
                } else {
                    sectionText.setVisibility(View.GONE);
                }
            }
        } else {
            sectionText.setVisibility(View.GONE);
        }
    }


    /**
     * The caller passes the indicator view itself, and findViewById returns the view itself when
     * its id matches.
     */
    private void configureAttachments(View parentView, Meeting meeting) {
        ImageView attachmentIndicator = (ImageView) parentView.findViewById(R.id.attachment_indicator);
        if (attachmentIndicator != null) {
            if (meeting != null) {
                attachmentIndicator.setImageDrawable(MeetingsManager.getMeetingStatusImage(attachmentIndicator.getContext(), meeting.getStatus(), meeting.isInitiatedByRemoteAttendee()));
                // The listener keeps this row's meeting and opens its detail screen by UUID.
                attachmentIndicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentUtils.openMeetingDetailViewScreen(fragmentActivity, meeting.getUuid());
                    }
                });
                attachmentIndicator.setVisibility(View.VISIBLE);
            } else {
                attachmentIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button is shown only when the attendee record exists and the logged-in user has
     * registration rights; it opens a badge preview and is tinted by check-in state.
     */
    private void configurePrintButton(View parentView, String uuid, CheckInEvent checkInEvent) {
        final Attendee attendee = AttendeeQueries.getInstance(fragmentActivity).getAttendee(uuid);
        ImageView printButton = (ImageView) parentView.findViewById(R.id.list_item_print_button);
        if (attendee != null && NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendeeRegistration()) {
            printButton.setVisibility(View.VISIBLE);
            // The listener keeps the attendee loaded for this row, so the preview shows the record
            // as of binding.
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BadgePreviewDialog dialog = new  BadgePreviewDialog(attendee);
                    dialog.show(fragmentActivity.getSupportFragmentManager(), "badgePreview");
                }
            });
            printButton.setColorFilter(ContextCompat.getColor(parentView.getContext(), getCheckInColor(checkInEvent)), PorterDuff.Mode.SRC_IN);
        } else {
            printButton.setVisibility(View.GONE);
        }
    }


    /**
     * Initials are the upper-cased first letters of the first and last names; for example, "ann"
     * and "lee" give "AL", and both blank give an empty placeholder text.
     */
    private static void setupItemImage(ImageLoader imageLoader, NetworkImageView niv, Cursor cursor, View.OnClickListener onClickListener)
    {
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));

        StringBuilder initials = new StringBuilder();

        if(!TextUtils.isEmpty(firstName) && firstName.length() > 0)
        {
            initials.append(String.valueOf(firstName.charAt(0)));
        }

        if(!TextUtils.isEmpty(lastName) && lastName.length() > 0)
        {
            initials.append(String.valueOf(lastName.charAt(0)));
        }

        initials.trimToSize();
        String text = initials.toString().toUpperCase();

        String imageUrl = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));
        Utils.setupItemImageUrlWithPlaceHolder(imageLoader, niv, text.trim(), imageUrl, 28);
        // Clicking the avatar uses the same favorites listener that configureMyPlanForItem
        // received.
        niv.setOnClickListener(onClickListener);
    }

    private static void setupItemLogoImage(ImageLoader imageLoader, NetworkImageView niv, Cursor cursor)
    {
        String firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
        String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));

        StringBuilder initials = new StringBuilder();

        if(!TextUtils.isEmpty(firstName) && firstName.length() > 0)
        {
            initials.append(String.valueOf(firstName.charAt(0)));
        }

        if(!TextUtils.isEmpty(lastName) && lastName.length() > 0)
        {
            initials.append(String.valueOf(lastName.charAt(0)));
        }

        initials.trimToSize();
        String text = initials.toString().toUpperCase();

        String imageUrl = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));
        Utils.setupItemImageUrlWithPlaceHolder(imageLoader, niv, text.trim(), imageUrl, 28);
    }

    /**
     * Clearing sections hides all headers until the next swapCursor rebuilds them under the new
     * order.
     */
    public void setSortOrder(AllAttendeeContentCursorLoader.SortType sortOrder) {
        this.sortOrder = sortOrder;
        sections.clear();
    }

    /**
     * Headers appear only for ALPHABETICAL, COMPANY and COMPANY_SIZE; other sorts return false.
     */
    private boolean shouldShowSection(AllAttendeeContentCursorLoader.SortType sortType) {
        boolean show = false;
        switch (sortType) {
            case ALPHABETICAL:
            case COMPANY:
            case COMPANY_SIZE:
                show = true;
                break;
        }
        return show;
    }


    /**
     * The key is the upper-cased first letter of the last name or company, for example "acme"
     * gives "A", and a blank value gives "". COMPANY_SIZE uses its mapped label or "n/a" when
     * unmapped, and MATCHING and JOB_TITLE give null.
     */
    private String getFirstLetterForSection(Cursor cursor, AllAttendeeContentCursorLoader.SortType sortType) {
        String sectionName = null;
        switch (sortType) {
            case ALPHABETICAL:
                String lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
                if (!TextUtils.isEmpty(lastName)) {
                    sectionName = String.valueOf(lastName.charAt(0)).toUpperCase();
                } else {
                    sectionName = "";
                }
                break;
            case MATCHING:
                break;
            case COMPANY:
                String company = cursor.getString(cursor.getColumnIndex("COMPANY"));
                if (!TextUtils.isEmpty(company)) {
                    sectionName = String.valueOf(company.charAt(0)).toUpperCase();
                } else {
                    sectionName = "";
                }
                break;
            case JOB_TITLE:
                break;
            case COMPANY_SIZE:
                sectionName = companySizesMap.get(cursor.getString(cursor.getColumnIndex("COMPANY_SIZE")));
                if (sectionName == null || TextUtils.isEmpty(sectionName)) {
                    sectionName = "n/a";
                }
                break;
            default:
                sectionName = "";
                break;
        }

        return sectionName;
    }
}
