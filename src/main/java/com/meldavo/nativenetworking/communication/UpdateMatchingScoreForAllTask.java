/*
 * Recomputes each stored attendee's survey matching score against the logged-in attendee's survey
 * answers on a background thread. It saves only the attendees whose score changed. It first takes
 * the in-memory logged attendee's answers and falls back to the stored record when those are
 * empty. The finished broadcast always goes out if the context survives, carrying whether any
 * score changed.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.utils.SurveyUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpdateMatchingScoreForAllTask extends AsyncTask<Void,Void,Void>
{
    private WeakReference<Context> context;
    /**
     * Set to false before the run and to true on the first persisted change; sent as the broadcast
     * result.
     */
    private Boolean updated;

    public UpdateMatchingScoreForAllTask(Context context)
    {
        this.context = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute()
    {
        if(this.context.get() != null)
        {
            this.updated = false;
        }
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        // Without a logged attendee nothing is computed, but onPostExecute still broadcasts with
        // the flag left false.
        if(EventsManager.getInstance().getLoggedAttendee() != null)
        {
            if(this.context.get() != null)
            {

                List<Attendee> allAttendees = AttendeeQueries.getInstance(this.context.get()).getAllAttendees();
                String loggedAttendeeSurveyPayload = EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload();
                // Fall back to the stored copy of the logged attendee when the in-memory one has no survey answers
                if(TextUtils.isEmpty(loggedAttendeeSurveyPayload))
                {
                    Attendee loggedAttendee = AttendeeQueries.getInstance(this.context.get()).getAttendee(EventsManager.getInstance().getLoggedAttendee().getUuid());
                    if(loggedAttendee != null)
                    {
                        loggedAttendeeSurveyPayload = loggedAttendee.getSurveyAnswerJsonPayload();
                    }
                }

                // With no answers from either source, no score is touched.
                if(loggedAttendeeSurveyPayload != null)
                {
                    for( Attendee networkingAttendee : allAttendees)
                    {
                        // Attendees without survey answers keep their stored score and are never
                        // written.
                        if(networkingAttendee.getSurveyAnswerJsonPayload() != null)
                        {
                            int previousScore = networkingAttendee.getMatchingScore();
                            int matchingScore = SurveyUtils.calculateMatchingSurveyScore(loggedAttendeeSurveyPayload, networkingAttendee.getSurveyAnswerJsonPayload());

                            // Writes only on change: for example, a stored 40 recomputed as 40 is
                            // skipped, while 40 recomputed as 55 is set, saved, and marks the run
                            // as updated.
                            if(previousScore != matchingScore)
                            {
                                networkingAttendee.setMatchingScore(matchingScore);
                                // Each changed attendee is saved on its own inside the loop.
                                AttendeeQueries.getInstance(this.context.get()).insertOrReplaceFullAttendee(networkingAttendee, null, true);
                                this.updated = true;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        if(this.context.get() != null)
        {
            Intent intent = new Intent("BROADCAST_RECALCULATE_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", this.updated);
            this.context.get().sendBroadcast(intent);
        }
    }
}
