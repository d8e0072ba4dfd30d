/*
 * Turns one page of a survey into its question view. The survey state is looked up by survey uuid
 * and the page's screen by pageId, and the type of that screen's single question picks one of four
 * view classes. The view then inflates itself into the given page. A page with no screen, or a
 * question of any other type, is left empty.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.database.MySurveyState;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyScreen;

/**
 * Builds the question view of one survey screen: picks the view for the question's type, brings
 * in the answers stored on this device and lets the view draw itself into the page.
 */
public class SurveyQuestionFactory {

    private final FragmentActivity fragmentActivity;
    private final PageChanger pageChanger;
    private final String surveyUuid;
    /**
     * Index of the screen this factory builds; it is also passed on to the view.
     */
    private final int pageId;

    public SurveyQuestionFactory(FragmentActivity fragmentActivity, PageChanger pageChanger, String surveyUuid, int pageId) {
        this.fragmentActivity = fragmentActivity;
        this.pageChanger = pageChanger;
        this.surveyUuid = surveyUuid;
        this.pageId = pageId;
    }

    public void addQuestions(LayoutInflater inflater, ViewGroup page) {
        MySurveyState state = MySurveyState.getInstanceForMySurvey(surveyUuid, fragmentActivity);
        SurveyScreen screen = state.getScreen(pageId);
        // No screen for this pageId, so nothing is inflated and no answers are synchronized.
        if (screen == null) {
            return;
        }
        SurveyQuestion question = screen.question;
        // The stored local answers are merged into the question before any view exists, so they
        // are in place by the time the view inflates.
        state.synchronizeMyQuestionAnswersWithLocal(question);

        SurveyQuestionView view;
        switch (question.getType()) {
            case SurveyQuestion.TYPE_RADIOGROUP:
                view = new SurveyQuestionRadioGroupView(fragmentActivity, inflater, page, surveyUuid, pageChanger, pageId);
                break;
            case SurveyQuestion.TYPE_DROPDOWN:
                view = new SurveyQuestionDropdownView(fragmentActivity, inflater, page, surveyUuid, pageChanger, pageId);
                break;
            case SurveyQuestion.TYPE_MATRIX:
            case SurveyQuestion.TYPE_MATRIX_DROPDOWN:
                view = new SurveyMatrixQuestionView(fragmentActivity, inflater, page, surveyUuid, pageChanger, pageId);
                // a spinner reports its first selection by itself when laid out; that is no answer
                view.isSpinnerInitialization = true;
                break;
            case SurveyQuestion.TYPE_TEXT:
            case SurveyQuestion.TYPE_COMMENT:
                view = new SurveyQuestionTextView(fragmentActivity, inflater, page, surveyUuid, pageChanger, pageId);
                break;
            // Any other type only gets a debug log, and the page stays blank, although its answers
            // were already synchronized above.
            default:
                LoggingUtils.logd("No view for survey question type " + question.getType());
                return;
        }
        // Inflation is the last step and comes after the spinner flag is set, so a matrix view
        // already carries that flag while it builds its spinners.
        view.inflateQuestion();
    }
}
