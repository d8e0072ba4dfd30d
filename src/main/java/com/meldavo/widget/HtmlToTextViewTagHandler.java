package com.meldavo.widget;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import org.xml.sax.XMLReader;

/**
 * Handles the tags of event descriptions that Html.fromHtml leaves to a tag handler:
 * - style, script and title: their content is dropped, so no CSS or script text shows;
 * - table rows (tr) and hr: each starts on a new line;
 * - table cells (td, th): cells of one row are separated by a tab.
 * Any other tag is ignored, as Html.fromHtml would do without a handler.
 */
public class HtmlToTextViewTagHandler implements Html.TagHandler {

    /** Marks where a tag whose content is dropped opened. */
    private static class Hidden {
    }

    /** True once a cell of the current table row has ended. */
    private boolean cellInRow = false;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        switch (tag.toLowerCase(java.util.Locale.US)) {
            case "style":
            case "script":
            case "title":
                if (opening) {
                    int length = output.length();
                    output.setSpan(new Hidden(), length, length, Spanned.SPAN_MARK_MARK);
                } else {
                    Hidden[] hidden = output.getSpans(0, output.length(), Hidden.class);
                    if (hidden.length > 0) {
                        Hidden last = hidden[hidden.length - 1];
                        int start = output.getSpanStart(last);
                        output.removeSpan(last);
                        output.delete(start, output.length());
                    }
                }
                break;
            case "tr":
                cellInRow = false;
                newLine(output);
                break;
            case "hr":
                newLine(output);
                break;
            case "td":
            case "th":
                if (opening && cellInRow) {
                    output.append('\t');
                } else if (!opening) {
                    cellInRow = true;
                }
                break;
            default:
                break;
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
