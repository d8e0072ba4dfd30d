/*
 * Shows one news item as a detail header. getCount reports one row when the base adapter has data,
 * and getView copies the cursor's first row into a ContentValues, then fills the title, formatted
 * date, HTML text and image from it. An image that LoadImageManager returns at once is shown
 * directly. A bitmap delivered later in a message is set by a handler on the main looper.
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

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.news.NewsRSSUtils;
import com.meldavo.service.LoadImageManager;
import com.meldavo.utils.Utils;

/**
 * Header of a news entry: its title, publication date, image and text (the description, or the
 * summary when it has none), from the first row of the news cursor.
 */
public class FeedEntryAdapter extends MegCursorAdapter {

    private final Context context;

    public FeedEntryAdapter(Context context) {
        super(context, R.layout.detail_view_feed_header_item, null, new String[]{}, new int[]{}, 0);
        this.context = context;
    }

    @Override
    public int getCount() {
        // There is one row at most. getItem and getItemId carry no data, because getView reads the
        // cursor itself.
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
        // A fresh view is inflated on every call and then filled from the cursor.
        View view = LayoutInflater.from(context).inflate(R.layout.detail_view_feed_header_item, parent, false);
        Cursor cursor = getCursor();
        // A missing, closed or empty cursor yields the bare layout. moveToFirst also rewinds, so
        // the first row is read whatever position the cursor was left at.
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return view;
        }
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, values);

        ((TextView) view.findViewById(R.id.title)).setText(values.getAsString(EntityColumns.EVENT_NEWS.TITLE));
        // A missing or empty date shows as blank and is never passed to the date formatter.
        String pubDate = values.getAsString(EntityColumns.EVENT_NEWS.PUB_DATE);
        ((TextView) view.findViewById(R.id.date)).setText(TextUtils.isEmpty(pubDate) ? "" : NewsRSSUtils.getRssNewsDisplayDate(context, pubDate));

        // The summary is used only when the description is null or empty. If both are missing, the
        // null result is bound as an empty string.
        String text = values.getAsString(EntityColumns.EVENT_NEWS.DESCRIPTION);
        if (TextUtils.isEmpty(text)) {
            text = values.getAsString(EntityColumns.EVENT_NEWS.SUMMARY);
        }
        Utils.bindHtmlToTextView(context, text == null ? "" : text, (TextView) view.findViewById(R.id.txtDescription));

        final ImageView image = view.findViewById(R.id.image);
        String imageUrl = values.getAsString(EntityColumns.EVENT_NEWS.IMAGE_URL);
        // Without an image URL the image view is removed from the layout, so it takes no space.
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            // The handler runs on the main looper, so a bitmap arriving later in msg.obj is set on
            // the UI thread. Messages whose obj is not a Bitmap are consumed and ignored.
            Handler handler = new Handler(Looper.getMainLooper(), msg -> {
                if (msg.obj instanceof Bitmap) {
                    image.setImageBitmap((Bitmap) msg.obj);
                }
                return true;
            });
            Bitmap bitmap = LoadImageManager.loadImage(context, imageUrl, handler, 0, true);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
        }
        return view;
    }
}
