/*
 * Renders a detail view's link buttons as a single list row, with one button for each configured
 * entity column whose value in the cursor's first row is non-empty. getView copies that row into
 * the contentValues field, rebuilds columnsWithValues from entityColumnTitles and adds a Button
 * for each column, tagged with the column name. A tap reaches onClick, which reads the tag, looks
 * the link up in the same contentValues snapshot, logs an analytics event and passes the link to
 * FragmentLauncher. setEntityColumnsForButtonsSection must be called before the row binds, or the
 * title list is empty and no buttons appear.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

public class ButtonsAdapter extends MegCursorAdapter implements View.OnClickListener {

    /**
     * Used for inflation and for building buttons, and cast to FragmentActivity in handleMeglink,
     * so taps need it to be an activity of that type.
     */
    private Context context;
    private int layout;
    /**
     * Snapshot of the cursor's first row, replaced on every bind; onClick reads links from it, so
     * a tap uses the values of the latest bind.
     */
    private ContentValues contentValues;
    private ArrayList<String> entityColumnTitles = new ArrayList<>(); // entity columns that may get a button
    private ArrayList<String> columnsWithValues = new ArrayList<>(); // those of entityColumnTitles that have a value in the current row

    public ButtonsAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    /**
     * Keeps the caller's list itself, not a copy; a change to it shows on the next getView.
     */
    public void setEntityColumnsForButtonsSection(ArrayList<String> entityColumnTitles){
        this.entityColumnTitles = entityColumnTitles;
    }

    @Override
    public int getCount() {
        // The whole section is one row: 1 when the cursor has any rows, else 0, however many rows
        // it holds. A row whose columns are all empty still counts, and binds with no buttons.
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            return 1;
         } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderItem viewHolderItem;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);

            viewHolderItem = new ViewHolderItem();
            viewHolderItem.linearLayout = (LinearLayout) convertView.findViewById(R.id.button_section_layout);
            convertView.setTag(viewHolderItem);

        } else {
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        Cursor cursor = getCursor();

        // moveToFirst also positions the cursor, so only the first row is ever read.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

            // fill columnsWithValues according to current adapter values
            columnsWithValues.clear();
            // The order of entityColumnTitles sets the button order, and a title listed twice
            // gives two buttons.
            for (String entityColumn : entityColumnTitles){
                if (valueExistsForColumn(entityColumn))
                    columnsWithValues.add(entityColumn);
            }

            // A reused row drops the buttons of its last bind first.
            viewHolderItem.linearLayout.removeAllViews();
            for (int i = 0; i < columnsWithValues.size(); i++) {
                // The index lets addButtonToSection choose the margins and background shading for
                // each position.
                addButtonToSection(i,columnsWithValues.get(i), viewHolderItem.linearLayout);
            }
        }

        return convertView;
    }

    static class ViewHolderItem {
         LinearLayout linearLayout;
    }
    @Override
    public void onClick(View view) {
        // The tag is the entity column name set in addButtonToSection; it is matched
        // case-insensitively against the four link columns.
        String entityColumnTag = (String) view.getTag();
        if (entityColumnTag != null && contentValues != null) {
            String meglink = null;
            String eventLabel = null; // analytics event label
            if (entityColumnTag.equalsIgnoreCase(EntityColumns.SURVEY_LINK)) {
                eventLabel = "opened_survey_page";
                meglink = contentValues.getAsString(EntityColumns.SURVEY_LINK);
            } else if (entityColumnTag.equalsIgnoreCase(EntityColumns.VOTING_LINK)) {
                eventLabel = "opened_live_voting_page";
                meglink = contentValues.getAsString(EntityColumns.VOTING_LINK);
            } else if (entityColumnTag.equalsIgnoreCase(EntityColumns.QUESTION_LINK)) {
                eventLabel = "opened_ask_question_page";
                meglink = contentValues.getAsString(EntityColumns.QUESTION_LINK);
            }
            else if (entityColumnTag.equalsIgnoreCase(EntityColumns.DOCUMENTS)) {
                eventLabel = "opened_eposter_page";
                meglink = contentValues.getAsString(EntityColumns.DOCUMENTS);
            }
            handleMeglink(meglink,eventLabel);
        }
    }

    private void handleMeglink(String meglink, String eventName){
        // The logged string is the label, a pipe, then the link; for the survey button and a link
        // L it reads "opened_survey_page|L".
        LoggingUtils.logInAnalytics(String.format(eventName + "|%s", meglink));
        // The cast needs the adapter's context to be a FragmentActivity.
        FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
    }

    private boolean valueExistsForColumn(String column){
        return contentValues != null && !TextUtils.isEmpty(contentValues.getAsString(column));
    }

    private void addButtonToSection(int position, String entityColumn, LinearLayout linearLayout) {
        // A fixed 48dp button height, converted to pixels for this screen's density.
        int height = Utils.dpToPx(48, context);

        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // The last button gets a 40px bottom margin so the section ends with space; the others get
        // 5px. With three buttons, positions 0 and 1 get 5 and position 2 gets 40.
        if (position == columnsWithValues.size() - 1 || columnsWithValues.size() == 1) {
            layoutParams.setMargins(40, 5, 40, 40);
        }
        else {
            layoutParams.setMargins(40, 5, 40, 5);
        }

        Button button = new Button(context);
        button.setLayoutParams(layoutParams);
        button.setGravity(Gravity.CENTER);
        button.setTag(entityColumn);
        button.setText(getButtonTextForEntityColumn(entityColumn));
        // With section shading on, the alpha comes from getGroupBackgroundAlpha for the button's
        // position; otherwise the background is fully opaque at 255.
        button.setBackgroundDrawable(ColorUtils.getGroupBackground(CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()
                ? ColorUtils.getGroupBackgroundAlpha(position, 0) : 255));

        // The text colour is derived from the event's primary colour so it contrasts with it.
        button.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(
                CurrentEventConfigurationProvider.getEventPrimaryColorString()));
        button.setOnClickListener(this);

        linearLayout.addView(button);
    }

    /**
     * The question and document columns use fixed localization keys; any other column name is used
     * as its own key.
     */
    private String getButtonTextForEntityColumn (String columnTitle){
        if (columnTitle.equalsIgnoreCase(EntityColumns.QUESTION_LINK))
            return LocalizationManager.getString("ask_a_question");
        else if(columnTitle.equalsIgnoreCase(EntityColumns.DOCUMENTS))
            return LocalizationManager.getString("E poster");
        else
            return LocalizationManager.getString(columnTitle);
    }
}
