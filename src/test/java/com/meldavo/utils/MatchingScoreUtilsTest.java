/*
 * Checks MatchingScoreUtils.setSmallProgress on a bare TextView. A score shows as a percentage,
 * values over 100 are held at 100, and a score of zero or null hides the view.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MatchingScoreUtilsTest {

    @Test
    public void scoreShowsAsPercentHeldTo100AndHidesWithoutScore() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());

        // The first argument may be null here, because only the text view's output is checked.
        MatchingScoreUtils.setSmallProgress(null, text, 85, 11, false);
        assertEquals("85%", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());

        // 120 is held at the upper limit, giving 100%.
        MatchingScoreUtils.setSmallProgress(null, text, 120, 11, false);
        assertEquals("100%", text.getText().toString());

        MatchingScoreUtils.setSmallProgress(null, text, 0, 11, false);
        assertEquals(View.GONE, text.getVisibility());
        MatchingScoreUtils.setSmallProgress(null, text, null, 11, false);
        assertEquals(View.GONE, text.getVisibility());
    }
}
