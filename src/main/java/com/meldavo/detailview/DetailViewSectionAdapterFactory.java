/*
 * Builds the adapters that fill each section of a detail screen, where a meglink string names the
 * shown record and yields its entity alias and uuid through MeglinkUtils.
 * getDetailViewSectionAdapter maps a section name to one of the private list builders, while the
 * other static getters build fixed-layout sections and are called directly. Most list builders
 * start from relatedEntitySection, which takes an adapter from AdapterFactory and sets its where
 * clause and sort order. They then change that adapter's ListQueryProvider (query, join,
 * projection), hand it back with setQueryProvider and tag the adapter with the entity it lists.
 * Every uuid put into SQL here passes through sqlLiteral first.
 */
package com.meldavo.detailview;

import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.adapters.RatingDetailAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.ButtonsAdapter;
import com.meldavo.detailview.sections.CompanyDataSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInWebviewSectionAdapter;
import com.meldavo.detailview.sections.FeedEntryAdapter;
import com.meldavo.detailview.sections.ImageSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.LeadRetrievalSectionAdapter;
import com.meldavo.detailview.sections.NetworkingButtonsAdapter;
import com.meldavo.detailview.sections.NetworkingTagsAdapter;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.detailview.sections.SessionInfoSectionAdapter;
import com.meldavo.detailview.sections.SingleButtonAdapter;
import com.meldavo.detailview.sections.StaticButtonsAdapter;
import com.meldavo.detailview.sections.SurveySectionAdapter;
import com.meldavo.detailview.sections.TitleSectionAdapter;
import com.meldavo.detailview.sections.TopicsSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Has no fields and every method is static; the nested DetailViewSections interface holds the
 * section names the methods recognize.
 */
public class DetailViewSectionAdapterFactory{
	
	/**
	 * Matches section names case-insensitively. Returns null for any other name, including TITLE,
	 * DESCRIPTION and the rest that have their own getters here. A null
	 * section throws.
	 */
	public static MegCursorAdapter getDetailViewSectionAdapter(FragmentActivity activity,
			String section, String meglink) {
		
		// A name that matches can still give null: the contact person, people, companies, sessions
		// and locations builders return null when the meglink's entity has no case in their
		// switch.
		if(section.equalsIgnoreCase(DetailViewSections.RELATED_PRODUCTS)){
			return getRelatedProductsSectionAdapter(activity);
		} else if(section.equalsIgnoreCase(DetailViewSections.CONTACT_PERSON)){
			// Produces the same query as RELATED_PEOPLE: moderators for a session, the contact
			// person for a booth.
			return getContactPersonSectionAdapter(activity, meglink);
		} else if(section.equalsIgnoreCase(DetailViewSections.BRANDS)){
			return getBrandsSectionAdapter(activity);
		} else if(section.equalsIgnoreCase(DetailViewSections.RELATED_DOCUMENTS)){
			return getRelatedDocumentsSectionAdapter(activity);
		} else if(section.equalsIgnoreCase(DetailViewSections.RELATED_CATEGORIES)){
			// Categories are filtered on the meglink's uuid alone, whatever entity type the
			// meglink carries.
			return getRelatedCategoriesSectionAdapter(activity, meglink);
		} else if(section.equalsIgnoreCase(DetailViewSections.RELATED_COMPANIES)){
			return getRelatedCompaniesSectionAdapter(activity, meglink);
		} else if(section.equalsIgnoreCase(DetailViewSections.RELATED_SESSIONS)){
			return getRelatedSessionsSectionAdapter(activity, meglink);
		} else if(section.equalsIgnoreCase(DetailViewSections.RELATED_PEOPLE)){
			return getRelatedPeopleSectionAdapter(activity, meglink);
		}else if(section.equalsIgnoreCase(DetailViewSections.SURVEY_SECTION)) {
			return getSurveySectionAdapter(activity);
		} else if(section.equalsIgnoreCase(DetailViewSections.LOCATIONS)) {
			return getLocationsSectionAdapter(activity, meglink);
		} else if(section.equalsIgnoreCase(DetailViewSections.FEED_ENCLOSURES)) {
			return getFeedEnclosuresSectionAdapter(activity);
		}

		return null;
	}



	/**
	 * Picks the location alias from the shown record's entity: products and booths list booth
	 * locations, sessions list session locations, each with no where clause passed in. Other
	 * entities leave the adapter null and fall through to a null return. A null entity makes the
	 * switch throw NullPointerException, as Java does for any switch on a null enum.
	 */
	private static CustomSimpleCursorAdapter getLocationsSectionAdapter(Context context, String meglink){
		DatabaseEntityHelper.DatabaseEntityAliases entity= MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		CustomSimpleCursorAdapter locationsAdapter = null;
		switch (entity){
			case PRODUCT:
				locationsAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, null);
				locationsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
				break;
			case BOOTH:
				locationsAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION, null);
				locationsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION);
				break;
			case SESSION:
				locationsAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION_LOCATION, null);
				locationsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION_LOCATION);
				break;
			default:
				break;
		}
		// Only the three handled entities arrive here with an adapter, so the check keeps every
		// other entity from throwing on the setter.
		if(locationsAdapter!=null)
			locationsAdapter.setIsLocationListItem(true);
		return locationsAdapter;
	}

	/**
	 * Resolves the people linked to the shown record. For a session, the RELATED_MODERATORS list
	 * is matched on the moderator alias's session uuid column, e.g. uuid s1 gives a condition
	 * ending in = 's1'. For a booth, the person list is joined to the booth on its contact-person
	 * column and kept where the booth uuid matches, giving that booth's contact person. Any other
	 * entity returns null before an adapter is built.
	 */
	private static CustomSimpleCursorAdapter getRelatedPeopleSectionAdapter(
			Context context, String meglink) {
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		String whereClause  = null;
		CustomSimpleCursorAdapter contactPersonSection = null;
		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(meglink);
		ListQueryProvider filterQueryProviderPerson;
		
		switch (entity) {
		case SESSION:
			whereClause = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR+"."+EntityColumns.SESSIONUUID+" = "+sqlLiteral(uuid);
			contactPersonSection = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.RELATED_MODERATORS, whereClause);
			// The provider is read back so the shared code after the switch can take its section
			// column and pass it back to the adapter.
			filterQueryProviderPerson = contactPersonSection.getQueryProvider();
			contactPersonSection.setDisplaySection(true, filterQueryProviderPerson.sectionColumnName);
			break;
		case BOOTH:
			whereClause = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"."+EntityColumns.UUID+" = "+sqlLiteral(uuid);
			contactPersonSection = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON, whereClause);
			filterQueryProviderPerson = contactPersonSection.getQueryProvider();
			// The where clause above names the booth alias; this join brings it into the person
			// query by linking the booth's contact-person column to the person uuid.
			filterQueryProviderPerson.join = " join "+DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"  on "+
							   DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"."+EntityColumns.CONTACT_PERSON+" = "+DatabaseEntityHelper.DatabaseEntityAliases.PERSON+"."+EntityColumns.UUID;
			break;
		default:
			return null;
		}

		// Runs for both branches; in the session branch it repeats the call made inside the case
		// with the same column, so the outcome does not change.
		contactPersonSection.setDisplaySection(true, filterQueryProviderPerson.sectionColumnName);
		contactPersonSection.setQueryProvider(filterQueryProviderPerson);
		// Tagged as PERSON even when the rows come from the moderator list.
		contactPersonSection.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
		return contactPersonSection;
	}

	/**
	 * Lists sessions tied to the shown record. The adapter is built before the switch and each
	 * case only replaces the provider's query; unknown entities return null. LIKE with wildcards
	 * on both sides finds the uuid anywhere inside the column text, e.g. uuid p1 gives a condition
	 * of the form MODERATOR like '%p1%', which also matches a column holding p1 among other
	 * values.
	 */
	private static CustomSimpleCursorAdapter getRelatedSessionsSectionAdapter(
			Context context, String meglink) {
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(meglink);
		CustomSimpleCursorAdapter relatedSessionsAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, null);
		// Rows are grouped into sections by start time, so sessions on the same start show under
		// one header.
		relatedSessionsAdapter.setDisplaySection(true, EntityColumns.SESSION.START_TIME_EPOCH);
		ListQueryProvider queryProvider = relatedSessionsAdapter.getQueryProvider();
		switch (entity) {
		case PERSON:
		case RELATED_MODERATORS:
			queryProvider.query = EntityColumns.SESSION.MODERATOR+" like "+sqlLiteral("%"+uuid+"%") ;
			break;
		case BOOTH:
			// Booth pages show the sessions whose sponsor column equals the booth uuid exactly,
			// unlike the substring matches in the other cases.
			queryProvider.query = EntityColumns.SESSION.SPONSORED_BY+"="+sqlLiteral(uuid);
			break;
		case SESSION:
			// Sessions whose parent column contains the uuid, that is the child sessions of the
			// shown session.
			queryProvider.query = EntityColumns.SESSION.PARENT+" like "+sqlLiteral("%"+uuid+"%");
			break;
		case SESSION_LOCATION:
		case LOCATION:
			// With the setting off, the extra PARENT is null condition keeps only sessions that
			// have no parent, so subsessions held in the same location are left out.
			if(CurrentEventConfigurationProvider.isShowSubsessionsInLocationEnabled()){
				queryProvider.query = EntityColumns.SESSION.LOCATION+" like "+sqlLiteral("%"+uuid+"%");
			}else{
				queryProvider.query = EntityColumns.SESSION.LOCATION+" like "+sqlLiteral("%"+uuid+"%") + " and " + EntityColumns.SESSION.PARENT + " is null";
			}

			break;
		// Any other entity has no related sessions (a null where clause would list them all).
		default:
			return null;
		}

		// Hands the edited provider back; the query set in the switch takes effect through this
		// call.
		relatedSessionsAdapter.setQueryProvider(queryProvider);

		// The star flag is read from the event configuration once, when the section is built.
		relatedSessionsAdapter.setStarInListEnabled(CurrentEventConfigurationProvider.isShowStarInListEnabled());
		
		relatedSessionsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);


		return relatedSessionsAdapter;
	}

	/**
	 * Finds the booth tied to a product or a session. For products, the product table is joined to
	 * the booth by the product's booth column and the row with the matching product uuid is kept;
	 * the left join to the track table keeps booths that have no track. For sessions, sessions are
	 * joined to booths on the sponsor column, so the result is the sponsoring booth. Other
	 * entities return null.
	 */
	private static CustomSimpleCursorAdapter getRelatedCompaniesSectionAdapter(
			Context context, String meglink) {
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(meglink);
		CustomSimpleCursorAdapter relatedCompaniesAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, null);
		ListQueryProvider queryProvider = relatedCompaniesAdapter.getQueryProvider();
		switch (entity) {
		case PRODUCT:
		case PRODUCT_SPECIAL:
			// The product branch builds SQL from real table names via getTableName, while the
			// session branch below uses the alias strings.
			String trackTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK);
			String boothTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
			String productTable = DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
			queryProvider.join = " left join "+trackTable+" on "+trackTable+"."+EntityColumns.TRACK.UUID+" = "+boothTable+"."+((EntityColumns.BOOTH)null).TRACK_UUID+
								  " join "+productTable+" on "+productTable+"."+EntityColumns.PRODUCT.BOOTH+" = "+boothTable+"."+((EntityColumns.BOOTH)null).UUID;
			queryProvider.query = productTable+"."+EntityColumns.PRODUCT.UUID+" = "+sqlLiteral(uuid);
			break;
		case SESSION:
			// Only the session case clears the projection; the product case keeps the one
			// AdapterFactory supplied.
			queryProvider.projection = null;
			queryProvider.join = " join "+DatabaseEntityHelper.DatabaseEntityAliases.SESSION +" on "+ 
					   DatabaseEntityHelper.DatabaseEntityAliases.SESSION +"."+EntityColumns.SPONSORED_BY+" = "+DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"."+EntityColumns.UUID;
			queryProvider.query = DatabaseEntityHelper.DatabaseEntityAliases.SESSION +"."+EntityColumns.UUID+" = "+sqlLiteral(uuid);
			break;
		default:
			return null;
		}
		relatedCompaniesAdapter.setQueryProvider(queryProvider);
		relatedCompaniesAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
		return relatedCompaniesAdapter;
	}

	/**
	 * Selects product categories whose BOOTHS column contains the uuid as a substring, e.g. uuid
	 * b7 gives BOOTHS like '%b7%'. There is no switch on the entity here.
	 */
	private static CustomSimpleCursorAdapter getRelatedCategoriesSectionAdapter(
			Context context, String meglink) {
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		
		String whereClause = EntityColumns.BOOTHS+" like " + sqlLiteral("%" + uuid + "%");
		CustomSimpleCursorAdapter relatedCategoriesAdapter = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY, whereClause);
		
		relatedCategoriesAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY);
		return relatedCategoriesAdapter;
	}

	/**
	 * Taken straight from AdapterFactory rather than through relatedEntitySection, so the
	 * detail-view flag, where clause and sort order stay as AdapterFactory set them.
	 */
	private static CustomSimpleCursorAdapter getRelatedDocumentsSectionAdapter(FragmentActivity activity) {
		CustomSimpleCursorAdapter relatedDocumentsAdapter = AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
		relatedDocumentsAdapter.setIsDocument(true);
		
		relatedDocumentsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT);
		return relatedDocumentsAdapter;
	}

	/**
	 * The method takes no meglink, so no condition tying brands to the shown record is added here.
	 */
	private static CustomSimpleCursorAdapter getBrandsSectionAdapter(FragmentActivity activity) {
		CustomSimpleCursorAdapter brandsAdapter =  AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.BRAND);
		brandsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.BRAND);
		return brandsAdapter;
		
	}

	/**
	 * Mirrors getRelatedPeopleSectionAdapter step for step; a change to one query belongs in both
	 * for the two section names to keep showing the same rows.
	 */
	private static CustomSimpleCursorAdapter getContactPersonSectionAdapter(Context context,String meglink) {
		String whereClause = null;
		CustomSimpleCursorAdapter contactPersonSection = null;
		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(meglink);
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		ListQueryProvider filterQueryProviderPerson;
		switch (entity) {
		case SESSION:
			whereClause = DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR+"."+EntityColumns.SESSIONUUID+" = "+sqlLiteral(uuid);
			contactPersonSection = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.RELATED_MODERATORS, whereClause);
			filterQueryProviderPerson = contactPersonSection.getQueryProvider();
			contactPersonSection.setDisplaySection(true, filterQueryProviderPerson.sectionColumnName);
			break;
		case BOOTH:
			whereClause = DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"."+EntityColumns.UUID+" = "+sqlLiteral(uuid);
			contactPersonSection = relatedEntitySection(context, DatabaseEntityHelper.DatabaseEntityAliases.PERSON, whereClause);
			filterQueryProviderPerson = contactPersonSection.getQueryProvider();
			filterQueryProviderPerson.join = " join "+DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"  on "+
							   DatabaseEntityHelper.DatabaseEntityAliases.BOOTH+"."+EntityColumns.CONTACT_PERSON+" = "+DatabaseEntityHelper.DatabaseEntityAliases.PERSON+"."+EntityColumns.UUID;
			break;
		default:
			return null;
		}

		contactPersonSection.setDisplaySection(true, filterQueryProviderPerson.sectionColumnName);
		contactPersonSection.setQueryProvider(filterQueryProviderPerson);
		contactPersonSection.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PERSON);
		return contactPersonSection;
	}

	/**
	 * The cast throws ClassCastException unless the Context is a FragmentActivity;
	 * getDetailViewSectionAdapter passes its FragmentActivity, so the cast holds on that path.
	 */
	private static CustomSimpleCursorAdapter getRelatedProductsSectionAdapter(Context context) {
		CustomSimpleCursorAdapter productsAdapter;
		productsAdapter = AdapterFactory.adapterForId((FragmentActivity)context, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
		productsAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT);
		return productsAdapter;
	}

	static DescriptionInWebviewSectionAdapter getDescriptionInWebViewSectionAdapter(
			Context context, String meglink) {
		// Binds no columns and passes a null cursor; the adapter gets the meglink as its own
		// argument.
		DescriptionInWebviewSectionAdapter adapter = new DescriptionInWebviewSectionAdapter(context
				, R.layout.detail_view_section_description_item, null,
				new String[]{}, new int[]{}, 0, meglink);
		return adapter;
	}


	public static DescriptionInTextViewSectionAdapter getDescriptionInTextViewSectionAdapter(
			Context context, String meglink) {
		// The meglink is passed both in the from array, paired with txtDescription, and as the
		// last argument.
		DescriptionInTextViewSectionAdapter adapter = new DescriptionInTextViewSectionAdapter(context
				, R.layout.detail_view_section_description_textview_item, null,
				new String[]{meglink}, new int[]{R.id.txtDescription}, 0, meglink);
		return adapter;
	}

	public static LeadRetrievalSectionAdapter getLeadRetrievalSectionAdapter(
			Context context, String meglink) {
		LeadRetrievalSectionAdapter adapter = new LeadRetrievalSectionAdapter(context
				, R.layout.detail_view_section_lead_retrieval_item, null,
				new String[]{meglink}, new int[]{R.id.txtDate, R.id.txtLocation}, 0, meglink);
		return adapter;
	}

	/**
	 * The field list is used twice: as the from columns bound to the single recycler view and as a
	 * separate argument, with the description string last.
	 */
	public static CompanyDataSectionAdapter getCompanyDataSectionAdapter(FragmentActivity activity, String[] companyDataFields, String description) {
		CompanyDataSectionAdapter companyDataSectionAdapter = new CompanyDataSectionAdapter(activity,
				R.layout.detail_view_section_company_data, null, companyDataFields, new int[]{R.id.company_data_recycler},
				0, companyDataFields, description);
		return companyDataSectionAdapter;
	}

	public static TopicsSectionAdapter getTopicsSectionAdapter(Context context, String meglink) {
		// Reuses the description text-view layout and view id, so topics render in the same view
		// as a plain text description.
		TopicsSectionAdapter adapter = new TopicsSectionAdapter(context
				, R.layout.detail_view_section_description_textview_item, null,
				new String[]{meglink}, new int[]{R.id.txtDescription}, 0, meglink);
		return adapter;
	}

	public static NetworkingButtonsAdapter getNetworkingButtonsSection(
			FragmentActivity activity, View.OnClickListener listener) {
		// The click listener is given to the adapter at construction; there is no cursor and no
		// column binding.
		NetworkingButtonsAdapter adapter = new NetworkingButtonsAdapter(activity
				, R.layout.detail_view_section_networking_buttons, listener, null,
				new String[]{}, new int[]{}, 0);
		return adapter;
	}

	public static StaticButtonsAdapter getStaticButtonsSection(Context context, String meglink,
														   View.OnClickListener listener) {
		StaticButtonsAdapter adapter = new StaticButtonsAdapter(context
				, R.layout.detail_view_section_static_action_buttons, listener,
				new String[]{}, new int[]{}, 0);
		// The meglink is set after construction rather than passed to the constructor.
		adapter.setMeglink(meglink);
		return adapter;
	}

	public static NetworkingTagsAdapter getNetworkingTagsSectionAdapter(Context context, String tagsToPass) {
		// The tags string is carried as the only entry of the from array, with an empty view
		// array.
		NetworkingTagsAdapter adapter = new NetworkingTagsAdapter(context, R.layout.detail_view_section_networking_tags, null,
																  new String[]{tagsToPass},
																  new int[]{}, 0);
		return adapter;
	}


	public static ContactDetailAdapter getContactDetailsSection(
			FragmentActivity activity, String userMeglink) {

		// Layout id 0 is passed and no columns are bound.
		ContactDetailAdapter adapter = new ContactDetailAdapter(activity
				, 0, null, new String[]{}, new int[]{}, 0);

		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(userMeglink);
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(userMeglink);
		// Reads the same meglink as the entity above, so both give the same alias; this copy goes
		// to DetailViewActionListenerManager, which becomes the adapter's click handler together
		// with the activity and uuid.
		DatabaseEntityHelper.DatabaseEntityAliases databaseProductAlias = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(userMeglink);

		DetailViewActionListenerManager manager = new DetailViewActionListenerManager(
				activity, databaseProductAlias, uuid);
		adapter.setOnClickListenersManager(manager);
		adapter.setMeglink(userMeglink);
		// The entity chooses which contact elements the adapter shows.
		adapter.setContactDetailElements(entity);

		return adapter;
	}

	/**
	 * The event uuid and the logged attendee uuid are read from the EventsManager singleton when
	 * the section is built, while the rated record's uuid and alias come from the meglink.
	 */
	public static RatingDetailAdapter getRatingSection(FragmentActivity activity, String userMeglink) {

		String user_uuid = MeglinkUtils.getUuidFromDetailViewMeglink(userMeglink);
		String event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		String attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();

		DatabaseEntityHelper.DatabaseEntityAliases databaseProductAlias = MeglinkUtils
				.getDatabaseEntityAliasFromMeglink(userMeglink);

		RatingDetailAdapter adapter = new RatingDetailAdapter(activity
				, new String[]{}, new int[]{}, 0,
				event_uuid, user_uuid, attendee_uuid, databaseProductAlias);

		return adapter;
	}

	static ImageTitleSectionAdapter getImageTitleSection(Context context, String meglink){
		// Default form: the standard layout and no action-bar callbacks.
		return getImageTitleSection(context, meglink, false, null);
	}

	/**
	 * Each case fills two parallel arrays, binding the i-th column to the i-th view; e.g. for a
	 * person FULL_NAME goes to title, POSITION to title_bottom11 and COMPANY to title_bottom12.
	 * Entities with no case keep both arrays empty, so nothing is bound. ATTENDEES names its
	 * columns as plain strings, and MORE_TAB uses its VALUE column as the image source.
	 */
	public static ImageTitleSectionAdapter getImageTitleSection(Context context, String meglink, boolean alignmentForProfileHeader, ActionBarCallbacks actionBarCallbacks){
		String[] fields = new String[]{};
		int[] views = new int[]{};
		int layoutId = R.layout.detail_view_image_title_section_item;

		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);

		// The profile-header layout is chosen apart from the entity, so it applies to whatever
		// fields the switch binds.
		if(alignmentForProfileHeader){
			layoutId = R.layout.profile_header_view_with_margins;
		}

		// A null alias from the meglink makes this switch throw NullPointerException.
		switch(entity){
			case PRODUCT:
			case BOOTH:
				fields = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE };
				views = new int[] { R.id.image, R.id.title };
				break;
			case SESSION:
				fields = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.TITLE };
				views = new int[] { R.id.image, R.id.title };
				break;
			case PERSON:
				fields = new String[]{ EntityColumns.PERSON.MEG_BASIC_DETAIL_IMAGE_FULL_URL, EntityColumns.PERSON.MEG_TABLE_COMPANY_LOGO_FULL_URL, EntityColumns.PERSON.FULL_NAME, EntityColumns.PERSON.POSITION, EntityColumns.PERSON.COMPANY };
				views = new int[] { R.id.image, R.id.company_logo_image, R.id.title, R.id.title_bottom11, R.id.title_bottom12 };
				break;
			case LOCATION:
				fields = new String[]{ EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL, ((EntityColumns.LOCATION) null).DETAIL_TITLE};
				views = new int[]{R.id.image,R.id.title};
				break;
			case ATTENDEES:
				fields = new String[]{ "DETAIL_IMAGE_URL", "MEG_TABLE_COMPANY_LOGO_FULL_URL", "FIRST_NAME", "LAST_NAME", "POSITION", "COMPANY" };
				views = new int[] { R.id.image, R.id.profile_header_company_logo, R.id.profile_header_first_name, R.id.profile_header_last_name, R.id.profile_header_position, R.id.profile_header_company_text  };
				break;

			case MORE_TAB:
				fields = new String[]{ EntityColumns.MORE_TAB.VALUE, EntityColumns.TITLE };
				views = new int[] { R.id.image, R.id.title };
				break;

		}

		ImageTitleSectionAdapter adapter = new ImageTitleSectionAdapter(context
				, layoutId, null, fields, views, 0, actionBarCallbacks, meglink);

		adapter.setEntity(entity);
		return adapter;
	}

	static ImageSectionAdapter getImageSection(Context context, String meglink){
		int layoutId = R.layout.detail_view_image_section_item;

		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);

		String[] fields = new String[]{EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL };
		// Compares enum names ignoring case; a null entity throws here. Only MORE_TAB takes its
		// image from the VALUE column, every other entity from the detail image URL.
		if(entity.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name())){
			fields = new String[]{EntityColumns.MORE_TAB.VALUE};
		}

		int[] views = new int[] { R.id.image };

		ImageSectionAdapter adapter = new ImageSectionAdapter(context
				, layoutId, null, fields, views, 0);

		adapter.setMeglink(meglink);

		return adapter;
	}
	
	static TitleSectionAdapter getTitleSection(Context context, String meglink){
		String[] fields = new String[]{};
		int[] views = new int[]{};
		int layoutId = R.layout.detail_view_title_section_common_item;
		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		// Switches on the resolved Entities value rather than the alias, so aliases that
		// resolveEntity maps to one entity share a case; a null result makes the switch throw.
		EntityColumns.Entities alias = DatabaseEntityHelper.resolveEntity(entity);
		switch(alias){
		case MORE_TAB:
			layoutId = R.layout.detail_view_title_section_common_item;
			 fields = new String[]{EntityColumns.TITLE};
			 views = new int[]{R.id.title};
			 break;
		case LOCATION:
			layoutId = R.layout.detail_view_title_section_common_item;
			fields = new String[]{((EntityColumns.LOCATION) null).DETAIL_TITLE};
			views = new int[]{R.id.title};
			break;
		case BOOTH:
		case PRODUCT:
			layoutId = R.layout.detail_view_title_section_common_item;
			fields = new String[]{EntityColumns.TITLE};
			views = new int[]{R.id.title};
			break;
		// Sessions alone get the session-title layout; any entity without a case keeps the common
		// layout with no bindings.
		case SESSION:
			layoutId = R.layout.detail_view_section_session_title_item;
			fields = new String[]{EntityColumns.TITLE};
			views = new int[]{R.id.title};
			break;
		}

		
		TitleSectionAdapter adapter = new TitleSectionAdapter(context
				, layoutId, null, fields, views, 0, meglink);

		// The meglink is passed to the constructor and set again here.
		adapter.setMeglink(meglink);
		return adapter;
	}


	static SingleButtonAdapter getShareSection(Context context, String meglink){
		//the share section only needs a blank stub layout
		String[] fields = new String[]{};
		int[] views = new int[]{};
		int layoutId = R.layout.detail_view_section_blank_item;

		// Binds no columns; the adapter is given only the meglink.
		SingleButtonAdapter adapter = new SingleButtonAdapter(context
				, layoutId, null, fields, views, 0);
		adapter.setMeglink(meglink);
		return adapter;
	}


	public static NoteSectionAdapter getNoteSection(Context context, String meglink){
		// Notes are looked up through the NotesManager instance by the uuid and entity parsed from
		// the meglink.
		NotesManager notesManager = NotesManager.getInstance(context);
		DatabaseEntityHelper.DatabaseEntityAliases entity = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		NoteSectionAdapter adapter = new NoteSectionAdapter(context, notesManager, uuid, entity);
		adapter.setMeglink(meglink);
		return adapter;
	}


	public static SurveySectionAdapter getSurveySection(FragmentActivity context, String meglink, String surveyUuid){
		// Both the default survey uuid from Utils and the caller's surveyUuid are handed over;
		// choosing between them is left to SurveySectionAdapter.
		return new SurveySectionAdapter(context, Utils.getDefaultSurveyUUID(context), meglink, surveyUuid);
	}

	static SessionInfoSectionAdapter getSessionInfoSection(Context context, String meglink) {
		// The layout is read from a theme attribute of the MEGAppDetail styleable, so a theme can
		// swap the session-info layout without a change here.
		int layoutResId = StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewSessionInfoLayout);

		SessionInfoSectionAdapter adapter = new SessionInfoSectionAdapter(context, layoutResId, null, new String[]{}, new int[]{}, 0);
		adapter.setMeglink(meglink);
		return adapter;
	}

	static FeedEntryAdapter getFeedHeaderSection(Context context) {
		// Takes only a context; nothing from a meglink is passed in.
		return new FeedEntryAdapter(context);
	}

	private static MegCursorAdapter getSurveySectionAdapter(Context context) {
		int mainsLyout = R.layout.detail_view_buttons_section_item;
		// The survey section is a row of buttons backed by three link columns, listed in the order
		// survey, question, voting; it reads no meglink.
		ButtonsAdapter buttonsAdapter = new ButtonsAdapter(context, mainsLyout, null,new String[]{}, new int[]{},0);
		buttonsAdapter.setEntityColumnsForButtonsSection(new ArrayList<String>(Arrays.asList(
				EntityColumns.SURVEY_LINK,
				EntityColumns.QUESTION_LINK,
				EntityColumns.VOTING_LINK)));
		return buttonsAdapter;
	}
	
	/**
	 * Shared start for the filtered list sections. The cast throws ClassCastException unless the
	 * Context is a FragmentActivity.
	 */
	private static CustomSimpleCursorAdapter relatedEntitySection(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String whereClause){
		
		CustomSimpleCursorAdapter relatedCompaniesAdapter = AdapterFactory.adapterForId((FragmentActivity)context, entity);
		relatedCompaniesAdapter.setIsInDetailView(true);
		// The query is always overwritten, so passing null clears any where clause AdapterFactory
		// had set.
		relatedCompaniesAdapter.getQueryProvider().query = whereClause;
		// The entity's default sort order replaces the factory's; most callers then edit the
		// provider further and pass it back through setQueryProvider.
		relatedCompaniesAdapter.getQueryProvider().sortOrder = DatabaseEntityHelper.getSortOrder(entity);
		return relatedCompaniesAdapter;
	}



	/**
	 * The files attached to a news entry; tapping one downloads it.
	 */
	private static CustomSimpleCursorAdapter getFeedEnclosuresSectionAdapter(FragmentActivity activity) {
		// Returned as AdapterFactory builds it, with no detail-view flag or where clause added
		// here.
		return AdapterFactory.adapterForId(activity, DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES);
	}

	/**
	 * sqlEscapeString wraps the text in single quotes and doubles any quote inside, e.g. it's
	 * becomes 'it''s'. String.valueOf turns a null uuid into the text null, which is then quoted
	 * as 'null' instead of reaching SQL as NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Interface fields are implicitly public static final. getDetailViewSectionAdapter compares
	 * these ignoring case, so mixed-case values such as NetworkingButtons match any casing there;
	 * eleven of these names are dispatched by that method.
	 */
	public interface DetailViewSections{
		String TITLE = "title";
		String RELATED_PRODUCTS = "related_products";
		String CONTACT_PERSON = "contact_person";
		String BRANDS = "brands";
		String RELATED_DOCUMENTS = "related_documents";
		String RELATED_CATEGORIES = "related_categories";
		String RELATED_COMPANIES = "related_companies";
		String RELATED_SESSIONS = "related_sessions";
		String RELATED_PEOPLE = "related_people";
		String SURVEY_SECTION = "survey";
		String LOCATIONS = "locations";
		String FEED_ENCLOSURES = "feed_enclosures";
		String FEED_HEADER = "feed_header";

		String DESCRIPTION = "description";

		String FAVORED_LIST = "favored_list";


		String IMAGE = "image";

		String IMAGE_TITLE = "image_title";

		String NETWORKING_BUTTONS = "NetworkingButtons";

		String KM_HEADER = "header";
		String KM_DOZENT = "km_dozent";
		String KM_THEMENSCHWERPUNKT = "km_themenschwerpunkt";
		String KM_ART = "km_art";

		String ATTENDEE_CONTACT_DETAILS = "AttendeeContactDetails";
		String TAGS = "Tags";
		String ATTENDEE_MATCHING_SCORE = "AttendeeMatchingScore";

		String RATE_ME = "rate_me";

		String CONTACT_DETAILS = "contact_details";
		String ABOUT_ME = "AboutMe";
		String IMAGE_AND_TITLE = "ImageAndTitle";

		String ABOUT_MY_COMPANY = "AboutMyCompany";
		String LEAD_RETRIEVAL = "LeadRetrieval";
		String COMPANY_DETAILS = "CompanyDetails";
		String STATIC_BUTTONS = "static_buttons";
		String NOTE = "note";
		String SHARE ="share";

		String PORTRAIT = "portrait";
		String TOPICS = "topics";
		String SESSION_INFO = "session_info";
	}
}
