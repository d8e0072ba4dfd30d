/*
 * Shows one screen of survey questions inside the survey pager. newInstance stores the page index
 * and survey uuid as arguments and sets the page changer directly; onCreate turns the arguments
 * into a SurveyQuestionFactory, which fills the page inflated in onCreateView. A receiver
 * registered with each view redraws the page when a survey download broadcast names this page. The
 * adapter receives that receiver and, in onDestroyView, is asked by page id to unregister it.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.R;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.survey.SurveyQuestionFactory;

/**
 * A single page of the survey view pager, showing the questions of one screen.
 */
public class SurveyPageFragment extends BaseFragment {

    // indicates which screen this is, used for id
    public Integer pageId;

    // keeps track of the broadcast receivers registered by the pages
    private SurveyDetailViewAdapter adapter;

    /**
     * Holds the surveyUuid given to newInstance, stored under the "questionUuid" argument.
     */
    private String questionUuid;

    // passed on to the questions so they can change the page
    private PageChanger pageChanger;

    private ViewGroup surveyDetailPageView;

    private LayoutInflater inflater;

    private SurveyQuestionFactory surveyQuestionFactory;


    public static SurveyPageFragment newInstance(String surveyUuid, int pageIndex, SurveyDetailViewAdapter adapter, PageChanger pageChanger) {

        LoggingUtils.logd("Instantiating new SurveyPageFragment for survey uuid " + surveyUuid);

        SurveyPageFragment fb = new SurveyPageFragment(adapter);
        Bundle args = new Bundle();
        args.putInt("pageId", pageIndex);
        args.putString("questionUuid", surveyUuid);
        fb.setArguments(args);
        // The page changer is not kept in the arguments, so a page the system recreates gets it
        // back from its parent in onCreate.
        fb.pageChanger = pageChanger;

        return fb;
    }

    public SurveyPageFragment() {
    }

    /**
     * After the empty constructor adapter stays null, and onCreateView takes it from the parent.
     */
    public SurveyPageFragment(SurveyDetailViewAdapter adapter) {
        this.adapter = adapter;
    }

    /*************************** Life cycle ******************************/
    // get args
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pageChanger == null && getParentFragment() instanceof SurveyDetailViewFragment) {
            // A page restored with its survey screen: the screen is its page changer, as in
            // newInstance.
            pageChanger = (PageChanger) getParentFragment();
        }
        if (getArguments() != null) {
            this.pageId = getArguments().getInt("pageId");
            this.questionUuid = getArguments().getString("questionUuid");
            // getInt yields 0 when "pageId" is absent, so pageId is never null here; without a
            // survey uuid no factory is made and the page stays empty.
            if(this.questionUuid != null && this.pageId != null) {
                this.surveyQuestionFactory = new SurveyQuestionFactory(getActivity(), this.pageChanger, this.questionUuid, this.pageId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without an adapter, the parent must be a SurveyDetailViewFragment, because its adapter
        // field is read here.
        if (adapter == null) {
            // A restored page uses the adapter that its survey screen made anew.
            adapter = ((SurveyDetailViewFragment) getParentFragment()).surveyDetailViewAdapter;
        }
        this.inflater = inflater;
        this.surveyDetailPageView = (ViewGroup) inflater.inflate(
                R.layout.survey_detail_page, container, false);

        if(this.surveyQuestionFactory != null) {
            this.surveyQuestionFactory.addQuestions(inflater, this.surveyDetailPageView);
        }

        // Each new view registers a receiver, and onDestroyView releases it through the adapter.
        registerBroadcastReceivers();
        return this.surveyDetailPageView;
    }

    @Override
    public void onDestroyView() {
        unregisterBroadcastReceivers();
        super.onDestroyView();
    }

    private void registerBroadcastReceivers() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle extras = intent.getExtras();
                // A missing extra reads as 0 and so matches page 0.
                int myPage = extras.getInt("intent_survey_page_update");
                if(myPage == SurveyPageFragment.this.pageId) {
                    LoggingUtils.logd("receivedBroadcast surveyPageDownloadReceiver for pageId/mypage " + myPage + "/" + SurveyPageFragment.this.pageId);
                    // refresh the layout
                    SurveyPageFragment.this.surveyDetailPageView.removeAllViews();

                    if (SurveyPageFragment.this.surveyQuestionFactory != null) {
                        // Rebuilds the questions with the inflater kept from onCreateView.
                        SurveyPageFragment.this.surveyQuestionFactory.addQuestions(inflater, SurveyPageFragment.this.surveyDetailPageView);
                    }
                }
            }
        };

        // register broadcast receiver
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SURVEY_DOWNLOAD_FINISHED"));
        // The adapter keeps the receiver under this page id; unregisterBroadcastReceivers passes
        // only the id back to it.
        this.adapter.addReceiver(broadcastReceiver, this.pageId);
    }

    private void unregisterBroadcastReceivers() {
        this.adapter.unregisterReceiver(this.pageId);
    }
}
