/*
 * Binds Event objects to rows of the events list, inflating a row layout when no recycled view is
 * given and filling in its image, title, location, date and download controls. The constructor
 * splits the items once into upcoming and past lists. When tabs are off, the sizes of these lists
 * decide where section headers appear; during search the header positions come from the temporary
 * upcoming and past lists held by EventsManager instead. configureEventsListItem stores the Event
 * as the row's plain tag, and updateViewAppearanceAccordingToEventContentStatus reads it back, so
 * that public method can also refresh the download state of a row that is already bound. The
 * EventsManager primary color tints the headers and the image overlay.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.util.ArrayList;

public class EventListItemAdapter extends ArrayAdapter<Event> {
    /**
     * Keyed tag ids for a row: the bound event goes under EVENT_TAG and its content status under
     * EVENT_CONTENT_STATUS_TAG, so code outside the adapter can read both from the row.
     */
    static public int EVENT_TAG = R.id.events_list_event_tag;
    static public int EVENT_CONTENT_STATUS_TAG = R.id.events_list_event_content_status_tag;

    /**
     * When true, getView skips configureEventsListItemSection, so the header part of a row is left
     * as the layout or the previous binding set it.
     */
    private boolean tabsEnabled;
    private ArrayList<Event> events;
    /**
     * Chooses the header rule: true uses the sizes of the EventsManager temporary lists, false
     * uses the upcoming and past split built here.
     */
    private boolean searchEnabled;
    /**
     * Filled only in the constructor, so later changes to the items list are not reflected in
     * these counts.
     */
    private ArrayList<Event> upcomingEvents;
    private ArrayList<Event> pastEvents;

    public EventListItemAdapter(Context context, int textViewResourceId, ArrayList<Event> items, boolean isTabTabSelected, boolean isSearchViewVisible) {
        super(context, textViewResourceId, items);
        this.events = items;
        this.tabsEnabled = isTabTabSelected;
        this.searchEnabled = isSearchViewVisible;
        this.upcomingEvents = new ArrayList<Event>();
        this.pastEvents = new ArrayList<Event>();
        // Every item lands in exactly one list, since any event that is not upcoming goes to
        // pastEvents. The header placement below only lines up when all upcoming items come before
        // all past items in the list.
        for(Event event :items){
            if(event.isUpcoming()) {
                this.upcomingEvents.add(event);
            }else{
                this.pastEvents.add(event);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // A recycled row is reused as it is, so every configure step must set or clear each field,
        // or the row would keep the previous event's values.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.events_list_item, null);
        }

        // Headers are needed only in the single combined list; with tabs, each tab holds one kind
        // of event.
        if(!tabsEnabled){
            configureEventsListItemSection(v, position);
        }

        // Runs after the header step and overwrites nothing it set, because it touches only the
        // item views and the tags.
        configureEventsListItem(v, position);

        return v;
    }

    private void configureEventsListItem(View v, int position){
        // position indexes the same list the ArrayAdapter was built with.
        Event event = events.get(position);
        v.setTag(event);

        // Set the image
        configureEventsListImage(v, event);

        //set event title
        configureEventsListTitle(v, event);

        //set event location
        configureEventsListLocation(v, event);

        //set event date
        configureEventsListDate(v, event);

        updateViewAppearanceAccordingToEventContentStatus(v);
    }

    private void configureEventsListDate(View v, Event event){
        TextView eventDateTextView = (TextView) v.findViewById(R.id.txtVwDate);
        if(eventDateTextView != null) {
            // Equal dates, compared ignoring case, show once; otherwise start A and end B are
            // shown as "A - B".
            if(event.getStartDate().equalsIgnoreCase(event.getEndDate())){
                eventDateTextView.setText(event.getStartDate());
            }else{
                eventDateTextView.setText(event.getStartDate().concat(" - ").concat(event.getEndDate()));
            }
        }
    }

    private void configureEventsListLocation(View v, Event event){
        TextView eventLocationTextView = (TextView) v.findViewById(R.id.txtVwLocation);
        if(eventLocationTextView != null) {
            // An empty text and the literal string "null" both count as missing. The view is then
            // cleared and set to GONE, so it takes no space and a recycled row shows no old
            // location.
            if(!TextUtils.isEmpty(event.getListItemLocationText()) && !event.getListItemLocationText().equalsIgnoreCase("null")) {
                eventLocationTextView.setVisibility(View.VISIBLE);
                eventLocationTextView.setText(event.getListItemLocationText());
            }else{
                eventLocationTextView.setText("");
                eventLocationTextView.setVisibility(View.GONE);
            }
        }
    }

    private void configureEventsListTitle(View v, Event event){
        TextView eventTitleTextView = (TextView) v.findViewById(R.id.txtVwTitle);
        if(eventTitleTextView != null) {
            eventTitleTextView.setText(event.getListItemTitleText());
        }
    }

    private void configureEventsListImage(View v, Event event){
        ImageView eventImageImageView = (ImageView) v.findViewById(R.id.imgVwLogo);
        if(eventImageImageView != null) {
            // The landscape image is preferred and the list item image is the fallback. When
            // neither exists, the bitmap is cleared so a recycled row does not show the previous
            // event's image, and the visibility is left as it was.
            Bitmap eventImageBitmap = event.getListLandscapeImage();
            if (eventImageBitmap != null) {
                eventImageImageView.setVisibility(View.VISIBLE);
                eventImageImageView.setImageBitmap(eventImageBitmap);
            }else{
                eventImageBitmap = event.getListItemImage();
                if(eventImageBitmap != null){
                    eventImageImageView.setVisibility(View.VISIBLE);
                    eventImageImageView.setImageBitmap(eventImageBitmap);
                }else{
                    eventImageImageView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * With search off, for example 3 upcoming and 2 past events: position 0 shows
     * "upcoming_events", position 3 shows "past_events", and every other row hides its header.
     * With no upcoming events, position 0 is caught by the first branch and shows "past_events".
     */
    private void configureEventsListItemSection(View v, int position){
        View sectionView = v.findViewById(R.id.list_category_item);
        Event event = events.get(position);
        if (sectionView != null) {
            TextView header = (TextView) sectionView.findViewById(R.id.txtEventsListHeader);
            // Both the header text and the top line take the primary color on every bind, before
            // the visibility is decided.
            header.setTextColor(EventsManager.getInstance().getPrimaryColor());

            sectionView.findViewById(R.id.vwTopLine).setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
            // During search, the past header goes at the index equal to the temporary upcoming
            // count, or at 0 when that count is 0. The upcoming header goes only at 0. Either
            // header shows only if the event at that position is of the matching kind.
            if(searchEnabled){
                if(event.isPastEvent()){
                    if(EventsManager.getInstance().getTempPastEvents().size() > 0 ){
                        if(EventsManager.getInstance().getTempUpComingEvents().size() > 0){
                            // For example, with 2 temporary upcoming events, the past header shows
                            // at position 2, where the first past result is expected.
                            if(position==EventsManager.getInstance().getTempUpComingEvents().size()){
                                sectionView.setVisibility(View.VISIBLE);
                                header.setText(LocalizationManager.getString("past_events"));
                            }else{
                                sectionView.setVisibility(View.GONE);
                            }
                        }else{
                            if(position==0){
                                sectionView.setVisibility(View.VISIBLE);
                                header.setText(LocalizationManager.getString("past_events"));
                            }else{
                                sectionView.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        sectionView.setVisibility(View.GONE);
                    }
                }else{
                    if(EventsManager.getInstance().getTempUpComingEvents().size() > 0){
                        if(position==0) {
                            sectionView.setVisibility(View.VISIBLE);
                            header.setText(LocalizationManager.getString("upcoming_events"));
                        }else{
                            sectionView.setVisibility(View.GONE);
                        }
                    }else{
                        sectionView.setVisibility(View.GONE);
                    }
                }
            }else {
                // checking for first position
                if (position == 0) {
                    // Upcoming events come first, so position 0 shows the upcoming header if there
                    // are any, and otherwise the past header.
                    if (upcomingEvents.size()>0) {
                        sectionView.setVisibility(View.VISIBLE);
                        header.setText(LocalizationManager.getString("upcoming_events"));
                    }else if(pastEvents.size()>0){
                        sectionView.setVisibility(View.VISIBLE);
                        header.setText(LocalizationManager.getString("past_events"));
                    }else{
                        sectionView.setVisibility(View.GONE);
                    }
                } else  if (position == upcomingEvents.size()) {

                    // Reached when the position equals the number of upcoming events, which is the
                    // first past item when upcoming items come first.
                    sectionView.setVisibility(View.VISIBLE);
                    header.setText(LocalizationManager.getString("past_events"));

                } else {
                    sectionView.setVisibility(View.GONE);
                }
            }

        }

    }

    /**
     * Does nothing for a null view. The overlay is first shown and tinted for every row, and the
     * switch below may then hide it. A row with no event tag, or with any accessibility status
     * other than the two handled, keeps only this overlay change.
     */
    public void updateViewAppearanceAccordingToEventContentStatus(final View convertView) {
        if(convertView==null)
            return;
        Event event = (Event) convertView.getTag();

        View openDownloadLayout = convertView.findViewById(R.id.openDownloadLayout);
        TextView openDownloadTxt = (TextView) convertView.findViewById(R.id.txtOpenDownload);
        TextView progressPercentange = (TextView) convertView.findViewById(R.id.progressPercentange);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        View overlay = convertView.findViewById(R.id.imgVwLogoOverlay);
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            overlay.setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
        }

        if (event != null) {

            Event.EventAccessibilityStatus accessibilityStatus = event.getAccessibilityStatus();
            Event.EventContentStatus contentStatus = event.getContentStatus();

            // Re-storing the keyed tags on each refresh keeps the stored content status in step
            // with what the row shows.
            convertView.setTag(EventListItemAdapter.EVENT_TAG, event);
            convertView.setTag(EventListItemAdapter.EVENT_CONTENT_STATUS_TAG, contentStatus);

            // For accessible events, the content status alone decides between the download button,
            // the progress display and the plain state.
            if (accessibilityStatus == Event.EventAccessibilityStatus.Accessible) {
                switch (contentStatus) {
                    // Undefined is treated like content that is not on the device: a download
                    // label is shown and the progress is reset and hidden.
                    case Undefined:
                    case ContentNotOnDevice:
                        openDownloadLayout.setVisibility(View.VISIBLE);
                        openDownloadTxt.setText(LocalizationManager.getString("download"));

                        overlay.setVisibility(View.VISIBLE);

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        progressPercentange.setVisibility(View.GONE);
                        break;
                    case Downloading:
                    case Extracting:
                        openDownloadLayout.setVisibility(View.GONE);

                        overlay.setVisibility(View.VISIBLE);

                        progressBar.setVisibility(View.VISIBLE);
                        progressPercentange.setVisibility(View.VISIBLE);

                        // The progress is scaled by 100 and truncated by the int cast, so 0.456
                        // becomes 45 and is shown as "45 %".
                        int progressPercentage = (int)(event.getTotalProgress()*100);
                        progressBar.setProgress(progressPercentage);
                        progressPercentange.setText(Integer.toString(progressPercentage).concat(" %"));

                        break;
                    // Content already on the device shows no overlay and no button.
                    case ContentOnDevice:
                        openDownloadLayout.setVisibility(View.GONE);

                        overlay.setVisibility(View.GONE);

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        progressPercentange.setVisibility(View.GONE);
                        break;
                    // Any other content status leaves the views as the recycled row had them,
                    // apart from the overlay shown above.
                    default:
                        break;
                }
            } else if (accessibilityStatus == Event.EventAccessibilityStatus.ComingSoon) {
                openDownloadLayout.setVisibility(View.VISIBLE);
                if(event.isUpcoming()) {
                    openDownloadTxt.setText(LocalizationManager.getString("event_coming_soon"));
                    overlay.setVisibility(View.VISIBLE);
                }else if(event.isPastEvent()){
                    openDownloadLayout.setVisibility(View.GONE);
                    overlay.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                progressPercentange.setVisibility(View.GONE);

                progressBar.setProgress(0);
            }
        }
    }
}
