/*
 * Lists a survey's question placeholders as cards in a RecyclerView. An answered placeholder
 * (non-null value) is shown bold and left-aligned, with its value and no border. An unanswered one
 * is centered inside a border and marks its priority with three dots; the border and dots are
 * green when the placeholder is a match and gray otherwise. A tap opens the survey screen when the
 * adapter's attendee is the logged-in attendee and editing is allowed. For any other attendee, a
 * tap on an unanswered card opens a popup that reads the answers for that card's matrix row from
 * the shared SurveyState.
 */
package com.meldavo.adapters;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SurveyQuestionAdapter extends RecyclerView.Adapter<SurveyQuestionAdapter.ViewHolder> {

    private FragmentActivity fragmentActivity;
    private List<SurveyQuestionPlaceholder> surveyQuestions;
    private String surveyUUID;
    private String attendeeUUID;
    /**
     * Source of the popup contents; when it is null, no popup adapter is built.
     */
    private SurveyState surveyState;
    private boolean topicsClickable;
    /**
     * Set once at construction. Controls both the edit icon's visibility and whether the logged-in
     * attendee's taps open the survey screen.
     */
    private boolean editable;


    public SurveyQuestionAdapter(FragmentActivity fragmentActivity, SurveyState surveyState, List<SurveyQuestionPlaceholder>
            surveyQuestions, String surveyUUID, String attendeeUUID, boolean clickable, boolean editable) {
        this.surveyQuestions = surveyQuestions;
        this.fragmentActivity = fragmentActivity;
        this.surveyUUID = surveyUUID;
        this.attendeeUUID = attendeeUUID;
        this.surveyState = surveyState;
        this.topicsClickable = clickable;
        this.editable = editable;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup parentView;
        public TextView titleText;
        public TextView valueText;
        public TextView priorityText;
        public View priorityContainer;
        public TextView dot1;
        public TextView dot2;
        public TextView dot3;
        public ImageView editIcon;

        public ViewHolder(View view) {
            super(view);
            parentView = view.findViewById(R.id.survey_question_container);
            titleText = view.findViewById(R.id.survey_question_title);
            valueText = view.findViewById(R.id.survey_question_value);
            priorityText = view.findViewById(R.id.survey_question_priority);
            priorityContainer = view.findViewById(R.id.linearLayout3);
            dot1 = view.findViewById(R.id.survey_question_dot_1);
            dot2 = view.findViewById(R.id.survey_question_dot_2);
            dot3 = view.findViewById(R.id.survey_question_dot_3);
            editIcon = view.findViewById(R.id.survey_question_edit_icon);
        }
    }

    /**
     * Colours that do not depend on the item are set once per holder instead of on every bind:
     * black title, colorPrimaryGray value text and dark green priority text.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_view_survey_question, parent, false);

        ViewHolder vh = new ViewHolder(v);

        int colorPrimaryGray = ContextCompat.getColor(vh.titleText.getContext(), android.R.color.black);
        vh.titleText.setTextColor(colorPrimaryGray);

        int priorityTextColor = ContextCompat.getColor(vh.valueText.getContext(), R.color.colorPrimaryGray);

        vh.valueText.setTextColor(priorityTextColor);


        int darkGreen = ContextCompat.getColor(parent.getContext(), R.color.dark_green);
        vh.priorityText.setTextColor(darkGreen);

        // editable never changes after construction, so deciding the icon's visibility once per
        // holder is enough.
        vh.editIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SurveyQuestionPlaceholder questionPlaceholder = surveyQuestions.get(position);
        holder.titleText.setText(questionPlaceholder.getName());
        // A non-null value marks an answered question. Each branch sets background, typeface,
        // gravity and visibility itself so a recycled holder does not keep the other branch's
        // look.
        if (surveyQuestions.get(position).getValue() != null) {
            //Set placeholder bg
            setEmptyBackground(holder.parentView, holder.titleText);

            //Align text to left
            holder.titleText.setGravity(Gravity.START);

            //Show value
            holder.valueText.setVisibility(View.VISIBLE);
            holder.valueText.setText(questionPlaceholder.getValue());

            holder.valueText.setGravity(Gravity.START);

            // Passing -1 hides the priority dots for answered cards.
            setStarsForPriority(holder, -1, questionPlaceholder.isMatch());

        } else {

            //Set background
            setBorderBackground(holder.parentView, holder.titleText, questionPlaceholder.isMatch());

            //Align text to center
            holder.titleText.setGravity(Gravity.CENTER);

            //Hide value text
            holder.valueText.setVisibility(View.GONE);
            holder.valueText.setGravity(Gravity.CENTER);

            holder.priorityText.setText(questionPlaceholder.getPriorityString());
            // Priority 0 hides the dots, and 1 to 3 enlarge and number the matching dot. Any other
            // number leaves the container's visibility as the holder last had it.
            setStarsForPriority(holder, questionPlaceholder.getPriority(), questionPlaceholder.isMatch());
        }

        // The listener is replaced on every bind so it captures this position's placeholder.
        setupQuestionClickListener(holder.parentView, questionPlaceholder);

    }

    @Override
    public int getItemCount() {
        if (surveyQuestions == null) {
            return 0;
        }
        return surveyQuestions.size();
    }


    /**
     * Sets bordered background to view
     *
     * @param view view
     */
    private void setBorderBackground(ViewGroup parent, TextView view, boolean isMatch) {
        if (view == null) {
            return;
        }

        // The resource must be a shape drawable for the GradientDrawable cast to hold. mutate
        // gives this card its own state, so the stroke colour does not spread to other views using
        // the same resource. The stroke width of 8 is in pixels, not dp.
        GradientDrawable background = (GradientDrawable) ResourcesCompat.getDrawable(view.getResources(), R.drawable.border_for_topic, null);
        if (background != null) {
            background = (GradientDrawable) background.mutate(); // Mutate the drawable so only it will be affected
            background.setStroke(8, isMatch ? ContextCompat.getColor(view.getContext(), R.color.dark_green) : ContextCompat.getColor(view.getContext(), android.R.color.darker_gray));

        }

        view.setTypeface(null, Typeface.NORMAL);

        view.setGravity(Gravity.CENTER);

        // If the resource lookup returned null, this clears the card's background.
        parent.setBackground(background);
    }

    /**
     * Sets empty background to view
     *
     * @param view view
     */
    private void setEmptyBackground(ViewGroup parent, TextView view) {
        if (view == null) {
            return;
        }

        //Make text bold
        view.setTypeface(null, Typeface.BOLD);

        // Removing the background drops any border left on a recycled holder from an earlier
        // unanswered binding.
        parent.setBackground(null);

        view.setGravity(Gravity.START);
    }

    /**
     * Sets selected priority bg
     *
     * @param dotTextView dot view
     * @param value       priority shown in the dot
     * @param match       green dot if true, gray otherwise
     */
    private void setSelectedDotBackground(TextView dotTextView, String value, boolean match) {
        if (dotTextView == null) {
            return;
        }
        // Below API 21 the background is left untouched, but the text and size still change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable background = dotTextView.getContext().getDrawable(R.drawable.dot_selected);
            if (background != null) {
                background = background.mutate(); // Mutate the drawable so only it will be affected
                // SRC_IN recolours the dot's shape with the match colour while keeping its
                // outline.
                background.setColorFilter(match ? ContextCompat.getColor(dotTextView.getContext(), R.color.dark_green) : ContextCompat.getColor(dotTextView.getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            }
            dotTextView.setBackground(background);
        }

        dotTextView.setText(value);

        // A selected dot is a 14 dp square so it can hold its digit; the margins of 6 are raw
        // pixels.
        int dpSides = Utils.dpToPx(14, dotTextView.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                dpSides, dpSides);
        layoutParams.setMargins(6, 0, 6, 0);
        dotTextView.setLayoutParams(layoutParams);
    }

    /**
     * Sets normal priority bg
     *
     * @param dotTextView dot view
     * @param match       green dot if true, gray otherwise
     */
    private void setNotSelectedDotBackground(TextView dotTextView, boolean match) {
        if (dotTextView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Drawable background = dotTextView.getContext().getDrawable(R.drawable.dot_gray);
            if (background != null) {
                background = background.mutate(); // Mutate the drawable so only it will be affected
                background.setColorFilter(match ? ContextCompat.getColor(dotTextView.getContext(), R.color.dark_green) : ContextCompat.getColor(dotTextView.getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            }
            dotTextView.setBackground(background);

        }

        // Cleared so that a dot selected in an earlier binding loses its digit.
        dotTextView.setText(null);

        // Unselected dots are 8 dp squares with 4-pixel side margins, smaller than the 14 dp
        // selected dot.
        int dpSides = Utils.dpToPx(8, dotTextView.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                dpSides, dpSides);
        layoutParams.setMargins(4, 0, 4, 0);
        dotTextView.setLayoutParams(layoutParams);
    }

    /**
     * Adds priority dots
     *
     *
     * @param priority priority
     */
    private void setStarsForPriority(ViewHolder holder, int priority, boolean match) {
        if (holder == null) {
            return;
        }
        // -1 (answered card) and 0 hide the container with INVISIBLE, so it keeps its space in the
        // layout.
        if (priority == -1 || priority == 0) {
            holder.priorityContainer.setVisibility(View.INVISIBLE);
        }

        // Each priority from 1 to 3 selects exactly one dot and resets the other two, so a
        // recycled holder cannot show two selected dots.
        if (priority == 1) {
            setSelectedDotBackground(holder.dot1, "1", match);
            setNotSelectedDotBackground(holder.dot2, match);
            setNotSelectedDotBackground(holder.dot3, match);
            holder.priorityText.setVisibility(View.VISIBLE);
            holder.priorityContainer.setVisibility(View.VISIBLE);
        }

        // For example, priority 2 makes dot2 a 14 dp dot showing "2" and shrinks dot1 and dot3 to
        // blank 8 dp dots, all tinted by match.
        if (priority == 2) {
            setSelectedDotBackground(holder.dot2, "2", match);
            setNotSelectedDotBackground(holder.dot1, match);
            setNotSelectedDotBackground(holder.dot3, match);

            holder.priorityText.setVisibility(View.VISIBLE);
            holder.priorityContainer.setVisibility(View.VISIBLE);

        }

        if (priority == 3) {
            setSelectedDotBackground(holder.dot3, "3", match);
            setNotSelectedDotBackground(holder.dot1, match);
            setNotSelectedDotBackground(holder.dot2, match);

            holder.priorityText.setVisibility(View.VISIBLE);
            holder.priorityContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openListPopup(View view, String matrikUUID, String rowUUID) {

        // The popup is anchored to the tapped card.
        ListPopupWindow listPopupWindow = new ListPopupWindow(fragmentActivity);
        listPopupWindow.setAnchorView(view);
        final ArrayAdapter<SurveyState> surveyQuestionAdapter = createArrayAdapter(surveyState, matrikUUID, rowUUID);
        // With no SurveyState the adapter is null, and the popup is still shown without one.
        if (surveyQuestionAdapter != null) {
            listPopupWindow.setAdapter(surveyQuestionAdapter);
        }
        listPopupWindow.show();
    }

    private void setupQuestionClickListener(View view, SurveyQuestionPlaceholder surveyQuestionPlaceholder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the attendee is the logged-in one, a tap only opens the survey screen, and
                // only if editable is true. For anyone else, cards that already show a value do
                // nothing on tap.
                if (attendeeUUID.equals(EventsManager.getInstance().getLoggedAttendee().getUuid())) {
                    if (editable) {
                        FragmentUtils.openSurveyScreen(fragmentActivity, surveyUUID, surveyQuestionPlaceholder.getQuestionOrRowUUID());
                    }
                } else if (surveyQuestionPlaceholder.getValue() == null) {
                    // The matrix question UUID and row UUID select which answers the popup reads.
                    openListPopup(view, surveyQuestionPlaceholder.getMatrixQuestionUUID(), surveyQuestionPlaceholder.getQuestionOrRowUUID());
                }
            }
        });
    }


    /**
     * Creates custom array adapter for list including titles of ranking questions,
     * descriptons for all possible answers to question and star images
     *
     * @param response survey answer from BE, containing all necessary information about survey
     * @param markQuestionUUID uuid of matrix question, for which popup is shown
     * @param rowQuestionUUID uuid of row question which is part of matrix question
     * @return list adapter
     */
    private ArrayAdapter<SurveyState> createArrayAdapter(final SurveyState response, final String markQuestionUUID,
                                                         final String rowQuestionUUID) {
        // The list holds just this one SurveyState, so the popup shows a single row. A null
        // response yields no adapter at all.
        List<SurveyState> surveyList = new ArrayList<>();
        if (response != null) {
            surveyList.add(response);
        } else {
            return null;
        }

        // The layout and text view id let ArrayAdapter inflate survey_popup and put the item's
        // toString() into popup_view_title_one, which getView then overwrites.
        @SuppressWarnings("ConstantConditions") ArrayAdapter<SurveyState> myAdapter = new ArrayAdapter<SurveyState>(fragmentActivity,
                R.layout.survey_popup, R.id.popup_view_title_one, surveyList) {
            // Fills the single popup row from the matrix question named by markQuestionUUID: the
            // first column's title and chosen choice text, then the second column's title and raw
            // answer.
            @SuppressLint("SetTextI18n")
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Get the current item from ListView
                View row = super.getView(position, convertView, parent);
                // Get the Item from ListView
                final SurveyState surveyState = getItem(position);

                if (surveyState != null) {
                    // Any exception thrown while filling the row is swallowed, and the row is
                    // returned as filled so far. Examples are a non-numeric answer, an
                    // out-of-range choice index or a missing row question.
                    try {
                        // Without survey data, the row keeps only the default text that
                        // ArrayAdapter put in it.
                        if (surveyState.getData() == null) {
                            return row;
                        }

                        TextView row1Text = row.findViewById(R.id.popup_view_title_one);
                        TextView row2Text = row.findViewById(R.id.popup_view_title_two);
                        ImageView imageRow21 = row.findViewById(R.id.row1_view_img);
                        ImageView imageRow22 = row.findViewById(R.id.row2_view_img);

                        TextView noteVisibilityOne = row.findViewById(R.id.row1_view_text);

                        TextView noteVisibilityTwo = row.findViewById(R.id.row4_view_text);
                        SurveyQuestion surveyQuestion = surveyState.getData().getQuestionByUUID(markQuestionUUID);
                        // Without a matching question, the notes keep their visibility from the
                        // layout, and only the final check below can change the row.
                        if (surveyQuestion != null) {
                            List<SurveyColumn> columns = surveyState.getData().getQuestionByUUID(markQuestionUUID).getColumns();
                            SurveyRow rowQuestion = surveyState.getData().getQuestionByUUID(markQuestionUUID).getRowByUUID(rowQuestionUUID);

                            if (columns != null) {
                                if (columns.size() > 0) {
                                    row1Text.setText(columns.get(0).getTitle());
                                    // Answers are looked up by the column's name and the row's
                                    // value.
                                    List<String> columnAnswerFirst = surveyQuestion.getAnswerValueForColumnUUID(columns.get(0).getName(), rowQuestion.getValue());
                                    if (columnAnswerFirst != null && columnAnswerFirst.size() > 0) {
                                        // The first answer is a 1-based choice number, so an
                                        // answer of "3" shows getChoicesTexts().get(2).
                                        noteVisibilityOne.setText(columns.get(0).getChoicesTexts().get((Integer.parseInt(columnAnswerFirst.get(0)) - 1)));
                                        noteVisibilityOne.setVisibility(View.VISIBLE);
                                        imageRow21.setVisibility(View.VISIBLE);
                                    } else {
                                        noteVisibilityOne.setVisibility(View.GONE);
                                        imageRow21.setVisibility(View.GONE);
                                    }
                                }


                                if (columns.size() > 1) {
                                    row2Text.setText(columns.get(1).getTitle());
                                    List<String> columnAnswerSecond = surveyQuestion.getAnswerValueForColumnUUID(columns.get(1).getName(), rowQuestion.getValue());
                                    if (columnAnswerSecond != null && columnAnswerSecond.size() > 0) {
                                        // The second column shows its first answer string as is,
                                        // with no choice lookup.
                                        noteVisibilityTwo.setText(columnAnswerSecond.get(0));
                                        noteVisibilityTwo.setVisibility(View.VISIBLE);
                                        imageRow22.setVisibility(View.VISIBLE);

                                    } else {
                                        noteVisibilityTwo.setVisibility(View.GONE);
                                        imageRow22.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        // If neither column produced an answer, the first title is replaced by the
                        // localized no-information text and both icons are hidden.
                        if (noteVisibilityOne.getVisibility() == View.GONE && noteVisibilityTwo.getVisibility() == View.GONE) {
                            row1Text.setText(LocalizationManager.getString("no_information"));
                            imageRow21.setVisibility(View.GONE);
                            imageRow22.setVisibility(View.GONE);

                        }

                    } catch (Exception ignored) {
                    }

                }
                // Returns the row for every item, whether it was filled, partly filled or left
                // with ArrayAdapter's default text.
                return row;
            }

        };

        return myAdapter;
    }

}
