/*
 * Shows an entity's image section as one row holding a thumbnail and an optional enlargeable full
 * image. getView copies the cursor's first row into the contentValues field. configureImage then
 * picks the image URL by the entity kind read from the meglink, and configureFullImage makes the
 * full image tappable when a full image URL exists. A tap pushes a DetailImageViewFragment built
 * from that URL and from the meglink's entity alias and UUID.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.TwoImageView;

import java.lang.ref.WeakReference;

/**
 * This is the section adapter displaying image cells.
 */
public class ImageSectionAdapter extends MegCursorAdapter {

    Context context;
    int layout;
    /**
     * View ids from the constructor; only to[0] is read, as the thumbnail's id.
     */
    private int[] to;
    /**
     * Holds the adapter only weakly, so a pending image message does not keep the adapter alive.
     */
    private WeakHandler handler;
    ViewHolderItem viewHolderItem;
    /**
     * Snapshot of the last bound row; the click listener reads the full image URL from it, so a
     * tap uses the latest bind.
     */
    ContentValues contentValues;
    // meglink is the superclass field that setMeglink writes (a field here hid it and stayed null).


    public ImageSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.to = to;
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // image messages are handled on that thread.
        handler = new WeakHandler();
        handler.weakOuterInstance = new WeakReference<>(this);
    }

    private static class ViewHolderItem {
        TwoImageView thumbnail;
        TwoImageView image;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against parent without attaching gives the row the parent's layout params
            // while leaving adding it to the list.
            convertView = inflater.inflate(layout, parent, false);
            viewHolderItem = new ViewHolderItem();
            viewHolderItem.thumbnail = (TwoImageView) convertView.findViewById(to[0]);
            viewHolderItem.image = (TwoImageView) convertView.findViewById(R.id.image);
            convertView.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        Cursor cursor = getCursor();

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            configureImage(viewHolderItem.thumbnail, contentValues);
            configureFullImage(viewHolderItem.image, contentValues);
        }

        return convertView;
    }


    private void configureFullImage(final TwoImageView imageView, ContentValues contentValues) {
        // The tap listener and the enlarge button are set only when the full image URL is
        // non-empty.
        if (!TextUtils.isEmpty(contentValues.getAsString(EntityColumns.MEG_FULL_IMAGE_FULL_URL))) {
            imageView.setOnClickListener(imageClickListener);
            imageView.showEnlargeButton(true);
        }
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only for the view with id R.id.image, the one configureFullImage wires.
            if (v.getId() == R.id.image) {
                String fullImageUrl = contentValues.getAsString(EntityColumns.MEG_FULL_IMAGE_FULL_URL);
                // The entity UUID and alias are parsed from the meglink field the superclass
                // holds.
                if (fullImageUrl != null) {
                    String entityUUID = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
                    DatabaseEntityHelper.DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
                    DetailImageViewFragment detailFullImageFragment = DetailImageViewFragment.newInstance(context, fullImageUrl, entityAlias, entityUUID, false, null);
                    BaseFragment.pushDetailsFragmentToBackStack(((FragmentActivity) context).getSupportFragmentManager(), detailFullImageFragment, meglink, context);
                }
            }
        }
    };

    private void configureImage(ImageView imageView, ContentValues contentValues) {
        if (imageView != null) {
            String imageUrl;
            // For More-tab entities the image URL is the VALUE column; otherwise it is the detail
            // image URL, falling back to the basic detail image URL when that is empty.
            if (MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink).name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name())) {
                imageUrl = contentValues.getAsString(EntityColumns.MORE_TAB.VALUE);
            } else {
                imageUrl = contentValues.getAsString(EntityColumns.MEG_DETAIL_IMAGE_FULL_URL);
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = contentValues.getAsString(EntityColumns.MEG_BASIC_DETAIL_IMAGE_FULL_URL);
                }
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                // A cached bitmap shows on this row's view; one loaded later reaches the handler,
                // which binds the rows again so that they show it from the cache.
                Bitmap image = LoadImageManager.loadImage(context, imageUrl, handler, 0, true);
                if (image != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(image);
                }
            }
        }
    }

    private static class WeakHandler extends Handler {
        /**
         * Set right after construction; it may hold null once the adapter has been collected.
         */
        private WeakReference<ImageSectionAdapter> weakOuterInstance;

        @Override
        public void handleMessage(Message msg) {
            // The adapter may have been collected. A null bitmap (load failed) fails instanceof
            // and leaves the views unchanged.
            if (weakOuterInstance != null && weakOuterInstance.get() != null && msg.obj instanceof Bitmap) {
                weakOuterInstance.get().notifyDataSetChanged();
            }
        }
    }
}
