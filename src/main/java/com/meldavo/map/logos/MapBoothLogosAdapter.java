/*
 * Supplies a grid with one square image per BoothIcon in the given list, in list order, using the
 * position as the item id. Each cell's logo is fetched by Picasso from the icon's URL into a
 * recycled or newly sized ImageView.
 */
package com.meldavo.map.logos;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldavo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The logos of the exhibitors sharing one booth, for the booth's grid in the logos layer.
 */
public class MapBoothLogosAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<BoothIcon> icons;

	public MapBoothLogosAdapter(Context context, ArrayList<BoothIcon> icons) {
		this.context = context;
		this.icons = icons;
	}

	@Override
	public int getCount() {
		return icons.size();
	}

	@Override
	public BoothIcon getItem(int position) {
		return icons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is; only a new cell gets the square size from
		// map_booth_logo_size and fit-center scaling.
		ImageView logo = (ImageView) convertView;
		if (logo == null) {
			int size = (int) context.getResources().getDimension(R.dimen.map_booth_logo_size);
			logo = new ImageView(context);
			logo.setLayoutParams(new AbsListView.LayoutParams(size, size));
			logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		String url = getItem(position).getLogoUrl();
		// Without a URL, any pending Picasso load on this recycled view is cancelled and the image
		// cleared, so neither a late load nor the previous row's logo shows in this cell.
		if (!TextUtils.isEmpty(url)) {
			Picasso.get().load(url).into(logo);
		} else {
			Picasso.get().cancelRequest(logo);
			logo.setImageDrawable(null);
		}
		return logo;
	}
}
