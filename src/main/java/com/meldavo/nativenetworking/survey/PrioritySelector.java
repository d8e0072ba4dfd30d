/*
 * Drives a three-button priority picker inside one cell of a survey matrix question. The
 * constructor fills the three descriptions with localized high, medium and low texts, registers
 * itself as the click listener for all three buttons and shows the starting priority. Every
 * selection, whether from the constructor or a click, repaints the three backgrounds, writes the
 * number as the answer of the cell named by the layout's column and row tags, and persists the
 * question through the owning question view. Only clicks then ask that view to move to the next
 * page.
 */
package com.meldavo.nativenetworking.survey;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.json.SurveyQuestion;

public class PrioritySelector implements View.OnClickListener
{
    /**
     * Owning view; it supplies questionUuid, fragmentActivity and pageId for loading the survey
     * state, and receives the persistQuestion and gotoNextIfNeeded calls.
     */
    private SurveyQuestionView surveyQuestionView;
    /**
     * Layout holding the buttons; its column and row tags locate the answer cell, so they must be
     * set before this object is constructed.
     */
    private LinearLayout prioritySelectorView;
    private int selectedPriority;

    private Button priorityOne;
    private Button priorityTwo;
    private Button priorityThree;

    private TextView priorityDescription1;
    private TextView priorityDescription2;
    private TextView priorityDescription3;


    public PrioritySelector(SurveyQuestionView surveyQuestionView, LinearLayout prioritySelectorView, int priority)
    {
        this.surveyQuestionView = surveyQuestionView;
        this.prioritySelectorView = prioritySelectorView;

        priorityOne = (Button)prioritySelectorView.findViewById(R.id.priority_selector_priority_1);
        priorityTwo = (Button)prioritySelectorView.findViewById(R.id.priority_selector_priority_2);
        priorityThree = (Button)prioritySelectorView.findViewById(R.id.priority_selector_priority_3);

        priorityDescription1 = (TextView)prioritySelectorView.findViewById(R.id.priority_selector_priority_description1);
        priorityDescription2 = (TextView)prioritySelectorView.findViewById(R.id.priority_selector_priority_description2);
        priorityDescription3 = (TextView)prioritySelectorView.findViewById(R.id.priority_selector_priority_description3);

        // Descriptions are fixed by position: 1 high, 2 medium, 3 low.
        priorityDescription1.setText(getSurveyTitleForPriority(1));
        priorityDescription2.setText(getSurveyTitleForPriority(2));
        priorityDescription3.setText(getSurveyTitleForPriority(3));

        priorityOne.setOnClickListener(this);
        priorityTwo.setOnClickListener(this);
        priorityThree.setOnClickListener(this);

        // Passing false keeps the initial display from navigating, but the call still persists the
        // starting value.
        selectPriority(priority, false);
    }

    /**
     * Any value other than 1, 2 or 3, such as 0 for no stored answer, leaves all three buttons
     * unselected. The answer is persisted before the optional navigation so the completeness check
     * that decides navigation can see it.
     */
    public void selectPriority(int priority, boolean navigateToNextPage)
    {
        selectedPriority = priority;
        switch (priority)
        {
            case 1:
                priorityOne.setBackgroundResource(getPrioritySelectBackground());
                priorityTwo.setBackgroundResource(getPriorityNotSelectBackground());
                priorityThree.setBackgroundResource(getPriorityNotSelectBackground());
                break;
            case 2:
                priorityOne.setBackgroundResource(getPriorityNotSelectBackground());
                priorityTwo.setBackgroundResource(getPrioritySelectBackground());
                priorityThree.setBackgroundResource(getPriorityNotSelectBackground());
                break;
            case 3:
                priorityOne.setBackgroundResource(getPriorityNotSelectBackground());
                priorityTwo.setBackgroundResource(getPriorityNotSelectBackground());
                priorityThree.setBackgroundResource(getPrioritySelectBackground());
                break;
            default:
                priorityOne.setBackgroundResource(getPriorityNotSelectBackground());
                priorityTwo.setBackgroundResource(getPriorityNotSelectBackground());
                priorityThree.setBackgroundResource(getPriorityNotSelectBackground());
        }
        persistPriority(priority);

        if (navigateToNextPage) {
            surveyQuestionView.gotoNextIfNeeded();
        }
    }

    /**
     * Loads the current question of this page from the survey state, stores the priority as text
     * at the tagged cell, so 2 becomes "2", and saves the question.
     */
    private void persistPriority(int priority)
    {
        String questionUuid = surveyQuestionView.questionUuid;
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid, surveyQuestionView.fragmentActivity);
        SurveyQuestion surveyQuestion = mySurveyState.getQuestion(surveyQuestionView.pageId);

        // The casts unbox the tags, so a layout without them throws NullPointerException here.
        int columnIndex = (int)prioritySelectorView.getTag(R.string.tag_matrix_column);
        int rowIndex = (int)prioritySelectorView.getTag(R.string.tag_matrix_row);
        surveyQuestion.setAnswerValue(columnIndex, rowIndex, "" + priority);

        surveyQuestionView.persistQuestion(surveyQuestion);
    }

    private int getPrioritySelectBackground()
    {
        return R.drawable.priority_circle_selected;
    }

    private int getPriorityNotSelectBackground()
    {
        return R.drawable.priority_circle_not_selected;
    }

    /**
     * The default branch covers values outside 1 to 3; the constructor only asks for 1, 2 and 3.
     */
    private static String getSurveyTitleForPriority(int priority)
    {
        switch (priority)
        {
            case 1:
                return LocalizationManager.getString("survey_prio_high");
            case 2:
                return LocalizationManager.getString("survey_prio_medium");
            case 3:
                return LocalizationManager.getString("survey_prio_low");
            default:
                return LocalizationManager.getString("survey_prio_not_set");
        }
    }

    @Override
    public void onClick(View v)
    {
        // The priority is parsed from the button's own label rather than from which button it is,
        // so each label must be a plain integer or Integer.parseInt throws NumberFormatException;
        // true then lets the owning view navigate after a user choice.
        if (v == priorityOne)
        {
            selectPriority(Integer.parseInt(priorityOne.getText().toString()), true);
        }
        else if (v == priorityTwo)
        {
            selectPriority(Integer.parseInt(priorityTwo.getText().toString()), true);
        }
        else if (v == priorityThree)
        {
            selectPriority(Integer.parseInt(priorityThree.getText().toString()), true);
        }
    }
}
