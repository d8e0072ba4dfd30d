/*
 * Backs a ListView of favorite entity types, showing each one's name, item count and icon in
 * recycled rows. The list it is given is sorted in place on every replacement, so the row order
 * follows Entity's natural ordering, and the first row gets a different top shadow.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavo.R;

import java.util.Collections;
import java.util.List;

public class FavoritesListViewAdapter extends BaseAdapter {

	private List<Entity> entityList;
	private LayoutInflater inflater;

	public FavoritesListViewAdapter(Context context, List<Entity> initialEntityList) {
		// Sorting needs Entity to be Comparable; the caller's list itself is reordered, and a null
		// list throws.
		this.replaceEntityList(initialEntityList);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return entityList.size();
	}

	@Override
	public Entity getItem(int position) {
        return entityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Entity entity = getItem(position);

		View view = convertView;

		if (view == null) {
			int layout = R.layout.favorite_entity_list_item;
			view = inflater.inflate(layout, parent, false);
		}

		View upperShadow = view.findViewById(R.id.favoriteItemCellTopShadow);
		// The row's original shadow layout params are stashed in a view tag the first time it
		// serves position 0, so a recycled row can get them back later.
		Object originalShadowParams = upperShadow.getTag(R.id.favoriteItemCellTopShadow);
		if (position == 0) {
			if (originalShadowParams == null) {
				upperShadow.setTag(R.id.favoriteItemCellTopShadow, upperShadow.getLayoutParams());
			}

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			rl.setMargins(0, 18, 0, 0);

			upperShadow.setLayoutParams(rl);
		} else if (originalShadowParams != null) {
			upperShadow.setLayoutParams((ViewGroup.LayoutParams) originalShadowParams);
		}

		TextView entityTitle = (TextView) view.findViewById(R.id.entityTitle);
		entityTitle.setText(entity.getName());

		TextView entityCount = (TextView) view.findViewById(R.id.favoriteEntityCount);
		entityCount.setText(entity.getEntityCountAsString());

		ImageView entityImageView = (ImageView) view.findViewById(R.id.favoriteListIcon);
		entityImageView.setImageResource(entity.getIconId());

		return view;
	}

	public void replaceEntityList(List<Entity> entityList) {
		this.entityList = entityList;
		Collections.sort(this.entityList);
		// Tells the ListView to re-query the count and rows after the swap.
		notifyDataSetChanged();
	}
}
