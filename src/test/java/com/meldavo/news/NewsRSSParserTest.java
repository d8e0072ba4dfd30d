/*
 * Parses an Atom feed whose enclosure link has a type and href but no length attribute, with
 * NewsRSSParser as the SAX handler that appends items to a list the test owns. It checks that the
 * item and its enclosure are still produced.
 */
package com.meldavo.news;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/** Feeds read into news items. */
public class NewsRSSParserTest {

    @Test
    public void anAtomEnclosureWithoutItsOptionalLengthIsRead() throws Exception {
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title>Doors open</title>"
                + "<link rel=\"enclosure\" type=\"application/pdf\" href=\"https://example.org/plan.pdf\"/></entry></feed>";
        ArrayList<NewsRSSItem> items = new ArrayList<>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX report the Atom namespace URI and local names to the
        // handler. Without it, those values may be left empty.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), new NewsRSSParser(items));

        assertEquals(1, items.size());
        assertEquals("Doors open", items.get(0).getTitle());
        assertEquals("https://example.org/plan.pdf", items.get(0).getEnclosures().get(0).getUrl());
        // A missing length comes back as 0, and the parse does not fail.
        assertEquals(0, items.get(0).getEnclosures().get(0).getLength());
    }
}
