/*
 * SAX handler that turns an RSS or Atom feed into NewsRSSItem objects appended to the caller's
 * list. A root element named feed switches it into Atom mode; otherwise every start and end event
 * goes to the RSS handlers. Each item or entry start creates an item and adds it to the list at
 * once, so later elements fill it in place. Between a known element's start and end, currentIndex
 * names which field it is and builder collects its text, which the matching end handler stores by
 * index.
 */
package com.meldavo.news;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX parser for RSS and Atom feeds.
 *
 */
public class NewsRSSParser extends DefaultHandler {

	private static final String TAG_ITEM = "item";

	private static final String ATOM_ROOT_ELEMENT = "feed";

	private static final String ATOM_TAG_ITEM = "entry";

	/**
	 * The position in this array is the currentIndex value, and the switch cases in rssEndElement
	 * rely on this order.
	 */
	private static final String[] xmlTags = { "title", "description", "guid", "link", "pubDate"};

	/**
	 * Same index rule for atomEndElement; link at position 4 never gets an index because link
	 * elements take their own branch.
	 */
	private static final String[] atomTags = { "id", "title", "summary", "content", "link", "updated" };

	private NewsRSSItem currentItem = null;

	/**
	 * Owned by the caller; the parser only appends to it.
	 */
	private ArrayList<NewsRSSItem> itemArray = null;

	/**
	 * -1 while outside any tracked element, else the index of the element whose text is being
	 * gathered.
	 */
	private int currentIndex = -1;

	/**
	 * True only between an item or entry start and its end, so feed-level elements such as the
	 * channel title are ignored.
	 */
	private boolean isParsing = false;

	private StringBuilder builder = new StringBuilder();

    private boolean isAtomFeed = false;


	/**
	 * A single constructor that takes currently empty ArrayList as a parameter.
	 * It should be initialized prior to parsing.
	 * 
	 * @param itemArray A storage that will be filled with parsed data.
	 */
	public NewsRSSParser(ArrayList<NewsRSSItem> itemArray) {
		this.itemArray = itemArray;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// must parse element
		if (isParsing && -1 != currentIndex && null != builder) {
			// SAX may split one element's text over several calls, so chunks are appended rather
			// than assigned.
			builder.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

        // Only the root is matched by qName; the root itself goes to neither handler.
        if(qName.equals(ATOM_ROOT_ELEMENT)) {
            isAtomFeed = true;
        }
        else {
            if(isAtomFeed) {
                atomStartElement(localName, attributes);
            }
            else {
                rssStartElement(localName, attributes);
            }
        }
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if(isAtomFeed) {
            atomEndElement(localName);
        }
        else {
            rssEndElement(localName);
        }
	}


    private void rssStartElement(String localName, Attributes attributes) {

        if (localName.equalsIgnoreCase(TAG_ITEM)) {

            currentItem = new NewsRSSItem();
            currentIndex = -1;
            isParsing = true;
            // Added before its children are read; the list holds the same object that later events
            // fill.
            itemArray.add(currentItem);
        }
        else if (localName.equalsIgnoreCase("enclosure")) {

            String url = attributes.getValue("url");
            String mediaType = attributes.getValue("type");
            // The two type checks are independent: "image/jpeg" sets the image URL,
            // "application/pdf" the enclosing URL; enclosures outside an item are ignored.
            if (isParsing && null != mediaType && mediaType.contains("image")) {
                currentItem.setImage_url(url);
            }
            if (isParsing && null != mediaType && mediaType.contains("pdf")) {
                currentItem.setEnclosing_url(url);
            }

        }
        else if (localName.equalsIgnoreCase("thumbnail")) {

            String url = attributes.getValue("url");
            if (isParsing) {
                // A thumbnail after an image enclosure replaces its URL, since whichever comes
                // last wins.
                currentItem.setImage_url(url);
            }

        }
        else {
            currentIndex = itemIndexFromString(localName, xmlTags);
            // An unknown element nulls builder so characters stops collecting until the next known
            // element starts.
            builder = null;
            if (-1 != currentIndex) {
                builder = new StringBuilder();
            }
        }

    }


    private void rssEndElement(String localName) {

        if (localName.equalsIgnoreCase(TAG_ITEM)) {
            isParsing = false;
        }
        else if (-1 != currentIndex && isParsing) {

            // For <title>Hi</title> inside an item, index 0 leads to setTitle("Hi").
            switch (currentIndex) {
                case 0:
                    // item title
                    currentItem.setTitle(builder.toString());
                    break;
                case 1:
                    // item description
                    currentItem.setDescription(builder.toString());
                    break;
                case 2:
                    // item guid
                    currentItem.setGuid(builder.toString());
                    break;
                case 3:
                    // item link
                    currentItem.setLink(builder.toString());
                    break;
                case 4:
                    // item date
                    currentItem.setPubDate(builder.toString());
                    break;
            }
        }

    }


	private void atomStartElement(String localName, Attributes attributes) {

        // Matching here is case-sensitive, unlike the RSS branch.
        switch (localName) {
			case ATOM_TAG_ITEM:
				currentItem = new NewsRSSItem();
				currentIndex = -1;
				isParsing = true;
				itemArray.add(currentItem);
				break;
			case "link":
				String rel = attributes.getValue("rel");
				// Only rel="enclosure" links are used; other links are skipped and set no field.
				if (null != rel && rel.equals("enclosure")) {
					String encUrl = attributes.getValue("href");
					String encType = attributes.getValue("type");
					// The length attribute is optional: a missing one counts as 0. One that is not
					// numeric throws a NumberFormatException out of the parse.
					int encLength = attributes.getValue("length") != null ? Integer.valueOf(attributes.getValue("length")) : 0;
					Enclosure enclosure = new Enclosure(encUrl, encType, encLength);
					currentItem.addEnclosure(enclosure);
				}
				break;
			default:
				currentIndex = itemIndexFromString(localName, atomTags);
				builder = null;
				if (-1 != currentIndex) {
					builder = new StringBuilder();
				}
		}

	}


    private void atomEndElement(String localName) {

        if (localName.equals(ATOM_TAG_ITEM)) {
            isParsing = false;
        }
        else if (-1 != currentIndex && isParsing) {

            // Atom keeps summary apart, puts content in the description field and uses updated as
            // the publication date.
            switch (currentIndex) {
                case 0:
                    // entry id
                    currentItem.setGuid(builder.toString());
                    break;
                case 1:
                    // entry title
                    currentItem.setTitle(builder.toString());
                    break;
                case 2:
                    // entry summary
                    currentItem.setSummary(builder.toString());
                    break;
                case 3:
                    // entry content
                    currentItem.setDescription(builder.toString());
                    break;
                case 5:
                    // entry updated date
                    currentItem.setPubDate(builder.toString());
                    break;
            }
        }

    }



    /**
     * Case-insensitive linear search returning the first match, or -1; "PubDate" against xmlTags
     * gives 4.
     */
    private int itemIndexFromString(String item, String[] items) {
		for (int i = 0; i < items.length; ++i) {
			if (item.equalsIgnoreCase(items[i])) {
				return i;
			}
		}

		return -1;
	}
}
