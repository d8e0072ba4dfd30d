/*
 * Inflates a free-text question into the survey page and fills it with the stored answer. Saving
 * is left to the focus and editor-action listeners that the base view creates for this page.
 */
package com.meldavo.nativenetworking.survey;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;

/**
 * Free-text question ("text" one line, "comment" several): the answer is stored when the field
 * loses focus or its editor action runs.
 */
public class SurveyQuestionTextView extends SurveyQuestionView {

    SurveyQuestionTextView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup canvasLayout, String questionID, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, canvasLayout, questionID, pageChanger, pageId);
    }

    @Override
    public void inflateQuestion() {
        SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getScreen(this.pageId).question;

        // The view is inflated against the page so the layout's own layout parameters apply, and
        // is then added by hand.
        View questionView = inflater.inflate(R.layout.survey_question_text, surveyDetailPageView, false);
        surveyDetailPageView.addView(questionView);
        configureTitle(questionView, question.getTitle());

        EditText editText = questionView.findViewById(R.id.survey_text_answer);
        // Only comment questions become multi-line, with at least three lines; text questions keep
        // the input type set in the layout.
        if (SurveyQuestion.TYPE_COMMENT.equals(question.getType())) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(3);
        }
        editText.setHint(question.getPlaceHolder());
        // The stored answer pre-fills the field, so getAnswer() must not return null here.
        editText.setText(question.getAnswer().getValue());
        editText.setOnFocusChangeListener(createOnFocusChangeListener(pageId));
        editText.setOnEditorActionListener(createOnEditorActionListener(pageId));
    }
}
