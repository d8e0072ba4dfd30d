/*
 * Carries out the actions offered on one entity's detail screen: taps on related-list rows,
 * favorite toggling, sharing, notes, email, adding to contacts or the calendar, navigation, and
 * showing a booth or location on the map. The owner builds it with the activity, the entity alias
 * and the uuid, then supplies the entity's row through setContentValues and its contact data
 * through setContactDetails. Several handlers do nothing while that row is null. Share and
 * calendar text comes from the private get*ShareDetails helpers, which read the row and query
 * booth, location and enclosure tables. Map and navigation actions act directly on a single booth
 * location, or open a chooser dialog when there are several.
 */
package com.meldavo.detailview;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.fragments.NoteFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DetailViewActionListenerManager {
	
	/**
	 * Uuid of the entity on the detail screen. It is used in analytics labels, meglinks,
	 * favorites, session reminders and the enclosure query.
	 */
	String entityUuid;
	/**
	 * Entity type of the screen. It selects the share text, the favorite category and whether
	 * session reminders are changed.
	 */
	DatabaseEntityAliases alias;
	/**
	 * Row of the shown entity. It stays null until setContentValues is called, and the favorites,
	 * notes, email, contacts, calendar and annotation handlers return early while it is null.
	 */
	ContentValues contentValues;
	/**
	 * Contact data for the entity. It feeds email, add-to-contacts and the booth share text, and
	 * may stay null.
	 */
	ContactDetail contactDetails;
	FragmentActivity context;
	
	public DetailViewActionListenerManager(FragmentActivity context, DatabaseEntityAliases alias, String entityUuid) {
		this.context = context;
		this.alias = alias;
		this.entityUuid = entityUuid;
	}
	
	public void setContactDetails(ContactDetail contactDetails) {
		this.contactDetails = contactDetails;
	}
	
	public ContactDetail getContactDetails() {
		return this.contactDetails;
	}
	
	public void setContentValues(ContentValues contentValues) {
		this.contentValues = contentValues;
	}
	
	/**
	 * Handles a tap on a row of a related-item list and returns true on every path. The section's
	 * alias picks a direct action for locations, documents, news enclosures, brands and attendees.
	 * Any other alias, and any location row without an annotation, falls through to opening a
	 * generic meglink built from the row.
	 */
	public boolean onListChildClickListener(MegCursorAdapter adapter, int position) {
		FragmentActivity parentActivity = context;
		DatabaseEntityAliases detailViewAlias = adapter.getDetailSectionEntity();
		ListQueryProvider queryProvider = adapter.getQueryProvider();
		String listItemInternalUuid = null;
		String listItemTitle = "";
		boolean handledClick = true;
		
		// Contact-detail rows are ContactDetailItem objects, not cursor rows, so they are routed
		// away before getItem is read as a Cursor below.
		if (adapter instanceof ContactDetailAdapter) { // handle the special case for contact detail
			contactDetailClickListener(adapter, position);
			return handledClick;
		}
		
		Cursor c = (Cursor) adapter.getItem(position);
		if (c != null) {
			// Looks up the uuid column under its constant name and, if the cursor has no such
			// column, under the upper-cased spelling. A projection that returns the name in
			// capitals still resolves.
			listItemInternalUuid = c.getString(c.getColumnIndex(c.getColumnIndex(EntityColumns.UUID) > -1 ? EntityColumns.UUID : EntityColumns.UUID.toUpperCase()));
			switch (detailViewAlias) {
			case SESSION_LOCATION:
			case BOOTH_LOCATION:
				String annotationUuid = c.getString(c.getColumnIndex(EntityColumns.ANNOTATION));
				// A location row with an annotation opens the map. Without one, the break leads on
				// to the generic meglink below.
				if (!TextUtils.isEmpty(annotationUuid)) { // open the map
					MapUtils.showInMap(parentActivity, null, annotationUuid);
					return handledClick;
				}
			
				break;
			case DOCUMENT:
				// Documents
				FragmentUtils.downloadDocumentFromUuid(parentActivity, listItemInternalUuid);
				return handledClick;
			case EVENT_NEWS_ENCLOSURES:
				FragmentUtils.downloadFile(parentActivity, c.getString(c.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL)));
				return handledClick;
			case BRAND:
				// Brands
				FragmentUtils.handleBrandsListClickListener(parentActivity, listItemInternalUuid);
				return handledClick;
			case ATTENDEES:
				// Attendees use a lower-case "attendees" path and their own detail-screen opener
				// instead of the generic meglink.
				String meglink = "meglink://attendees/" + listItemInternalUuid;
				FragmentUtils.openAttendeesDetailViewScreen(context, meglink);
				return handledClick;
			}
			
			String listItemUuid = "meglink://" + detailViewAlias.name() + "/" + listItemInternalUuid;
			if (c.getColumnIndex(EntityColumns.TITLE) != -1) listItemTitle = c.getString(c.getColumnIndex(EntityColumns.TITLE));
			FragmentLauncher.handleMeglink(parentActivity, listItemTitle, listItemUuid, position, queryProvider);
		}		
		
		return handledClick;
	}

	/*
	 * returns value is new favorite state
	 */
	public boolean onFavoritesClickListener() {

		// Toggles the favorite for the logged-in attendee and returns the new state. It returns
		// false without any change when no row has been set.
		if(contentValues != null) {

			// The state is read before configureFavorites changes it, so itemIsInFavorites keeps
			// the old value for the reminder call and the return value.
			boolean itemIsInFavorites = FavoritesManager.getInstance(context).itemIsInFavorites(alias, entityUuid, EventsManager.getInstance().getLoggedAttendeeUuid());
			
			/* if item is already a favorite, remove it from favorites */
			configureFavorites(itemIsInFavorites);

			// When session reminders are disabled, favoriting a session leaves its reminders
			// untouched.
			boolean isSessionRemindersEnabled = SessionReminderManager.getInstance(context).isSessionRemindersEnabled();
			// Matches any alias whose name contains "SESSION" except SESSION_LOCATION, which is a
			// location rather than a session.
			if (alias.name().contains(DatabaseEntityAliases.SESSION.name()) && alias != DatabaseEntityAliases.SESSION_LOCATION && isSessionRemindersEnabled) {
				/* In case of a session, update its reminders as well: created when it becomes a favourite. */
				configureReminders(!itemIsInFavorites);
			}
			
			// Both the shortcut refresh and the broadcast run after the add or remove above,
			// whichever happened.
			KMShortcutsManager.getInstance(context).refreshKMShortcutsBarFavoritesItem();
			
			/* broadcast favorites update intent */
			FragmentUtils.sendFavoritesBroadcast(context);
						
			return !itemIsInFavorites; // once the item is configure, it will have the new state that is the opposite of the previous the state
		}
		
		return false;
	}
	
	/**
	 * Builds share text from a localized subject, a header holding the event name, an
	 * alias-specific body and a footer holding the app name, then passes it to Utils.share. For an
	 * alias with no case here, the body stays an empty string. The message is then only a
	 * blank-line prefix and the footer, because the header replaces the body only when a helper
	 * returns null.
	 */
	public void onShareClickListener() {
		LoggingUtils.logInAnalytics("shared_info_using_activity|meglink://" + alias + "/" + entityUuid);
		LoggingUtils.logEventInGA("Detail view", "Share", "(" + alias + "):" + entityUuid);
		String appName = context.getResources().getString(R.string.app_name);
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		String eventName = "";
		// The event name stays empty when there is no current event.
		if (currentEvent != null) {
			ContentValues event = currentEvent.getSelectedEvent(context);
			eventName = event.getAsString(EntityColumns.NAME);
			String groupName = event.getAsString(EntityColumns.SHORT_NAME);
		}
		String subject =  String.format(LocalizationManager.getString("share_email_subject"), appName);
		String header = String.format(LocalizationManager.getString("share_email_body_header"), eventName);
		
		String mainText = "";
		
		switch (alias) {
		case BOOTH:
			mainText = getBoothShareDetails(header, "detail_view_title_section_exhibitor");
			break;
		case SESSION:
			mainText = getSessionShareDetails(header, "detail_view_title_section_session");
			break;
		case PRODUCT:
			mainText = getProductShareDetails(header, "detail_view_title_section_product");
			break;
		case PERSON:
		case SPEAKER:
			mainText = getPersonShareDetails(header, "detail_view_title_section_person");
			break;
		case EVENT_NEWS:
			String newsText = getEventNewsShareDetails();
			// A null news text leaves just the header. Otherwise the header and the news text are
			// separated by a blank line.
			mainText = newsText == null ? header : header.concat("\n\n").concat(newsText);
			break;
		}
		
		// add Footer
		String footer = String.format(LocalizationManager.getString("share_email_body_footer"), appName, "https://play.google.com/store/apps/details?id=de.meldavo.weconectevents");
		// A null body comes from the booth, session or product helpers when no row is set, and in
		// that case the header is used instead.
		String completeShareMessage = (mainText == null ? header : mainText).concat(" \n\n").concat(footer);
		Utils.share(context, completeShareMessage, subject);
	}
	
	public void onNotesClickListener() {
		LoggingUtils.logEventInGA("Detail view", "Add a note", "(" + alias + "):" + entityUuid);
		if(contentValues != null) {
			String itemUuid = contentValues.getAsString(EntityColumns.UUID);
			String itemTitle = contentValues.getAsString(EntityColumns.TITLE);
			
			BaseFragment frag = NoteFragment.newNotesEditor(context, itemUuid, itemTitle, alias);
			String meglink = "meglink://" + alias + "/" + itemUuid;
			BaseFragment.pushDetailsFragmentToBackStack(context.getSupportFragmentManager(), frag, meglink, context);
		}
	}
	
	/**
	 * Emails the entity with the subject "event name: title". With exactly one address the mail
	 * goes straight to it. With more, a dialog lets the user pick, and the first address read
	 * below goes unused.
	 */
	public void onEmailClickListener() {
		String emailTo;
		if (contentValues != null) {
			if (contactDetails != null && contactDetails.getEmail() != null) {
				LoggingUtils.logEventInGA("Detail view", "Send email", "(" + alias + "):" + entityUuid);
				Email email = contactDetails.getEmail().firstElement();
				
				emailTo = email.getAddress();
				String rowTop = contentValues.getAsString(EntityColumns.TITLE);
				String groupName = "";
				// The group name is the selected event's NAME. It stays empty when there is no
				// current event or no selected event row.
				Event currentEvent = EventsManager.getInstance().getCurrentEvent();
				if (currentEvent != null) {
					ContentValues event = currentEvent.getSelectedEvent(context);
					if (event != null) {
						groupName = event.getAsString(EntityColumns.NAME);
					}
				}
				
				if (contactDetails.getEmail().size() == 1) {
					Utils.sendEmail(context, emailTo, groupName + ": " + rowTop, null);
				} else {
					Utils.showMultiEmailsDialog(context, contactDetails, groupName + ": " + rowTop, null);
				}
			}
		}
	}
	
	/**
	 * Needs both the row and contactDetails. The contact export is built from contactDetails
	 * alone.
	 */
	public void onAddToContactsClickListener() {
		// Action List: Add To Contacts
		if (contentValues != null && contactDetails != null) {
			LoggingUtils.logInAnalytics("added_to_contacts|meglink://" + alias + "/" + entityUuid);
			LoggingUtils.logEventInGA("Detail view", "Add to contacts", "(" + alias + "):" + entityUuid);
			Utils.exportToAddressBook(context, contactDetails);
		}
	}
	
	public void onNavigationClickListener(Cursor booths, String boothUuid) {
		int noOfLocations = booths.getCount();
		String navigationMeglink = "meglink://navigation?origin=none&destination=";
		if (noOfLocations > 1) {
			launchLocationDialogue(boothUuid, navigationMeglink);
		} else if (noOfLocations == 1){
			// moveToFirst positions the cursor on the single row before it is read, since the
			// caller may have left it elsewhere.
			booths.moveToFirst();
			String annotationUuid = booths.getString(booths.getColumnIndex(EntityColumns.ANNOTATION));
			String nodeUuid = DatabaseUtils.getNodeForAnnotation(context, annotationUuid).getUuid();
			String meglink = navigationMeglink + nodeUuid;
		
			FragmentLauncher.handleMeglink(context, null, meglink, 0, null);
		}
		// The cursor stays open: it is the locations section's own, which still shows it.
	}
	
	/**
	 * Adds the entity to the device calendar, logging under the given type rather than alias.
	 * Sessions get begin and end times from their epoch columns, a description from ROW_BOTTOM and
	 * share text as the body. Booths get only the share text, with null times. Any other type
	 * passes everything as null except the title.
	 */
	public void onAddToCalendarClickListener(DatabaseEntityAliases type) {
		if (contentValues != null && type != null) {
			LoggingUtils.logInAnalytics("added_to_calendar|meglink://" + type + "/" + entityUuid);
			LoggingUtils.logEventInGA("Detail view", "Add to calendar", "(" + type + "):" + entityUuid);
			Calendar beginTime = null;
			Calendar endTime 	= null;
			String description = null;
			String title = contentValues.getAsString(EntityColumns.TITLE);
			String mainText = null;
			
			switch (type) {
			case BOOTH:
				// A null header makes the helper start the text with the " \n\n" prefix instead of
				// a header.
				mainText = getBoothShareDetails(null, "detail_view_title_section_exhibitor");
				break;
			case SESSION:
				String beginDate = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
				String eDateTime = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);

				beginTime = DateTimeUtils.parseDatabaseTimeToCalendar(beginDate);
				endTime = 	DateTimeUtils.parseDatabaseTimeToCalendar(eDateTime);
				description = contentValues.getAsString(EntityColumns.ROW_BOTTOM);
				mainText = getSessionShareDetails(null, "detail_view_title_section_session");
				break;
			}
			
			DateTimeUtils.addToCalendar(context, beginTime, endTime, title, description, mainText);
		}
	}
	
	/**
	 * Opens the map focused on the entity's annotation, only on SESSION_LOCATION or LOCATION
	 * screens. The annotation's own row supplies the map location to open. An empty annotation
	 * uuid, a missing annotation row or an empty map location stops it without any message.
	 */
	public void onAnnotationClickListener() {
		if (alias.equals(DatabaseEntityAliases.SESSION_LOCATION) || alias.equals(DatabaseEntityAliases.LOCATION)) {
			if(contentValues != null) {
				String annotationUuid = contentValues.getAsString(EntityColumns.ANNOTATION);
				if (!TextUtils.isEmpty(annotationUuid)) {
					ContentValues symbolCV = DBQueriesProvider.getAnnotationQuery(context, annotationUuid, EntityColumns.UUID, false).toContentValues(context);
					if (symbolCV != null) {
						String groupLocation = symbolCV.getAsString(EntityColumns.MAP_LOCATION);
						if (!TextUtils.isEmpty(groupLocation)) {
							MapParentViewFragment.openMapAndFocusAnnotation(context, annotationUuid, groupLocation);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same branching as onNavigationClickListener, but it opens the map instead of navigation. A
	 * null meglink makes the dialog do the same. This method owns its query cursor and closes it
	 * after every branch.
	 */
	public void onShowBoothInMapClickListener(String boothId) {
		Cursor booths = DBQueriesProvider.getBoothLocationQuery(context,boothId,EntityColumns.BOOTH,null).toCursor(context);
		int noOfLocations = booths.getCount();
		 
		if (noOfLocations > 1) {
			launchLocationDialogue(boothId, null);
		} else if (noOfLocations == 1){
			booths.moveToFirst();
			// The row is copied into ContentValues so its columns can be read by name.
			ContentValues bCv = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(booths, bCv);
			String annotationUuid = bCv.getAsString(EntityColumns.ANNOTATION);
			String locationUuid	= bCv.getAsString(EntityColumns.LOCATION);
			// A single location opens only when both the annotation and the location uuid are
			// present.
			if (!TextUtils.isEmpty(annotationUuid) && !TextUtils.isEmpty(locationUuid)) {
				MapParentViewFragment.openMapAndFocusAnnotation(context,annotationUuid,locationUuid);
			}
		}
		booths.close();
	}

	/**
	 * Acts on a tapped contact detail by its type. A website opens in an in-app web view replacing
	 * the current fragment, a phone number opens the dialer, an email address starts a send
	 * intent, and an address opens a geo query. The phone and address launches catch exceptions,
	 * so a failed start only prints a stack trace.
	 */
	private void contactDetailClickListener(MegCursorAdapter adapter, int position) {
		ContactDetailAdapter.ContactDetailItem cdi = (ContactDetailAdapter.ContactDetailItem) adapter.getItem(position);
		switch (cdi.type) {
		case WEBSITE:
			LoggingUtils.logInAnalytics("visited_website|meglink://" + alias + "/" + entityUuid);
			LoggingUtils.logEventInGA("Detail view", "Open website", "(" + alias + "):" + entityUuid);
			WebviewFragment webViewer = WebviewFragment.newInstance(null, cdi.value, null);
			BaseFragment.replaceFragmentInBackStack(context.getSupportFragmentManager(), webViewer, "meglink://" + alias + "/w/" + entityUuid, context);
			break;
		case PHONE:
			// The dial only happens when Utils.getPhoneNumber extracts a number. That same
			// extraction is used again to build the tel: URI.
			if (cdi.value != null && Utils.getPhoneNumber(cdi.value) != null) {
				LoggingUtils.logInAnalytics("attempted_phone_call|");
				LoggingUtils.logEventInGA("Detail view", "Call", "(" + alias + "):" + entityUuid);
				try {
					context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getPhoneNumber(cdi.value))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case EMAIL:
			Intent emailContent = new Intent(Intent.ACTION_SEND);
		    emailContent.setType("text/html");
		    emailContent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {cdi.value});
		    // Alias and uuid are written to the event preferences before the send activity is
		    // started for a result with request code 12345.
		    EventsManager.getEventSharedPreferences(context).edit().putString("alias", alias.name()).putString("uuid", entityUuid).apply();
		    context.startActivityForResult(emailContent, 12345);
			break;
		case ADDRESS:
			try {
				LoggingUtils.logInAnalytics("viewed_location_in_google_maps|meglink://" + alias + "/" + entityUuid);
				LoggingUtils.logEventInGA("Detail view", "Show in Google maps", "(" + alias + "):" + entityUuid);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("geo:0,0?q=" + Uri.encode(cdi.value)));
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * Builds booth text: the section title and booth title, then the booth number and location
	 * name from the first booth-location row, then address, city, zip, country, phones, emails and
	 * websites from contactDetails. Parts are joined with ", " or ", \n". For example, header H,
	 * section "Exhibitor", title Acme and number B12 give "H \n\nExhibitor : Acme, \nB12". It
	 * returns null when no row is set.
	 */
	private String getBoothShareDetails(String header, String sectionTitleKey) {
		String mainText = null;
		if (contentValues != null) {
			String title = contentValues.getAsString(EntityColumns.TITLE);
				
			String sectionTitle = LocalizationManager.getString(sectionTitleKey);
			String titleString = sectionTitle.concat(" : ").concat(title);
			
			
			if (!TextUtils.isEmpty(header)) mainText =  header.concat(" \n\n").concat(titleString);
			else mainText =  " \n\n".concat(titleString);
			
			String boothUuid = contentValues.getAsString(EntityColumns.UUID);
			// Booth number, location and all contact details are added only when the row has a
			// uuid.
			if (!TextUtils.isEmpty(boothUuid)) {
				Cursor c = DBQueriesProvider.getBoothLocationQuery(context, boothUuid, EntityColumns.BOOTH,null).toCursor(context);
				if (c!= null && c.moveToFirst() && c.getCount() > 0) {
					ContentValues cv = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(c, cv);
					String boothNumber = cv.getAsString(EntityColumns.BOOTH_NUMBER);
					// The location name is looked up only when the booth number is non-empty, so
					// it never appears without a number.
					if (!TextUtils.isEmpty(boothNumber)) {
						mainText =  mainText.concat(", \n").concat(boothNumber);
						String previewText = "";
						if (!TextUtils.isEmpty(cv.getAsString(EntityColumns.LOCATION))) {
							String locationUuid = cv.getAsString(EntityColumns.LOCATION);
							
							Cursor cl = DBQueriesProvider.getLocationFirstRowQuery(context,locationUuid,EntityColumns.UUID,true).toCursor(context);
							if (cl!= null && cl.moveToFirst() && cl.getCount() > 0) {
								ContentValues lcv = new ContentValues();
								DatabaseUtils.copyCursorToContentValues(cl, lcv);
								previewText = lcv.getAsString(EntityColumns.ROW_TOP);
								// An empty ROW_TOP adds nothing, not even the separator.
								if (!TextUtils.isEmpty(previewText)) {
									mainText =  mainText.concat(", ");
								} else {
									previewText = "";
								}
								mainText =  mainText.concat(previewText);
							}
							if (cl != null) cl.close();
						}
					}
				}
				if (c != null) c.close();
				
				if (contactDetails != null) {
					if (contactDetails.getAddress() != null) {
						mainText =  mainText.concat(", \n").concat(contactDetails.getAddress());
					}
					if (contactDetails.getCity() != null) {
						mainText =  mainText.concat(", ").concat(contactDetails.getCity());
					}
					if (contactDetails.getZip() != null) {
						mainText =  mainText.concat(", ").concat(contactDetails.getZip());
					}
					if (contactDetails.getCountry() != null) {
						mainText =  mainText.concat(", ").concat(contactDetails.getCountry());
					}
					if (contactDetails.getPhones() != null && contactDetails.getPhones().size() > 0) {
						for (Phone p : contactDetails.getPhones()) {
							mainText =  mainText.concat(", \n").concat(p.getNumber());
						}
					}
					if (contactDetails.getEmail() != null && contactDetails.getEmail().size() > 0) {
						for (Email p : contactDetails.getEmail()) {
							mainText =  mainText.concat(", \n").concat(p.getAddress());
						}
					}
					if (contactDetails.getWebSites() != null && contactDetails.getWebSites().size() > 0) {
						for (String p : contactDetails.getWebSites()) {
							mainText =  mainText.concat(", \n").concat(p);
						}
					}
					
				}
			}
		}
		return mainText;
	}
	
	/**
	 * Builds session text from the section title and title, then the date and a time range, then
	 * the location name. Date and time appear only when both epoch strings are non-empty. Returns
	 * null when no row is set.
	 */
	private String getSessionShareDetails(String header, String sectionTitleKey) {
		String mainText = null;
		if (contentValues != null) {
			String title = contentValues.getAsString(EntityColumns.TITLE);
			
			String sectionTitle = LocalizationManager.getString(sectionTitleKey);
			String titleString = sectionTitle.concat(" : ").concat(title);
			
			if (!TextUtils.isEmpty(header)) mainText =  header.concat(" \n\n").concat(titleString);
			else mainText =  " \n\n".concat(titleString);
			
			String mUseAmPm;
	        String timeFormat = "";
	        Calendar bCalendar;
	        Calendar eCalendar;
	        String beginDate = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
	        String eDate	 = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
	        
	        if (!TextUtils.isEmpty(beginDate) && !TextUtils.isEmpty(eDate)) {
	       
		        // 12- or 24-hour time format, depending on the device setting
		        if (DateTimeUtils.is12HoursFormat(context)) {
		        	mUseAmPm = "a";
	    	    	timeFormat = "hh:mm " + mUseAmPm;
			    } else {
				    mUseAmPm = "";
				    timeFormat = "kk:mm";
				}
		       
			    bCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH));	
				eCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH));	
				
				// The date comes from the begin time only, so a session that runs past midnight
				// shows its start date.
				String dateString = DateTimeUtils.getFormattedDate(context, bCalendar.getTimeInMillis());
				mainText =  mainText.concat(", \n").concat(dateString);
				String timeString =  DateFormat.format(timeFormat, bCalendar) + " - " + DateFormat.format(timeFormat, eCalendar);
				mainText = mainText.concat(", ").concat(timeString);
	        }
	        
			// The location name is the ROW_TOP of the first row for the session's LOCATION uuid.
			// The cursor is closed whether or not a row was found.
			if (!TextUtils.isEmpty(contentValues.getAsString(EntityColumns.LOCATION))) {
				String locationUuid = contentValues.getAsString(EntityColumns.LOCATION);
				Cursor cl = DBQueriesProvider.getLocationFirstRowQuery(context,locationUuid,EntityColumns.UUID,true).toCursor(context);
				if (cl!= null && cl.moveToFirst() && cl.getCount() > 0) {
					ContentValues lcv = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(cl, lcv);
					String previewText = lcv.getAsString(EntityColumns.ROW_TOP);
					if (!TextUtils.isEmpty(previewText)) {
						mainText =  mainText.concat(", \n");
					} else {
						previewText = "";
					}
					mainText =  mainText.concat(previewText);
				}
				if (cl != null) cl.close();
			}
		}
		return mainText;
	}
	
	/**
	 * Unlike the other helpers, this returns an empty string rather than null when no row is set.
	 * Full name and position are joined with ", " after the section title.
	 */
	private String getPersonShareDetails(String header, String sectionTitleKey) {
		String mainText = "";
		if (contentValues != null) {
			String fullName = contentValues.getAsString(EntityColumns.FULL_NAME);
			String professionalTitle = contentValues.getAsString(EntityColumns.POSITION);
			
			String sectionTitle = LocalizationManager.getString(sectionTitleKey);
			String titleString = sectionTitle.concat(" : ").concat(TextUtils.join(", ", new String[]{fullName, professionalTitle}));
			
			if (!TextUtils.isEmpty(header)) mainText =  header.concat(" \n\n").concat(titleString);
			else mainText =  " \n\n".concat(titleString);
		}
		return mainText;
	}
	
	/**
	 * Builds product text from the section title and title, followed after ", \n" by the title of
	 * the product's booth when that booth row is found.
	 */
	private String getProductShareDetails(String header, String sectionTitleKey) {
		String mainText = null;
		if (contentValues != null) {
			String title = contentValues.getAsString(EntityColumns.TITLE);	
			String boothUuid = contentValues.getAsString(EntityColumns.PRODUCT.BOOTH);
			
			String sectionTitle = LocalizationManager.getString(sectionTitleKey);
			String titleString = sectionTitle.concat(" : ").concat(title);
			
			if (!TextUtils.isEmpty(header)) mainText =  header.concat(" \n\n").concat(titleString);
			else mainText =  " \n\n".concat(titleString);
			
			if (!TextUtils.isEmpty(boothUuid)) {
				// if product -> add booth name
				Cursor cb  = DBQueriesProvider.getBoothQuery(context,boothUuid,EntityColumns.UUID).toCursor(context);
				if (cb!= null && cb.moveToFirst() && cb.getCount() > 0) {
					ContentValues lcv = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(cb, lcv);
					String previewText = lcv.getAsString(EntityColumns.TITLE);
					if (!TextUtils.isEmpty(previewText)) {
						mainText =  mainText.concat(", \n");
					} else {
						previewText = "";
					}
					mainText =  mainText.concat(previewText);
				}
				if (cb != null) cb.close();
			}
		}
		return mainText;
	}
	
	/**
	 * Builds news text as paragraphs separated by blank lines: display date, title, then the
	 * description or, when the description is empty, the summary, then the link and the enclosure
	 * list when non-empty. StringUtils.join writes a null element as an empty paragraph. Returns
	 * null when no row is set.
	 */
	private String getEventNewsShareDetails() {
		
		String result = null;
		String enclosureShareText = "";
		
		if (contentValues != null) {
			String title 		= contentValues.getAsString(EntityColumns.TITLE);
			String summary		= contentValues.getAsString(EntityColumns.EVENT_NEWS.SUMMARY);
			String description 	= contentValues.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
			String pubDateString = contentValues.getAsString(EntityColumns.EVENT_NEWS.PUB_DATE);
			String link	= contentValues.getAsString(EntityColumns.EVENT_NEWS.LINK);
			
			enclosureShareText = getEnclosureShareText();
			
			List<String> infoToShare = new ArrayList<String>();
			
			infoToShare.add(NewsRSSUtils.getRssNewsDisplayDate(context, pubDateString));
			infoToShare.add(title);
			if (TextUtils.isEmpty(description)) infoToShare.add(summary);
			else infoToShare.add(description);
			if (!TextUtils.isEmpty(link)) infoToShare.add(link);
			if (!TextUtils.isEmpty(enclosureShareText)) infoToShare.add(enclosureShareText);
			
			result = StringUtils.join(infoToShare, "\n\n");
		}
		return result;
	}
	
	/**
	 * Lists the enclosures of entityUuid as one "- url" line each, joined by newlines. It gives an
	 * empty string when there are none.
	 */
	private String getEnclosureShareText() {
		Cursor enclosuresCursor = DBQueriesProvider.getEventNewsEnclosureQuery(entityUuid).toCursor(context);
		List<String> enclosuresList = new ArrayList<String>();
		// moveToFirst comes before the count check so the do-while reads the first row before
		// advancing. Without it, the first getString would run before any row.
		enclosuresCursor.moveToFirst();
		if (enclosuresCursor.getCount() > 0) {
			do {
				enclosuresList.add("- " + enclosuresCursor.getString(enclosuresCursor.getColumnIndex(EntityColumns.EVENT_NEWS_ENCLOSURES.FILE_URL)));
			} while (enclosuresCursor.moveToNext());
		}
		enclosuresCursor.close();
		
		return StringUtils.join(enclosuresList, "\n");
	}
	
	/**
	 * The parameter here is the new state, since the caller passes the negation of the old one.
	 * True creates the session's reminders and false deletes them.
	 */
	private void configureReminders(boolean itemIsInFavorites) {
		if(itemIsInFavorites) {
			/* create the session's reminders */
			LoggingUtils.logEventInGA("Detail view", "Add to favorites", "(" + alias + "):" + entityUuid);
			SessionReminderManager.getInstance(context).createSessionReminders(entityUuid);
		}
		else {
			/* delete the session's reminder */
			LoggingUtils.logEventInGA("Detail view", "Remove from favorites", "(" + alias + "):" + entityUuid);
			SessionReminderManager.getInstance(context).deleteSessionReminder(entityUuid);
		}
	}
	
	/**
	 * The parameter is the state before the toggle. When the item is not a favorite, a
	 * FavoriteEntity is built for the current event and logged-in attendee, with key entityUuid
	 * and value the alias name, and then added. Otherwise the item is removed. Afterwards, if the
	 * map manager supports the alias, shortest paths are recalculated, with wasRemoved telling the
	 * manager which way the change went.
	 */
	private void configureFavorites(boolean itemIsInFavorites) {
		LoggingUtils.logInAnalytics(String.format("%s|meglink://%s/%s", 
						itemIsInFavorites ? "removed_from_favorites" : "added_to_favorites", 
						alias, 
						entityUuid));
		boolean wasRemoved = false;
		if(!itemIsInFavorites) {
			FavoriteEntity favorite = new FavoriteEntity();
			Event event = EventsManager.getInstance().getCurrentEvent();
			String eventUuid = event.getUuid();
			String attendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
			favorite.event_uuid = eventUuid;
			favorite.attendee_uuid = attendeeUuid;
			// The same category as the list star writes: the backend's "sessions", else the lower-case name.
			favorite.category = alias == DatabaseEntityAliases.SESSION ? FavoritesManager.sessions : alias.name().toLowerCase();
			favorite.f_key = entityUuid;
			favorite.f_value = alias.name();
			
			FavoritesManager.getInstance(context).addItemToFavorites(alias, favorite);
		}
		else {
			FavoritesManager.getInstance(context).removeItemFromFavorites(alias, entityUuid, EventsManager.getInstance().getLoggedAttendeeUuid());
			wasRemoved = true;
		}
		
		if(MapFavoritesNavigationManager.getInstance(context).canCalculateShortestPaths(alias)) {
			MapFavoritesNavigationManager.getInstance(context).calculateMapFavoritesNavigationShortestPathsTask(wasRemoved, entityUuid);
		}
	}
	
	/**
	 * Shows a dialog of the booth's locations, taken from booth_location joined to location. A
	 * pick either navigates to the node of the chosen annotation when navigationMeglink is given,
	 * or opens the map focused on that annotation and its location.
	 */
	private void launchLocationDialogue(String boothId, String navigationMeglink) {
		String locationTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.LOCATION);
		String booth_locationTable = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
		ListQueryProvider projectionModel = new ListQueryProvider();
		projectionModel.entity = DatabaseEntityAliases.BOOTH_LOCATION;
		// Columns are qualified by table because of the join. The _id column is included because
		// the cursor adapter identifies rows by it.
		projectionModel.projection = new String[] {booth_locationTable+"._id", 
				booth_locationTable+"."+EntityColumns.UUID, 
				booth_locationTable+"."+EntityColumns.BOOTH_NUMBER, 
				booth_locationTable+"."+EntityColumns.ANNOTATION, 
				booth_locationTable+"."+EntityColumns.LOCATION,
				locationTable+"."+EntityColumns.ROW_TOP};
		// sqlEscapeString quotes the value and doubles inner quotes, e.g. B'1 becomes 'B''1'.
		projectionModel.query= EntityColumns.BOOTH_LOCATION.BOOTH +"="+android.database.DatabaseUtils.sqlEscapeString(String.valueOf(boothId));
		projectionModel.join="JOIN "+locationTable+" ON "+EntityColumns.LOCATION+" = "+locationTable+"."+EntityColumns.UUID;
		
		final CustomSimpleCursorAdapter adapter = AdapterFactory.getLocationDialogueAdapter(context, projectionModel);
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// The adapter's getItem returns its cursor moved to the chosen row, so the columns
		    	// are read from that row.
		    	Cursor c = (Cursor) adapter.getItem(which);
		    	String annotationUuid = c.getString(c.getColumnIndex(EntityColumns.ANNOTATION));
		    	String groupLocation  = c.getString(c.getColumnIndex(EntityColumns.LOCATION));
		    	if (navigationMeglink != null) {
			    	String nodeUuid = DatabaseUtils.getNodeForAnnotation(context, annotationUuid).getUuid();
			    	String meglink = navigationMeglink + nodeUuid;
			    	FragmentLauncher.handleMeglink(context, null, meglink, 0, null);
		    	} else {
		    		MapParentViewFragment.openMapAndFocusAnnotation(context,annotationUuid,groupLocation);
		    	}
		    }
		}).create();

		dialog.show();
	}
}
