/*
 * Renders one row of a survey matrix question as a page and saves each answer back to the shared
 * survey state. inflateQuestion reads the page's screen, fills in missing column cell types and
 * choices, then builds one table row per column: a plain matrix gets one radio button per column,
 * while a matrixdropdown picks a two-button group or spinner, a priority selector, an inner radio
 * group or checkboxes from the column's cell type. Yes and No buttons above the table show or hide
 * it, and No clears the question and skips ahead. Every change handler reloads the question from
 * MySurveyState, writes the cell named by the view's column and row tags and persists it; all but
 * the checkbox listener then move on once every column of the row is answered.
 */
package com.meldavo.nativenetworking.survey;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyAnswer;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.json.SurveyScreen;
import com.meldavo.utils.Utils;
import com.meldavo.widget.RadioButtonRight;

import java.util.ArrayList;
import java.util.List;

public class SurveyMatrixQuestionView
        extends SurveyQuestionView
        implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private ViewGroup matrixView;
    private TableLayout tableLayout;
    private RadioButton yesButton;
    private RadioButton noButton;
    private LinearLayout prioritySelectorView;
    private PrioritySelector prioritySelector;

    /**
     * Stays null unless inflation finds a stored answer in a dropdown or checkbox column; only a
     * non-null value is applied to the Yes/No buttons at the end of inflateQuestion.
     */
    private Boolean yesChecked = null;
    /**
     * Radio buttons grouped by row index; onCheckedChanged unchecks every other button in the
     * checked button's row list.
     */
    private List<List<RadioButton>> radioButtons;
    /**
     * True until the first RadioGroup callback, which is never allowed to navigate.
     */
    private boolean firstViewed = true;

    /**
     * Row of the matrix this page shows, taken from the screen state; every tag this view sets
     * carries this row.
     */
    private int rowIx = 0;
    /**
     * After inflateQuestion, the number of columns built; hasAllAnswers checks the columns below
     * this bound.
     */
    private int colIx = 0;

    SurveyMatrixQuestionView(FragmentActivity activity,
                             LayoutInflater inflater,
                             ViewGroup surveyDetailPageView,
                             String questionUuid,
                             PageChanger pageChanger,
                             int pageId) {
        super(activity, inflater, surveyDetailPageView, questionUuid, pageChanger, pageId);
    }

    @Override
    public void inflateQuestion() {

        // create the two dimensional array
        radioButtons = new ArrayList<>();
        // Thirty lists, one per row index; radioButtons.get(rowIx) throws
        // IndexOutOfBoundsException for a row index of 30 or more.
        for (int i = 0; i < 30; i++) {
            radioButtons.add(i, new ArrayList<RadioButton>());
        }

        // Not attached to the page yet; the view is added only at the end, after the table is
        // filled.
        matrixView = (ViewGroup) inflater.inflate(R.layout.survey_question_matrix, surveyDetailPageView, false);
        // The screen supplies the question, the matrix row this page shows and that row's index.
        SurveyScreen myState = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getScreen(pageId);
        SurveyQuestion surveyQuestion = myState.question;
        SurveyRow surveyRow = myState.row;
        configureTitle(matrixView, surveyRow.getText());
        tableLayout = matrixView.findViewById(R.id.surveymatrixgroup);
        initYesNoButtons(matrixView, tableLayout, surveyQuestion, pageId);

        prioritySelectorView = matrixView.findViewById(R.id.priority_selector);
        RadioGroup yesNoGroup = matrixView.findViewById(R.id.yesNoGroup);

        addHorizontalSeparator(yesNoGroup);

        // Must run before the column loop: switching on a null cell type or iterating null choices
        // would throw NullPointerException.
        correctSurveyJSQuestion(surveyQuestion);
        List<SurveyColumn> columns = surveyQuestion.getColumns();

        rowIx = myState.rowIx;
        // colIx doubles as the loop's column counter, so its final value is the column count used
        // by hasAllAnswers.
        colIx = 0;
        for (SurveyColumn surveyColumn : columns) {
            TableRow tableRow = (TableRow) inflater.inflate(R.layout.table_row, tableLayout, false);
            tableRow.setPadding(Utils.dpToPx(2, tableRow.getContext()),0,Utils.dpToPx(2, tableRow.getContext()),0);
            if (surveyQuestion.getType().equals("matrixdropdown")) {
                String cellType = surveyColumn.getCellType();
                switch (cellType) {
                    case "dropdown":
                        addHorizontalSeparatorInTableLayout();

                        addHorizontalSubtitleInTableLayout(surveyColumn.getTitle());

                        addDirectIndirectButtonLayout(tableRow, surveyQuestion, colIx, rowIx, surveyColumn);
                        break;
                    case "text":
                        // A text cell shows the priority selector; the table row made for it stays
                        // empty but is still added below.
                        setUpPriority(surveyQuestion, colIx, rowIx);
                        break;
                    case "radiogroup":
                        addHorizontalSubtitleInTableLayout(surveyColumn.getTitle());
                        addTypeInnerRadioButtonGroup(tableRow, surveyQuestion, surveyColumn, colIx, rowIx);
                        break;
                    case "checkbox":
                        addTypeCheckBox(tableRow, surveyQuestion, surveyColumn, colIx, rowIx);
                        break;
                }
            } else {
                // Plain matrix: one radio button per column, and together they act as a single
                // choice for the row.
                addTypeRadioButtonGroup(tableRow, surveyQuestion, colIx, rowIx);
            }
            colIx++;
            tableLayout.addView(tableRow);

        }
        // With no stored answer setYesChecked is skipped, so neither button is checked and
        // visibility is left as inflated.
        if (yesChecked != null) {
            setYesChecked(yesChecked);
        }
        surveyDetailPageView.addView(matrixView);
    }

    private void addHorizontalSeparatorInTableLayout()
    {
        // Without an inflater nothing is added; the separator sits in a table row of its own.
        if ( inflater == null)
            return;
        TableRow separatorLineRow = (TableRow)inflater.inflate(R.layout.table_row, tableLayout, false);
        tableLayout.addView(separatorLineRow);
        View separatorLine = inflater.inflate(R.layout.horizontal_separator_view, tableLayout, false);
        separatorLineRow.addView(separatorLine);
    }

    private void addHorizontalSubtitleInTableLayout(String title)
    {
        if ( inflater == null)
            return;
        TableRow subTitleRow = (TableRow)inflater.inflate(R.layout.table_row, tableLayout, false);
        TextView itemTextView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, subTitleRow, false);
        itemTextView.setText(title);
        itemTextView.setWidth(Utils.dpToPx(390));
        itemTextView.setTypeface(null, Typeface.BOLD);
        itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        itemTextView.setTextColor(ContextCompat.getColor(subTitleRow.getContext(),android.R.color.black));
        subTitleRow.addView(itemTextView, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        tableLayout.addView(subTitleRow);
    }

    /**
     * Does nothing if the layout has no priority_selector view. Tags go on before the selector is
     * built because its constructor already persists through them.
     */
    private void setUpPriority(SurveyQuestion surveyQuestion, int columnIx, int rowIx)
    {
        if (prioritySelectorView != null)
        {
            prioritySelectorView.setVisibility(View.VISIBLE);

            SetMatrixTagsOnView(prioritySelectorView, columnIx, rowIx);

            // 0 means unset: a missing or non-numeric stored answer, such as "x", leaves it 0 and
            // all three buttons unselected.
            int priority = 0;
            String existingAnswer = surveyQuestion.getAnswerValue(columnIx, rowIx);
            if (!TextUtils.isEmpty(existingAnswer))
            {
                try
                {
                    priority = Integer.parseInt(existingAnswer);
                }
                catch (Exception ex) {}
            }

            prioritySelector = new PrioritySelector(this, prioritySelectorView, priority);
        }
    }

    /**
     * add(columnIx, button) inserts by position, which works because this branch handles every
     * column of the row in order, so the list's size equals columnIx on each call.
     */
    private void addTypeRadioButtonGroup(TableRow tableRow, SurveyQuestion surveyQuestion, int columnIx, int rowIx) {
        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.survey_question_radio_button, tableLayout, false);
        setCompoundButtonSet(radioButton);
        SetMatrixTagsOnView(radioButton, columnIx, rowIx);
        // the column's value is the answer onCheckedChanged stores, its title the label
        SurveyColumn column = surveyQuestion.getColumns().get(columnIx);
        radioButton.setTag(R.id.radioButton, column.getValue());
        radioButton.setText(column.getTitle());

        // Any non-empty stored value at this cell checks the button; setChecked runs before the
        // listener is attached, so loading neither persists nor navigates.
        if (!surveyQuestion.getAnswerValue(columnIx, rowIx).equals("")) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }
        radioButton.setOnCheckedChangeListener(this);
        radioButtons.get(rowIx).add(columnIx,radioButton);
        radioButton.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        tableRow.addView(radioButton);
    }

    /**
     * Choices are either bare values or Gson LinkedTreeMap objects with value and text entries;
     * the value is stored as the answer and the text is shown.
     */
    private void addTypeInnerRadioButtonGroup(TableRow tableRow, SurveyQuestion surveyQuestion, SurveyColumn surveyColumn, int columnIx, int rowIx) {
        List<String> answerValues = surveyQuestion.getAnswerValues(columnIx, rowIx);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.liner_layout, tableRow, false);

        List<Object> choices = surveyColumn.getChoices();
        for (Object object : choices) {
            String stringValue = String.valueOf(object);
            String stringText = String.valueOf(object);
            if (object instanceof LinkedTreeMap){
                LinkedTreeMap jsonTreeMap = ((LinkedTreeMap)object);
                stringValue = String.valueOf(jsonTreeMap.get(SurveyRow.VALUE));
                stringText = String.valueOf(jsonTreeMap.get(SurveyRow.TEXT));
            }

            RadioButtonRight radioButton = (RadioButtonRight)inflater.inflate(R.layout.survey_question_radio_button, layout, false);
            radioButton.setText(stringText);
            radioButton.setTag(R.id.radioButton,stringValue);
            setCompoundButtonSet(radioButton);

            SetMatrixTagsOnView(radioButton, columnIx, rowIx);

            // With no stored answers the checked state is left as inflated; the listener is
            // attached only afterwards, so this does not write anything.
            if (answerValues.size() >= 1) {
                if (answerValues.contains(stringValue)) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }
            }
            // Appended to the row's list, which also holds buttons of the row's other radiogroup
            // columns, so checking one clears all of them.
            radioButtons.get(rowIx).add(radioButton);

            radioButton.setOnCheckedChangeListener(this);
            // Turns off the framework's own save and restore of the checked state, so it always
            // comes from the stored answers.
            radioButton.setSaveEnabled(false);
            layout.addView(radioButton);
        }

        tableRow.addView(layout);
    }

    /**
     * One checkbox per choice, each labelled with the column title and tagged with its position in
     * the choices; the click listener adds and removes answers by that position, while the initial
     * checked state compares the choice value with the stored answers.
     */
    private void addTypeCheckBox(TableRow tableRow, SurveyQuestion surveyQuestion, SurveyColumn surveyColumn, int columnIx, int rowIx) {
        List<String> answerValues = surveyQuestion.getAnswerValues(columnIx, rowIx);
        int indexOfAnswer = 0;
        List<Object> choices = surveyColumn.getChoices();
        for (Object object : choices) {

            String stringValue = String.valueOf(object);
            if (object instanceof LinkedTreeMap){
                LinkedTreeMap jsonTreeMap = ((LinkedTreeMap)object);
                stringValue = String.valueOf(jsonTreeMap.get(SurveyRow.VALUE));
            }
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.survey_question_checkbox, tableRow, false);
            checkBox.setText(surveyColumn.getTitle());
            checkBox.setTag(R.id.checkBox, indexOfAnswer);
            setCompoundButtonSet(checkBox);
            SetMatrixTagsOnView(checkBox, columnIx, rowIx);
            // A row with an answer in any column shows Yes: a choice without one keeps the yes
            // of an earlier column or choice.
            if (answerValues.contains(stringValue)) {
                yesChecked = true;
                checkBox.setChecked(true);
            } else if (answerValues.size() >= 1) {
                // Example: choices a and b with stored answer b: for a, yesChecked goes from null
                // to false; for b it becomes true.
                yesChecked = Boolean.TRUE.equals(yesChecked);
                checkBox.setChecked(false);
            }
            // A click listener rather than a checked-change listener, so setChecked during loading
            // writes nothing and only taps change answers.
            checkBox.setOnClickListener(createOnClickListener(pageId));
            checkBox.setSaveEnabled(false);
            tableRow.addView(checkBox);

            indexOfAnswer += 1;
        }
    }

    /**
     * Collects the choice values, taking the value entry of LinkedTreeMap choices.
     */
    private void addDirectIndirectButtonLayout(TableRow tableRow, SurveyQuestion surveyQuestion, int columnIx, int rowIx, SurveyColumn surveyColumn) {
        List<String> choiceList = new ArrayList<>();
        List<Object> choices = surveyColumn.getChoices();
        for (Object object : choices) {
            if (object instanceof LinkedTreeMap)
                choiceList.add(String.valueOf(((LinkedTreeMap) object).get(SurveyRow.VALUE)));
            else
                choiceList.add(String.valueOf(object));
        }

        // Exactly two choices get the two-button group; any other count, one or three for
        // instance, gets a spinner.
        if (choiceList.size() == 2) {
            RadioGroup radioGroup = (RadioGroup) inflater.inflate(R.layout.survey_question_buttons, tableRow, false);
            radioGroup.setOnCheckedChangeListener(this);
            SetMatrixTagsOnView(radioGroup, columnIx, rowIx);
            RadioButton directButton = radioGroup.findViewById(R.id.directButton);
            SetMatrixTagsOnView(directButton, columnIx, rowIx);
            directButton.setText(choiceList.get(0));
            // Ids 0 and 1 make the checkedId passed to onCheckedChanged(RadioGroup, int) equal the
            // choice's index, which is what setAnswerIndex stores.
            directButton.setId(0);
            setCompoundButtonSet(directButton);
            RadioButton indirectButton = radioGroup.findViewById(R.id.indirectButton);
            SetMatrixTagsOnView(indirectButton, columnIx, rowIx);
            indirectButton.setText(choiceList.get(1));
            indirectButton.setId(1);
            setCompoundButtonSet(indirectButton);
            String answer = surveyQuestion.getAnswerValue(columnIx, rowIx);

            // The group listener is already set, so checking a stored answer here also raises
            // onCheckedChanged(RadioGroup, int); firstViewed keeps that callback from navigating.
            if (choiceList.size() > 0 && choiceList.get(0) != null && choiceList.get(0).equals(answer)) {
                directButton.setChecked(true);
                yesChecked = true;
            } else if (choiceList.size() > 1 && choiceList.get(1) != null && choiceList.get(1).equals(answer)) {
                indirectButton.setChecked(true);
                yesChecked = true;
            } else {
                directButton.setChecked(false);
                indirectButton.setChecked(false);
            }

            tableRow.addView(radioGroup);
        } else {
            // Built in code rather than inflated, with the activity as its context.
            Spinner spinner = new Spinner(fragmentActivity);
            spinner.setOnItemSelectedListener(this);
            SetMatrixTagsOnView(spinner, columnIx, rowIx);
            spinner.setAdapter(new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_spinner_dropdown_item, choiceList));
            String answer = surveyQuestion.getAnswerValue(columnIx, rowIx);
            // Only a non-empty answer moves the spinner via getChoiceIx; otherwise it starts on
            // its first item.
            if (!answer.equals(""))
                spinner.setSelection(surveyQuestion.getChoiceIx(columnIx, answer));
            tableRow.addView(spinner);
        }
    }

    /**
     * Sets up the "yes" and "no" buttons. Choosing "no" clears the answers of the question
     * and moves on to the next page.
     */
    private void initYesNoButtons(View view, TableLayout tableLayout, SurveyQuestion surveyQuestion, int pageId) {
        yesButton = view.findViewById(R.id.yesButton);
        setCompoundButtonSet(yesButton);
        yesButton.setText(LocalizationManager.getString("yes"));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setYesChecked(true);
            }
        });
        noButton = view.findViewById(R.id.noButton);
        setCompoundButtonSet(noButton);
        noButton.setText(LocalizationManager.getString("no"));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answers are cleared before the page changes, so the row holds no answers once
                // the next page shows.
                setYesChecked(false);
                clearAnswersForSurveyQuestion(surveyQuestion, pageId);
                pageChanger.goToNextPage();
            }
        });
    }

    /**
     * Shows the table only for yes; the priority layout is toggled only when a selector was built,
     * that is when a text column exists.
     */
    private void setYesChecked(boolean yes) {
        if (yesButton != null) yesButton.setChecked(yes);
        if (noButton != null) noButton.setChecked(!yes);
        setViewVisible(tableLayout, yes);
        if (prioritySelector != null)
        {
            setViewVisible(prioritySelectorView, yes);
        }
    }

    /**
     * Example: a column with no cell type and no choices, in a question with choices x and y,
     * becomes a dropdown column with its own copy of x and y.
     */
    private void correctSurveyJSQuestion (SurveyQuestion surveyQuestion) {
        for (SurveyColumn column : surveyQuestion.getColumns() ){
            if (column.getCellType() == null) {
                column.setCellType("dropdown");
            }
            if (column.getChoices() == null && surveyQuestion.getChoices() != null) {
                List<Object> test = new ArrayList<>(surveyQuestion.getChoices());
                column.setChoices(test);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        MySurveyState state = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
        SurveyQuestion question = state.getQuestion(pageId);
        int colIdx = (int) group.getTag(R.string.tag_matrix_column);
        int rowIdx = (int) group.getTag(R.string.tag_matrix_row);
        question.setAnswerIndex(colIdx, rowIdx, checkedId);
        persistQuestion(question);
        // The first callback only clears firstViewed, so it never navigates even when every column
        // is answered.
        if (hasAllAnswers() && firstViewed == false) {
            pageChanger.goToNextPage();
        } else {
            firstViewed = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        int colIx = (int) btn.getTag(R.string.tag_matrix_column);
        int rowIx = (int) btn.getTag(R.string.tag_matrix_row);
        if (isChecked) {
            // set all other values to false
            List<RadioButton> lrbs = radioButtons.get(rowIx);
            for (RadioButton rb : lrbs) {
                if (!rb.equals(btn)) {
                    rb.setChecked(false);
                }
            }
            MySurveyState state = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
            SurveyQuestion question = state.getQuestion(pageId);
            // a plain matrix row has one answer: the other columns' choices of the row go
            if (question.getType().equals(SurveyQuestion.TYPE_MATRIX)) {
                for (SurveyAnswer answer : question.getAnswers()) {
                    if (question.getRows().get(rowIx).getValue().equals(answer.getRowName())) answer.removeValue(answer.getValue());
                }
            }
            // The stored value is the R.id.radioButton tag: the column value for plain matrix
            // buttons, the choice value for inner groups.
            question.setAnswerValue(colIx, rowIx, String.valueOf(btn.getTag(R.id.radioButton)));
            persistQuestion(question);
            gotoNextIfNeeded();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (isSpinnerInitialization) {
            // Otherwise, when Spinner is created, it automatically calls onItemSelected.
            // We don't want this behavior, because the user is not really interacting with the Spinner view.
            isSpinnerInitialization = false;
        } else {
            Spinner spinner = (Spinner) adapterView;
            MySurveyState state = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
            SurveyQuestion question = state.getQuestion(pageId);
            int colIndex = (int) spinner.getTag(R.string.tag_matrix_column);
            int rowIndex = (int) spinner.getTag(R.string.tag_matrix_row);
            // Position i indexes the same choice list the adapter was built from, matching
            // getChoiceIx used when loading.
            question.setAnswerIndex(colIndex, rowIndex, i);
            persistQuestion(question);
            gotoNextIfNeeded();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    /**
     * Checking removes the index before adding it, so a repeated tap never stores it twice;
     * unchecking just removes it. Checkbox clicks never navigate.
     */
    View.OnClickListener createOnClickListener (int pageId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                MySurveyState state = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
                SurveyQuestion question = state.getQuestion(pageId);

                int colIndex = (int) v.getTag(R.string.tag_matrix_column);
                int rowIndex = (int) v.getTag(R.string.tag_matrix_row);

                if (checkBox.isChecked()) {
                    question.removeAnswer(colIndex ,rowIndex, (int) checkBox.getTag(R.id.checkBox));
                    question.addAnswer(colIndex,rowIndex, (int) checkBox.getTag(R.id.checkBox));
                } else {
                    question.removeAnswer(colIndex, rowIndex, (int) checkBox.getTag(R.id.checkBox));
                }
                persistQuestion(question);
            }
        };
    }

    @Override
    protected void gotoNextIfNeeded() {
        if (hasAllAnswers()) {
            pageChanger.goToNextPage();
        }
    }

    /**
     * Checks columns 0 to colIx - 1 of this page's row; one null or empty value makes it false.
     * Example: three columns answered "1", "" and "2" gives false at column 1. Before
     * inflateQuestion colIx is 0, so it returns true.
     */
    private boolean hasAllAnswers() {
        boolean hasAll = true;
        MySurveyState state = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
        SurveyQuestion question = state.getQuestion(pageId);
        for (int i=0; i < colIx; i++) {
            String answer = question.getAnswerValue(i, rowIx);
            if (answer == null || answer.length() < 1) {
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }
}
