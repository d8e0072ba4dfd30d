/*
 * Shows one database entity, identified by a meglink, as an expandable list whose groups are
 * sections such as title, description, contact details, notes and ratings. An ordered list of
 * section names decides the groups: each name's index is both its loader ID and its group key.
 * onLoadFinished turns each returned cursor into a section adapter and adds it to the shared
 * DetailViewAdapter, which the wrapper adapter exposes to the list view. Sections that need no
 * query (note, rate_me, static_buttons, share, favored_list) are built directly when loaders
 * start. A separate loader fetches the entity's own row, which feeds the click manager and the
 * rating visibility; every resume restarts all loaders, and a broadcast receiver active between
 * onResume and onPause reloads the sections after a matching package update.
 */
package com.meldavo.detailview;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.DetailViewAdapter;
import com.meldavo.adapters.DetailViewWrapperExpandableListAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.adapters.RatingDetailAdapter;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.sections.DescriptionInTextViewSectionAdapter;
import com.meldavo.detailview.sections.DescriptionInWebviewSectionAdapter;
import com.meldavo.detailview.sections.FeedEntryAdapter;
import com.meldavo.detailview.sections.ImageSectionAdapter;
import com.meldavo.detailview.sections.ImageTitleSectionAdapter;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.detailview.sections.PortraitAdapter;
import com.meldavo.detailview.sections.SessionInfoSectionAdapter;
import com.meldavo.detailview.sections.SingleButtonAdapter;
import com.meldavo.detailview.sections.StaticButtonsAdapter;
import com.meldavo.detailview.sections.TitleSectionAdapter;
import com.meldavo.detailview.sections.TopicsSectionAdapter;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.list.AllAttendeeContentCursorLoader;
import com.meldavo.nativenetworking.list.AllAttendeesAdapter;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.StylesAndThemesUtils;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * The fragment is its own loader callback and its own group and child click listener, so every
 * loader result and list click comes back through the methods below.
 */
@SuppressWarnings("DanglingJavadoc")
public class DetailViewWithSectionsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Loader ID for the entity's own row. Section loaders use their list index as ID, so a section
	 * at index 1000 or 2000 would be routed to the entity or attendee branch instead of the
	 * section branch.
	 */
	int LOAD_CURSOR_VALUES_FOR_ENTITY = 1000;
	/**
	 * Loader ID for the attendees who favored this entity; it is restarted each time the
	 * favored_list section is added.
	 */
	int LOAD_CURSOR_VALUES_FOR_ATTENDEES = 2000;

	DetailViewFloatingGroupExpandableListView listView;

	/**
	 * Holds one MegCursorAdapter per group, keyed by loader ID; onChildClick reads groups back
	 * from it by position.
	 */
	DetailViewAdapter detailViewAdapter;
	DetailViewWrapperExpandableListAdapter wrapperAdapter;

	private ContentValues contentValues;
	/**
	 * Filled once the entity row arrives and passed on to the action manager, together with the
	 * row's content values.
	 */
	ContactDetail contactDetails = null;
	private Cursor locationCursor;
	int locationCount = 0;

	/**
	 * Section names in display order. addStaticSections extends this list in place, and both
	 * loaders and groups are keyed by each name's index in it.
	 */
	List<String> detailViewSectionTitlesList;

	/**
	 * alias, uuid and meglink together identify the shown entity; they are parsed from the meglink
	 * and written to and read from the saved state bundle.
	 */
	DatabaseEntityHelper.DatabaseEntityAliases alias;
	String uuid;
	String meglink;

	/**
	 * Kept as a field because setRateMeVisibility updates it after the entity row loads, which
	 * happens after the adapter is built.
	 */
	RatingDetailAdapter ratingDetailAdapter;
	/**
	 * Kept as a field so the attendee loader result can be swapped into it; it starts with a null
	 * cursor.
	 */
	AllAttendeesAdapter allAttendeesAdapter;

	/**
	 * Already formatted by getTitleForEntity in setTitle. It is used as the activity title and
	 * passed to the title and image-title sections, and stays null if setTitle is never called.
	 */
	private String title;

	/**
	 * Created in onCreateView and shared with the list adapter and the contact details section; it
	 * receives the entity's content values and contact details once they load.
	 */
	DetailViewActionListenerManager onClickListenersManager;

	int noteSectionPosition = 0;

	/**
	 * When titleShown or topicsShown is false, the title, header and topics sections skip their
	 * own branches in onLoadFinished and reach the generic branch at its end. Both flags take
	 * effect only if set before the loaders finish.
	 */
	boolean titleShown = true;
	boolean topicsShown = true;
	boolean rateMeShown = false;
	boolean isDrawerIndicatorVisibile = false;
	/**
	 * Only read in this class, never changed, so with its initial true the groups get no indicator
	 * and group clicks never expand or collapse.
	 */
	private boolean isCollapseDisabled = true;

	/**
	 * Points at the note section adapter once that section is added; it stays null before then, so
	 * scrollToNoteListener only scrolls.
	 */
	private View.OnClickListener onNoteClickListener;

	/**
	 * When Android recreates the fragment it uses this no-arg constructor, so meglink, uuid and
	 * alias stay null unless restoreInstanceState fills them.
	 */
	public DetailViewWithSectionsFragment() {
	}

	@SuppressWarnings("WeakerAccess")
	public DetailViewWithSectionsFragment(String meglink) {
		this.meglink = meglink;
		// The uuid and the entity alias are both parsed from the same meglink, so they always
		// describe the same entity.
		uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
	}

	/**
	 * Use this factory method to get an instance of the {@link DetailViewWithSectionsFragment}
	 * @param  meglink the meglink uri in {@link String} form
	 * @return a {@link DetailViewWithSectionsFragment} instance
	 */
	public static DetailViewWithSectionsFragment getInstance(String meglink) {
		// The constructor has already derived uuid and alias from this meglink, so assigning them
		// again here gives the same values.
		DetailViewWithSectionsFragment fragment = new DetailViewWithSectionsFragment(meglink);
		fragment.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
		fragment.alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the flag as it stands at creation, so setDrawerIndicatorVisibility has an effect
		// here only if it is called before onCreate.
		configureDrawerIndicatorVisibility(isDrawerIndicatorVisibile);
	}

	@Override
	public void onStart() {
		super.onStart();
		// alias must be non-null here. The label joins the alias name and the uuid, giving for
		// example "Detail view (SESSION):abc" for a session with uuid abc.
		LoggingUtils.logViewInGA("Detail view (" + alias.name() + ")" + ':' + uuid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The order matters. The action manager must exist before the adapter that receives it,
		// and the static sections must be merged into the title list before any loader uses list
		// indices as IDs.
		View layout = View.inflate(getActivity(), R.layout.detail_view_fragment, null);
		onClickListenersManager = new DetailViewActionListenerManager(getActivity(), alias, uuid);
		detailViewSectionTitlesList = DetailViewSectionManager.getDetailViewSectionTitlesList(alias);
		addStaticSections();

		//noinspection unchecked
		detailViewAdapter = new DetailViewAdapter(getActivity());
		detailViewAdapter.setOnClickListenersManager(onClickListenersManager);
		wrapperAdapter = new DetailViewWrapperExpandableListAdapter(detailViewAdapter);

		listView = layout.findViewById(R.id.detail_view_list);
		// A cache color hint of 0 is transparent, so the list draws no solid color behind rows
		// while it scrolls.
		listView.setCacheColorHint(0);
		listView.setAdapter(wrapperAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnChildClickListener(this);
		// With collapse disabled the group indicator is removed and no group listener is set.
		// Otherwise a tinted indicator is shown and onGroupClick toggles groups.
		if (isCollapseDisabled) {
			listView.setGroupIndicator(null);
			listView.setOnGroupClickListener(null);
		} else {
			Drawable drawable = StylesAndThemesUtils.getDrawableWithColorFilling(getContext(), R.drawable.detail_view_group_indicator_selector, CurrentEventConfigurationProvider.getEventPrimaryColor());
			listView.setGroupIndicator(drawable);
			listView.setOnGroupClickListener(this);
		}
		listView.setOnAdsTitleBarListener(getAdsTitleBarListener());
		listView.setContext(getActivity());

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// restartLoader discards any earlier loader with the same ID, so each resume queries
		// again. startLoadersForSections clears and rebuilds every group in the same pass.
		getLoaderManager().restartLoader(LOAD_CURSOR_VALUES_FOR_ENTITY, null, this);
		startLoadersForSections();
		registerBroadcastReceivers();
		// title is null if setTitle was never called; getTitleForEntity receives it as is.
		getActivity().setTitle(MeglinkUtils.getTitleForEntity(alias, title));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterBroadcastReceivers();
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int cursorId, final Bundle args) {
		if (cursorId == LOAD_CURSOR_VALUES_FOR_ATTENDEES && getContext() != null) {
			// The attendee query selects the uuids that favored this entity and sorts the result
			// alphabetically.
			return new AllAttendeeContentCursorLoader(getContext(), FavoritesManager.getInstance(getContext()).getAllAttendeeUuidsThatFavoredQuery(uuid), AllAttendeeContentCursorLoader.SortType.ALPHABETICAL);
		} else if (cursorId == LOAD_CURSOR_VALUES_FOR_ENTITY) {
			// Fetches only the first row whose UUID column matches uuid.
			return DBQueriesProvider.getFirstRowQueryForEntity(getActivity(), alias, EntityColumns.UUID, uuid, true).toCursorLoader(getActivity());
		} else {
			// Any other ID is read as an index into the section list. contact_details has its own
			// query; every other name asks the query factory, and null is returned when the
			// factory has no query for it.
			String detailViewSection = detailViewSectionTitlesList.get(cursorId);
			if (detailViewSection.equalsIgnoreCase("contact_details")) {
				return ContactDetail.getContactDetailDBQueryForEntity(getActivity(), uuid, alias).toCursorLoader(getActivity());
			} else {
				ListQueryProvider queryProvider = DetailViewSectionQueryFactory.getQueryForDetailViewSection(getActivity(), detailViewSection, meglink);
				if (queryProvider != null) {
					return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), queryProvider, null, null).toCursorLoader(getActivity());
				}
			}
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// A null or empty cursor adds no group, so a section without rows never appears. The
		// expand and menu calls below still run for it.
		if (cursor != null && cursor.getCount() > 0) {
			int loaderId = loader.getId();

			if (loaderId == LOAD_CURSOR_VALUES_FOR_ATTENDEES) {
				if (allAttendeesAdapter != null) {
					allAttendeesAdapter.swapCursor(cursor);
					detailViewAdapter.notifyDataSetChanged();
				}
			} else if (loaderId == LOAD_CURSOR_VALUES_FOR_ENTITY) {
				if (cursor.moveToFirst()) {
					// The entity's first row is copied first, because setContactDetails and
					// setRateMeVisibility both hand data to the action manager and the rating
					// adapter.
					setContentValues(cursor);
					setContactDetails();
					setRateMeVisibility(cursor);
				}
			} else {
				try {
					String detailViewSection = detailViewSectionTitlesList.get(loaderId);
					// The title key is "tab_title_" plus the section name; for example,
					// "description" looks up "tab_title_description".
					String sectionTitle = LocalizationManager.getString("tab_title_" + detailViewSection);

					// Names are matched case-insensitively and the first matching branch wins.
					// "header" reuses the image-title adapter, and any name without a branch, such
					// as feed_enclosures, ends in the generic adapter.
					if (detailViewSection.equalsIgnoreCase("image_title")) {
						addImageTitleSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("image")) {
						addImageSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("topics") && topicsShown) {
						addTopicsSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("title") && titleShown) {
						addTitleSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("header") && titleShown) {
						addImageTitleSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("session_info")) {
						addSessionInfoSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("description")) {
						// The event configuration decides whether the description is rendered in a
						// web view or in a plain text view.
						if (CurrentEventConfigurationProvider.isShowDescriptionInWebviewEnabled()) {
							addDescriptionInWebviewSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);
						} else {
							addDescriptionInTextViewSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);
						}

					} else if (detailViewSection.equalsIgnoreCase("contact_details")) {
						addContactDetailsSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("feed_header")) {
						addFeedHeaderSection(cursor, detailViewSection, loaderId);

					} else if (detailViewSection.equalsIgnoreCase("portrait")) {
						addPortraitSection(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("km_dozent")) {
						addKMDozentSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("km_art")) {
						addKMArtSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("km_themenschwerpunkt")) {
						addKMThemenschwerpunktSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);

					} else if (detailViewSection.equalsIgnoreCase("note")) {
						addNoteSectionAdapterInDetailViewAdapter(sectionTitle, loaderId, LocalizationManager.getString("tab_title_note"));

					} else if (detailViewSection.equalsIgnoreCase("rate_me")) {
						addRatingSectionAdapterInDetailViewAdapter(sectionTitle, loaderId, LocalizationManager.getString("rate_me"));

					} else {
						if (detailViewSection.equalsIgnoreCase("feed_enclosures")) {
							// feed_enclosures keeps the generic adapter but takes its title from
							// the related-documents key instead of "tab_title_feed_enclosures".
							sectionTitle = LocalizationManager.getString("tab_title_related_documents");
						}
						addSimpleCursorSectionAdapterInDetailViewAdapter(cursor, detailViewSection, loaderId, sectionTitle);
					}
				} catch (Exception e) {
					// A failure while building one section is printed and that section is skipped;
					// the other sections still load.
					e.printStackTrace();
				}
			}
		}
		// Runs after every load result, so groups added by this or earlier results open at once.
		expandSections();

		// The options menu is rebuilt after every load result, including empty ones.
		getActivity().supportInvalidateOptionsMenu();
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// no need to clean list
	}

	/*
	 * The click listener on a group; handles expand/collapse events
	 */

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// The group toggles itself here, and returning true keeps the list from also applying its
		// default expand or collapse.
		if (!isCollapseDisabled) {
			if (parent.isGroupExpanded(groupPosition)) {
				parent.collapseGroup(groupPosition);
			} else {
				parent.expandGroup(groupPosition);
			}
		}
		return true;
	}

	/*
	 * The click listener on a child row; delegated to the action listener manager
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) {

		// The group position selects that group's section adapter. The action manager then acts on
		// the child row, and its return value reports whether the click was handled.
		MegCursorAdapter megCursorAdapter = detailViewAdapter.getGroup(groupPosition);
		return onClickListenersManager.onListChildClickListener(megCursorAdapter, childPosition);
	}

	@Override
	public void setTitle(String title) {
		// Stored already formatted; title sections built afterwards receive this value.
		this.title = MeglinkUtils.getTitleForEntity(alias, title);
	}

	public String getUuid() {
		return uuid;
	}

	public void setTitleShown(boolean titleShown) {
		this.titleShown = titleShown;
	}

	public void setTopicsShown(boolean topicsShown) {
		this.topicsShown = topicsShown;
	}

	public void setDrawerIndicatorVisibility(boolean drawerIndicatorVisibile) {
		this.isDrawerIndicatorVisibile = drawerIndicatorVisibile;
	}

	/**
	 * Set a pointer to the contactDetails db row, if present
	 */
	private void setContactDetails() {

		// Contact details are looked up only when a uuid exists. With an empty uuid,
		// contactDetails keeps its previous value.
		if (!TextUtils.isEmpty(uuid)) {
			contactDetails = ContactDetail.getContactDetailsForEntity(getActivity(), uuid, alias);
			onClickListenersManager.setContactDetails(contactDetails);
		}
	}

	/**
	 * Set a pointer to the db row for the current object
	 */
	private void setContentValues(final Cursor cursor) {
		// A new ContentValues object is built on each load, so the action manager always receives
		// the current row rather than a reused object.
		contentValues = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
		onClickListenersManager.setContentValues(contentValues);
	}

	/**
	 * Show or hide the rate me depending on session end time
	 */
	private void setRateMeVisibility(final Cursor cursor) {
		// If the end-time column exists and holds a value, rating is shown only once that time has
		// passed; an end time an hour ago gives true, and one an hour ahead gives false. If the
		// column is missing, rating is always shown. If it is present but empty, the previous flag
		// is kept.
		int endTimeIndex = cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH);
		if (endTimeIndex > -1) {
			String endTime = cursor.getString(endTimeIndex);
			if (!TextUtils.isEmpty(endTime)) {
				rateMeShown = !(DateTimeUtils.parseDatabaseTimeToCalendar(endTime).getTime().getTime() >= System.currentTimeMillis());
			}
		} else {
			rateMeShown = true;
		}
		// The rating adapter is created synchronously in onResume, before the entity loader can
		// deliver, so it normally exists by the time this runs.
		if (ratingDetailAdapter != null) {
			ratingDetailAdapter.setShowRate(rateMeShown);
		}
		if (ratingDetailAdapter != null) {
			ratingDetailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Method that sets the static section titles; these are shown in the detail list view regardless whether they contain any sections or not
	 */
	@SuppressWarnings("ConstantConditions")
	private void addStaticSections() {
		// Static sections appear even without data. Each one is inserted at its mapped index, in
		// map order, and only if the name is not already listed; for example, [title, description]
		// with note mapped to 1 becomes [title, note, description]. Each insert shifts later
		// items, and an index greater than the list size throws.
		LinkedHashMap<String, Integer> detailViewStaticSectionTitlesList = DetailViewSectionManager.getDetailViewStaticSectionTitlesList(alias);
		for (String sectionKey : detailViewStaticSectionTitlesList.keySet()) {
			Integer sectionKeyPosition = detailViewStaticSectionTitlesList.get(sectionKey);
			if (!detailViewSectionTitlesList.contains(sectionKey)) {
				detailViewSectionTitlesList.add(sectionKeyPosition, sectionKey);
			}
		}
	}

	/**
	 * Reload the section cursor adapters one by one
	 */
	private void startLoadersForSections() {
		// All child adapters are cleared first, so each call rebuilds the groups from scratch.
		detailViewAdapter.clearAllChildAdapters();
		if (detailViewSectionTitlesList != null) {
			for (String detailViewSection : detailViewSectionTitlesList) {
				try {
					// indexOf returns the first match, so a name listed twice would get the first
					// name's index for both entries and therefore the same loader ID.
					int loaderId = detailViewSectionTitlesList.indexOf(detailViewSection);

					// This switch matches names exactly, while onLoadFinished compares
					// case-insensitively. The five listed names are built directly without a
					// loader; every other name starts a loader whose ID is its index.
					switch (detailViewSection) {
						case "note":
							addNoteSectionAdapterInDetailViewAdapter(detailViewSection, loaderId, LocalizationManager.getString("tab_title_note"));
							break;
						case "rate_me":
							addRatingSectionAdapterInDetailViewAdapter(detailViewSection, loaderId, LocalizationManager.getString("rate_me"));
							break;
						case "static_buttons":
							addStaticButtonsSectionAdapterInDetailViewAdapter(detailViewSection, loaderId, LocalizationManager.getString("tab_title_actions"), scrollToNoteListener);
							break;
						case "share":
							addShareSectionAdapterInDetailViewAdapter(detailViewSection, loaderId, LocalizationManager.getString("tab_title_share"));
							break;
						case "favored_list":
							addFavoredSectionAdapterInDetailViewAdapter(detailViewSection, loaderId, getFavoredSectionTitle());
							break;
						default:
							getLoaderManager().restartLoader(loaderId, null, this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Passed to the static buttons section. It scrolls to the last list row and then forwards the
	 * click to the note adapter if a note section exists.
	 */
	View.OnClickListener scrollToNoteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listView != null) {
				listView.setSelection(listView.getCount() - 1);
			}
			if (onNoteClickListener != null) {
				onNoteClickListener.onClick(v);
			}
		}
	};

	/**
	 * Expands every section group currently in the adapter
	 */
	private void expandSections() {
		// The count is read on each pass and every group is expanded; with collapse disabled, the
		// user cannot close them again.
		for (int i = 0; i < detailViewAdapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	/*
	 * Section adapters creation
	 *
	 */

	/**
	 * Generate an update for the current detail view based on the meglink uri
	 */
	@Override
	public void updateFragment() {
		// If the meglink can still be reached, the sections reload. Otherwise the fragment on top
		// of the container is popped, but only when it is a detail view fragment.
		if (DatabaseUtils.isMeglinkAccessible(getActivity(), meglink)) {
			try {
				startLoadersForSections();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			BaseFragment currentDetailViewFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (currentDetailViewFragment instanceof DetailViewWithSectionsFragment) {
				FragmentUtils.removeLastFragmentFromStack(getActivity());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addRatingSectionAdapterInDetailViewAdapter(String detailViewSection, int loaderId, String sectionTitle) {
		// Created without an explicit visibility; setRateMeVisibility applies the flag once the
		// entity row arrives.
		ratingDetailAdapter = DetailViewSectionAdapterFactory.getRatingSection(getActivity(), meglink);
		ratingDetailAdapter.setDetailSectionTitle(sectionTitle);
		ratingDetailAdapter.setDetailSection(detailViewSection);
		ratingDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, ratingDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	private void addContactDetailsSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		ContactDetailAdapter contactDetailAdapter = DetailViewSectionAdapterFactory.getContactDetailsSection(getActivity(), meglink);
		// the screen's action manager, which holds the item's row and contact details
		contactDetailAdapter.setOnClickListenersManager(onClickListenersManager);
		// The contact details are built from the section's own cursor rather than from the
		// contactDetails field.
		contactDetailAdapter.initContactDetails(cursor, alias);
		contactDetailAdapter.setDetailSectionTitle(sectionTitle);
		contactDetailAdapter.setDetailSection(detailViewSection);
		contactDetailAdapter.setMeglink(meglink);
		contactDetailAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL);
		detailViewAdapter.addGroup(loaderId, contactDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addDescriptionInWebviewSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		// The factory receives the column to render, here the description column; the km sections
		// below use this same pattern with other columns.
		DescriptionInWebviewSectionAdapter descriptionDetailAdapter = DetailViewSectionAdapterFactory.getDescriptionInWebViewSectionAdapter(getActivity(), EntityColumns.DESCRIPTION);
		descriptionDetailAdapter.swapCursor(cursor);
		descriptionDetailAdapter.setDetailSectionTitle(sectionTitle);
		descriptionDetailAdapter.setDetailSection(detailViewSection);
		descriptionDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, descriptionDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addDescriptionInTextViewSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		DescriptionInTextViewSectionAdapter descriptionDetailAdapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.DESCRIPTION);
		descriptionDetailAdapter.swapCursor(cursor);
		descriptionDetailAdapter.setDetailSectionTitle(sectionTitle);
		descriptionDetailAdapter.setDetailSection(detailViewSection);
		descriptionDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, descriptionDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		TitleSectionAdapter titleSectionAdapter = DetailViewSectionAdapterFactory.getTitleSection(getActivity(), meglink);
		titleSectionAdapter.swapCursor(cursor);
		// Receives the formatted title from setTitle, which may be null.
		titleSectionAdapter.setTitle(title);
		titleSectionAdapter.setDetailSectionTitle(sectionTitle);
		titleSectionAdapter.setDetailSection(detailViewSection);
		titleSectionAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, titleSectionAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addStaticButtonsSectionAdapterInDetailViewAdapter(String detailViewSection, int loaderId, String sectionTitle, View.OnClickListener noteItemListener) {
		// noteItemListener is scrollToNoteListener, so a button in this section can jump to the
		// note section.
		StaticButtonsAdapter staticButtonsAdapter = DetailViewSectionAdapterFactory.getStaticButtonsSection(getActivity(), meglink, noteItemListener);
		staticButtonsAdapter.setDetailSectionTitle(sectionTitle);
		staticButtonsAdapter.setDetailSection(detailViewSection);
		detailViewAdapter.addGroup(loaderId, staticButtonsAdapter);
	}

	@SuppressWarnings("unchecked")
	private void addSessionInfoSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		SessionInfoSectionAdapter sessionInfoDetailAdapter = DetailViewSectionAdapterFactory.getSessionInfoSection(getActivity(), meglink);
		sessionInfoDetailAdapter.swapCursor(cursor);
		sessionInfoDetailAdapter.setDetailSectionTitle(sectionTitle);
		sessionInfoDetailAdapter.setDetailSection(detailViewSection);
		sessionInfoDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, sessionInfoDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addImageSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		ImageSectionAdapter imageSectionAdapter = DetailViewSectionAdapterFactory.getImageSection(getActivity(), meglink);
		imageSectionAdapter.swapCursor(cursor);
		imageSectionAdapter.setDetailSectionTitle(sectionTitle);
		imageSectionAdapter.setDetailSection(detailViewSection);
		// The image and topics sections also get the entity alias, because they show images or
		// data that belong to this entity.
		imageSectionAdapter.setDetailSectionEntity(alias);
		imageSectionAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, imageSectionAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addTopicsSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		// The topics JSON is in the column named like the section ("topics").
		TopicsSectionAdapter topicsSectionAdapter = DetailViewSectionAdapterFactory.getTopicsSectionAdapter(getActivity(), detailViewSection);
		topicsSectionAdapter.swapCursor(cursor);
		topicsSectionAdapter.setDetailSectionTitle(sectionTitle);
		topicsSectionAdapter.setDetailSection(detailViewSection);
		topicsSectionAdapter.setDetailSectionEntity(alias);
		topicsSectionAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, topicsSectionAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addImageTitleSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		ImageTitleSectionAdapter imageTitleSectionAdapter = DetailViewSectionAdapterFactory.getImageTitleSection(getActivity(), meglink);
		imageTitleSectionAdapter.swapCursor(cursor);
		imageTitleSectionAdapter.setTitle(title);
		imageTitleSectionAdapter.setDetailSectionTitle(sectionTitle);
		imageTitleSectionAdapter.setDetailSection(detailViewSection);
		imageTitleSectionAdapter.setDetailSectionEntity(alias);
		imageTitleSectionAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, imageTitleSectionAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addShareSectionAdapterInDetailViewAdapter(String detailViewSection, int loaderId, String sectionTitle) {
		SingleButtonAdapter shareSectionAdapter = DetailViewSectionAdapterFactory.getShareSection(getActivity(), meglink);
		// Share, note and static buttons sections get no cursor; they depend only on the meglink
		// and the section name.
		shareSectionAdapter.setDetailSectionTitle(sectionTitle);
		shareSectionAdapter.setDetailSection(detailViewSection);
		shareSectionAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, shareSectionAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addNoteSectionAdapterInDetailViewAdapter(String detailViewSection, int loaderId, String sectionTitle) {
		NoteSectionAdapter noteSectionAdapter = DetailViewSectionAdapterFactory.getNoteSection(getActivity(), meglink);
		noteSectionAdapter.setDetailSectionTitle(sectionTitle);
		noteSectionAdapter.setDetailSection(detailViewSection);
		noteSectionAdapter.setMeglink(meglink);

		// The note adapter is itself a click listener, and storing it here lets
		// scrollToNoteListener forward clicks to it.
		this.noteSectionPosition = loaderId;
		this.onNoteClickListener = noteSectionAdapter;
		detailViewAdapter.addGroup(loaderId, noteSectionAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	private void addFavoredSectionAdapterInDetailViewAdapter(String detailViewSection, int loaderId, String sectionTitle) {
		if (getActivity() != null) {
			// Starts with no cursor. The attendee loader later swaps in its result in
			// onLoadFinished and notifies the parent adapter.
			allAttendeesAdapter = new AllAttendeesAdapter(getActivity(), null, AllAttendeeContentCursorLoader.SortType.ALPHABETICAL);
			allAttendeesAdapter.setDetailSectionTitle(sectionTitle);
			allAttendeesAdapter.setDetailSection(detailViewSection);

			// Rows in this section are tied to the attendees collection meglink rather than to the
			// shown entity.
			allAttendeesAdapter.setMeglink("meglink://events/meginternal/attendees/collection");
			detailViewAdapter.addGroup(loaderId, allAttendeesAdapter);
			detailViewAdapter.notifyDataSetChanged();
		}
		// The attendee loader is restarted even when no activity is attached and no group was
		// added.
		getLoaderManager().restartLoader(LOAD_CURSOR_VALUES_FOR_ATTENDEES, null, this);
	}

	@SuppressWarnings("unchecked")
	private void addFeedHeaderSection(Cursor cursor, String detailViewSection, int loaderId) {
		// The feed header gets no section title. Its rows are tagged as EVENT_NEWS entities
		// regardless of the shown alias.
		FeedEntryAdapter feedEntryAdapter = DetailViewSectionAdapterFactory.getFeedHeaderSection(getActivity());
		feedEntryAdapter.swapCursor(cursor);
		feedEntryAdapter.setDetailSectionEntity(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
		feedEntryAdapter.setDetailSection(detailViewSection);
		feedEntryAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, feedEntryAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addPortraitSection(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		// The portrait adapter keeps a reference to the parent adapter, and the group position
		// that addGroup returns is handed to it afterwards.
		PortraitAdapter portraitSectionAdapter = new PortraitAdapter(getActivity(), detailViewAdapter);
		portraitSectionAdapter.swapCursor(cursor);
		portraitSectionAdapter.setDetailSectionTitle(sectionTitle);
		portraitSectionAdapter.setDetailSection(detailViewSection);
		portraitSectionAdapter.setMeglink(meglink);
		// the adapter needs the group position returned by addGroup
		int groupPosition = detailViewAdapter.addGroup(loaderId, portraitSectionAdapter);
		portraitSectionAdapter.setGroupPosition(groupPosition);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addKMThemenschwerpunktSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		// The km_themenschwerpunkt, km_art and km_dozent sections differ only in the column handed
		// to the text-view description adapter.
		DescriptionInTextViewSectionAdapter descriptionDetailAdapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.KM_THEMENSCHWERPUNKT);
		descriptionDetailAdapter.swapCursor(cursor);
		descriptionDetailAdapter.setDetailSectionTitle(sectionTitle);
		descriptionDetailAdapter.setDetailSection(detailViewSection);
		descriptionDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, descriptionDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addKMArtSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		DescriptionInTextViewSectionAdapter descriptionDetailAdapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.KM_ART);
		descriptionDetailAdapter.swapCursor(cursor);
		descriptionDetailAdapter.setDetailSectionTitle(sectionTitle);
		descriptionDetailAdapter.setDetailSection(detailViewSection);
		descriptionDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, descriptionDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addKMDozentSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		DescriptionInTextViewSectionAdapter descriptionDetailAdapter = DetailViewSectionAdapterFactory.getDescriptionInTextViewSectionAdapter(getActivity(), EntityColumns.KM_DOZENT);
		descriptionDetailAdapter.swapCursor(cursor);
		descriptionDetailAdapter.setDetailSectionTitle(sectionTitle);
		descriptionDetailAdapter.setDetailSection(detailViewSection);
		descriptionDetailAdapter.setMeglink(meglink);
		detailViewAdapter.addGroup(loaderId, descriptionDetailAdapter);
		detailViewAdapter.notifyDataSetChanged();
	}

	//fallback for sections without a dedicated adapter
	@SuppressWarnings("unchecked")
	private void addSimpleCursorSectionAdapterInDetailViewAdapter(Cursor cursor, String detailViewSection, int loaderId, String sectionTitle) {
		// The factory returns null for names it does not know, and then no group is added.
		MegCursorAdapter listViewSectionAdapter = DetailViewSectionAdapterFactory.getDetailViewSectionAdapter(getActivity(), detailViewSection, meglink);
		if (listViewSectionAdapter != null) {
			listViewSectionAdapter.changeCursor(cursor);

			listViewSectionAdapter.setDetailSectionTitle(sectionTitle);
			listViewSectionAdapter.setDetailSection(detailViewSection);
			listViewSectionAdapter.setQueryProvider(listViewSectionAdapter.getQueryProvider());
			listViewSectionAdapter.setUuidFromMeglink(meglink);

			detailViewAdapter.addGroup(loaderId, listViewSectionAdapter);
			detailViewAdapter.notifyDataSetChanged();
		}
	}

	private String getFavoredSectionTitle() {
		// Session pages label the favored_list section "attended_by"; every other alias uses
		// "favored_by".
		switch (alias) {
			case SESSION:
				return LocalizationManager.getString("attended_by");
			default:
				return LocalizationManager.getString("favored_by");
		}
	}

	/**********************************************************************
	 * BROADCAST
	 **********************************************************************/

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only to the package-update action, and only when the package name extra
			// equals "android_i18n"; it then reloads through updateFragment.
			if ((intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"))
					&& (intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME").equals("android_i18n"))) {
				updateFragment();
			}
		}
	};

	private void registerBroadcastReceivers() {
		// Registered in onResume and removed in onPause, so updates arrive only while the fragment
		// is resumed.
		getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
	}

	private void unregisterBroadcastReceivers() {
		// Unregistering a receiver that is not currently registered throws. The exception is
		// logged and swallowed so onPause can finish.
		try {
			if (broadcastReceiver != null) {
				getActivity().unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}

	/**********************************************************************
	 * STATE PERSISTANCE
	 **********************************************************************/

	@Override
	public void saveInstanceState(final Bundle bundle) {

		// These three keys are the ones restoreInstanceState reads back; alias is stored by its
		// enum name.
		bundle.putString("meglink", meglink);
		bundle.putString("alias", alias.name());
		bundle.putString("uuid", uuid);

		super.saveInstanceState(bundle);
	}

	@Override
	protected void restoreInstanceState(final Bundle bint) {
		super.restoreInstanceState(bint);
		// A null bundle leaves meglink, uuid and alias as they are; otherwise alias is resolved
		// back from its stored name.
		if (bint != null) {
			// get meglink
			meglink = bint.getString("meglink");

			// get uuid
			uuid = bint.getString("uuid");

			// get alias
			alias = DatabaseEntityHelper.resolveToDatabaseEntity(bint.getString("alias"));
		}
	}
}
