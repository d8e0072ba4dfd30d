/*
 * Shows a single-choice question as a radio group with one button per choice, and checks the
 * button whose value equals the stored answer. Each choice may come from JSON either as an object
 * with text and value or as a plain value, and the loop reduces both to a text and value pair.
 * Checking a button fires onCheckedChanged, which stores the button id as the answer index and
 * persists the question. Clicking a button also moves to the next page through the PageChanger.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;

public class SurveyQuestionRadioGroupView extends SurveyQuestionView implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    SurveyQuestionRadioGroupView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup canvasLayout, String questionID, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, canvasLayout, questionID, pageChanger, pageId);
    }

    @Override
    public void inflateQuestion() {
        final SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getScreen(this.pageId).question;

        View titleGroup = inflater.inflate(R.layout.survey_question_radio_group, surveyDetailPageView, false);
        surveyDetailPageView.addView(titleGroup);
        configureTitle(titleGroup, question.getTitle());
        RadioGroup radioGroup = (RadioGroup) surveyDetailPageView.findViewById(R.id.surveyradiogroup);
        radioGroup.setOnCheckedChangeListener(this);
        String radioButtonStringMarkedAsChecked = question.getAnswer().getValue();

        int i = 0;
        for (Object objectChoice : question.getChoices()) {
            String choice = "";
            String value = "";
            try { // choices are objects or String based on Json, so we try/catch to get them both
                // An object choice is serialized back to JSON and parsed as a SurveyRow to read
                // its text and value. If that throws, the catch treats the choice as a plain
                // value.
                String json = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getGson().toJson(objectChoice, LinkedTreeMap.class);
                SurveyRow row = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getGson().fromJson(json, SurveyRow.class);
                choice = row.getText();
                value = row.getValue();
            } catch (Exception e) {
                try {
                    // In this fallback the displayed text is trimmed but the value is not. For
                    // example, " Yes " shows as "Yes" and is checked only when the stored answer
                    // is " Yes ".
                    choice = String.valueOf(objectChoice);
                    choice = choice.trim();
                    value = String.valueOf(objectChoice);
                } catch (Exception pe) {
                    value = "";
                }
            }
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.survey_question_radio_button, null);
            radioButton.setText(choice);
            // The id equals the loop index, so checkedId in onCheckedChanged is the choice
            // position: checking the third button calls setAnswerIndex(2).
            radioButton.setId(i);
            radioButton.setOnClickListener(this);

            setCompoundButtonSet(radioButton);
            if (radioButtonStringMarkedAsChecked.equals(value)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            // Inserting at index i keeps the buttons in the same order as the choices.
            radioGroup.addView(radioButton, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            i++;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getQuestion(this.pageId);
        // RadioGroup reports -1 as checkedId when its check is cleared, and that value is passed
        // straight to setAnswerIndex.
        question.setAnswerIndex(checkedId);
        persistQuestion(question);
    }

    @Override
    public void onClick(View v) {
        // A radio click toggles the checked state before the click listener runs, so
        // onCheckedChanged stores the answer before the page changes. Clicking the already checked
        // button still advances.
        pageChanger.goToNextPage();
    }
}
