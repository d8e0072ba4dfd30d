/*
 * Checks MeglinkUtils against the link constants in NetworkingConstants. It covers the entity
 * alias and uuid from detail links, with or without an event prefix and in either case, and the
 * survey and question from a survey page link. It also covers query parameters with URL decoding,
 * event identifiers, and rewriting another scheme or a web link into meglink form. The last test
 * checks the substring fragments in Meglink that tell networking links apart.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.nativenetworking.NetworkingConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

/**
 * Meglinks in the shapes FragmentLauncher routes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeglinkUtilsTest {

    @Test
    public void detailLinksGiveEntityAndUuidInEitherCase() {
        String eventLink = "meglink://events/fair24/SESSION/s-1";
        assertEquals(DatabaseEntityAliases.SESSION, MeglinkUtils.getDatabaseEntityAliasFromMeglink(eventLink));
        assertEquals("s-1", MeglinkUtils.getUuidFromDetailViewMeglink(eventLink));
        // A lower-case session link without the events prefix gives the same alias as the
        // upper-case SESSION.
        assertEquals(DatabaseEntityAliases.SESSION, MeglinkUtils.getDatabaseEntityAliasFromMeglink("meglink://session/s-2"));
        String attendeeLink = NetworkingConstants.ATTENDEE_DETAIL_VIEW_MEGLINK + "a-1";
        assertEquals(DatabaseEntityAliases.ATTENDEES, MeglinkUtils.getDatabaseEntityAliasFromMeglink(attendeeLink));
        assertEquals("a-1", MeglinkUtils.getUuidFromDetailViewMeglink(attendeeLink));
        // A link that names no entity gives null.
        assertNull(MeglinkUtils.getDatabaseEntityAliasFromMeglink(NetworkingConstants.INBOX_MEGLINK));
    }

    @Test
    public void surveyQuestionLinkGivesSurveyAndPage() {
        // The page format takes the event uuid, the survey uuid and the question uuid, in that
        // order.
        String link = String.format(NetworkingConstants.SURVEY_MEGLINK_WITH_PAGE, "ev-uuid", "sv-1", "q-3");
        assertEquals(DatabaseEntityAliases.SURVEY, MeglinkUtils.getDatabaseEntityAliasFromMeglink(link));
        assertEquals("sv-1", MeglinkUtils.getSurveyFromDetailViewMeglink(link));
        // For a survey page link, the uuid returned is the question, the last segment.
        assertEquals("q-3", MeglinkUtils.getUuidFromDetailViewMeglink(link));
    }

    @Test
    public void parametersEventIdentifiersAndDeepLinks() {
        // AVAILABILITY_MEGLINK is completed with a showAttendeesList value of true, followed by a
        // percent-encoded redirect parameter.
        Hashtable<String, String> parameters = MeglinkUtils.getMegLinkParameters(
                NetworkingConstants.AVAILABILITY_MEGLINK + "true&redirect=meglink%3A%2F%2Fhome_screen");
        assertEquals("true", parameters.get("showAttendeesList"));
        // The redirect value comes back decoded.
        assertEquals("meglink://home_screen", parameters.get("redirect"));
        // A link without a query gives null, not an empty table.
        assertNull(MeglinkUtils.getMegLinkParameters(NetworkingConstants.INBOX_MEGLINK));

        assertEquals("fair24", MeglinkUtils.getEventIdentifierFromMeglink("meglink://events/fair24/sessions/collection"));
        // Another scheme is replaced by meglink, and the path is kept.
        assertEquals("meglink://events/fair24/SESSION/1", MeglinkUtils.constructMeglinkWithEventIdentifier("meg-fair://events/fair24/SESSION/1"));
        // The web link's host is dropped, and its path from events onward is kept under meglink.
        assertEquals("meglink://events/fair24/SESSION/1", MeglinkUtils.constructMeglinkWithEventIdentifier("https://app.example.org/events/fair24/SESSION/1"));
    }

    @Test
    public void networkingLinksAreToldApartByTheirFragments() {
        // FragmentLauncher.handleNetworkingFragment tests WALLPOST_LIKES before COMMENT_LIKES, and
        // ATTENDEES without ATTENDEES_COLLECTION before the collection.
        assertTrue(NetworkingConstants.WALLPOST_LIKES_MEGLINK.contains(Meglink.WALLPOST_LIKES));
        // The comment-likes link lacks the wallpost-likes fragment, so testing wallpost likes
        // first cannot catch a comment link.
        assertFalse(NetworkingConstants.WALLPOST_COMMENT_LIKES_MEGLINK.contains(Meglink.WALLPOST_LIKES));
        assertTrue(NetworkingConstants.WALLPOST_COMMENT_LIKES_MEGLINK.contains(Meglink.COMMENT_LIKES));
        // A single attendee link must not contain the collection fragment, or it would match the
        // collection check.
        assertFalse((NetworkingConstants.ATTENDEE_DETAIL_VIEW_MEGLINK + "a-1").contains(Meglink.ATTENDEES_COLLECTION));
        assertTrue(NetworkingConstants.ATTENDEE_COLLECTION_MEGLINK.contains(Meglink.ATTENDEES_COLLECTION));
    }
}
