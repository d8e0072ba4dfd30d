/*
 * Adapter that turns a list of attendees into profile-match cards for a card stack and lets each
 * card fill in its own row view. The card list is built once in the constructor, leaving out the
 * logged-in attendee. getCount and getItem serve from that private list, and getView inflates a
 * row for each call.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.profilematching.ProfileMatchCard;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.CardStack;

import java.util.ArrayList;
import java.util.List;

public class CardStackAdapter extends ArrayAdapter<ProfileMatchCard> {

    private FragmentActivity activity;
    private CardStack cardStack;
    private VolleyNetworkQueue networkQueue;
    private int resource;
    private List<ProfileMatchCard> profileMatchCards;
    private List<SurveyQuestionPlaceholder> myDisplayableQuestionList;

    public CardStackAdapter(FragmentActivity activity, CardStack cardStack, VolleyNetworkQueue networkQueue, int resource, List<Attendee> attendees, List<SurveyQuestionPlaceholder> myDisplayableQuestionList) {
        // The superclass gets no list, so ArrayAdapter's own storage stays empty; the overridden
        // getCount and getItem make the private card list the only data source.
        super(activity, resource);
        this.activity = activity;
        this.cardStack = cardStack;
        this.networkQueue = networkQueue;
        this.resource = resource;
        this.myDisplayableQuestionList = myDisplayableQuestionList;
        createProfileMatchingFromAttendeeList(attendees);
    }

    /**
     * The logged-in attendee is skipped, so 5 attendees that include the user give 4 cards; every
     * card shares the same card stack, network queue and question list.
     */
    private void createProfileMatchingFromAttendeeList(List<Attendee> list) {
        profileMatchCards = new ArrayList<>();
        for (Attendee attendee : list) {
            if (!NativeNetworkingManager.getInstance(activity).isLoggedAttendee(attendee)) {
                profileMatchCards.add(new ProfileMatchCard(activity, attendee, cardStack, networkQueue, myDisplayableQuestionList));
            }
        }
    }

    @Override
    public int getCount() {
        return (profileMatchCards == null) ? 0 : profileMatchCards.size();
    }

    @Override
    public ProfileMatchCard getItem(int i) {
        // An index outside the list throws from List.get.
        return (profileMatchCards == null) ? null : profileMatchCards.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused, so each call inflates a new row. It is inflated against the
        // parent for layout parameters but not attached, because the adapter view attaches it.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(resource, parent, false);

        ProfileMatchCard card = getItem(position);
        if (card != null) {
            card.initCardWithView((ViewGroup)rowView);
        }

        return rowView;
    }
}
