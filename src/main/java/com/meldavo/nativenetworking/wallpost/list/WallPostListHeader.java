/*
 * Fills the wall list header with the attendee's name, company and profile image, and styles a
 * create-post button in the event colour. Tapping the header opens a dialog for a new post.
 * initProfileView must run first: it stores the inputs and looks up the views that configureView
 * and the click handler use.
 */
package com.meldavo.nativenetworking.wallpost.list;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.dialogs.CreateWallPostDialog;
import com.meldavo.utils.Utils;

public class WallPostListHeader
{
	private ViewGroup parentView;
	private TextView fullname;
	private TextView company;
	private TextView createWallpost;
	private NetworkImageView profileImageView;
	private VolleyNetworkQueue volleyNetworkQueue;
	private FragmentActivity activity;
	private Attendee attendee;
	private String eventUuid;

	public void initProfileView(FragmentActivity activity, View view, VolleyNetworkQueue volleyNetworkQueue, Attendee attendee, String eventUuid)
	{
		// With a null view nothing is stored or bound, so the header stays blank.
		if(view == null) {
			return;
		}
		this.activity = activity;
		this.attendee = attendee;
		this.eventUuid = eventUuid;
		this.volleyNetworkQueue = volleyNetworkQueue;

		parentView = (ViewGroup) view.findViewById(R.id.wallpost_header);
		fullname = (TextView) view.findViewById(R.id.wallpost_header_fullname);
		company = (TextView) view.findViewById(R.id.wallpost_header_company);
		createWallpost = (TextView) view.findViewById(R.id.wallpost_header_create);
		profileImageView = (NetworkImageView) view.findViewById(R.id.image);

		configureView();
	}

	private void configureView() {
		fullname.setText(attendee.getAttendeeFullName());
		company.setText(attendee.getCompany());
		createWallpost.setText(LocalizationManager.getString("create_a_new_post"));

		// The rounded button background is filled and stroked in the same event primary colour, so
		// the stroke blends into the fill.
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(25, CurrentEventConfigurationProvider.getEventPrimaryColor());
		gd.setCornerRadius(25.f);
		gd.setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		createWallpost.setBackground(gd);

		// The attendee's initials are passed as placeholder text together with the best-quality
		// image path.
		String placeHolderText = attendee.getInitials();
		String imagePath = attendee.getBestQualityImagePath();
		Utils.setupItemImageUrlWithPlaceHolder(volleyNetworkQueue.getImageLoader(), profileImageView, placeHolderText, imagePath, 36);

		// The whole header is the click target, not just the create-post text.
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Each tap builds a fresh post for this event and attendee and hands it to the
				// dialog.
				WallPost uiWallPost = new WallPost(eventUuid, attendee.getUuid());
				new CreateWallPostDialog(uiWallPost, volleyNetworkQueue, false).show(activity.getSupportFragmentManager(), "createWallPost");
			}
		});
	}
}
