/*
 * Shows a fixed set of company profile fields for one attendee as rows in a list, and can let the
 * user change them. The constructors parse the lookup tables from localization strings, then copy
 * the attendee's stored codes into an ordered map. If someone is logged in, they also note which
 * fields equal the logged-in attendee's own. Each bind turns a stored code into a localized label
 * and draws a green or gray border from the match result. In editable mode a tap opens a chooser
 * dialog built from the same lookup tables, and setString writes new codes back into the ordered
 * map.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.dialogs.ListChooserDialog;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.StringKeyValueSetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapters used to display and for editing company data
 */
public class CompanyDetailsAdaptor extends RecyclerView.Adapter<CompanyDetailsAdaptor.ViewHolder> implements
        StringKeyValueSetter {
    /**
     * Field key to stored code, not the display label. Insertion order fixes the row order, so
     * adapter position 0 is the first key put here. Putting an existing key again keeps its place,
     * and a new key adds a row at the end.
     */
    private Map<String, String> entries = new LinkedHashMap<>(20);
    /**
     * Field key to whether this attendee's value equals the logged-in attendee's. A key stays
     * absent when nobody is logged in or the attendee is the logged-in user, and onBindViewHolder
     * treats absent as no match.
     */
    private Map<String, Boolean> matches = new LinkedHashMap<>(20);
    private FragmentActivity fragmentActivity;

    /**
     * Code-to-label tables parsed from localization JSON. Iteration order of each map is the JSON
     * order, so keySet() and values() line up index by index when the chooser lists are built.
     */
    private LinkedHashMap<String, String> companySizesMap;
    /**
     * Location choices are plain strings with no separate code, so the stored value and the shown
     * label are the same text.
     */
    private String[] countriesArray;
    private Map<String, String> jobLevelsMap;
    private Map<String, String> investmentsMap;
    private Map<String, String> industriesMap;
    private Map<String, String> influencerDecisionmakerMap;
    private Map<String, String> vendorEnduserMap;
    /**
     * Fixed at construction, so edit icons and click listeners are either set on every row or on
     * none.
     */
    private boolean editable;
    /**
     * Becomes true on the first setString call, even if the value written is unchanged, and is
     * never reset.
     */
    private boolean attendeeDetailsModified;


    /**
     * Only builds the lookup tables and leaves entries empty, so this constructor alone gives a
     * list with zero rows. The other constructors call it first and then fill entries.
     */
    public CompanyDetailsAdaptor(FragmentActivity fragmentActivity, String attendeUuid, boolean editable) {
        this.fragmentActivity = fragmentActivity;
        this.editable = editable;

        //parse json map of company sizes from localization strings
        companySizesMap = new Gson().fromJson(LocalizationManager.getString("company_size_matchings"), new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
        // A JSON array rather than an object, so location has no code-to-label mapping.
        countriesArray = new Gson().fromJson(LocalizationManager.getString("company_location_matchings"), new TypeToken<String[]>() {
        }.getType());
        //create map for job levels
        jobLevelsMap = new Gson().fromJson(LocalizationManager.getString("job_level_matchings"), new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());

        //create map for investments
        investmentsMap = new Gson().fromJson(LocalizationManager.getString("investment_levels_matchings"), new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());

        //create map for industries
        industriesMap = new Gson().fromJson(LocalizationManager.getString("industries"), new TypeToken<LinkedHashMap<String, String>>() {
        }.getType());
        //add elements to influencer-decision maker map
        influencerDecisionmakerMap = new LinkedHashMap<>(2);
        // Keys are the stored codes and values are the labels shown. These two tables are fixed in
        // code, not read from localization.
        influencerDecisionmakerMap.put("DecisionMaker", "Decision Maker");
        influencerDecisionmakerMap.put("Influencer", "Influencer");

        vendorEnduserMap = new LinkedHashMap<>(2);
        vendorEnduserMap.put("EndUser", "End User");
        vendorEnduserMap.put("Vendor", "Vendor");
    }

    /**
     * Entries are loaded before matches, and matches are only computed when someone is logged in.
     * Otherwise every row gets the gray border.
     */
    public CompanyDetailsAdaptor(FragmentActivity fragmentActivity, String attendeUuid, ContentValues contentValues, boolean editable) {
        this(fragmentActivity, attendeUuid, editable);
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        loadCompanyData(contentValues);
        if (loggedAttendee != null) {
            loadCompanyDataMatches(contentValues, loggedAttendee);
        }
    }

    /**
     * Same flow as the ContentValues constructor, but it reads fields through the Attendee
     * getters.
     */
    public CompanyDetailsAdaptor(FragmentActivity fragmentActivity, Attendee attendee, boolean editable) {
        this(fragmentActivity, attendee.getUuid(), editable);
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        loadCompanyData(attendee);
        if (loggedAttendee != null) {
            loadCompanyDataMatches(attendee, loggedAttendee);
        }
    }

    @NonNull
    @Override
    public CompanyDetailsAdaptor.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.detail_view_survey_question, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        viewHolder.titleText.setTextColor(ContextCompat.getColor(viewHolder.titleText.getContext(), android.R.color.black));
        viewHolder.valueText.setTextColor(ContextCompat.getColor(viewHolder.valueText.getContext(), R.color.colorPrimaryGray));
        viewHolder.priorityText.setTextColor(ContextCompat.getColor(context, R.color.dark_green));
        //show edit icon only if it's editable
        viewHolder.editIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CompanyDetailsAdaptor.ViewHolder holder, int position) {
        // Maps the position to a key by copying the key set into an array in insertion order,
        // which is done again on every bind. For example, with the seven loaded fields, position 1
        // gives COMPANY_LOCATION.
        String key = entries.keySet().toArray(new String[entries.keySet().size()])[position];
        String value = getDisplayValue(key, entries.get(key));

        // A null code, or a code missing from its lookup table, gives null here and shows the
        // localized no-data text instead.
        if (value == null) {
            value = LocalizationManager.getString("no_data");
        }

        holder.titleText.setText(getTitleForEntry(key));
        // Clears the background first, and the next steps replace it with the border drawable. A
        // recycled holder's old border never survives because of this order.
        setEmptyBackground(holder.parentView, holder.titleText);
        holder.titleText.setGravity(Gravity.START);

        holder.valueText.setVisibility(View.VISIBLE);
        holder.valueText.setText(value);
        holder.valueText.setGravity(Gravity.START);
        Boolean match = matches.get(key);
        setBorderBackground(holder.parentView, match != null && match);

        // INVISIBLE rather than GONE keeps the container's space in the layout.
        holder.priorityContainer.setVisibility(View.INVISIBLE);

        if (editable) {
            // Passes the raw stored code, not the label, as the current selection for the chooser.
            setupQuestionClickListener(holder.parentView, key, holder.titleText, entries.get(key));
        }

    }

    @Override
    public void setString(String key, String value) {
        entries.put(key, value);
        notifyDataSetChanged();
        attendeeDetailsModified = true;
    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }

    /**
     * Returns localised title for company data entry
     * @param key Data entry
     * @return Localised title
     */
    private String getTitleForEntry(String key){
        String titleKey;
        switch (key) {
            case "COMPANY_LOCATION":
                titleKey = "company_location_matching";
                break;
            case "COMPANY_SIZE":
                titleKey = "company_size_matching";
                break;
            case "JOB_LEVEL":
                titleKey = "job_level_matching";
                break;
            case "INFLUENCER_DECISIONMAKER":
                titleKey = "job_resp_matching";
                break;
            case "INDUSTRY":
                titleKey = "company_industry_matching";
                break;
            case "VENDOR_ENDUSER":
                titleKey = "business_type";
                break;
            case "INVESTMENT":
                titleKey = "company_investement_matching";
                break;
            default:
                titleKey = "COMPANY_SIZE";
        }
        return LocalizationManager.getString(titleKey);
    }
    /**
     * Sets empty background for RelativeLayout and title
     *  @param parentView    Parent layout
     * @param titleTextView Title text view
     */
    private void setEmptyBackground(@Nullable ViewGroup parentView, @Nullable TextView titleTextView) {
        //nothing to do without a title view
        if (titleTextView == null) {
            return;
        }
        //show title as bold
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setGravity(Gravity.START);
        parentView.setBackground(null);
    }

    /**
     * Holds the views of one row of the shared survey question layout, looked up once when the
     * holder is created.
     */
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

        public ViewHolder(View itemView) {
            super(itemView);
            parentView = itemView.findViewById(R.id.survey_question_container);
            titleText = itemView.findViewById(R.id.survey_question_title);
            valueText = itemView.findViewById(R.id.survey_question_value);
            priorityText = itemView.findViewById(R.id.survey_question_priority);
            priorityContainer = itemView.findViewById(R.id.linearLayout3);
            dot1 = itemView.findViewById(R.id.survey_question_dot_1);
            dot2 = itemView.findViewById(R.id.survey_question_dot_2);
            dot3 = itemView.findViewById(R.id.survey_question_dot_3);
            editIcon = itemView.findViewById(R.id.survey_question_edit_icon);
        }


    }

    /**
     * Sets up click listener for editing each field
     * @param viewFiled View to which click listener is attached to
     * @param key Field key
     * @param textView Text view on which text is displayed
     * @param selectedValue Value which is currently set for key
     *
     */
    private void setupQuestionClickListener(View viewFiled, final String key, final TextView textView, final String selectedValue) {
        viewFiled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show dialog so user can select his company data
                ListChooserDialog chooserDialog = new ListChooserDialog(key, textView, CompanyDetailsAdaptor.this, getDisplayValues(key), getKeyValues(key), selectedValue,
                        false);
                // Uses the activity's FragmentManager, so the dialog is tied to the activity and
                // not to the RecyclerView.
                chooserDialog.show(fragmentActivity.getSupportFragmentManager(), "locationChooser");
            }
        });
    }

    /**
     * Returns display value from key value
     * @param key Field key
     * @param keyValue Key value
     * @return Desired display value
     */
    private String getDisplayValue(String key, String keyValue) {

        switch (key) {
            case "COMPANY_LOCATION":
                return keyValue;
            case "COMPANY_SIZE":
                return companySizesMap.get(keyValue);
            case "JOB_LEVEL":
                return jobLevelsMap.get(keyValue);
            case "INVESTMENT":
                return investmentsMap.get(keyValue);
            case "INDUSTRY":
                return industriesMap.get(keyValue);
            case "INFLUENCER_DECISIONMAKER":
                return influencerDecisionmakerMap.get(keyValue);
            case "VENDOR_ENDUSER":
                return vendorEnduserMap.get(keyValue);
        }

        return keyValue;
    }

    /**
     * Returns list of display values from key value
     * @param key Field key
     * @return List of display values
     */
    private List<String> getDisplayValues(String key) {
        switch (key) {
            case "COMPANY_LOCATION":
                return new ArrayList<>(Arrays.asList(countriesArray));
            case "COMPANY_SIZE":
                return new ArrayList<>(companySizesMap.values());
            case "JOB_LEVEL":
                return new ArrayList<>(jobLevelsMap.values());
            case "INVESTMENT":
                return new ArrayList<>(investmentsMap.values());
            case "INDUSTRY":
                return new ArrayList<>(industriesMap.values());
            case "INFLUENCER_DECISIONMAKER":
                return new ArrayList<>(influencerDecisionmakerMap.values());
            case "VENDOR_ENDUSER":
                return new ArrayList<>(vendorEnduserMap.values());
        }
        return new ArrayList<>();
    }

    /**
     * Returns list of data values from key value
     * @param key Field key
     * @return List of possible values from which user can choose
     */
    private List<String> getKeyValues(String key) {
        switch (key) {
            case "COMPANY_LOCATION":
                return new ArrayList<>(Arrays.asList(countriesArray));
            case "COMPANY_SIZE":
                return new ArrayList<>(companySizesMap.keySet());
            case "JOB_LEVEL":
                return new ArrayList<>(jobLevelsMap.keySet());
            case "INVESTMENT":
                return new ArrayList<>(investmentsMap.keySet());
            case "INDUSTRY":
                return new ArrayList<>(industriesMap.keySet());
            case "INFLUENCER_DECISIONMAKER":
                return new ArrayList<>(influencerDecisionmakerMap.keySet());
            case "VENDOR_ENDUSER":
                return new ArrayList<>(vendorEnduserMap.keySet());
        }
        return new ArrayList<>();
    }

    /**
     * Loads company data from content values
     * @param cv Content values from which company data should be loaded from
     */
    private void loadCompanyData(ContentValues cv){
        entries.put("COMPANY_SIZE", cv.getAsString("COMPANY_SIZE"));
        entries.put("COMPANY_LOCATION", cv.getAsString("COMPANY_LOCATION"));
        entries.put("INDUSTRY", cv.getAsString("INDUSTRY"));
        entries.put("JOB_LEVEL", cv.getAsString("JOB_LEVEL"));
        entries.put("INFLUENCER_DECISIONMAKER", cv.getAsString("INFLUENCER_DECISIONMAKER"));
        entries.put("VENDOR_ENDUSER", cv.getAsString("VENDOR_ENDUSER"));
        entries.put("INVESTMENT", cv.getAsString("INVESTMENT"));
    }

    /**
     * Loads company data from Attendee object
     * @param attendee Attendee from which company date will be loaded from
     */
    private void loadCompanyData(Attendee attendee){
        // String concatenation turns the size into a lookup key for companySizesMap; a missing
        // size stays null (no entry), as the other fields do.
        entries.put("COMPANY_SIZE", attendee.getCompanySize() == null ? null : "" + attendee.getCompanySize());
        entries.put("COMPANY_LOCATION", attendee.getCompanyLocation());
        entries.put("INDUSTRY", attendee.getIndustry());
        entries.put("JOB_LEVEL", attendee.getJobLevel());
        entries.put("INFLUENCER_DECISIONMAKER", attendee.getInfluencerDecisionmaker());
        entries.put("VENDOR_ENDUSER", attendee.getVendorEnduser());
        entries.put("INVESTMENT", attendee.getInvestment());
    }

    /**
     * Loads which company fields matched
     */
    private void loadCompanyDataMatches(Attendee attendee, Attendee loggedAttendee){
        //don't compare to ourself
        if (attendee != null && loggedAttendee.getUuid().equalsIgnoreCase(attendee.getUuid())) {
            return;
        }
        matches.put("COMPANY_SIZE", (attendee.getCompanySize() != null && attendee.getCompanySize().equals(loggedAttendee.getCompanySize())));
        matches.put("COMPANY_LOCATION", (attendee.getCompanyLocation() != null && attendee.getCompanyLocation().equalsIgnoreCase(loggedAttendee.getCompanyLocation())));
        matches.put("INDUSTRY", (attendee.getIndustry() != null && attendee.getIndustry().equalsIgnoreCase(loggedAttendee.getIndustry())));
        matches.put("JOB_LEVEL", (attendee.getJobLevel() != null && attendee.getJobLevel().equalsIgnoreCase(loggedAttendee.getJobLevel())));
        matches.put("INFLUENCER_DECISIONMAKER", (attendee.getInfluencerDecisionmaker() != null && attendee.getInfluencerDecisionmaker().equalsIgnoreCase(loggedAttendee.getInfluencerDecisionmaker())));
        matches.put("VENDOR_ENDUSER", (attendee.getVendorEnduser() != null && attendee.getVendorEnduser().equalsIgnoreCase(loggedAttendee.getVendorEnduser())));
        matches.put("INVESTMENT", (attendee.getInvestment() != null && attendee.getInvestment().equalsIgnoreCase(loggedAttendee.getInvestment())));
    }

    /**
     * Loads which company fields matched
     */
    private void loadCompanyDataMatches(ContentValues cv, Attendee loggedAttendee){
        //don't compare to ourself
        if (cv != null && loggedAttendee.getUuid().equalsIgnoreCase(cv.getAsString("UUID"))) {
            return;
        }
        // Company size is read as an Integer here but stored in entries as a String. A column
        // value that cannot be read as an integer gives null and so no match.
        matches.put("COMPANY_SIZE", (cv.getAsInteger("COMPANY_SIZE") != null && cv.getAsInteger("COMPANY_SIZE").equals(loggedAttendee.getCompanySize())));
        matches.put("COMPANY_LOCATION", (cv.getAsString("COMPANY_LOCATION") != null && cv.getAsString("COMPANY_LOCATION").equalsIgnoreCase(loggedAttendee.getCompanyLocation())));
        matches.put("INDUSTRY", (cv.getAsString("INDUSTRY") != null && cv.getAsString("INDUSTRY").equalsIgnoreCase(loggedAttendee.getIndustry())));
        matches.put("JOB_LEVEL", (cv.getAsString("JOB_LEVEL") != null && cv.getAsString("JOB_LEVEL").equalsIgnoreCase(loggedAttendee.getJobLevel())));
        matches.put("INFLUENCER_DECISIONMAKER", (cv.getAsString("INFLUENCER_DECISIONMAKER") != null && cv.getAsString("INFLUENCER_DECISIONMAKER").equalsIgnoreCase(loggedAttendee.getInfluencerDecisionmaker())));
        matches.put("VENDOR_ENDUSER", (cv.getAsString("VENDOR_ENDUSER") != null && cv.getAsString("VENDOR_ENDUSER").equalsIgnoreCase(loggedAttendee.getVendorEnduser())));
        matches.put("INVESTMENT", (cv.getAsString("INVESTMENT") != null && cv.getAsString("INVESTMENT").equalsIgnoreCase(loggedAttendee.getInvestment())));
    }

    /**
     * Returns the adapter's own map, not a copy, so it holds any codes written by setString. A
     * caller that changes it must also notify the adapter.
     */
    public Map<String, String> getCompanyDataEntries() {
        return entries;
    }

    public boolean isAttendeeDetailsModified() {
        return attendeeDetailsModified;
    }

    /**
     * Gives the row a border drawable whose stroke color shows the match state. If the resource
     * cannot be loaded, the background is cleared instead.
     */
    private void setBorderBackground(@Nullable ViewGroup parentView, boolean isAcceptedAnswer) {
        //set border background for parent by manually drawing it
        if (parentView == null) {
            return;
        }
        Drawable priorityBorderD =
                ResourcesCompat.getDrawable(parentView.getResources(), R.drawable.border_for_topic, null);
        if (priorityBorderD != null) {
            int colorFilter;
            int borderWidth = 8;
            // mutate() gives this row its own drawable state, so changing its stroke does not
            // recolor other views using the same resource. The cast expects the resource to be a
            // shape drawable.
            GradientDrawable drawable = (GradientDrawable) priorityBorderD.mutate();
            if (isAcceptedAnswer) {
                colorFilter = ContextCompat.getColor(parentView.getContext(), R.color.accept_color);
            } else {
                colorFilter = ContextCompat.getColor(parentView.getContext(), R.color.gray);
            }
            // setStroke takes the width in pixels, so the border is 8 px on every screen density.
            drawable.setStroke(borderWidth, colorFilter);
        }
        parentView.setBackground(priorityBorderD);
    }

}
