package com.meldavo.nativenetworking.profilematching;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.R;
import com.meldavo.adapters.CardStackAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile-matching screen (meglink://match_making/collection): one card per other attendee
 * with no pending or accepted meeting, best matching score first. A card is accepted (meeting
 * request) or declined, and the next one comes up. The logged attendee's own survey answers mark
 * the questions both share on each card.
 */
public class ProfileMatchingHolderView extends BaseFragment {

    private CardStack cardStack;

    public static ProfileMatchingHolderView newInstance(String shortLink) {
        ProfileMatchingHolderView fragment = new ProfileMatchingHolderView();
        fragment.setFragmentMegLink("meglink://" + shortLink);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_matching_layout, container, false);
        cardStack = view.findViewById(R.id.profile_matching_card_stack);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Attendee> attendees = AttendeeQueries.getInstance(getActivity()).getAllOtherAttendeesWithoutMeetings();
        // The query already leaves out the logged attendee; this only guards against a card for oneself.
        Attendee me = EventsManager.getInstance().getLoggedAttendee();
        if (attendees != null && me != null) {
            for (java.util.Iterator<Attendee> each = attendees.iterator(); each.hasNext(); ) {
                if (me.getUuid().equals(each.next().getUuid())) {
                    each.remove();
                }
            }
        }
        cardStack.setAdapter(new CardStackAdapter(getActivity(), cardStack, getVolley(), R.layout.profile_match_card,
                attendees == null ? new ArrayList<Attendee>() : attendees, getMyDisplayableQuestions()));
    }

    /** The logged attendee's answered questions of the default (matching) survey. */
    private List<SurveyQuestionPlaceholder> getMyDisplayableQuestions() {
        Attendee me = EventsManager.getInstance().getLoggedAttendee();
        SurveyState mySurvey = SurveyState.getInstanceForSurvey(getActivity(), me.getUuid(),
                Utils.getDefaultSurveyUUID(getActivity()), me.getSurveyAnswerJsonPayload(), false);
        return SurveyUtils.getDisplayableQuestionsList(mySurvey, me.getUuid());
    }
}
