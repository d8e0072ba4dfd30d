/*
 * Builds a one-row detail header by pairing each cursor column in from with the view id at the
 * same index in to, and binding it according to the view's type. NetworkImageViews go through the
 * Volley ImageLoader with placeholder text when a loader is set. Other ImageViews go through
 * LoadImageManager, and TextViews get their text and are hidden when it is empty. getView reads
 * the title, the placeholder texts and the loader on every call, so the setters must be called
 * before the list draws the row.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.detailview.ActionBarCallbacks;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.Utils;

/**
 * Single-row header of a detail screen: the item's image and its title lines, each column of from
 * shown in the view of to at the same index. A title set with setTitle replaces the title column.
 * With an image loader (the attendee header) the images are network images that show the given
 * initials until they load. (The header's actions are the screen's action bar, which gets the
 * callbacks itself; this section draws no buttons.)
 */
public class ImageTitleSectionAdapter extends MegCursorAdapter {

    private final Context context;
    private final int layout;
    private final String[] from;
    private final int[] to;
    /**
     * When non-empty, this replaces the cursor value, but only for the view with id title.
     */
    private String title;
    /**
     * Placeholder text for the view with id image. companyLogoPlaceHolderText below serves every
     * other network image view.
     */
    private String imagePlaceHolderText;
    private String companyLogoPlaceHolderText;
    /**
     * While this is null, every image view, network ones included, is bound through
     * LoadImageManager.
     */
    private ImageLoader imageLoader;

    public ImageTitleSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                                    ActionBarCallbacks actionBarCallbacks, String meglink) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.from = from;
        this.to = to;
        setMeglink(meglink);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImagePlaceHolderText(String imagePlaceHolderText) {
        this.imagePlaceHolderText = imagePlaceHolderText;
    }

    public void setCompanyLogoPlaceHolderText(String companyLogoPlaceHolderText) {
        this.companyLogoPlaceHolderText = companyLogoPlaceHolderText;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return hasDataToDisplay() ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout given to the constructor is inflated fresh on each call.
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        Cursor cursor = getCursor();
        // A missing, closed or empty cursor leaves the inflated layout unbound.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return view;
        }
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, values);
        // Binding stops at the shorter of from and to. For example, three columns and two view ids
        // bind only the first two columns.
        for (int i = 0; i < from.length && i < to.length; i++) {
            View target = view.findViewById(to[i]);
            String value = values.getAsString(from[i]);
            // NetworkImageView is tested first because it is also an ImageView. Without a loader
            // it falls through to the plain ImageView branch.
            if (target instanceof NetworkImageView && imageLoader != null) {
                // The view with id image gets imagePlaceHolderText, and any other network image
                // gets the company logo placeholder.
                String placeHolder = to[i] == R.id.image ? imagePlaceHolderText : companyLogoPlaceHolderText;
                Utils.setupItemImageUrlWithPlaceHolder(imageLoader, (NetworkImageView) target, placeHolder, value, 24);
            } else if (target instanceof ImageView) {
                bindImage((ImageView) target, value);
            } else if (target instanceof TextView) {
                // The set title wins only on the title view, and only when it is non-empty. A
                // TextView left with empty text is hidden so it leaves no gap.
                String text = to[i] == R.id.title && !TextUtils.isEmpty(title) ? title : value;
                ((TextView) target).setText(text);
                target.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        }
        return view;
    }

    private void bindImage(final ImageView imageView, String url) {
        // Visibility is set in both directions, so the view's state always matches whether a URL
        // is present.
        if (TextUtils.isEmpty(url)) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // The handler sets a bitmap delivered later on the UI thread. A bitmap available at once
        // is set directly below.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.obj instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) msg.obj);
            }
            return true;
        });
        Bitmap bitmap = LoadImageManager.loadImage(context, url, handler, 0, true);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
