/*
 * Base for the survey question renderers. It holds the activity, inflater, target page container,
 * survey lookup id, page changer and page index that subclasses use in inflateQuestion, plus
 * shared view helpers. Answers flow through persistQuestion: the question's answer JSON goes to
 * MySurveyState, and it is packaged and uploaded only when that call reports an update. Text
 * inputs get focus and editor-action listeners that route to handleEditTextUpdate. That method
 * writes the text into the question according to its type, reading column and row tags set by
 * SetMatrixTagsOnView for matrix cells, and then persists the question.
 */
package com.meldavo.nativenetworking.survey;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;

public abstract class SurveyQuestionView {
    boolean isSpinnerInitialization;
    protected FragmentActivity fragmentActivity;
    protected LayoutInflater inflater;
    protected ViewGroup surveyDetailPageView;
    protected String questionUuid;
    PageChanger pageChanger;
    /**
     * Index of the screen in MySurveyState whose question this view renders and writes back.
     */
    protected int pageId;

    SurveyQuestionView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup canvasLayout, String questionUuid, PageChanger pageChanger, int pageId) {
        this.fragmentActivity = fragmentActivity;
        this.inflater = inflater;
        // Every inflated question group is appended to this container.
        this.surveyDetailPageView = canvasLayout;
        this.questionUuid = questionUuid;
        this.pageChanger = pageChanger;
        this.pageId = pageId;
    }

    /**
     * Hook for subclasses that advance the page after an answer; the base does nothing.
     */
    protected void gotoNextIfNeeded() {
        // To be executed by inheritors. By default do nothing.
    }

    void configureTitle(View titleGroup, String title) {
        TextView textView = titleGroup.findViewById(R.id.question_title);
        textView.setText(title);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * groupTitle goes into the main question_title view, and title goes into matrix_question_title
     * when the layout has one.
     */
    void configureTitle(View question, String title, String groupTitle) {
        configureTitle(question, groupTitle);
        TextView textView = question.findViewById(R.id.matrix_question_title);
        if (textView != null) { // not every layout has a matrix title
            textView.setText(title);
        }
    }

    /*
        Tints checkbox & radio buttons with the primary color (Lollipop and above)
     */
    public static void setCompoundButtonSet(CompoundButton compoundButton) {
        if (compoundButton == null) {
            return;
        }
        // states for checkbox & radio button
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{android.R.attr.state_selected}, // selected
                new int[]{android.R.attr.state_activated}, // activated
                new int[]{} // default
        };
        // our colorizable stages for checkbox & radio button
        int[] colors = new int[]{
                EventsManager.getInstance().getPrimaryColor(),
                EventsManager.getInstance().getPrimaryColor(),
                EventsManager.getInstance().getPrimaryColor(),
                EventsManager.getInstance().getPrimaryColor(),
                Color.DKGRAY
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ColorStateList uses the first state set that matches, and the empty set matches
            // every state, so DKGRAY must stay last. Below Lollipop no tint is applied, because
            // setButtonTintList needs API 21.
            ColorStateList colorStateList = new ColorStateList(states, colors);
            compoundButton.setButtonTintList(colorStateList);
        }

    }

    public abstract void inflateQuestion();

    void addHorizontalSeparator(ViewGroup viewGroup) {
        // Without an inflater, no separator is added and the call is a no-op.
        if (inflater == null) {
            return;
        }
        View horizontalSeparatorGroup = inflater.inflate(R.layout.horizontal_separator_view, viewGroup, false);
        viewGroup.addView(horizontalSeparatorGroup);
    }

    void SetMatrixTagsOnView(View view, int columnIndex, int rowIndex) {
        // set matrix tags, read back in handleEditTextUpdate when persisting
        // we need to set the tag via R.string otherwise it crashes
        view.setTag(R.string.tag_matrix_column, columnIndex);
        // These values are autoboxed to Integer, and handleEditTextUpdate casts them back to
        // Integer.
        view.setTag(R.string.tag_matrix_row, rowIndex);
    }

    void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The pageId parameter, not the field, picks the screen whose row value decides which answers
     * are reset before persisting.
     */
    void clearAnswersForSurveyQuestion(SurveyQuestion question, int pageId) {
        question.resetAnswersForQuestionAtRow(MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity)
                .getScreen(pageId).row.getValue());
        persistQuestion(question);
    }

    void persistQuestion(SurveyQuestion question) {
        String questionAnswerMap = question.getAnswerJSON();
        // persistQuestionOnUpdate decides whether anything is sent; when it returns false, no log
        // is written and no upload happens.
        if (MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).persistQuestionOnUpdate(questionAnswerMap, question.getName())) {
            String packaged = MySurveyState.packageJSONAnswers(questionAnswerMap);
            LoggingUtils.logd("question answer has changed, posting result " + packaged);
            MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).uploadSurveyAnswerToBackend(question.getName(), packaged);
        }
    }

    /**
     * The listener captures the pageId argument, which may differ from this view's own pageId
     * field.
     */
    View.OnFocusChangeListener createOnFocusChangeListener(final int pageId) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                // Only focus loss saves the text and hides the keyboard; gaining focus does
                // nothing. The cast requires the listener to be attached only to EditText views.
                if (!hasFocus) {
                    handleEditTextUpdate(v, pageId);
                    InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // make sure keyboard is not null
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            }
        };
    }

    TextView.OnEditorActionListener createOnEditorActionListener(final int pageId) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action saves, whatever its actionId, and returning true consumes
                // the action. clearFocus can also trigger the focus listener and save again, but
                // persistQuestion uploads only when state reports an update.
                handleEditTextUpdate(v, pageId);
                v.clearFocus();
                //hides keyboard
                EditText editText = (EditText) v;
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // make sure keyboard is not null
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                return true;
            }
        };
    }

    private void handleEditTextUpdate(View v, int pageId) {
        EditText editText = (EditText) v;

        SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity)
                .getQuestion(pageId);
        // The type decides the answer slot. For example, a matrixdropdown cell tagged column 1 and
        // row 2 containing "abc" calls setAnswerValue(1, 2, "abc"), while multipletext uses only
        // the column tag.
        if (question.getType().equals("matrixdropdown")) {
            question.setAnswerValue(
                    (Integer) editText.getTag(R.string.tag_matrix_column),
                    (Integer) editText.getTag(R.string.tag_matrix_row),
                    editText.getText().toString());
        } else if (question.getType().equals("multipletext")) {
            question.setAnswerValue(
                    (Integer) editText.getTag(R.string.tag_matrix_column),
                    editText.getText().toString());
        } else {
            question.setAnswerValue(editText.getText().toString());
        }
        persistQuestion(question);
    }
}
