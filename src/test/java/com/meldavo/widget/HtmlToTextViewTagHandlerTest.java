/*
 * Converts HTML with a style block and a table through Html.fromHtml with
 * HtmlToTextViewTagHandler. It checks that the style text is dropped, cells are separated by tabs
 * and rows by newlines.
 */
package com.meldavo.widget;

import static org.junit.Assert.assertEquals;

import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HtmlToTextViewTagHandlerTest {

    @Test
    public void descriptionDropsStyleTextAndLaysOutTableRows() {
        String html = "<p>Hall A</p><style>body { font-size: 12pt; }</style>"
                + "<table><tr><th>Day</th><th>Time</th></tr><tr><td>Mon</td><td>9:00</td></tr></table>";

        String text = Html.fromHtml(html, null, new HtmlToTextViewTagHandler()).toString().trim();

        // The paragraph gives the blank line after Hall A, and trim removes whitespace at either
        // end.
        assertEquals("Hall A\n\nDay\tTime\nMon\t9:00", text);
    }
}
