/*
 * Shows a single-choice question as a tappable text label that opens a chooser dialog, and stores
 * the picked choice as the answer. inflateQuestion reads this page's question from the shared
 * MySurveyState, appends the group layout to the page container, and sets the label and its click
 * handler. The dialog receives this object as its StringSetter. setString records a given position
 * as the answer index and hands the question to persistQuestion, which saves it and may upload it.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.dialogs.CreateSurveyListChooserDialog;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.meeting.StringSetter;

public class SurveyQuestionDropdownView extends SurveyQuestionView implements StringSetter {

    SurveyQuestionDropdownView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup canvasLayout, String questionID, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, canvasLayout, questionID, pageChanger, pageId);
    }

    @Override
    public void inflateQuestion() {
        final SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getScreen(this.pageId).question;

        View titleGroup = inflater.inflate(R.layout.survey_question_dropdown_group, surveyDetailPageView, false);
        surveyDetailPageView.addView(titleGroup);
        configureTitle(titleGroup, question.getTitle());
        // findViewById searches the whole page container rather than titleGroup, so the first view
        // with this id on the page is the one that gets wired.
        final TextView listChooserTextView = (TextView) surveyDetailPageView.findViewById(R.id.survey_list_dialog_group);
        listChooserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question is read again at click time, so the dialog gets the question as
                // state holds it then, not the copy captured during inflation.
                SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getScreen(pageId).question;
                CreateSurveyListChooserDialog chooserDialog =
                        new CreateSurveyListChooserDialog(listChooserTextView, SurveyQuestionDropdownView.this, question, pageChanger);
                // "locationChooser" is the tag the dialog fragment is registered under in the
                // support fragment manager.
                chooserDialog.show(SurveyQuestionDropdownView.this.fragmentActivity.getSupportFragmentManager(), "locationChooser");
            }
        });

        // Shows the chosen answer's text, or the localized "choose" prompt when there is no answer
        // among the choices.
        int answerIx = question.getAnswer() != null ? question.getChoiceIx(question.getAnswer().getValue()) : -1;
        // The index from getChoiceIx is used directly on getChoicesTexts, so choices and their
        // texts must share the same order.
        if (answerIx > -1) {
            listChooserTextView.setText(question.getChoicesTexts().get(answerIx));
        } else {
            listChooserTextView.setText(listChooserTextView.getContext().getResources().getString(R.string.choose));
        }
    }

    @Override
    public void setString(int position) {
        // The position is taken as the choice index, so position 0 selects the first choice.
        SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getQuestion(this.pageId);
        question.setAnswerIndex(position);
        persistQuestion(question);
    }
}
