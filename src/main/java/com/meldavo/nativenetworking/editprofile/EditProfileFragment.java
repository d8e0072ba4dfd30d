/*
 * An Android fragment for editing an attendee's networking profile, or for creating a new attendee
 * when isNewAttendee is set. It builds a stack of editable sections from the attendee. Each
 * section's text is kept in editProfileSectionsTextHashtable, keyed by EditProfileSection, and
 * flags record whether anything changed. Profile image and company logo pass from a picker through
 * the cropper into two working files. On save, getModifiedAttendeeFromInputs merges the map with
 * the stored attendee and an async task posts it. Results come back as app broadcasts, handled by
 * broadcastReceiver, and closeEditProfileFragment then pops the screen and opens the next one.
 * Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.meldavo.nativenetworking.editprofile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.CompanyDetailsAdaptor;
import com.meldavo.adapters.SurveyQuestionAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.DeleteFavoriteTask;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.PostFavoriteTask;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.communication.AddNewAttendeeTask;
import com.meldavo.nativenetworking.communication.AttendeeDetailsUpdateTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.CheckInEvent;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.tags.FetchTagsFromServerTask;
import com.meldavo.nativenetworking.tags.Tag;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Meglink;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegProcessDialog;
import com.meldavo.widget.MegTextView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The fragment is its own click listener for the two image views and its own touch listener for
 * the main layout, where a touch hides the keyboard. It also overrides the onResponse and onKey
 * callbacks of BaseFragment.
 */
public class EditProfileFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Request codes matched in onActivityResult. A gallery or camera result for the profile image
     * or the logo marks that image modified and hands its Uri to the cropper. The cropper's own
     * request code is checked separately.
     */
    private static final int GALLERY_IMAGE_PICKER_SELECT = 1;
    private static final int CAMERA_IMAGE_PICKER_SELECT = 2;
    private static final int GALLERY_LOGO_PICKER_SELECT = 3;
    private static final int CAMERA_LOGO_PICKER_SELECT = 4;

    private ProgressBar progressBar;
    /**
     * Set from NetworkStateManager in onResume and on each network-state broadcast.
     * saveProfileChanges posts only while this is true; otherwise it warns and offers a dialog
     * that closes the screen.
     */
    private boolean isConnected;
    /**
     * Set by newInstance and replaced by a fresh database copy in onResponse. Its uuid, urls, tags
     * and other unedited values are carried into the Attendee built on save, and the section
     * builders read every stored value from it.
     */
    private Attendee attendee;

    /**
     * Working file for the cropped profile image, created in onCreate. It is set to null when the
     * user deletes the image or a write fails, and the update or create task then receives it as
     * null. After a successful update it is deleted.
     */
    private File profileImageFile;

    /**
     * Container for every section. Each add method inserts at index 0, so sections appear in the
     * reverse of the order they are added.
     */
    private ViewGroup sectionLayout;

    NetworkImageView imgVwIcon;
    NetworkImageView imgVwCompanyLogo;

    /**
     * Current text of each section. It is seeded from the attendee by getEditTextString and by the
     * website setup, then overwritten by MyTextWatcher on each edit. getModifiedAttendeeFromInputs
     * reads only the keys present here, so a section that was never built leaves its field null.
     */
    private HashMap<EditProfileSection, String> editProfileSectionsTextHashtable = new HashMap<>();
    private boolean isNetworkingMeetingsEnabled;
    private boolean showAttendeesList;
    /**
     * Set by any text edit or tag checkbox click. The section builders save and restore it around
     * their own setText calls, so loading stored values does not count as a user edit.
     */
    private boolean attendeeDetailsModified;
    /**
     * Both start false. The watcher updates them on each edit of a name field, and
     * getModifiedAttendeeFromInputs updates them again. saveAction and the save dialog refuse to
     * save while either is true.
     */
    private boolean firstNameEmpty;
    private boolean lastNameEmpty;
    /**
     * Set when a new image is cropped or the current one is deleted. Either flag makes saveAction
     * post, and each flag is passed to the task together with its file.
     */
    private boolean attendeeDetailImageModified;
    private boolean companyLogoImageModified;

    /**
     * Fixed names inside the event assets storage folder. Every profile image crop and every logo
     * crop reuses one of these two files, overwriting the previous content.
     */
    public static String EDIT_PROFILE_IMAGE_FILENAME = "edit_profile_image.jpg";
    public static String EDIT_COMPANY_LOGO_FILENAME = "edit_company_logo.jpg";
    /**
     * Target that closeEditProfileFragment opens when networking meetings are off. It can be
     * "events_list", the surveys Meglink, or any other non-empty link, which goes to
     * FragmentLauncher. When meetings are on, it is passed to the availability screen instead.
     */
    private String redirectMeglink;
    /**
     * Remembers which image the pending crop belongs to. Both crops come back under the cropper's
     * single request code, so onActivityResult reads this to decide which file and view to update.
     */
    private boolean isCompanyLogoCrop;
    /**
     * Non-cancelable dialog shown while a save task runs. It is dismissed by the update broadcast
     * or by the OK button of the create result dialogs.
     */
    private MegProcessDialog sendAttendeeDetailsProgress;
    View main_view;
    private MegProcessDialog megProgressDialog;
    View rootView;
    private File companyLogoFile;

    /**
     * Kept so the save can read its entries, which override the stored company values. Its own
     * modified flag also counts as an edit in saveAction and cancelAction. It stays null when
     * attendee was null at build time.
     */
    private CompanyDetailsAdaptor companyDataSectionAdapter;
    private LinearLayout layoutNotConnected;
    /**
     * Kept in a field so the decline button and the favorites broadcast can reset it with its
     * listener detached.
     */
    private Switch globalContactShareSwitch;
    /**
     * True when creating an attendee instead of editing one. It skips the details fetch, leaves
     * the progress bar hidden, requires an email and saves with AddNewAttendeeTask.
     */
    private boolean isNewAttendee;

    /**
     * Checkbox container of the tags section, built only for admins. While it is non-null, its
     * checked boxes become the current event's tags on save.
     */
    private LinearLayout tagsSectionViewGroup;
    /**
     * Kept so that a second save is ignored while an update is still running.
     */
    private AttendeeDetailsUpdateTask attendeeUpdateTask;
    private AddNewAttendeeTask attendeeCreateTask;

    /**
     * Values are assigned straight to fields rather than stored as fragment arguments.
     */
    public static EditProfileFragment newInstance(boolean showAttendeesList, boolean isNetworkingMeetingsEnabled,
                                                  String redirectMeglink, Attendee attendee, boolean isNewAttendee) {
        EditProfileFragment editProfileFragment = new EditProfileFragment();
        editProfileFragment.showAttendeesList = showAttendeesList;
        editProfileFragment.isNetworkingMeetingsEnabled = isNetworkingMeetingsEnabled;
        editProfileFragment.attendee = attendee;
        editProfileFragment.redirectMeglink = redirectMeglink;
        editProfileFragment.isNewAttendee = isNewAttendee;
        return editProfileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // locking the navigation drawer
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // For an existing attendee, fresh details are requested now. The result arrives either as
        // a broadcast or through onResponse.
        if(!isNewAttendee) {
            fetchAttendeeDetails();
        }
        // Tags are fetched on every visit. The broadcast handler caches the result and rebuilds
        // the views only when it differs from the cached copy.
        fetchTagsFromServer();
        // Both working files are prepared before any picker can run, since camera captures and
        // crops are written into them.
        createProfileImageFile();
        createCompanyLogoFile();
        // Permissions are requested on the activity with request code 0. The build below does not
        // wait for the answer.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        // Registered here and unregistered in onDestroy, so broadcasts are still handled while the
        // fragment is paused.
        registerBroadcastReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.nn_edit_profile_layout, container, false);
        sendAttendeeDetailsProgress = new MegProcessDialog(getActivity());
        sendAttendeeDetailsProgress.setLoadingDialogCancelable(false);

        megProgressDialog = new MegProcessDialog(getActivity());
        // Unlike the save dialog above, this one can be cancelled by the user.
        megProgressDialog.setLoadingDialogCancelable(true);

        layoutNotConnected = (LinearLayout) rootView.findViewById(R.id.layout_not_connected);
        TextView txtNotConnected = (TextView) layoutNotConnected.findViewById(R.id.txt_not_connected);
        txtNotConnected.setText(LocalizationManager.getString("no_internet_connection"));

        sectionLayout = (ViewGroup) rootView.findViewById(R.id.sectionLayout);
        sectionLayout.setBackgroundDrawable(ColorUtils.getGroupBackground(10));

        main_view = rootView.findViewById(R.id.main_edit_profile_layout);
        // Any touch on the main layout goes to onTouch, which hides the soft keyboard.
        main_view.setOnTouchListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The bar is hidden by the first broadcast broadcastReceiver gets, whatever its action.
        if(!isNewAttendee) {
            progressBar.setVisibility(View.VISIBLE);
        }
        String currentEvent = null;
        // Global shared contacts are fetched only when an event is current. The
        // GET_FAVORITES_FINISHED broadcast then sets the switch.
        if(EventsManager.getInstance().getCurrentEvent() != null) {
            currentEvent = EventsManager.getInstance().getCurrentEvent().getUuid();
        }

        if (currentEvent != null) {
            FavoritesManager.getInstance(getActivity()).fetchAllGlobalSharedContactsFavorites(getContext(), currentEvent);
        }

        // Building the sections shortly after the view is returned
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed build reads rootView and attendee, so rootView has to be set before
                // this runs. The same method runs again when new tags arrive.
                initializeAndUpdateViews();
            }
        }, 100);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any state other than Offline counts as connected here. handledNetworkStateChange, by
        // contrast, changes the state only on Online or Offline.
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            isConnected = false;
        } else {
            layoutNotConnected.setVisibility(View.GONE);
            isConnected = true;
        }

        ApplicationManager.getAppSharedPreferences(getActivity());
        // Records, per logged attendee, that the edit screen has been shown.
        setEditProfileShown();
    }

    @Override
    public void onPause() {
        super.onPause();
        // getView is null when the view was never created or has already been destroyed.
        if (getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imgVwIcon.setOnClickListener(null);
        // Pairs with registerBroadcastReceivers in onCreate.
        unregisterBroadcastReceivers();
    }

    /**
     * Inits or re-inits all the views of the page
     */
    private void initializeAndUpdateViews() {
        // Clearing first lets the tags broadcast call this again without duplicating sections.
        // Both images are reloaded from the attendee's urls on each call.
        if (sectionLayout != null) {
            sectionLayout.removeAllViews();
        }

        configureProfileImage();
        configureCompanyLogo();
        addEditProfileSectionViews();
        // Added last and therefore shown at the very top, above the personal information header.
        if (NativeNetworkingManager.getInstance(getContext()).isLoggedAttendeeAdmin()) {
            addTagsSectionView();
        }
    }


    // Methods that add the different sections of the page; each view is inserted at the top

    private void addEditProfileSectionViews() {

        // Every add call inserts at index 0, so the screen reads this list bottom-up. Top to
        // bottom it shows the personal header, title, first name, last name, company, position,
        // about me, about my company, company data, survey, contact header, share switch, phone,
        // email, websites, social header, Twitter, XING, LinkedIn. The last argument adds a bottom
        // margin, which is given only to LinkedIn and about my company, the bottom field of their
        // groups.
        addSectionView(EditProfileSection.LINKEDIN, LocalizationManager.getString("edit_profile_linkedin"), false, LocalizationManager.getString("edit_profile_linkedin_hint"), 2, InputType.TYPE_CLASS_TEXT, true);
        addSectionView(EditProfileSection.XING, LocalizationManager.getString("edit_profile_xing"), false, LocalizationManager.getString("edit_profile_xing_hint"), 2, InputType.TYPE_CLASS_TEXT, false);
        addSectionView(EditProfileSection.TWITTER, LocalizationManager.getString("edit_profile_twitter"), false, LocalizationManager.getString("edit_profile_twitter_hint"), 2, InputType.TYPE_CLASS_TEXT, false);
        // Social networks header
        addHeaderView(LocalizationManager.getString("edit_profile_social_networks"), 2);
        addWebsitesSectionView();

        addSectionView(EditProfileSection.EMAIL, LocalizationManager.getString("edit_profile_email"), false, LocalizationManager.getString("edit_profile_email_hint"), 2, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        addSectionView(EditProfileSection.PHONE, LocalizationManager.getString("edit_profile_phone"), false, LocalizationManager.getString("edit_profile_phone_hint"), 2, InputType.TYPE_CLASS_PHONE, false);
        // Skipped without a context. The switch's first state comes from the cached favorites of
        // the logged attendee, not of the edited one.
        if (getContext() != null) {
            addEnableGlobalShareSectionView(EditProfileSection.GLOBAL_CONTACT_SHARE, LocalizationManager.getString("share_contact_info_title"), FavoritesManager.getInstance(getContext()).isGlobalSharedContactEnabled(EventsManager.getInstance().getLoggedAttendeeUuid()));
        }
        // Contact Details Header
        addHeaderView(LocalizationManager.getString("edit_profile_contact_details"), 1);

        // Both of these sections return without adding anything when attendee is null.
        addSurveySectionAdapterInDetailViewAdapter(sectionLayout);
        addCompanyDataSectionAdapterInDetailViewAdapter(sectionLayout);
        // isRequired adds the label under the field. The about fields get a characters-left count;
        // the name fields get the required label.
        addSectionView(EditProfileSection.ABOUT_MY_COMPANY, LocalizationManager.getString("edit_profile_about_my_company"), true, LocalizationManager.getString("edit_profile_about_my_company_hint"), 5, InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT, true);
        addSectionView(EditProfileSection.ABOUT_ME, LocalizationManager.getString("edit_profile_about_me"), true, LocalizationManager.getString("edit_profile_about_me_hint"), 5, InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT, false);
        addSectionView(EditProfileSection.POSITION, LocalizationManager.getString("edit_profile_position"), false, LocalizationManager.getString("edit_profile_position_hint"), 2, InputType.TYPE_CLASS_TEXT, false);
        addSectionView(EditProfileSection.COMPANY, LocalizationManager.getString("edit_profile_company"), false, LocalizationManager.getString("edit_profile_company_hint"), 2, InputType.TYPE_CLASS_TEXT, false);
        addSectionView(EditProfileSection.LAST_NAME, LocalizationManager.getString("edit_profile_last_name"), true, LocalizationManager.getString("edit_profile_last_name_hint"), 2, InputType.TYPE_CLASS_TEXT, false);
        addSectionView(EditProfileSection.FIRST_NAME, LocalizationManager.getString("edit_profile_first_name"), true, LocalizationManager.getString("edit_profile_first_name_hint"), 2, InputType.TYPE_CLASS_TEXT, false);

        addSectionView(EditProfileSection.TITLE, LocalizationManager.getString("edit_profile_title"), false, LocalizationManager.getString("edit_profile_title_hint"), 2, InputType.TYPE_CLASS_TEXT, false);
        // Personal Information Header
        addHeaderView(LocalizationManager.getString("edit_profile_personal_information"), 0);
    }

    /**
     * With section header shading enabled, the header gets a tinted background built from alpha
     * and no separator; otherwise it gets a plain gray background with a separator. The title
     * colour is chosen to contrast with the event's primary colour. Headers are added with alpha
     * 2, 1 and 0 from bottom to top.
     */
    private void addHeaderView(String title, int alpha) {
        LayoutInflater sectionInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout attributes of the root element are dropped. The
        // MATCH_PARENT params passed to addView are used instead.
        View sectionLayout = sectionInflater.inflate(R.layout.nn_edit_profile_header, null);

        RelativeLayout layoutGroup = (RelativeLayout) sectionLayout.findViewById(R.id.layoutGroup);
        MegTextView txtGroupTitle = (MegTextView) sectionLayout.findViewById(R.id.txtVwGroupTitle);
        ImageView imgGroupSep = (ImageView) sectionLayout.findViewById(R.id.imgVwGroupSeparator);

        // Get customisation preferences
        if (CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled()) {
            layoutGroup.setBackgroundDrawable(ColorUtils.getGroupBackground(ColorUtils.getGroupBackgroundAlpha(alpha, 0)));
            imgGroupSep.setVisibility(View.GONE);
        } else {
            layoutGroup.setBackgroundResource(R.color.gray);
            imgGroupSep.setVisibility(View.VISIBLE);
        }

        txtGroupTitle.setText(title);
        txtGroupTitle.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColorString()));


        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The local variable shadows the field, hence this.sectionLayout for the container.
        this.sectionLayout.addView(sectionLayout, 0, layoutParams);
    }

    /**
     * Builds the share toggle row, tagged with its section. The switch is stored in a field so
     * later resets can reach it.
     */
    private void addEnableGlobalShareSectionView(EditProfileSection editProfileSection, String title, boolean isEnableGlobalShare) {
        LayoutInflater sectionInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View sectionLayout = sectionInflater.inflate(R.layout.profile_global_share_section, null);
        sectionLayout.setTag(editProfileSection);

        TextView txtTitle = (TextView) sectionLayout.findViewById(R.id.global_contact_share_title);

        txtTitle.setText(title);
        globalContactShareSwitch = (Switch) sectionLayout.findViewById(R.id.global_contact_share_switch);
        globalContactShareSwitch.setChecked(isEnableGlobalShare);
        globalContactShareSwitch.setOnCheckedChangeListener(onGlobalSharedContactsListener);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.sectionLayout.addView(sectionLayout, 0, layoutParams);
    }

    /**
     * Switching sharing on asks for confirmation first, while switching it off posts at once. The
     * user is asked only for the on direction.
     */
    private CompoundButton.OnCheckedChangeListener onGlobalSharedContactsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (getContext() == null) {
                return;
            }
            if (isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(LocalizationManager.getString("share_contact_info_title"));
                builder.setMessage(LocalizationManager.getString("share_contact_info_warning"))
                        .setCancelable(false)
                        .setNegativeButton(LocalizationManager.getString("no"), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (globalContactShareSwitch != null) {
                                    // The listener is detached around setChecked so that this
                                    // reset does not fire onCheckedChanged again and reopen the
                                    // dialog.
                                    globalContactShareSwitch.setOnCheckedChangeListener(null);
                                    globalContactShareSwitch.setChecked(false);
                                    globalContactShareSwitch.setOnCheckedChangeListener(onGlobalSharedContactsListener);
                                }
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // The favorite is posted only after the user agrees. Its
                        // POST_FAVORITE_FINISHED broadcast refetches favorites, which resyncs the
                        // switch.
                        pushGlobalShareContactsFavoriteToBackend(isChecked);
                    }
                });
                AlertDialog alert = builder.create();
                if (!alert.isShowing()) {
                    alert.show();
                }
            } else {
                // Switching off needs no confirmation: the favorite is deleted straight away.
                pushGlobalShareContactsFavoriteToBackend(isChecked);
            }
        }
    };

    /**
     * Builds one labelled EditText section. Both the section root and the EditText are tagged with
     * the enum: the watcher reads the tag of the root it is given, and the label code reads the
     * same root's tag.
     */
    private void addSectionView(EditProfileSection editProfileSection, String title, boolean isRequired, String hint,
                                int numOfLines, int inputType, boolean addMarginToBottom) {
        LayoutInflater sectionInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View sectionLayout = sectionInflater.inflate(R.layout.nn_edit_profile_section_layout, null);

        sectionLayout.setTag(editProfileSection);
        TextView txtTitle = (TextView) sectionLayout.findViewById(R.id.txtTitle);

        txtTitle.setText(title);

        EditText editText = (EditText) sectionLayout.findViewById(R.id.editTitle);

        editText.setLines(numOfLines);
        editText.setTag(editProfileSection);
        // The watcher is given the section root rather than the EditText, so that the counter
        // update can find txtEditCharsLeft inside it.
        editText.addTextChangedListener(new MyTextWatcher(sectionLayout));
        editText.setHint(hint);
        editText.setInputType(inputType);

        //inner text
        String innerText = getEditTextString(editProfileSection);
        // The watcher is already attached, so setting a non-empty stored value runs it. The map
        // entry becomes the HTML-rendered text, attendeeDetailsModified keeps its earlier value and,
        // for the name fields, the empty-name flags get their first real value.
        boolean wasModified = attendeeDetailsModified;
        // getEditTextString has already put the raw stored value into the map. An empty or null
        // value skips setText, so that raw value stays in the map and the watcher never runs.
        if (!TextUtils.isEmpty(innerText)) {
            // Stored text is treated as HTML. From API 24 the legacy mode flag is passed; older
            // versions use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                editText.setText(Html.fromHtml(innerText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                editText.setText(Html.fromHtml(innerText));
            }
        }
        attendeeDetailsModified = wasModified;
        if (isRequired) {
            // Setting the characters left/required part of edit text view
            int charactersLeft = innerText != null ? innerText.length() : 0;
            // The count starts from the raw stored length, which can differ from the rendered
            // text. The next edit replaces it with the rendered length. A stored 120-character
            // value shows 380 characters left.
            setEditTextCharactersLeftOrRequiredText(sectionLayout, charactersLeft);
        }

        if (addMarginToBottom) {
            // The existing params object is changed in place, adding a 20dp bottom margin
            // converted to pixels.
            RelativeLayout.LayoutParams editTextLayoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
            editTextLayoutParams.setMargins(
                    Utils.dpToPx(0, getActivity()),
                    Utils.dpToPx(0, getActivity()),
                    Utils.dpToPx(0, getActivity()),
                    Utils.dpToPx(20, getActivity())
            );
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.sectionLayout.addView(sectionLayout, 0, layoutParams);
    }

    /**
     * Builds admin checkboxes from the cached tag list. With no cache yet, the group stays empty
     * until the tags broadcast fills the cache and triggers a rebuild.
     */
    private void addTagsSectionView() {
        LayoutInflater sectionInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View sectionLayout = sectionInflater.inflate(R.layout.nn_edit_profile_tags_section_layout, null);

        TextView txtTitle = (TextView) sectionLayout.findViewById(R.id.txtTitle);
        String title = LocalizationManager.getString("edit_tags");

        txtTitle.setText(title);

        ArrayList<Tag> availableTags = new ArrayList<Tag>();
        // The cache under CACHED_TAGS_KEY is written by the tags broadcast handler in this class.
        String tagsJsonString = ApplicationManager.getAppSharedPreferences(getActivity()).getString("CACHED_TAGS_KEY", null);
        if (tagsJsonString != null) {
            availableTags = TagsManager.retrieveAvailableTagsListFromJsonString(tagsJsonString);
        }

        String loggedAttendeeTags = "";
        // When the cache is missing, the attendee's tags are not read and no box is built.
        if (tagsJsonString != null && attendee.getTags() != null) {
            loggedAttendeeTags = attendee.getTags();
        }


        tagsSectionViewGroup = (LinearLayout) sectionLayout.findViewById(R.id.tagscheckboxgroup);
        int index = 0;
        for (Tag tag : availableTags) {
            String tagItem = tag.getTitle();
            CheckBox chbox = (CheckBox) sectionInflater.inflate(R.layout.survey_question_checkbox, tagsSectionViewGroup, false);
            chbox.setText(tagItem);
            chbox.setId(index);
            // A box is checked when its title appears anywhere inside the attendee's tags string.
            if (loggedAttendeeTags.contains(tagItem)) {
                chbox.setChecked(true);
            } else {
                chbox.setChecked(false);
            }
            chbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click only marks the profile modified. The checked state itself is read at
                    // save time by getCompleteTags.
                    attendeeDetailsModified = true;
                }
            });
            // Boxes are added in list order with ids 0, 1, 2 and so on, unlike sections, which are
            // prepended.
            tagsSectionViewGroup.addView(chbox, index);
            index++;
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.sectionLayout.addView(sectionLayout, 0, layoutParams);
    }

    /**
     * Builds three fixed URL fields. Here each watcher is given its EditText, whose tag is
     * WEBSITE1, WEBSITE2 or WEBSITE3, because this layout has no per-field counter.
     */
    private void addWebsitesSectionView() {
        LayoutInflater sectionInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View sectionLayout = sectionInflater.inflate(R.layout.nn_edit_profile_websites_section_layout, null);

        TextView txtTitle = (TextView) sectionLayout.findViewById(R.id.txtTitle);
        String title = LocalizationManager.getString("edit_profile_website");
        txtTitle.setText(title);

        ArrayList<String> websitesEditTextArray = getWebsitesEditTextArray();
        // Saved here and restored after the three setText calls. Those calls fire the watchers,
        // which would otherwise mark the profile edited.
        boolean wasModified = attendeeDetailsModified;

        EditText editText1 = (EditText) sectionLayout.findViewById(R.id.editTitle1);
        editText1.setLines(2);
        editText1.setTag(EditProfileSection.WEBSITE1);
        editText1.addTextChangedListener(new MyTextWatcher(editText1));
        editText1.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        editText1.setText(websitesEditTextArray.get(0));
        editText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The put runs even for empty slots, so the WEBSITE1 key always exists.
        // getModifiedAttendeeFromInputs needs that key to append all three sites.
        if (editProfileSectionsTextHashtable != null)
            editProfileSectionsTextHashtable.put(EditProfileSection.WEBSITE1, websitesEditTextArray.get(0));

        EditText editText2 = (EditText) sectionLayout.findViewById(R.id.editTitle2);
        editText2.setLines(2);
        editText2.setTag(EditProfileSection.WEBSITE2);
        editText2.addTextChangedListener(new MyTextWatcher(editText2));
        editText2.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        editText2.setText(websitesEditTextArray.get(1));
        editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (editProfileSectionsTextHashtable != null)
            editProfileSectionsTextHashtable.put(EditProfileSection.WEBSITE2, websitesEditTextArray.get(1));

        EditText editText3 = (EditText) sectionLayout.findViewById(R.id.editTitle3);
        editText3.setLines(2);
        editText3.setTag(EditProfileSection.WEBSITE3);
        editText3.addTextChangedListener(new MyTextWatcher(editText3));
        editText3.setHint(LocalizationManager.getString("edit_profile_website_hint"));
        editText3.setText(websitesEditTextArray.get(2));
        editText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        if (editProfileSectionsTextHashtable != null)
            editProfileSectionsTextHashtable.put(EditProfileSection.WEBSITE3, websitesEditTextArray.get(2));
        attendeeDetailsModified = wasModified;

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.sectionLayout.addView(sectionLayout, 0, layoutParams);
    }

    /**
     * Shows the attendee's survey answers in a two-column grid, with a link that opens the survey
     * screen.
     */
    private void addSurveySectionAdapterInDetailViewAdapter(ViewGroup sectionLayoutParent) {
        if (attendee == null) {
            return;
        }
        // The survey state is loaded for this attendee and the default survey, using the answer
        // payload stored on the attendee.
        SurveyState surveyState = SurveyState.getInstanceForSurvey(getActivity(), attendee.getUuid(), Utils.getDefaultSurveyUUID(getActivity()), attendee.getSurveyAnswerJsonPayload(), false);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sectionToAdd = inflater.inflate(R.layout.nn_edit_profile_survey_questions_section_layout, sectionLayoutParent, false);
        sectionToAdd.setTag(EditProfileSection.SURVEY_DATA);

        TextView sectionTitle = (TextView) sectionToAdd.findViewById(R.id.edit_surveyTitle);
        sectionTitle.setText(LocalizationManager.getString("matrix_topics_profile"));
        sectionToAdd.setTag(EditProfileSection.SURVEY_DATA);
        RecyclerView questionRecyclerView = sectionToAdd.findViewById(R.id.edit_survey_recycler);
        sectionTitle = sectionToAdd.findViewById(R.id.edit_take_to_survey);
        sectionTitle.setText(LocalizationManager.getString("take_me_to_survy"));
        sectionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the default survey without closing this screen or saving any edits.
                FragmentUtils.openSurveyScreen(getActivity(), Utils.getDefaultSurveyUUID(getActivity()), null);
            }
        });
        SurveyQuestionAdapter surveyQuestionAdapter = new SurveyQuestionAdapter(getActivity(), surveyState,
                SurveyUtils.getFinalDisplayableList(
                        SurveyUtils.getDisplayableQuestionsList(surveyState, attendee.getUuid()), SurveyUtils.getDisplayableQuestionsList(surveyState, attendee.getUuid())
                ), Utils.getDefaultSurveyUUID(getActivity()), attendee.getUuid(), true, true);
        questionRecyclerView.setAdapter(surveyQuestionAdapter);
        questionRecyclerView.setLayoutManager(new GridLayoutManager(questionRecyclerView.getContext(), 2));
        questionRecyclerView.setTag(EditProfileSection.SURVEY_DATA);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        sectionLayout.addView(sectionToAdd, 0, layoutParams);
    }

    /**
     * Shows the editable company details in a two-column grid. The adapter is built from the
     * attendee and stored in a field for the save and change checks.
     */
    private void addCompanyDataSectionAdapterInDetailViewAdapter(ViewGroup sectionLayoutParent) {
        if (attendee == null) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sectionToAdd = inflater.inflate(R.layout.nn_edit_profile_company_data_section_layout, sectionLayoutParent, false);
        sectionToAdd.setTag(EditProfileSection.COMPANY_DETAILS);

        TextView sectionTitle = (TextView) sectionToAdd.findViewById(R.id.edit_company_dataTitle);
        sectionTitle.setText(LocalizationManager.getString("edit_company_details"));
        sectionToAdd.setTag(EditProfileSection.COMPANY_DETAILS);
        RecyclerView companyDataRecyclerView = sectionToAdd.findViewById(R.id.edit_company_data_recycler);
        // The adapter owns the edited company values; getModifiedAttendeeFromInputs reads them
        // through getCompanyDataEntries.
        companyDataSectionAdapter = new CompanyDetailsAdaptor(getActivity(), attendee, true);
        companyDataRecyclerView.setAdapter(companyDataSectionAdapter);
        companyDataRecyclerView.setLayoutManager(new GridLayoutManager(companyDataRecyclerView.getContext(), 2));
        companyDataRecyclerView.setTag(EditProfileSection.COMPANY_DETAILS);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        sectionLayout.addView(sectionToAdd, 0, layoutParams);
    }

    // Utility methods
    private String getEditTextString(EditProfileSection editProfileSection) {
        // Returns the stored value for a section and also records it in the map, which is how
        // untouched fields reach the save. WEBSITE1, SURVEY_DATA and sections not listed give "".
        // A null attendee gives "". A getter that returns null stores and returns null.
        String newStr = "";
        if (attendee != null) {
            switch (editProfileSection) {
                case TITLE:
                    newStr = attendee.getTitle();
                    break;
                case FIRST_NAME:
                    newStr = attendee.getFirstName();
                    break;
                case LAST_NAME:
                    newStr = attendee.getLastName();
                    break;
                case FULL_NAME:
                    newStr = attendee.getFullName();
                    break;
                case COMPANY:
                    newStr = attendee.getCompany();
                    break;
                case POSITION:
                    newStr = attendee.getPosition();
                    break;
                case ABOUT_ME:
                    newStr = attendee.getAboutMe();
                    break;
                case ABOUT_MY_COMPANY:
                    newStr = attendee.getAboutMyCompany();
                    break;
                case PHONE:
                    newStr = attendee.getPhone();
                    break;
                case EMAIL:
                    newStr = attendee.getEmail();
                    break;
                case WEBSITE1:
                    break;
                case TWITTER:
                    newStr = attendee.getTwitter();
                    break;
                case XING:
                    newStr = attendee.getXing();
                    break;
                case LINKEDIN:
                    newStr = attendee.getLinkedInd();
                    break;
                case SURVEY_DATA:
                default:
                    break;
            }
        } else {
            newStr = "";
        }
        if (editProfileSectionsTextHashtable != null)
            editProfileSectionsTextHashtable.put(editProfileSection, newStr);
        return newStr;
    }

    /**
     * Always returns three slots, and stored sites fill them from the front: ["a.com"] gives
     * ["a.com", "", ""]. Stored sites beyond the third are not placed in a slot.
     */
    private ArrayList<String> getWebsitesEditTextArray() {
        // The three empty slots are filled first, so a null attendee or a null website list still
        // gives three entries.
        ArrayList<String> websitesList = new ArrayList<>();
        websitesList.add(0, "");
        websitesList.add(1, "");
        websitesList.add(2, "");
        if (attendee != null) {
            List<String> webSites = attendee.getWebSites();
            if (webSites != null) {
                // Each pass replaces one slot by removing and re-adding at the same index. The
                // bound stops at three, so five stored sites use only the first three.
                for (int index = 0; index < Math.min(webSites.size(), websitesList.size()); index++) {
                    websitesList.remove(index);
                    websitesList.add(index, webSites.get(index));
                }
            }
        }
        return websitesList;
    }

    /**
     * Parses the attendee's completeTags JSON into a map from event uuid to tag list, then
     * replaces the current event's entry with the titles of the checked boxes. {"e1":["A"]} with B
     * checked for current event e2 gives {"e1":["A"],"e2":["B"]}. Needs the attendee, the tags
     * section and a current event.
     */
    private HashMap<String, ArrayList<String>> getCompleteTags() {
        Gson gson = new Gson();
        String completeTagsFromAttendee = attendee.getCompleteTags();
        HashMap<String, ArrayList<String>> completeTags = gson.fromJson(completeTagsFromAttendee, HashMap.class);
        ArrayList<String> tagsForEvent = new ArrayList<>();
        // Children that are not CheckBox views are skipped.
        for (int i = 0; i < tagsSectionViewGroup.getChildCount(); i++) {
            View view = tagsSectionViewGroup.getChildAt(i);
            if (view instanceof CheckBox) {
                CheckBox checkbox = (CheckBox) view;
                if (checkbox.isChecked()) {
                    tagsForEvent.add(checkbox.getText().toString());
                }
            }
        }
        // An entry for the current event is written only when at least one box is checked. With
        // none checked, whatever entry that event already had is removed from the map.
        if (tagsForEvent.size() > 0) {
            completeTags.put(EventsManager.getInstance().getCurrentEvent().getUuid(), tagsForEvent);
        } else {
            completeTags.remove(EventsManager.getInstance().getCurrentEvent().getUuid());
        }
        return completeTags;
    }

    /**
     * The section enum is read from the given view's tag, so the view must be a section root built
     * by addSectionView. Name fields get the required label whatever the count. About fields show
     * 500 minus the count: 37 characters gives "463" followed by the localized text. Other
     * sections leave the label unchanged.
     */
    private void setEditTextCharactersLeftOrRequiredText(View view, int charactersEntered) {
        TextView txtCharacters = (TextView) view.findViewById(R.id.txtEditCharsLeft);
        switch ((EditProfileSection) view.getTag()) {
            case FIRST_NAME:
            case LAST_NAME:
                // Changing text view to label the section as compulsory
                txtCharacters.setText(LocalizationManager.getString("edit_profile_field_required"));
                break;
            case ABOUT_ME:
            case ABOUT_MY_COMPANY:
                // Updating the number of characters left to enter
                txtCharacters.setText(String.valueOf(500 - charactersEntered) + " " + LocalizationManager.getString("characters_left"));
            default:
                break;
        }
    }

    /**
     * Keeps the map and the flags in step with one EditText. The view passed in must carry an
     * EditProfileSection tag, since every callback casts that tag.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Stores the whole current text rather than the change, so the map always holds the latest
         * value.
         */
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            EditProfileSection editProfileSection = (EditProfileSection) view.getTag();
            editProfileSectionsTextHashtable.put(editProfileSection,
                    charSequence.toString());
        }

        /**
         * Runs after every change, including the builders' own setText calls, which is why they
         * restore attendeeDetailsModified afterwards.
         */
        public void afterTextChanged(Editable editable) {
            // Setting edited profile fields modification flag
            attendeeDetailsModified = true;
            // Setting number of characters left to be entered
            EditProfileSection editProfileSection = (EditProfileSection) view.getTag();
            if (editProfileSection.equals(EditProfileSection.ABOUT_ME) || editProfileSection.equals(EditProfileSection.ABOUT_MY_COMPANY)) {
                setEditTextCharactersLeftOrRequiredText(view, editable.length());
            }
            // Checking whether first name or last name is empty
            if (editProfileSection.equals(EditProfileSection.FIRST_NAME)) {
                // Set only on change, so each flag holds its value from the field's last setText
                // or edit.
                firstNameEmpty = editable.length() == 0;
            }
            if (editProfileSection.equals(EditProfileSection.LAST_NAME)) {
                lastNameEmpty = editable.length() == 0;
            }
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it unlocks the drawer, hides the
     * keyboard, pops this fragment and then opens the next screen.
     */
    private void closeEditProfileFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Unlocking the navigation drawer
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method reports it is accepting text.
            if (imm.isAcceptingText()) { // verify if the soft keyboard is open
                Utils.hideKeyBoard(getActivity(), rootView.getWindowToken());
            }

            // Popped before the next screen is opened.
            FragmentUtils.removeLastNetworkingFragmentFromStack(activity);

            // With meetings on, the availability screen gets both showAttendeesList and the
            // redirect link. Otherwise the attendees list opens first, and the redirect screen, if
            // any, opens after it.
            if (isNetworkingMeetingsEnabled) {
                FragmentUtils.openAvailabilityScreen(activity, showAttendeesList, redirectMeglink);
            } else {
                if (showAttendeesList) {
                    FragmentUtils.openAttendeesListScreen(activity);
                }
                // open menu or any other page
                if ("events_list".equalsIgnoreCase(redirectMeglink)) {
                    // The surveys branch casts the host to MainActivity, so that link requires
                    // MainActivity as host.
                    FragmentUtils.openEventsListOrDefaultEvent(activity);
                } else if (Meglink.SURVEYS.equalsIgnoreCase(redirectMeglink)) {
                    ((MainActivity) activity).fetchMatchingAvailableProfile(false);
                } else if (!TextUtils.isEmpty(redirectMeglink)) {
                    FragmentLauncher.handleNetworkingFragment(activity, redirectMeglink, redirectMeglink, "", false);
                }
            }

        }
    }

    /**
     * Posts only when online and when getModifiedAttendeeFromInputs returns an attendee. When it
     * returns null, nothing is sent and the screen stays open. Offline, a toast and a dialog
     * appear, and its OK closes the screen without saving.
     */
    private void saveProfileChanges() {
        if (isConnected) {
            Attendee modifiedAttendee = getModifiedAttendeeFromInputs();
            if (modifiedAttendee != null) {
                sendAttendeeDetailModificationToServer(modifiedAttendee);
            }
        } else {
            Toast.makeText(getActivity(), LocalizationManager.getString("attendee_update_failed"), Toast.LENGTH_SHORT).show();
            showNoInternetConnectionDialog();
        }
    }

    /**
     * Shown when creating an attendee fails. OK dismisses the progress dialog and leaves the
     * screen open with its edits.
     */
    private void showAttendeeErrorDialog(final String error) {
        String titleLabel = LocalizationManager.getString("add_attendee_failed");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleLabel)
                .setMessage("Error: " + error)
                .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removing any existing progress dialog of the network call
                        if (sendAttendeeDetailsProgress.isLoadingDialogShowing()) {
                            sendAttendeeDetailsProgress.dismissLoadingDialog();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown after a successful create; its OK closes the screen.
     */
    private void showAttendeeAddedDialog(final String accessCode) {
        String titleLabel = LocalizationManager.getString("add_attendee_success");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msgText = "";
        // A response longer than 8 characters is shown as is. Shorter ones are prefixed, so
        // "AB12CD" shows "Access Code: AB12CD" and null shows "Access Code: null".
        if(accessCode != null && accessCode.length() > 8) {
            msgText = accessCode;
        } else {
            msgText = "Access Code: " + accessCode;
        }
        builder.setTitle(titleLabel)
                .setMessage(msgText)
                .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removing any existing progress dialog of the network call
                        if (sendAttendeeDetailsProgress.isLoadingDialogShowing()) {
                            sendAttendeeDetailsProgress.dismissLoadingDialog();
                        }
                        // The progress dialog is dismissed before closing.
                        closeEditProfileFragment();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks whether to save or discard edits when leaving.
     */
    private void showSaveProfileChangesConfirmationDialog() {
        // Showing dialog to user for confirming discard of changes
        String messageText = LocalizationManager.getString("save_before_exit");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageText)
                .setPositiveButton(LocalizationManager.getString("save"), new DialogInterface.OnClickListener() {
                    // Save runs the same checks as saveAction. When they fail, a toast appears and
                    // the dialog closes, leaving the screen open.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Checking and notifying user if first or last name field is an
                        // empty string
                        if (isFirstNameOrLastNameEmpty()
                                || (isNewAttendee && TextUtils.isEmpty(editProfileSectionsTextHashtable.get(EditProfileSection.EMAIL)))) {
                            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_empty_fields_message"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Saving changes to profile and closing the edit profile
                        // fragment
                        saveProfileChanges();
                    }
                })
                .setNegativeButton(LocalizationManager.getString("discard"), new DialogInterface.OnClickListener() {
                    // Discard closes without posting; the working image files are kept.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        closeEditProfileFragment();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Tells the user the changes were not saved while offline.
     */
    private void showNoInternetConnectionDialog() {
        // Showing dialog to warn user of lost changes due to lack of internet connection
        String titleText = LocalizationManager.getString("no_internet_connection");
        String messageText = LocalizationManager.getString("profile_changes_not_saved");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleText)
                .setMessage(messageText)
                .setPositiveButton(LocalizationManager.getString("ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK closes the screen, dropping the edits.
                        closeEditProfileFragment();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Will return whether a change has been made to any of the attendee details editable
     * texts.
     *
     * @return Whether the attendee details have been modified.
     */
    private boolean isAttendeeDetailModified() {
        // Also set by tag checkbox clicks. Image and company data changes are tracked separately.
        return attendeeDetailsModified;
    }

    /**
     * Will return whether the attendee details image has been modified.
     *
     * @return Whether the attendee details image has been modified.
     */
    private boolean isAttendeeDetailImageModified() {
        return attendeeDetailImageModified;
    }

    /**
     * Will return whether the attendee company logo has been modified.
     *
     * @return Whether the attendee company logo has been modified.
     */
    private boolean isCompanyLogoImageModified() {
        return companyLogoImageModified;
    }

    /**
     * Will check whether the first name or last name required fields for the user profile have
     * been left empty or not. Will return true if any one of these fields are empty and false
     * if both are not empty. Care must be taken to ensure that this method is used only after
     * the fields are modified/displayed by the user.
     */
    private boolean isFirstNameOrLastNameEmpty() {
        // With a stored empty first name, firstNameEmpty stays false until the user edits that
        // field or getModifiedAttendeeFromInputs runs, because the builder skips setText for empty
        // text.
        return firstNameEmpty || lastNameEmpty;
    }

    /**
     * Builds a new Attendee from the map plus the unedited values of the current attendee. Only
     * keys present in the map contribute. The result is null unless the map holds non-null first
     * and last names, since only then is fullName set. As a side effect it refreshes both
     * empty-name flags.
     */
    private Attendee getModifiedAttendeeFromInputs() {
        Attendee attendee = null;
        if (editProfileSectionsTextHashtable != null) {
            Set<EditProfileSection> keys = editProfileSectionsTextHashtable.keySet();
            String title = null;
            String firstName = null;
            String lastName = null;
            String fullName = null;
            String company = null;
            String position = null;
            String aboutMe = null;
            String aboutMyCompany = null;
            String phone = null;
            String email = null;
            ArrayList<String> websites = new ArrayList<String>();
            ArrayList<String> socialMediaUrls = new ArrayList<String>();

            HashMap<String, ArrayList<String>> completeTags = new HashMap<>();
            String twitter = null;
            String xing = null;
            String linkedIn = null;
            // HashMap key order is not fixed, so the loop must not depend on which section comes
            // first.
            for (EditProfileSection key : keys) {
                switch (key) {
                    case TITLE:
                        title = editProfileSectionsTextHashtable.get(EditProfileSection.TITLE);
                        break;
                    case TAGS:
                    case FULL_NAME:
                        break;
                    case FIRST_NAME:
                        firstName = editProfileSectionsTextHashtable.get(EditProfileSection.FIRST_NAME);
                        firstNameEmpty = TextUtils.isEmpty(firstName);
                        break;
                    case LAST_NAME:
                        lastName = editProfileSectionsTextHashtable.get(EditProfileSection.LAST_NAME);
                        lastNameEmpty = TextUtils.isEmpty(lastName);
                        break;
                    case COMPANY:
                        company = editProfileSectionsTextHashtable.get(EditProfileSection.COMPANY);
                        break;
                    case POSITION:
                        position = editProfileSectionsTextHashtable.get(EditProfileSection.POSITION);
                        break;
                    case ABOUT_ME:
                        aboutMe = editProfileSectionsTextHashtable.get(EditProfileSection.ABOUT_ME);
                        break;
                    case ABOUT_MY_COMPANY:
                        aboutMyCompany = editProfileSectionsTextHashtable.get(EditProfileSection.ABOUT_MY_COMPANY);
                        break;
                    case PHONE:
                        phone = editProfileSectionsTextHashtable.get(EditProfileSection.PHONE);
                        break;
                    case EMAIL:
                        email = editProfileSectionsTextHashtable.get(EditProfileSection.EMAIL);
                        break;
                    case WEBSITE1:
                        // All three websites are appended in slot order when the first key is met.
                        websites.add(editProfileSectionsTextHashtable.get(EditProfileSection.WEBSITE1));
                        websites.add(editProfileSectionsTextHashtable.get(EditProfileSection.WEBSITE2));
                        websites.add(editProfileSectionsTextHashtable.get(EditProfileSection.WEBSITE3));
                        break;
                    case WEBSITE2:
                    case WEBSITE3:
                        break;
                    case TWITTER:
                        twitter = editProfileSectionsTextHashtable.get(EditProfileSection.TWITTER);
                        break;
                    case XING:
                        xing = editProfileSectionsTextHashtable.get(EditProfileSection.XING);
                        break;
                    case LINKEDIN:
                        linkedIn = editProfileSectionsTextHashtable.get(EditProfileSection.LINKEDIN);
                        break;
                    default:
                        break;
                }
                // Recomputed after every key, so the full name is ready once both parts have been
                // read: "Ana" and "Lee" give "Ana Lee".
                if (firstName != null && lastName != null) {
                    fullName = firstName.concat(" ").concat(lastName);
                }
            }

            // An empty default makes every lookup below fall back to the stored attendee value
            // when there is no company section.
            Map<String, String> mapCompanyDataEntries = new HashMap<>(8);
            if (companyDataSectionAdapter != null) {
                mapCompanyDataEntries = companyDataSectionAdapter.getCompanyDataEntries();
            }
            // Getting the tags checked in the tags section
            if (tagsSectionViewGroup != null) {
                // Without the admin tags section, the map stays empty and is sent as "{}".
                completeTags = getCompleteTags();
            }
            // Creating attendee to be posted on server
            if (fullName != null && lastName != null) {
                String uuid = this.attendee.getUuid();
                String url = this.attendee.getUrl();

                String tableImageUrl = this.attendee.getTableImageUrl();
                String etag = this.attendee.getEtag();
                String imageUrl = this.attendee.getImageUrl();
                String detailImageUrl = this.attendee.getDetailImageUrl();
                String tags = this.attendee.getTags();
                Integer matchingScore = this.attendee.getMatchingScore();
                String matchingReasons = null;
                Integer jobTitleIndex = this.attendee.getJobTitleIndex();
                Integer companySize;
                // A size from the adapter replaces the stored one and is parsed with
                // Integer.valueOf, so a non-numeric entry throws NumberFormatException.
                if (mapCompanyDataEntries.get("COMPANY_SIZE") != null) {
                    if (mapCompanyDataEntries.get("COMPANY_SIZE") == null) {
                        companySize = 0;
                    } else {
                        companySize = Integer.valueOf(mapCompanyDataEntries.get("COMPANY_SIZE"));
                    }
                } else {
                    companySize = this.attendee.getCompanySize();
                }
                // Each company field takes the adapter value when present and the stored value
                // otherwise.
                String companyLocation = mapCompanyDataEntries.get("COMPANY_LOCATION") != null ? mapCompanyDataEntries.get("COMPANY_LOCATION") : this.attendee.getCompanyLocation();
                String industry = mapCompanyDataEntries.get("INDUSTRY") != null ? mapCompanyDataEntries.get("INDUSTRY") : this.attendee.getIndustry();
                String jobLevel = mapCompanyDataEntries.get("JOB_LEVEL") != null ? mapCompanyDataEntries.get("JOB_LEVEL") : this.attendee.getJobLevel();
                String influencerOrDecisionMaker = mapCompanyDataEntries.get("INFLUENCER_DECISIONMAKER") != null ? mapCompanyDataEntries.get("INFLUENCER_DECISIONMAKER") : this.attendee.getInfluencerDecisionmaker();
                String vendorEndUser = mapCompanyDataEntries.get("VENDOR_ENDUSER") != null ? mapCompanyDataEntries.get("VENDOR_ENDUSER") : this.attendee.getVendorEnduser();
                String investment = mapCompanyDataEntries.get("INVESTMENT") != null ? mapCompanyDataEntries.get("INVESTMENT") : this.attendee.getInvestment();
                String companyLogoFullUrl = mapCompanyDataEntries.get("MEG_TABLE_COMPANY_LOGO_FULL_URL") != null ? mapCompanyDataEntries.get("MEG_TABLE_COMPANY_LOGO_FULL_URL") : this.attendee.getCompanyLogoFullUrl();
                List<CheckInEvent> checkInEvents = this.attendee.getAttendeeEvents();
                String dinner = this.attendee.getDinner();
                // The tags map is turned into JSON text for the constructor.
                JSONObject jsonObject = new JSONObject(completeTags);
                String completeTagsString = jsonObject.toString();

                // Urls, etag, tags, check-in events, dinner and chat user are copied from the
                // current attendee. New images are uploaded through the task's file arguments, not
                // through these urls.
                attendee = new Attendee(uuid, title, fullName, firstName, lastName,
                        company, position, url, tableImageUrl, etag, imageUrl, detailImageUrl, aboutMe, aboutMyCompany,
                        phone, email, websites, twitter, xing, linkedIn, tags, matchingScore, matchingReasons,
                        jobTitleIndex, companySize, companyLocation, industry, jobLevel, influencerOrDecisionMaker,
                        vendorEndUser, investment, companyLogoFullUrl, checkInEvents, dinner, completeTagsString, this.attendee.getChatUser());
            }
        }

        return attendee;
    }

    private void fetchAttendeeDetails() {
        // Fetching attendee details from local database and network
        if (attendee != null && attendee.getUuid().equalsIgnoreCase(EventsManager.getInstance().getLoggedAttendeeUuid())) {
            // For the logged attendee, NativeNetworkingManager refreshes from the server, and its
            // outcome arrives as the LOGGED_ATTENDEE broadcasts.
            NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(true);
        } else if (getActivity() != null && attendee != null) {
            // Any other attendee is fetched with a Volley request, and the response reaches
            // onResponse through this fragment.
            AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(
                    getActivity().getApplicationContext(), attendee.getUuid(), null, this, this);
            getVolley().sendJSONRequest(request);
        }
    }

    /**
     * The result arrives as BROADCAST_TAGS_FETCHED_FROM_SERVER.
     */
    private void fetchTagsFromServer() {
        new FetchTagsFromServerTask(getActivity()).execute();
    }

    /**
     * Callback for network request completion.
     *
     * @param request The request that triggered the response.
     * @param data    The data returned by the request.
     */
    public void onResponse(Request request, Object data, Response responseObject) {
        // For AttendeeDetailsRequest, the attendee is reloaded from the local database by uuid
        // rather than taken from data. With no row found, the old object is kept. Views are not
        // rebuilt here, so the new values reach the screen only on a later build; the save copies
        // unedited values from the reloaded attendee.
        super.onResponse(request, data, responseObject);
        if (request instanceof AttendeeDetailsRequest) {
            // Getting the requested attendee's details copy
            Attendee attendeeCopy = null;
            if (attendee != null) {
                attendeeCopy = AttendeeQueries.getInstance(getActivity()).getAttendee(attendee.getUuid());
            }
            // Re-binding the local attendee copy with the newly fetched attendee
            if (attendeeCopy != null) {
                attendee = attendeeCopy;
            }
        }
    }

    private void sendAttendeeDetailModificationToServer(Attendee modifiedAttendee) {
        // Posting the modified attendee to server and closing edit screen upon completion
        if (attendeeUpdateTask != null && attendeeUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Returns while the update task has not finished, so a repeated tap does not send
            // twice.
            return;
        }
        // The dialog stays up until a result broadcast or a result dialog dismisses it.
        sendAttendeeDetailsProgress.showLoadingDialog();
        if (isNewAttendee) {
            // Creating an attendee requires a current event, whose uuid is sent along.
            attendeeCreateTask = new AddNewAttendeeTask(getActivity().getApplicationContext(), modifiedAttendee,
                    this.profileImageFile, companyLogoFile, isAttendeeDetailImageModified(), isCompanyLogoImageModified(),
                    EventsManager.getInstance().getCurrentEvent().getUuid(), "test-pass");
            attendeeCreateTask.execute();
        } else {
            attendeeUpdateTask = new AttendeeDetailsUpdateTask(getActivity().getApplicationContext(), modifiedAttendee,
                    this.profileImageFile, companyLogoFile, isAttendeeDetailImageModified(), isCompanyLogoImageModified());
            attendeeUpdateTask.execute();
        }
    }

    /**
     * Method called to handle network state changes occurring. Shows or hides the
     * not-connected bar based on current network state.
     */
    private void handledNetworkStateChange() {
        // Checking new network state
        NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
        // States other than Online and Offline leave both the bar and isConnected unchanged.
        if (currentNetworkState == NetworkStateManager.NetworkState.Online) {
            layoutNotConnected.setVisibility(View.GONE);
            isConnected = true;
        } else if (currentNetworkState == NetworkStateManager.NetworkState.Offline) {
            layoutNotConnected.setVisibility(View.VISIBLE);
            isConnected = false;
        }

    }

    /**
     * Configures the attendee image view and loads the attendee's image.
     */
    private void configureProfileImage() {
        // Getting the profile/network image view
        imgVwIcon = (NetworkImageView) rootView.findViewById(R.id.image);
        imgVwIcon.setVisibility(View.VISIBLE);
        // Clicks go to onClick, which opens imagePickerDialog.
        imgVwIcon.setOnClickListener(this);

        // Getting the image url and intial text from attendee
        String imageUrl = null;
        String initials = null;
        // The detail image url is preferred, with the table image url as fallback. The initials
        // are passed as the placeholder.
        if (attendee != null) {
            imageUrl = attendee.getDetailImageUrl();
            if (imageUrl == null) {
                imageUrl = attendee.getTableImageUrl();
            }
            initials = attendee.getInitials();
        }
        View editIcon = rootView.findViewById(R.id.my_edit_icon);
        editIcon.setVisibility(View.VISIBLE);
        // Setting the image
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(),
                imgVwIcon, initials, imageUrl,
                42);
    }

    /**
     * Configures the attendee company logo view and loads the company logo.
     */
    private void configureCompanyLogo() {
        // Getting the company logo network image view
        imgVwCompanyLogo = (NetworkImageView) rootView.findViewById(R.id.company_logo_image);
        imgVwCompanyLogo.setVisibility(View.VISIBLE);
        // Clicks go to onClick, which opens companyLogoPickerDialog.
        imgVwCompanyLogo.setOnClickListener(this);

        // Getting the image url and intial text from attendee
        String imageUrl = null;
        String initials = null;
        // The logo uses only the full logo url, with the company initials as placeholder.
        if (attendee != null) {
            imageUrl = attendee.getCompanyLogoFullUrl();
            initials = attendee.getCompanyInitials();
        }
        View editIcon = rootView.findViewById(R.id.my_company_edit_icon);
        editIcon.setVisibility(View.VISIBLE);
        // Setting the image
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(),
                imgVwCompanyLogo, initials, imageUrl,
                16);
    }

    /**
     * This method handles the process of displaying the profile image. It uses
     * the provided bitmap to display the image in the network image view.
     *
     * @param bitmap The bitmap image to be set to the image view.
     */
    private void displayImage(Bitmap bitmap) {
        // The default drawable, bitmap and background are cleared first, so nothing from the
        // loaded url image remains behind the new bitmap.
        imgVwIcon.setDefaultImageDrawable(null);
        // Clearing the current image
        imgVwIcon.setImageBitmap(null);
        imgVwIcon.setBackgroundDrawable(null);
        // Setting the bitmap, with the initials as placeholder
        Utils.setupItemImageBitmapWithPlaceHolder(bitmap,
                imgVwIcon, attendee.getInitials(),
                42);
    }

    /**
     * This method handles the process of displaying the company logo image. It uses
     * the provided bitmap to display the image in the network image view.
     *
     * @param bitmap The bitmap image to be set to the image view.
     */
    private void displayCompanyLogoImage(Bitmap bitmap) {
        // Same clearing as displayImage, applied to the logo view.
        imgVwCompanyLogo.setDefaultImageDrawable(null);
        // Clearing the current image
        imgVwCompanyLogo.setImageBitmap(null);
        imgVwCompanyLogo.setBackgroundDrawable(null);
        // Setting the bitmap, with the company initials as placeholder
        Utils.setupItemImageBitmapWithPlaceHolder(bitmap,
                imgVwCompanyLogo, attendee.getCompanyInitials(),
                16);
    }

    /**
     * Displays the image picker dialog.
     */
    private void imagePickerDialog() {
        // Displaying a dialog to allow user to change or delete the image
        String[] imageSourceOptions = new String[] {LocalizationManager.getString(
                "edit_profile_change_photo"), LocalizationManager.getString(
                "edit_profile_delete")};
        // Offers change or delete for the profile image. A change sets the modified flag only when
        // a crop returns in onActivityResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.getString("image_picker_choose"))
                .setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setItems(imageSourceOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if (which == 0) {
                            // Letting the cropper pick and crop a new image
                            performImageCrop(null, false);
                        } else if (which == 1) {
                            // Removing the current image
                            profileImageFile = null;
                            // With the file nulled and the flag set, a save passes a null image
                            // file to the task. A later crop restores the file through
                            // isProfileImageFileCreated.
                            displayImage(null);
                            attendeeDetailImageModified = true;
                        }
                    }
                });
        // Creating the chooser dialog
        builder.show();
    }

    /**
     * Displays the company logo picker dialog.
     */
    private void companyLogoPickerDialog() {
        // Displaying a dialog to allow user to change or delete the logo
        String[] imageSourceOptions = new String[] {LocalizationManager.getString(
                "edit_profile_change_photo"), LocalizationManager.getString(
                "edit_profile_delete")};
        // Offers change or delete for the company logo, mirroring imagePickerDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocalizationManager.getString("image_picker_choose"))
                .setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setItems(imageSourceOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if (which == 0) {
                            // Letting the cropper pick and crop a new logo
                            performImageCrop(null, true);
                        } else if (which == 1) {
                            // Removing the current image
                            companyLogoFile = null;
                            // With the file nulled and the flag set, a save passes a null logo
                            // file. A later crop restores it through isCompanyLogoFileCreated.
                            displayCompanyLogoImage(null);
                            companyLogoImageModified = true;
                        }
                    }
                });
        // Creating the chooser dialog
        builder.show();
    }

    /**
     * Creates profile image file and intitalizes variable.
     */
    private void createProfileImageFile() {
        // Initializing the profile image file
        try {
            // Creates the folder and an empty working file if missing. Any exception is only
            // printed, leaving profileImageFile as last assigned.
            File profileImageFileStoragePath = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath() + "/");
            profileImageFileStoragePath.mkdirs();
            profileImageFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), EDIT_PROFILE_IMAGE_FILENAME);
            if (!profileImageFile.exists()) {
                profileImageFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a the profile image file exists.
     *
     * @return Whether the profile image file exists.
     */
    private boolean isProfileImageFileCreated() {
        try {
            // Reassigns profileImageFile to the standard path as a side effect, undoing a null
            // left by delete or a failed write.
            profileImageFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), EDIT_PROFILE_IMAGE_FILENAME);
            return profileImageFile.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates company logo image file and intalizes variable.
     */
    private void createCompanyLogoFile() {
        // Initializing the company logo image file
        try {
            // Same as createProfileImageFile, for the logo file.
            File companyLogoFileStoragePath = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath() + "/");
            companyLogoFileStoragePath.mkdirs();
            companyLogoFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), EDIT_COMPANY_LOGO_FILENAME);
            if (!companyLogoFile.exists()) {
                companyLogoFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the company logo file exists.
     *
     * @return Whether the company logo file exists.
     */
    private boolean isCompanyLogoFileCreated() {
        try {
            // Reassigns companyLogoFile to the standard path, undoing an earlier null.
            companyLogoFile = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), EDIT_COMPANY_LOGO_FILENAME);
            return companyLogoFile.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Method that stores the provided bitmap in the profile image file.
     *
     * @param bitmap The bitmap to be stored in the user's profile image file.
     */
    private void saveBitmapToProfileImageFile(Bitmap bitmap) {
        // Storing the provided bitmap in the profile image file
        OutputStream fOut = null;
        // Overwrites the working file with the bitmap as JPEG at quality 80. When the file does
        // not exist, nothing is written. A write or close failure nulls profileImageFile, so the
        // save then sends no file.
        try {
            // Preparing output stream
            if (isProfileImageFileCreated()) {
                fOut = new FileOutputStream(profileImageFile);
            } else {
                return;
            }
            // Writing the bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
        } catch (Exception e) {
            e.printStackTrace();
            profileImageFile = null;
        } finally {
            // Closing and finalizing
            try {
                if (fOut != null) {
                    fOut.flush();
                    fOut.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                profileImageFile = null;
            }
        }
    }

    /**
     * Method that stores the provided bitmap in the company logo file.
     *
     * @param bitmap The bitmap to be stored in the user's company logo file.
     */
    private void saveBitmapToCompanyLogoFile(Bitmap bitmap) {
        // Storing the provided bitmap in the company logo file
        OutputStream fOut = null;
        // Writes the logo the same way, then inserts a copy into the device media store.
        try {
            // Preparing output stream
            if (isCompanyLogoFileCreated()) {
                fOut = new FileOutputStream(companyLogoFile);
            } else {
                return;
            }
            // Writing the bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            MediaStore.Images.Media.insertImage(
                    getActivity().getContentResolver(), companyLogoFile.getAbsolutePath(), companyLogoFile.getName(), companyLogoFile.getName());

        } catch (Exception e) {
            e.printStackTrace();
            // A media store failure lands here too and nulls companyLogoFile, even though the JPEG
            // was already written.
            companyLogoFile = null;
        } finally {
            // Closing and finalizing
            try {
                if (fOut != null) {
                    fOut.flush();
                    fOut.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                companyLogoFile = null;
            }
        }
    }

    /**
     * Method that starts up crop (using Android Image Cropper Library)
     */
    private void performImageCrop(Uri imageToCrop, boolean isCompanyLogo) {
        // Profile crops ask for 300x300 pixels at 1:1; logo crops ask for 200x64 at 3:1. A null
        // Uri lets the cropper activity pick the source image itself.
        Context context = getContext();

        // Stored before starting, because the crop result does not say which image it was for.
        isCompanyLogoCrop = isCompanyLogo;

        // Getting desired with and height of cropped image
        int width = 300;
        int height = 300;
        int aspectRatioWidth = 1;
        int aspectRatioHeight = 1;
        if (isCompanyLogo) {
            width = 200;
            height = 64;
            aspectRatioWidth = 3;
            aspectRatioHeight = 1;
        }
        // Started with this fragment, so the result comes back to its onActivityResult. Without a
        // context nothing starts.
        if (context != null) {
            // Using cropper activity to display image picked
            CropImage
                    .activity(imageToCrop)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setRequestedSize(width, height)
                    .setAspectRatio(aspectRatioWidth, aspectRatioHeight)
                    .setCropMenuCropButtonTitle(LocalizationManager.getString("save"))
                    .start(context.getApplicationContext(), this);
        }
    }

    /**
     * Handles two stages. A picker result only sets a flag and starts the cropper. A crop result
     * is decoded, written to the matching working file and displayed. A cancelled crop changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Processing activity of chooser, and cropper activity after that
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_IMAGE_PICKER_SELECT) {
                // Cropping the selected image
                attendeeDetailImageModified = true;
                performImageCrop(data.getData(), false);
            } else if (requestCode == GALLERY_LOGO_PICKER_SELECT) {
                // Cropping the selected image
                companyLogoImageModified = true;
                performImageCrop(data.getData(), true);
            } else if (requestCode == CAMERA_IMAGE_PICKER_SELECT) {
                // Cropping the selected image
                attendeeDetailImageModified = true;
                // A camera capture is read back from the working file through the app's
                // FileProvider authority, the package name followed by ".fileProvider".
                performImageCrop(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", profileImageFile), false);
            } else if (requestCode == CAMERA_LOGO_PICKER_SELECT) {
                // Cropping the selected image
                companyLogoImageModified = true;
                performImageCrop(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileProvider", companyLogoFile), true);
            }
        }
        // Stays null unless a crop succeeded, which is what the display step below checks.
        Bitmap croppedBitmap = null;
        // Retrieving the cropped image
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before resultCode is checked. On the library's error code, its error is shown
            // in a toast.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                if (resultUri != null) {
                    try {
                        // decodeFile returns null for an unreadable file; the flags below are
                        // still set, but nothing is saved or shown.
                        croppedBitmap = BitmapFactory.decodeFile(resultUri.getPath());
                        // Only the crop's target is flagged: a profile crop sets
                        // attendeeDetailImageModified, a logo crop sets companyLogoImageModified,
                        // and earlier flags stay set.
                        attendeeDetailImageModified = attendeeDetailImageModified || !isCompanyLogoCrop;
                        companyLogoImageModified = companyLogoImageModified || isCompanyLogoCrop;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        // Written to the working file before display, so the next save uploads this cropped
        // version.
        if (croppedBitmap != null) {
            // Displaying cropped image
            if (isCompanyLogoCrop) {
                saveBitmapToCompanyLogoFile(croppedBitmap);
                displayCompanyLogoImage(croppedBitmap);
            } else {
                saveBitmapToProfileImageFile(croppedBitmap);
                displayImage(croppedBitmap);
            }
        }
    }

    /**
     * Dispatches on view id; the two image views are the only ones that register this fragment as
     * click listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image) {
            imagePickerDialog();
        } else if (v.getId() == R.id.company_logo_image) {
            companyLogoPickerDialog();
        }
    }

    /**
     * Returns false after hiding the keyboard, so the touch still reaches normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Utils.hideKeyBoard(getActivity(), v.getWindowToken());
        return false;
    }


    /**
     * One receiver for all the app actions registered in registerBroadcastReceivers, dispatched on
     * action. Every action, including the two LOGGED_ATTENDEE actions that have no branch here,
     * hides the initial progress bar.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissing progress display
            progressBar.setVisibility(View.GONE);
            // Processing completed responses
            if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE")) {
                // Only a failure started by this screen shows a toast and closes it; other
                // failures just hide the progress bar.
                if (intent.getBooleanExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", false)) {
                    Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
                    closeEditProfileFragment();
                }
            } else if (intent.getAction().equals("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED")) {
                if (sendAttendeeDetailsProgress.isLoadingDialogShowing()) {
                    sendAttendeeDetailsProgress.dismissLoadingDialog();
                }
                NetworkingConstants.AttendeeDetailsUpdateResult result = (NetworkingConstants.AttendeeDetailsUpdateResult) intent
                        .getSerializableExtra("BROADCAST_PARAM_RESULT");
                switch (result) {
                    // On success the profile image working file is deleted; the logo file is kept.
                    case Succeeded:
                        // Showing notification of successful update
                        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_status_message_success"), Toast.LENGTH_SHORT).show();
                        // Deleting the profile image file
                        if (profileImageFile != null && profileImageFile.exists()) {
                            profileImageFile.delete();
                        }
                        // Closing the edit profile fragment
                        closeEditProfileFragment();
                        break;
                    // The screen stays open with its edits, so the user can save again.
                    case RequestFailed:
                        // Showing notification of failure to update
                        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                        break;
                    // Clears the session token and closes the screen, dropping the edits.
                    case Invalid:
                        // Showing notification of failure to update
                        Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_error_message_send_failed"), Toast.LENGTH_LONG).show();
                        // Clearing the session token
                        NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                        // Closing the edit profile fragment
                        closeEditProfileFragment();
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals("BROADCAST_POST_FAVORITE_FINISHED")) {
                // The favorite was posted fetch updated favorites
                String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
                // Refetches favorites so that GET_FAVORITES_FINISHED can resync the switch with
                // the server.
                if (eventUuid != null) {
                    FavoritesManager.getInstance(context).fetchAllGlobalSharedContactsFavorites(context, eventUuid);
                }
            } else if (intent.getAction().equals("BROADCAST_GET_FAVORITES_FINISHED")) {
                // The listener is detached so that setting the server state does not open the
                // confirmation dialog or post again.
                if (globalContactShareSwitch != null) {
                    globalContactShareSwitch.setOnCheckedChangeListener(null);
                    globalContactShareSwitch.setChecked(FavoritesManager.getInstance(context).isGlobalSharedContactEnabled(EventsManager.getInstance().getLoggedAttendeeUuid()));
                    globalContactShareSwitch.setOnCheckedChangeListener(onGlobalSharedContactsListener);
                }
            } else if (intent.getAction().equals("BROADCAST_ADD_ATTENDEE_FINISHED")) {
                NetworkingConstants.AttendeeDetailsUpdateResult updateResult = (NetworkingConstants.AttendeeDetailsUpdateResult) intent
                        .getSerializableExtra("BROADCAST_PARAM_RESULT");
                String attendeeResponse = "";
                // The second string extra carries the access code on success and the error text on
                // failure. Other results leave the screen as it is.
                switch (updateResult) {
                    case Succeeded:
                        // Get attendee response data
                        attendeeResponse = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                        showAttendeeAddedDialog(attendeeResponse);
                        break;
                    case RequestFailed:
                        // Get attendee error response data
                        attendeeResponse = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                        showAttendeeErrorDialog(attendeeResponse);
                        break;
                    default:
                }
            } else if (intent.getAction().equals("BROADCAST_TAGS_FETCHED_FROM_SERVER")) {
                String tagsData = intent
                        .getStringExtra("BROADCAST_PARAM_RESULT");
                String tempTagsStr = null;
                if (ApplicationManager.getAppSharedPreferences(getActivity()) != null) {
                    tempTagsStr = ApplicationManager.getAppSharedPreferences(getActivity()).getString("CACHED_TAGS_KEY", null);
                }
                // Only data that differs from the cache, compared ignoring case, is cached and
                // rebuilds the views. The rebuild refills every field and the map from the
                // attendee, so text typed before the tags arrive is replaced.
                if (tagsData != null && !tagsData.equalsIgnoreCase(tempTagsStr)) {
                    // Update tags cache and rebuild the views
                    ArrayList<Tag> tags = TagsManager.retrieveAvailableTagsListFromJsonString(tagsData);
                    Tag allTag = new Tag(LocalizationManager.getString("all"));
                    Tag recommendations = new Tag(LocalizationManager.getString("recommendations"));
                    tags.add(0, allTag);
                    tags.add(1, recommendations);
                    SharedPreferences tagCache = ApplicationManager.getAppSharedPreferences(getActivity());
                    tagCache.edit().putString("CACHED_TAGS_KEY", tagsData).apply();
                    initializeAndUpdateViews();
                }
            }
        }
    };

    /**
     * Separate receiver so network changes only touch the connection bar and isConnected.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };


    /**
     * The same receiver is registered once per action, each time with its own single-action
     * filter.
     */
    private void registerBroadcastReceivers() {
        if (this.getActivity() != null) {
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_ADD_ATTENDEE_FINISHED"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_POST_FAVORITE_FINISHED"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_GET_FAVORITES_FINISHED"));
            registerAppReceiver(
                    broadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_TAGS_FETCHED_FROM_SERVER"));
            registerAppReceiver(
                    networkStateBroadcastReceiver,
                    new IntentFilter(
                            "BROADCAST_NETWORK_STATE_CHANGED"));
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * One unregisterReceiver call removes every filter of that receiver, undoing all eight
     * registrations of broadcastReceiver. Any exception, such as a receiver that was never
     * registered, is logged and swallowed.
     */
    private void unregisterBroadcastReceivers() {
        try {
            if (networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
            }
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }

    }

    /**
     * The key is "EDIT_PROFILE_SHOWN" followed directly by the logged attendee uuid: uuid "u1"
     * gives EDIT_PROFILE_SHOWNu1. It is written only once and never reset here.
     */
    private void setEditProfileShown() {
        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(getContext());
        boolean isEditProfileShown = false;
        if (getContext() != null) {
            isEditProfileShown = ApplicationManager.getAppSharedPreferences(getContext().getApplicationContext()).getBoolean("EDIT_PROFILE_SHOWN" + EventsManager.getInstance().getLoggedAttendeeUuid(), false);
        }
        if (!isEditProfileShown) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("EDIT_PROFILE_SHOWN" + EventsManager.getInstance().getLoggedAttendeeUuid(), true);
            editor.apply();
        }
    }

    /**
     * Save entry point. It refuses while a name flag is set, or for a new attendee whose email
     * entry is empty. It posts only when some change was recorded and just closes when none was.
     */
    public void saveAction() {
        // Ensuring that the person details are not empty
        if (isFirstNameOrLastNameEmpty()
                || (isNewAttendee && TextUtils.isEmpty(editProfileSectionsTextHashtable.get(EditProfileSection.EMAIL)))) {
            Toast.makeText(getActivity(), LocalizationManager.getString("edit_profile_empty_fields_message"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Checking if attendee details are modified or not
        if (isAttendeeDetailModified() || isAttendeeDetailImageModified() || (companyDataSectionAdapter != null && companyDataSectionAdapter.isAttendeeDetailsModified()) || isCompanyLogoImageModified()) {
            // Company data edits count here and in cancelAction.
            saveProfileChanges();
        } else {
            closeEditProfileFragment();
        }
    }

    /**
     * Uses the same change test as saveAction. With changes, the user chooses between save and
     * discard.
     */
    public void cancelAction() {
        // Checking if changes have been made if not simply close the edit profile fragment
        if (isAttendeeDetailModified() || isAttendeeDetailImageModified() || (companyDataSectionAdapter != null && companyDataSectionAdapter.isAttendeeDetailsModified()) || isCompanyLogoImageModified()) {
            showSaveProfileChangesConfirmationDialog();
        } else {
            // Closing the edit profile screen
            closeEditProfileFragment();

        }
    }

    /**
     * Back closes at once without the save prompt that cancelAction shows, and consumes the event.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeEditProfileFragment();
            return true;
        }
        return false;
    }

    /**
     * Builds a globalsharedcontacts favorite for the current event, using the edited attendee's
     * uuid as value, key and attendee.
     */
    private void pushGlobalShareContactsFavoriteToBackend(boolean isEnabled) {
        FavoriteEntity globalSharedContact = new FavoriteEntity();
        globalSharedContact.category = "globalsharedcontacts";
        globalSharedContact.f_value = attendee.getUuid();
        globalSharedContact.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        globalSharedContact.attendee_uuid = attendee.getUuid();
        globalSharedContact.f_key = attendee.getUuid();
        // Enabling posts the favorite; disabling deletes it.
        if (isEnabled) {
            new PostFavoriteTask(getContext().getApplicationContext(), globalSharedContact).execute();
        } else {
            new DeleteFavoriteTask(getContext().getApplicationContext(), globalSharedContact).execute();
        }
    }

    /**
     * Used both as keys of editProfileSectionsTextHashtable and as view tags; the watcher and
     * label code cast view tags to this type.
     */
    public enum EditProfileSection {
        TITLE, TAGS, FIRST_NAME, LAST_NAME, FULL_NAME, COMPANY, POSITION, ABOUT_ME, ABOUT_MY_COMPANY, PHONE, EMAIL, WEBSITE1, WEBSITE2, WEBSITE3, TWITTER, XING, LINKEDIN, SURVEY_DATA, COMPANY_DETAILS, GLOBAL_CONTACT_SHARE
    }
}
