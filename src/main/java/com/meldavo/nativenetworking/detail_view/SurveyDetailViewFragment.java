/*
 * Shows one survey as a swipeable pager, with an optional HTML intro page before the question
 * pages and an optional HTML closing page after them. A meglink names the survey and possibly a
 * question to open on; it comes from the constructor, or from saved state in onCreate.
 * onCreateView then builds the pager, buttons and progress bar and jumps to that page.
 * onPageSelected switches the controls between intro, question and closing modes, and reaching the
 * closing page marks the survey as shown and posts an onboarding entry once. Between onResume and
 * onPause, content-update broadcasts toggle a waiting view or rebuild the pager, and being
 * connected submits dirty questions.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.MySurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.PostFavoriteTask;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.Date;
import java.util.HashMap;

public class SurveyDetailViewFragment extends NetworkingBaseFragment implements ViewPager.OnPageChangeListener, PageChanger {
    private FragmentActivity mActivity;
    /**
     * Survey uuid: for a meglink containing "question" it comes from
     * getSurveyFromDetailViewMeglink, otherwise it is the meglink's own uuid.
     */
    public String uuid;
    private DatabaseEntityHelper.DatabaseEntityAliases alias;
    /**
     * Question or row uuid to open on; it is set from a "question" meglink, and onCreate fills it
     * with an unanswered page when it is empty.
     */
    private String goToPageUUID;
    public MySurveyState surveyState;

    private ViewPager mPager;
    SurveyDetailViewAdapter surveyDetailViewAdapter;
    public int pageCount = 0;
    private Button startSurveyButton;
    private Button finishSurveyButton;
    private TextView surveyProgressText;
    private ProgressBar surveyProgressBar;

    private RelativeLayout contentUpdateProgressView;
    private TextView contentUpdateProgressText;

    public boolean isConnected;

    // we only want to transit to a new view once per loop
    private boolean isAnimatingPageChange;


    private RelativeLayout surveyContainerView;

    /**
     * Click listeners
     */
    View.OnClickListener finishSurveyListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Set on the finish button in onCreateView; lastPageDisplayed replaces it with
            // finishListener once the closing page shows.
            goToPreviousPage();
        }
    };

    View.OnClickListener startSurveyListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The start button shows on the intro page and moves one page forward, under the same
            // guard as any other page change.
            goToNextPage();
        }
    };
		    
	/**
	 * Click handler the finish button gets on the closing page. It marks the survey as shown,
	 * which posts nothing if lastPageDisplayed already did, then leaves for the last page's target
	 * meglink or, without one, the profile matching screen.
	 */
	View.OnClickListener finishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String buttonTarget = surveyState.getLastPageButtonTarget();
			setSurveyAsShown();
			if (buttonTarget != null && buttonTarget.length() > 0) {
				FragmentLauncher.handleMeglink(getActivity(), buttonTarget, buttonTarget, 0, null);
			} else {
				FragmentUtils.openProfileMatchingScreen(getActivity());
			}
		}
	};

	
	/**
	 * Builds the screen from a meglink; the constructor parses it at once.
	 */
	public static SurveyDetailViewFragment getInstance(String meglinkIn) {
	    return new SurveyDetailViewFragment(meglinkIn);
	}

	/*************************** Life cycle ***********************/
	public SurveyDetailViewFragment() {
	}

	/**
	 * Parses the meglink immediately; the empty constructor leaves uuid null, which is how
	 * onCreate knows to parse the saved meglink instead.
	 */
	public SurveyDetailViewFragment(String meglink) {
		super();

        // For a meglink containing "question", uuid becomes the survey and goToPageUUID the
        // question; any other meglink gives its own uuid and no target page.
        this.uuid = meglink.contains("question") ? MeglinkUtils.getSurveyFromDetailViewMeglink(meglink) : MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        this.alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);

        this.goToPageUUID = meglink.contains("question") ? MeglinkUtils.getUuidFromDetailViewMeglink(meglink) : null;
		setFragmentMegLink(meglink);

		LoggingUtils.logd("SurveyDetailViewFragment meglink " + meglink + " uuid " + this.uuid  + " alias " + this.alias);

	}

	@Override
	public void onStart() {
	    super.onStart();
        // alias must be set by now, either by the constructor or by the restore in onCreate, since
        // its name goes into the logged view.
        LoggingUtils.logViewInGA("Detail view (" + this.alias.name() + "):" + this.uuid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uuid is null here only after the empty constructor, so a screen built from a meglink
		// never reparses it.
		if (uuid == null && savedInstanceState != null) {
			// A restored screen reads the meglink that BaseFragment saved with its state, as the
			// constructor does.
			String meglink = savedInstanceState.getString(STATE_MEGLINK);
			this.uuid = meglink.contains("question") ? MeglinkUtils.getSurveyFromDetailViewMeglink(meglink) : MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
			this.alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
			this.goToPageUUID = meglink.contains("question") ? MeglinkUtils.getUuidFromDetailViewMeglink(meglink) : null;
			setFragmentMegLink(meglink);
		}

		mActivity = getActivity();
		// Needs mActivity to be set on the previous line.
		Utils.saveSurveyAsDefault(mActivity, uuid);

		LoggingUtils.logd("mactivity " + mActivity + " " + uuid);
	
	    this.surveyState = MySurveyState.getInstanceForMySurvey(this.uuid, mActivity);
        // Without a target page from the meglink, the survey opens on the first unanswered page.
        // That is null when every page has an answer or the survey data is not loaded.
        if (TextUtils.isEmpty(this.goToPageUUID)) {
            // Must follow the surveyState assignment, which getNextEmptyPageUuid reads.
            this.goToPageUUID = getNextEmptyPageUuid();
        }
		this.pageCount = MySurveyState.getInstanceForMySurvey(this.uuid, mActivity).getPageCount();
		// The adapter is made before any view exists, so onCreateView can attach it and a restored
		// page can take it from this fragment's field.
		surveyDetailViewAdapter = new SurveyDetailViewAdapter(getChildFragmentManager(), this, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = View.inflate(mActivity, R.layout.nn_survey_detail_view_layout, null);
		mPager = view.findViewById(R.id.pager);
		mPager.setAdapter(surveyDetailViewAdapter);

        this.surveyContainerView = view.findViewById(R.id.survey_container);
		this.contentUpdateProgressText = view.findViewById(R.id.content_update_progress_text);
		this.contentUpdateProgressView = view.findViewById(R.id.content_update_progress_container);

		this.surveyProgressBar = view.findViewById(R.id.progress_bar);
		this.surveyProgressText = view.findViewById(R.id.progress_text);


		contentUpdateProgressText.setText(LocalizationManager.getString("bundled_events_extraction_wait"));
		Utils.setProgressBarStyle(surveyProgressBar);

        this.mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // The intro page is counted so that the last page reaches 100: with an intro and 5
                // pages, position 2 gives 100 * 3 / 5 = 60. Integer division rounds down, so 1 of
                // 3 gives 33.
                int adjustedPosition = position + (surveyState.getFirstPageHtml() != null ? 1 : 0);
                int progress = 100 * adjustedPosition / surveyDetailViewAdapter.getCount();
                Utils.setSurveyProgress(surveyProgressBar, surveyProgressText, progress);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
        });

		this.finishSurveyButton = view.findViewById(R.id.finish_survey);

		this.finishSurveyButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		this.finishSurveyButton.setTextColor(Color.WHITE);

		this.finishSurveyButton.setOnClickListener(this.finishSurveyListener);

		// The finish button stays hidden until the closing page is selected.
		this.finishSurveyButton.setVisibility(View.GONE);

        this.startSurveyButton = view.findViewById(R.id.start_survey);

        this.startSurveyButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        this.startSurveyButton.setTextColor(Color.WHITE);

        this.startSurveyButton.setOnClickListener(this.startSurveyListener);

        this.finishSurveyButton.setVisibility(View.GONE);

        // The pager starts at position 0 without a page-selected call, so when it opens on a
        // non-empty intro page the intro controls are set here.
        if (this.surveyState.getFirstPageHtml() != null && this.surveyState.getFirstPageHtml().length() > 0) {
            if(TextUtils.isEmpty(goToPageUUID)) {
                // if first page has html content (not form fields), update components on click
                firstPageDisplayed();
            }


        }

		// Added after the progress listener, so both get every selection: that one updates
		// progress, and this one switches the buttons.
		this.mPager.addOnPageChangeListener(this);

	    // Opens straight on the target page, once the page-change listeners are added, so that
	    // they set up the controls for it. The intro page, when present, takes position 0, so
	    // question page ids are shifted by one.
	    if(!TextUtils.isEmpty(goToPageUUID)) {

	        // pageId counts question pages only, without the intro.
	        int pageId = surveyState.getData().getPageIdForQuestionOrRowUUID(goToPageUUID);

            mPager.setCurrentItem(pageId + (surveyState.getFirstPageHtml() != null ? 1 : 0));

            // With an intro, target question page 2 and 6 adapter pages, the pager goes to 3 and
            // progress is 100 * 3 / 6 = 50.
            int progress = 100 * (pageId + (surveyState.getFirstPageHtml() == null ? 0 : 1)) / surveyDetailViewAdapter.getCount();
	        Utils.setSurveyProgress(surveyProgressBar, surveyProgressText, progress);


	    }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the answers download run once, after the first
                // layout, and not on every later layout.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                MySurveyState.getInstanceForMySurvey(uuid, mActivity).downloadSurveyAnswersFromBackend();
            }
        });

		String menuTitle = LocalizationManager.getString("menu_section_networking_surveys");
		// Falls back to "Onboarding" when the lookup returns null or returns the key itself.
		if (menuTitle  != null && getActivity() != null && !"menu_section_networking_surveys".equals(menuTitle)) {
			getActivity().setTitle(menuTitle);
		} else {
			if(getActivity() != null) {
				getActivity().setTitle("Onboarding");
			}
		}

		return view;
	}


	/**
	 * Fetches the attendee details.
	 */
	public void onStop() {
		super.onStop();
		// The refresh runs only when the event has networking attendee management enabled.
		if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
			NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
		}
	}

    /**
     * Registers the content update broadcast receivers
     */
    public void onResume() {
        super.onResume();

        // Broadcasts sent while paused were missed, so the waiting view is matched to the stored
        // flag.
        showProgressBar(EventsManager.getEventSharedPreferences(getActivity()).getBoolean("CONTENT_UPDATE_IN_PROGRESS", false));

        // Every network state other than Offline counts as connected.
        this.isConnected = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline;
        // run it manually on resume
        handleNetworkStateChange();

        // Registered here and unregistered in onPause, so content-update broadcasts only reach a
        // resumed screen.
        registerBroadcastReceivers();
    }

    public void onPause() {
        super.onPause();

        unregisterBroadcastReceivers();
    }


    @Override
    protected void handleNetworkStateChange(boolean wasConnected, boolean isConnected) {
        LoggingUtils.logd("SurveyDetailViewFragement handleNetworkStateChange " + isConnected);
        super.handleNetworkStateChange(wasConnected, isConnected);

        this.isConnected = isConnected;

        // Dirty questions are submitted only when connectivity changes, so repeated online notices
        // do not resubmit them.
        if(isConnected != wasConnected) {
            handleNetworkStateChange();
        }
    }

    /**
     * Does nothing offline; online it submits the dirty questions of the cached survey state for
     * this uuid.
     */
    private void handleNetworkStateChange() {
        if(this.isConnected) {
            MySurveyState.getInstanceForMySurvey(this.uuid, getContext()).submitDirtyQuestions();
        }
    }

    @Override
    public void onErrorResponse(Request failedRequest, VolleyError error) {
        super.onErrorResponse(failedRequest, error);
    }

	/****************************  View pager ****************************/
	@Override
	public synchronized void onPageSelected(int position) {
		// The intro and closing pages count only when their HTML is non-empty: with both present
		// and 5 adapter pages, position 0 is the intro, position 4 the closing page, and positions
		// 1 to 3 are question pages.
		if (position == 0 && this.surveyState.getFirstPageHtml() != null && this.surveyState.getFirstPageHtml().length() > 0) {
			// if first page has html content (not form fields), update components on click
			firstPageDisplayed();
		} else if (position == surveyDetailViewAdapter.getCount() - 1 && this.surveyState.getLastPageHtml() != null && this.surveyState.getLastPageHtml().length() > 0) {
			// if last page has html content (not form fields),
			// show finish button & scroll on tapping anywhere
			lastPageDisplayed();
		} else {
			onQuestionPageDisplayed();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// allow page change after user swiped
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			isAnimatingPageChange = false;
		}
	}

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /*
     * Handle button click
     */
	public void goToNextPage() {
		// Taps are ignored during a running change and past the end: with 5 pages, from position 4
		// nextPage is 5, which is not below the count, so nothing happens.
		int nextPage = mPager.getCurrentItem() + 1;
		
		// we only want to transit to a new view once per loop
		if (isAnimatingPageChange || nextPage < 0
				|| surveyDetailViewAdapter.getCount() <= (nextPage)) {
			return;
		}
		
		// prevent synchronized changes from popping rapidly
		isAnimatingPageChange = true;
		mPager.setCurrentItem(nextPage);
	}

	public void goToPreviousPage() {
		// Moving back stops at position 0, which is the intro page when there is one.
		int prevPage = mPager.getCurrentItem() - 1;

        if (isAnimatingPageChange || prevPage < 0) {
            return;
        }

        // prevent synchronized changes from popping rapidly
        isAnimatingPageChange = true;
        mPager.setCurrentItem(prevPage);
	}

	/**
	 * Intro mode shows only the start button, labelled with the survey's first-page text, and
	 * hides progress because no question is shown; setTopButtons gets true here and false on
	 * question pages. The null checks allow a call before onCreateView has found the views.
	 */
	public void firstPageDisplayed() {
        if(this.startSurveyButton != null) {
            this.startSurveyButton.setVisibility(View.VISIBLE);
            this.startSurveyButton.setText(this.surveyState.getFirstPageButtonText());
        }

        if(this.finishSurveyButton != null) {
            this.finishSurveyButton.setVisibility(View.GONE);
        }

        if(this.surveyProgressBar != null) {
            this.surveyProgressBar.setVisibility(View.GONE);
            this.surveyProgressText.setVisibility(View.GONE);
        }


        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setTopButtons(this, true);
        }
	}

	/**
	 * Closing mode shows only the finish button, with the last page's text, and gives it
	 * finishListener. Reaching this page already marks the survey as shown, so the later click
	 * adds no second onboarding entry.
	 */
	public void lastPageDisplayed() {
        if(this.startSurveyButton != null) {
            this.startSurveyButton.setVisibility(View.GONE);
        }

        if(this.finishSurveyButton != null) {
            this.finishSurveyButton.setVisibility(View.VISIBLE);
            this.finishSurveyButton.setText(this.surveyState.getLastPageButtonText());
            this.finishSurveyButton.setOnClickListener(this.finishListener);
        }


        String menuTitle = EventsManager.getInstance().getCurrentEvent() != null ? EventsManager.getInstance().getCurrentEvent().getIdentifier() : null;

        // this is the main result screen
        setSurveyAsShown();
	}

    /**
     * Question mode hides both buttons; the progress bar and text show again only if the finish
     * button exists, because that check encloses theirs.
     */
    public void onQuestionPageDisplayed() {
        if(this.startSurveyButton != null) {
            this.startSurveyButton.setVisibility(View.GONE);
        }

        if(this.finishSurveyButton != null) {
            this.finishSurveyButton.setVisibility(View.GONE);
            if(this.surveyProgressBar != null) {
                this.surveyProgressBar.setVisibility(View.VISIBLE);
                this.surveyProgressText.setVisibility(View.VISIBLE);
            }
        }

        if(getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setTopButtons(this, false);
        }
    }
	/*************************** Broadcasts ***********************/

    /**
     * Shows the progress bar
     * @param show
     */
    private void showProgressBar(boolean show) {
        // onCreateView must have run, since both views are found there; true hides the survey
        // behind the waiting view.
        this.surveyContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        this.contentUpdateProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }



    // broadcast to catch data refresh
    private BroadcastReceiver eventContentUpdatesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // For the in-progress action the stored preference flag decides visibility, not
            // anything carried in the intent.
            if (intent.getAction().equals("BROADCAST_PACKAGE_UPDATE_IN_PROGRESS")) {

                showProgressBar(EventsManager.getEventSharedPreferences(context).getBoolean("CONTENT_UPDATE_IN_PROGRESS", false)) ;

            } else if(intent.getAction() != null && intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                try {

                    // Once new content is installed, the survey state and adapter are rebuilt and
                    // the pager gets the new adapter so that its pages show the new content.
                    // Exceptions from this are caught and not reported.
                    surveyState = MySurveyState.getInstanceForMySurvey(uuid, mActivity);
                    surveyDetailViewAdapter = new SurveyDetailViewAdapter(getChildFragmentManager(), SurveyDetailViewFragment.this, SurveyDetailViewFragment.this);
                    mPager.setAdapter(surveyDetailViewAdapter);
                    showProgressBar(EventsManager.getEventSharedPreferences(getActivity()).getBoolean("CONTENT_UPDATE_IN_PROGRESS", false));
                } catch(Exception e) {

                }
            }

        }
    };

    public void registerBroadcastReceivers() {
        if(getActivity() != null) {
            // content update status
            getActivity().registerReceiver(this.eventContentUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_PACKAGE_UPDATE_IN_PROGRESS"));
            getActivity().registerReceiver(this.eventContentUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
        }
    }

    public void unregisterBroadcastReceivers() {
        try {

            if(this.eventContentUpdatesBroadcastReceiver != null && getActivity() != null) {
                // An exception from unregistering, such as for a receiver that is not registered,
                // is caught and logged.
                getActivity().unregisterReceiver(this.eventContentUpdatesBroadcastReceiver);
            }

        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Runs on reaching the closing page and again on the finish click. The flag key joins
     * "matching_displayed", the event identifier and the logged attendee uuid, so each attendee is
     * flagged once per event; with no current event, the identifier part is the text "null".
     */
    private void setSurveyAsShown() {
		SharedPreferences prefs = EventsManager.getEventSharedPreferences(getContext());

		String eventIdentifier = null;
		if (EventsManager.getInstance().getCurrentEvent() != null) {
			eventIdentifier = EventsManager.getInstance().getCurrentEvent().getIdentifier();
		}

		boolean wasMatchingDisplayed = EventsManager.getEventSharedPreferences(getContext()).getBoolean("matching_displayed" + eventIdentifier + EventsManager.getInstance().getLoggedAttendeeUuid(), false);
		if (!wasMatchingDisplayed) {
            // The flag is written before posting, so repeated calls post the onboarding entry only
            // once. The flag is set even when no context or no current event is available and
            // nothing is posted.
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("matching_displayed" + eventIdentifier + EventsManager.getInstance().getLoggedAttendeeUuid(), true);
            prefEditor.apply();
            if (getContext() != null && EventsManager.getInstance().getCurrentEvent() != null) {
                FavoriteEntity favoriteEntity = new FavoriteEntity();
                favoriteEntity.category = "onboarding";
                // The entry's value is the posting time in milliseconds since the epoch, written
                // as text.
                favoriteEntity.f_value = String.valueOf(new Date().getTime());
                favoriteEntity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
                favoriteEntity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
                favoriteEntity.f_key = "profile";
                new PostFavoriteTask(getContext().getApplicationContext(),favoriteEntity).execute();
            }
        }
	}
    
    /**
     * Walks the page-to-uuid map in the HashMap's iteration order and returns the uuid of the
     * first page whose question has no answer. It returns null when the survey state or its data
     * is missing or when every page has an answer.
     */
    private String getNextEmptyPageUuid() {
        
        if(this.surveyState != null && this.surveyState.getData() != null) {
            HashMap<Integer, String> mapping = this.surveyState.getData().getPageIdToUUID();
            
            for(Integer pageIdx : mapping.keySet()) {
                if(!this.surveyState.getData().getQuestionOfScreenPageId(pageIdx).hasAtLeastOneAnswer()) {
                    // return the first question with no answer
                    return mapping.get(pageIdx);
                }
            }
            
        }
 
        
    
        return null;
    }
}
