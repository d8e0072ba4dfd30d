/*
 * Fills a CardStack from an ArrayAdapter of four names and discards the top card with both
 * argument values. Once the animations have settled, it checks that later cards come up in adapter
 * order and that the stack ends empty.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardStackTest {

    @Test
    public void acceptAndDeclineBringUpTheNextCardsInTurn() {
        Context context = RuntimeEnvironment.getApplication();
        CardStack stack = new CardStack(context);
        stack.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                Arrays.asList("Ann", "Ben", "Cy", "Dee")));
        assertEquals("Ann", topText(stack));

        // Both 1 and 0 discard the top card, standing for accept and decline.
        stack.discardTop(1);
        stack.discardTop(0);
        // One second of looper time lets the discard animations finish before the children are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertEquals("Cy", topText(stack));
        // With Cy on top, only Cy and Dee remain as children.
        assertEquals(2, stack.getChildCount());
        stack.discardTop(1);
        stack.discardTop(1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, stack.getChildCount());
    }

    private static String topText(CardStack stack) {
        // The last child is drawn on top, so it is the top card.
        return ((TextView) stack.getChildAt(stack.getChildCount() - 1)).getText().toString();
    }
}
