/*
 * Single-item adapter that renders one detail-view card: a framed layout holding an expandable
 * list backed by the given MegCursorAdapter, with an optional footer of action buttons. The
 * section name from the cursor adapter selects the margins, the background, whether there is a
 * footer and which buttons it shows. Both footer buttons carry the section name as their tag, and
 * onClick reads it back to route the tap to the DetailViewActionListenerManager. List row clicks
 * go to the same manager, so setOnClickListenersManager must be called before any click. The card
 * is built only when no recycled view is passed in.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.ExpandableHeightListView;
import com.meldavo.widget.MegTextView;

public class MegCardViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,View.OnClickListener{

	private Context context;
	/**
	 * Null until setOnClickListenersManager is called; both onClick and onItemClick call it
	 * without a check.
	 */
	private DetailViewActionListenerManager onClickListenersManager;
	private MegCursorAdapter cursorAdapter;
	
	public MegCardViewAdapter(Context context, MegCursorAdapter cursorAdapter) {
        this.context = context;
        this.cursorAdapter = cursorAdapter;
    }

	@Override
	public int getCount() {
		// The whole section is a single card row, so the count is fixed at 1 and items carry no
		// data or id.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Building and binding happen only on first inflation; a recycled view is returned as it
		// is, with the list it was given before.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.detail_view_card_layout, null);
			String detailSection = cursorAdapter.getDetailSection();
			configureSectionLayout((ViewGroup) convertView.findViewById(R.id.card_view), detailSection);
			ExpandableHeightListView listView = (ExpandableHeightListView) convertView.findViewById(R.id.card_view_list);
			// Footers are added before setAdapter, which older platform ListView versions require.
			if (DetailViewSectionManager.isCardViewFooterEnabled(detailSection)) {
				listView.addFooterView(getCardViewFooterView(detailSection));
			}
			// && binds tighter than ||, so the bottom shadow is added when neither a footer nor a
			// shadow is enabled, and always for "header". A header with a footer therefore gets
			// both.
			if(!DetailViewSectionManager.isCardViewFooterEnabled(detailSection) && !DetailViewSectionManager.isCardViewLayoutBottomShadowEnabled(detailSection) || detailSection.equals("header")) {
				View cardViewLayoutBottomShadow = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detail_view_related_bottom_shadow, null);
				listView.addFooterView(cardViewLayoutBottomShadow);
			}
			listView.setAdapter(cursorAdapter);
			listView.setOnItemClickListener(this);
			listView.setExpanded(true);
		}
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onClickListenersManager.onListChildClickListener(getMegCursorAdapter(), position);
	}
	
	public MegCursorAdapter getMegCursorAdapter() {
		return cursorAdapter;
	} 
	
	public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
		this.onClickListenersManager = onClickListenersManager;
	}


	private void configureSectionLayout(ViewGroup cardLayout, String detailSection) {
		// These three sections pass 18 as the second argument and all others pass 0; the third
		// argument is 12 for every section.
		if (detailSection.equals("share") || detailSection.equals("related_sessions") || detailSection.equals("related_people")) {
			cardLayout.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(detailSection, 18, 12));
		}else {
			cardLayout.setLayoutParams(DetailViewSectionManager.getCardViewLayoutParams(detailSection, 0, 12));
		}
		// The background is set only when the section enables the bottom shadow; "share" uses the
		// background without a header.
		if (DetailViewSectionManager.isCardViewLayoutBottomShadowEnabled(detailSection)) {
			if (detailSection.equals("share")) {
				cardLayout.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.km_detail_section_no_header_background));
			} else {
				cardLayout.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.km_detail_section_body_background));
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private View getCardViewFooterView(String detailSection) {
		int currentEventPrimaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.detail_view_card_footer, null, false);
		
		View leftButton = footerView.findViewById(R.id.detail_view_card_footer_left_button);
		View rightButton = footerView.findViewById(R.id.detail_view_card_footer_right_button);
		ImageView rightButtonImage = (ImageView) footerView.findViewById(R.id.right_button_icon);
		MegTextView leftTextLabel = (MegTextView)leftButton.findViewById(R.id.left_button_text);
		MegTextView rightTextLabel = (MegTextView)rightButton.findViewById(R.id.right_button_text);
		View verticalDivider = footerView.findViewById(R.id.detail_view_card_footer_divider);
		leftTextLabel.setTextColor(currentEventPrimaryColor);
		rightTextLabel.setTextColor(currentEventPrimaryColor);
		ImageView rightImageView = (ImageView)rightButton.findViewById(R.id.right_button_icon);
		rightImageView.setColorFilter(currentEventPrimaryColor);
		// One listener serves both buttons, and the section tag lets onClick tell sections apart.
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		leftButton.setTag(detailSection);
		rightButton.setTag(detailSection);
		switch (detailSection) {
		// Header: the left button becomes the favourite toggle when the entity can be a favourite,
		// and the right button becomes "locate" for booths and products.
		case "header":
			DatabaseEntityAliases entity = cursorAdapter.getDetailSectionEntity();
			if(isFavoritable(entity)){
				// add favorite button
				addFavoriteButton(leftButton, leftTextLabel, entity);
			}
			if(entity == DatabaseEntityAliases.BOOTH || entity==DatabaseEntityAliases.PRODUCT){
				verticalDivider.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				rightTextLabel.setText(LocalizationManager.getString("detail_view_button_locate"));

			}
			// -1 equals RelativeLayout.TRUE, so CENTER_IN_PARENT turns on centering of the label,
			// while RIGHT_OF receives -1 as its anchor id.
			if(isFavoritable(entity) && entity!=DatabaseEntityAliases.BOOTH){
				RelativeLayout.LayoutParams txtlayoutParams = (android.widget.RelativeLayout.LayoutParams)leftTextLabel.getLayoutParams();
				txtlayoutParams.addRule(RelativeLayout.RIGHT_OF, -1);
				txtlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				leftTextLabel.setLayoutParams(txtlayoutParams);
			}
			break;
		case "share":
			rightButton.setVisibility(View.VISIBLE);
			rightButtonImage.setImageResource(R.drawable.we_share);
			rightTextLabel.setText(LocalizationManager.getString("share"));	
			break;
		case "session_info":
			rightButton.setVisibility(View.VISIBLE);
			rightButtonImage.setImageResource(R.drawable.we_add_calender);
			rightTextLabel.setText(LocalizationManager.getString("add_to_calendar"));
			break;
		// The right button reads "view note" or "add a note" depending on whether a note exists
		// for this entity and uuid.
		case "note":
			DatabaseEntityAliases detailSectionEntity = cursorAdapter.getDetailSectionEntity();
			String uuid = cursorAdapter.getUuid();
			if (NotesManager.getInstance(context).objectHasNote(detailSectionEntity, uuid)) {
				rightButtonImage.setImageResource(R.drawable.km_view_note_icon);
				rightTextLabel.setText(LocalizationManager.getString("view_note"));	
			} else {
				rightButtonImage.setImageResource(R.drawable.we_add_contact);
				rightTextLabel.setText(LocalizationManager.getString("add_a_note"));	
			}
			rightButton.setVisibility(View.VISIBLE);
			break;
		case "contact_details":
			rightButton.setVisibility(View.VISIBLE);
			rightButtonImage.setImageResource(R.drawable.we_add_contact);
			rightTextLabel.setText(LocalizationManager.getString("add_to_contacts"));	
			break;
		case "locations":
			// Navigation is offered only for booth locations when map navigation is enabled;
			// otherwise the right button keeps its layout state.
			if (cursorAdapter.getDetailSectionEntity() == DatabaseEntityAliases.BOOTH_LOCATION && CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
				rightButton.setVisibility(View.VISIBLE);
				rightButtonImage.setImageResource(R.drawable.navigate_icon);
				rightTextLabel.setText(LocalizationManager.getString("detail_view_button_navigate"));
			}
			break;
		default:
			break;
		}
		
		return footerView;
	}

	
	private boolean isFavoritable(DatabaseEntityAliases entity) {
		// A null entity counts as not favouritable, and FavoritesManager is not called for it.
		return entity != null && FavoritesManager.getInstance(context).entityCanBeAddedToFavorites(entity);
	}

	
	private void addFavoriteButton(View leftButton, TextView leftTextLabel, DatabaseEntityAliases entity) {
		ImageView leftImageView = (ImageView)leftButton.findViewById(R.id.my_favorit_indicator);
		leftButton.setVisibility(View.VISIBLE);
		View fav = leftButton.findViewById(R.id.favoriteLayout);
		fav.setVisibility(View.VISIBLE);
		setIndicatorState(leftImageView, entity, leftTextLabel);
		leftImageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
	}
	
	
	private void setIndicatorState(ImageView indicatorView, DatabaseEntityAliases type, TextView leftTextLabel) {
		// The uuid comes from the cursor adapter's meglink, and the favourite check is scoped to
		// the logged-in attendee. When it is not a favourite, the indicator's visibility is left
		// as the layout set it.
		String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(cursorAdapter.getMeglink());
		if(FavoritesManager.getInstance(context).itemIsInFavorites(type,uuid , EventsManager.getInstance().getLoggedAttendeeUuid())) {
			indicatorView.setVisibility(View.VISIBLE);
			leftTextLabel.setText(LocalizationManager.getString("unfavorite"));
		} else {
			leftTextLabel.setText(LocalizationManager.getString("action_myplan_on"));
		}
	}
	
	@Override
	public void onClick(View v) {
		// The section name set as the tag in getCardViewFooterView decides which action runs.
		String detailSection = (String) v.getTag();
		if (v.getId() == R.id.detail_view_card_footer_left_button) {
			switch (detailSection) {
			case "header":
				ImageView imageView = (ImageView) v.findViewById(R.id.my_favorit_indicator);
				TextView textLabel = (TextView) v.findViewById(R.id.left_button_text);
				// The manager returns the new favourite state; true switches the indicator on and
				// the label to "unfavorite".
				if( onClickListenersManager.onFavoritesClickListener()) {
					imageView.setVisibility(View.VISIBLE);
					textLabel.setText(LocalizationManager.getString("unfavorite"));
				}else{
					imageView.setVisibility(View.GONE);
					textLabel.setText(LocalizationManager.getString("action_myplan_on"));
				}			
				break;
			default:
				break;
			}
		} else if (v.getId() == R.id.detail_view_card_footer_right_button) {
			switch (detailSection) {
			case "header":
				// The first row is read. A booth uses its own uuid and a product uses its booth
				// column; for any other entity uuid stays null and the map call is skipped.
				Cursor cursor = cursorAdapter.getCursor();
				cursor.moveToFirst();
				String uuid =null;
				if(cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityAliases.BOOTH)){
					uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
				}
				else if(cursorAdapter.getDetailSectionEntity().equals(DatabaseEntityAliases.PRODUCT)){
					uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH));
				}
				if(uuid!=null)
					onClickListenersManager.onShowBoothInMapClickListener(uuid);
				break;
			case "share":
				onClickListenersManager.onShareClickListener();
				break;
			case "session_info":
				onClickListenersManager.onAddToCalendarClickListener(DatabaseEntityAliases.SESSION);
				break;
			case "contact_details":
				onClickListenersManager.onAddToContactsClickListener();
				break;
			case "note":
				onClickListenersManager.onNotesClickListener();
				break;
			case "locations":
				Cursor locationCursor = cursorAdapter.getCursor();
				String locationUuid = cursorAdapter.getUuid();
				// Navigation needs both a uuid and a cursor; without either, the tap does nothing.
				if (locationUuid != null && locationCursor != null) {
					onClickListenersManager.onNavigationClickListener(locationCursor, locationUuid);
				}
				break;
			default:
				break;
			}
		}
	}
}
