// Stand-in for emojione's com.emojione.tools.Client (not served): turns :shortnames: into Unicode
// emoji, handing on to com.vdurmont:emoji-java for the names, and, with ascii on, turns ASCII
// emoticons such as :) or <3 into emoji. riskyMatchAscii lets emoticons match inside words too,
// not only between spaces.
package com.emojione.tools;

import android.content.Context;

import com.vdurmont.emoji.EmojiParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Client {
    private static final Map<String, String> ASCII = new LinkedHashMap<>();

    static {
        // Longer emoticons first, so that ":-)" is not read as ":-" and ")".
        String[][] table = {
                {">:-(", "\uD83D\uDE20"}, {">:(", "\uD83D\uDE20"}, {":'-(", "\uD83D\uDE22"}, {":'(", "\uD83D\uDE22"},
                {"</3", "\uD83D\uDC94"}, {"B-)", "\uD83D\uDE0E"}, {":-)", "\uD83D\uDE42"}, {":-(", "\uD83D\uDE1E"},
                {":-D", "\uD83D\uDE03"}, {";-)", "\uD83D\uDE09"}, {":-P", "\uD83D\uDE1B"}, {":-O", "\uD83D\uDE2E"},
                {":-*", "\uD83D\uDE18"}, {":-|", "\uD83D\uDE10"}, {":)", "\uD83D\uDE42"}, {":(", "\uD83D\uDE1E"},
                {":D", "\uD83D\uDE03"}, {";)", "\uD83D\uDE09"}, {":P", "\uD83D\uDE1B"}, {":p", "\uD83D\uDE1B"},
                {":O", "\uD83D\uDE2E"}, {":o", "\uD83D\uDE2E"}, {":*", "\uD83D\uDE18"}, {":|", "\uD83D\uDE10"},
                {"<3", "\u2764\uFE0F"},
        };
        for (String[] row : table) {
            ASCII.put(row[0], row[1]);
        }
    }

    private boolean ascii;
    private boolean shortcodes = true;
    private boolean greedyMatch;
    private boolean riskyMatchAscii;

    public Client(Context context) {
    }

    public void setAscii(boolean ascii) {
        this.ascii = ascii;
    }

    public void setShortcodes(boolean shortcodes) {
        this.shortcodes = shortcodes;
    }

    /** Emoticons are always matched longest first; the flag is kept for the callers that set it. */
    public void setGreedyMatch(boolean greedyMatch) {
        this.greedyMatch = greedyMatch;
    }

    public void setRiskyMatchAscii(boolean riskyMatchAscii) {
        this.riskyMatchAscii = riskyMatchAscii;
    }

    public String shortnameToUnicode(String text) {
        if (text == null) {
            return null;
        }
        String result = shortcodes ? EmojiParser.parseToUnicode(text) : text;
        if (ascii) {
            result = asciiToUnicode(result);
        }
        return result;
    }

    private String asciiToUnicode(String text) {
        StringBuilder alternatives = new StringBuilder();
        for (String emoticon : ASCII.keySet()) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            alternatives.append(Pattern.quote(emoticon));
        }
        String regex = riskyMatchAscii
                ? "(" + alternatives + ")"
                : "(?<=^|\\s)(" + alternatives + ")(?=$|\\s)";
        Matcher matcher = Pattern.compile(regex).matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(ASCII.get(matcher.group(1))));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
