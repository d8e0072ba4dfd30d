/*
 * Pager adapter for a survey that wraps the question pages in optional HTML start and finish
 * pages. It also tracks the broadcast receivers that pages register. The constructor takes the
 * question-page count from the owning fragment and adds one for each non-empty start or finish
 * HTML. getItem maps pager positions back to question indexes. Pages report their receivers
 * through addReceiver, keyed by position, so they can be unregistered from the owning fragment's
 * activity one at a time or all at once.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.BroadcastReceiver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.meldavo.logging.LoggingUtils;

import java.util.HashMap;
import java.util.Map;

public class SurveyDetailViewAdapter extends FragmentStatePagerAdapter {

    private SurveyDetailViewFragment mFragment;
    /**
     * Holds at most one receiver per page position; a second one for the same position is logged
     * and dropped.
     */
    private HashMap<Integer, BroadcastReceiver> receiversByPage;
    private PageChanger pageChanger;

    private SurveyHtmlPageFragment startPage, lastPage;
    /**
     * Question pages plus one for each extra page; e.g. 5 questions with both start and finish
     * pages gives 7.
     */
    private int pageCount;

    public SurveyDetailViewAdapter(FragmentManager fm, SurveyDetailViewFragment f, PageChanger pageChanger) {
        super(fm);
        this.mFragment = f;
        this.pageChanger = pageChanger;
        this.receiversByPage = new HashMap<>();
        pageCount = mFragment.pageCount;

        addStartPage();
        // Both calls must run after pageCount is copied, since each one increments it.
        addFinishPage();

    }

    @Override
    public Fragment getItem(int position) {
        if (startPage != null && position == 0) {
            return startPage;
        }
        else if (lastPage != null && position == pageCount - 1) {
            return lastPage;
        }
        else {
            int offsetPosition = startPage == null ? position : position - 1; // Fix position if start page exists
            // Example: with a start page, position 3 becomes question index 2. A new page fragment
            // is created on every call.
            return SurveyPageFragment.newInstance(mFragment.uuid, offsetPosition, this, pageChanger);
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public void addReceiver(BroadcastReceiver receiver, int position) {
        if (receiversByPage.containsKey(position)) {
            LoggingUtils.logi("REGISTERING receiver TWICE");
        }
        else {
            receiversByPage.put(position, receiver);
        }
    }

    public void unregisterReceiver(int position) {
        if (receiversByPage.containsKey(position)) {
            try {
                // The map entry is removed only after unregistering succeeds. A
                // NullPointerException, such as when there is no activity, is swallowed and the
                // entry kept.
                mFragment.getActivity().unregisterReceiver(receiversByPage.get(position));
                receiversByPage.remove(position);
            }catch (NullPointerException e){}

        }
    }

    public void unregisterAllReceivers() {
        for (Map.Entry<Integer, BroadcastReceiver> entry : receiversByPage.entrySet()) {
            mFragment.getActivity().unregisterReceiver(entry.getValue());
        }
        // Cleared after every receiver is unregistered, so addReceiver accepts those positions
        // again.
        receiversByPage.clear();
    }

    private void addStartPage() {
        String startPageHtml = mFragment.surveyState.getFirstPageHtml();
        if (startPageHtml != null && startPageHtml.length() > 0) {
            this.startPage = new SurveyHtmlPageFragment(startPageHtml);
            pageCount++;
        }
    }

    private void addFinishPage() {
        String lastPageHtml = mFragment.surveyState.getLastPageHtml();
        if (lastPageHtml != null && lastPageHtml.length() > 0) {
            this.lastPage = new SurveyHtmlPageFragment(mFragment.surveyState.getLastPageHtml());
            pageCount++;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged and
        // rebuild them all.
        return POSITION_NONE;
    }
}
