/*
 * Shows one list section whose only row is a GridView of availability slots, sized to its full
 * content so it never scrolls inside the outer list. getView inflates the grid layout once and
 * hands both time lists to MeetingsAvailabilityGridViewAdapter. It then sets the grid's height
 * from the item count and a column count derived from the screen width. The section title is only
 * stored for callers to read back.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;

import java.util.ArrayList;

public class MeetingsAvailabilityGridViewSectionAdapter extends BaseAdapter {

	private String sectionTitle;
   	private Context context;
   	private final ArrayList<AvailableTime> availableTimesList;
   	private ArrayList<AvailableTime> blockedTimesList = new ArrayList<AvailableTime>();
   	private GridView gridview;
   	   	
   	public MeetingsAvailabilityGridViewSectionAdapter(Context context, ArrayList<AvailableTime> availableTimesList, ArrayList<AvailableTime> blockedTimesList) {
        this.context = context;
        this.availableTimesList = availableTimesList;
        this.blockedTimesList = blockedTimesList;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	    // A recycled convertView is returned untouched, so its grid keeps the adapter and height
	    // it got when first built.
	    if(convertView==null) {
	    	//Inflate the gridView
		    convertView = inflater.inflate(R.layout.nn_meetings_availability_gridview_layout, null);
		    gridview = (GridView) convertView.findViewById(R.id.gridView);
	
		    MeetingsAvailabilityGridViewAdapter meetingsAvailabilityGridViewAdapter      = new MeetingsAvailabilityGridViewAdapter(context, availableTimesList, blockedTimesList);
		    gridview.setAdapter(meetingsAvailabilityGridViewAdapter);
		    setGridViewHeight();
	    }
	    	    
	    return convertView;
    }
    
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}

	public String getSectionTitle() {
		return sectionTitle;
	}
	
	//**Private methods
	private void setGridViewHeight() {
		// The height is rows times 48dp plus a 20dp gap between rows. At density 2 with 7 items in
		// 2 columns, rows is ceil(7/2)=4 and the height is 4*96 + 3*40 = 504 px.
		int numOfColums = getNumberOfColumns();
		
		float h = 48 * context.getResources().getDisplayMetrics().density;
		float v = 20 * context.getResources().getDisplayMetrics().density;//Add this space to separate rows

		//Calculate the number of rows based on the number of elements and the number of columns
		int rows = gridview.getAdapter().getCount();
		if (numOfColums != 0)
			rows = (int) Math.ceil((double)gridview.getAdapter().getCount() / (double)numOfColums);
		
		int nh = Math.round(h * (float)rows + (float)(rows-1)*v);

		ViewGroup.LayoutParams params = gridview.getLayoutParams();
		params.height =  nh;
	}
	
	private int getNumberOfColumns() {
		float c = 100 * context.getResources().getDisplayMetrics().density;
		// The screen width in pixels is divided by 100dp and then halved, giving each column about
		// 200dp. A 1080 px screen at density 2 gives 1080/200 = 5.4, halved to 2.7 and truncated
		// to 2. The context must be a FragmentActivity or the cast throws.
		int numOfColumns = (int) ((((FragmentActivity)context).getWindowManager().getDefaultDisplay().getWidth() / c) / 2);
		
		// Narrow screens still get two columns, so the result is never below 2.
		if ((numOfColumns == 0) || (numOfColumns == 1))
			numOfColumns = 2;
		
		return numOfColumns;
	}
		
	@Override
	public int getCount() {
		// There is one item because the whole grid is this section's only row.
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

}
