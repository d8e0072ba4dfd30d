package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.meldavo.service.LoadImageManager;

/**
 * Image getter for HTML text: each img tag gets an empty drawable at once, and the image is loaded
 * through LoadImageManager. When the bitmap is there, the drawable takes it, scaled down to the
 * text view's width, and the text view lays its text out again.
 */
public class URLImageParser implements Html.ImageGetter {

    private final Context context;
    private final TextView textView;

    public URLImageParser(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final URLDrawable drawable = new URLDrawable();
        if (source == null || source.isEmpty()) {
            return drawable;
        }
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == LoadImageManager.IMAGE_LOADED && msg.obj instanceof Bitmap) {
                    setBitmap(drawable, (Bitmap) msg.obj);
                }
            }
        };
        Bitmap cached = LoadImageManager.loadImage(context, source, handler, 0, true);
        if (cached != null) {
            setBitmap(drawable, cached);
        }
        return drawable;
    }

    private void setBitmap(URLDrawable drawable, Bitmap bitmap) {
        Drawable image = new BitmapDrawable(context.getResources(), bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int maxWidth = textView == null ? 0 : textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (maxWidth > 0 && width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }
        image.setBounds(0, 0, width, height);
        drawable.image = image;
        drawable.setBounds(0, 0, width, height);
        if (textView != null) {
            // Setting the same text again makes the view measure the image span anew.
            textView.setText(textView.getText());
        }
    }

    /** Placeholder drawable that draws the loaded image once it has one. */
    public static class URLDrawable extends BitmapDrawable {
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) {
                image.draw(canvas);
            }
        }
    }
}
