/*
 * Builds one detail-view section that shows survey questions in a two-column grid. The questions
 * come from combining the viewed attendee's answers with the logged-in attendee's own answers.
 * Both answer states are loaded once, in the constructor. getView inflates the section, wires a
 * button that opens the survey screen, and sets a fresh SurveyQuestionAdapter on the grid. As an
 * Observer, update hops to the main thread and, once the grid exists, swaps in a new question
 * adapter built from the same states. The help text and the survey button show in turn, driven by
 * showTakeMeToSurveyButton, which the constructor sets false and nothing here changes.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.adapters.SurveyQuestionAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.SurveyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SurveySectionAdapter extends MegCursorAdapter implements Observer {
    private SurveyState surveyState;
    private SurveyState mySurveyState;

    private String surveyUUID;
    private String attendeeUUID;

    private boolean showTakeMeToSurveyButton;

    private TextView takeMeToSurvey;
    private TextView matchingTopicsHelp;
    private RecyclerView questionRecyclerView;
    private SurveyQuestionAdapter surveySectionAdapter;
    private HashMap<String, SurveyQuestion> questionUUIDToQuestion;
    private FragmentActivity fragmentActivity;


    public SurveySectionAdapter(FragmentActivity context,
                                String surveyUUID, String attendeeUUID,
                                String surveyAnswerJSONPayload) {
        super(context, R.layout.detail_view_survey_questions_section_layout, null, new String[]{}, new int[]{}, 0);
        fragmentActivity = context;
        this.surveyUUID = surveyUUID;
        this.attendeeUUID = attendeeUUID;
        // This holds the viewed attendee's answers, read from the payload passed in. Like the
        // logged-in state below it is not refreshed: the answers are shown, not stored as the user's.
        surveyState = SurveyState.getInstanceForSurvey(context, attendeeUUID, surveyUUID, surveyAnswerJSONPayload, false);
        // The logged-in attendee's answers are used only when choosing which questions to display;
        // the question adapter itself always gets the viewed attendee's state.
        mySurveyState = SurveyState.getInstanceForSurvey(context, EventsManager.getInstance().getLoggedAttendee().getUuid(), surveyUUID, EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload(), false);
        showTakeMeToSurveyButton = false;
        // Without survey data the map is empty, so getCount reports no row and the section adds
        // nothing to the list.
        questionUUIDToQuestion = surveyState.getData() != null ? surveyState.getData().getQuestionUUIDToQuestion() : new HashMap<>();
    }

    @Override
    public int getCount() {
        // The whole survey is one row: 1 when at least one question exists, otherwise 0.
        return questionUUIDToQuestion.size() > 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // If no inflater is returned, view stays null and getView returns null.
            LayoutInflater inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(R.layout.detail_view_survey_questions_section_layout, parent, false);
            }
        }

        if (view != null) {
            // Views are looked up again on every call, recycled or not, so these fields always
            // point at the most recently bound section view.
            questionRecyclerView = view.findViewById(R.id.survey_recycler);
            questionRecyclerView.setNestedScrollingEnabled(false);
            takeMeToSurvey = view.findViewById(R.id.take_to_survey);
            takeMeToSurvey.setText(LocalizationManager.getString("take_me_to_survey"));
            takeMeToSurvey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentUtils.openSurveyScreen(fragmentActivity, surveyUUID, null);
                }
            });
            // The button and the help text use opposite visibilities, so exactly one of them is
            // shown.
            takeMeToSurvey.setVisibility(showTakeMeToSurveyButton ? View.VISIBLE : View.GONE);

            List<SurveyQuestionPlaceholder> questionsToDisplay = getQuestionsToDisplay();

            // A new question adapter is built on every getView, so nothing from a previous bind
            // carries over to the grid.
            surveySectionAdapter = new SurveyQuestionAdapter(fragmentActivity,
                    surveyState, questionsToDisplay,
                    surveyUUID, attendeeUUID, true, false);

            questionRecyclerView.setAdapter(surveySectionAdapter);
            // Two columns per row in the question grid.
            questionRecyclerView.setLayoutManager(new GridLayoutManager(questionRecyclerView.getContext(), 2));
            matchingTopicsHelp = view.findViewById(R.id.matching_topics_help);
            matchingTopicsHelp.setText(LocalizationManager.getString("matching_topics_help"));
            matchingTopicsHelp.setVisibility(showTakeMeToSurveyButton ? View.GONE : View.VISIBLE);
            matchingTopicsHelp.setTextColor(ContextCompat.getColor(view.getContext(),R.color.dark_green));
        }
        return view;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observable may notify from any thread; posting to the main looper keeps every view
        // change on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onChange();
            }
        });
    }

    private void onChange() {
        // Both fields stay null until the first getView, so a change notified earlier is ignored;
        // that first getView already builds from the current state.
        if (surveySectionAdapter != null && questionRecyclerView != null) {
            surveySectionAdapter = new SurveyQuestionAdapter(fragmentActivity, surveyState, getQuestionsToDisplay(), surveyUUID, attendeeUUID, true, false);
            questionRecyclerView.setAdapter(surveySectionAdapter);
        }
    }

    /** The displayable questions of both attendees, combined into the list shown. */
    private List<SurveyQuestionPlaceholder> getQuestionsToDisplay() {
        return SurveyUtils.getFinalDisplayableList(
                SurveyUtils.getDisplayableQuestionsList(surveyState, attendeeUUID),
                SurveyUtils.getDisplayableQuestionsList(mySurveyState, EventsManager.getInstance().getLoggedAttendee().getUuid()));
    }
}
