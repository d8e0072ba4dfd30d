// Stand-in for the modified Volley's com.android.volley.toolbox.NetworkImageView: an ImageView that
// shows its default drawable until the image of its ImageUrl is loaded through an ImageLoader.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {
    private Drawable defaultImage;
    private ImageLoader.ImageUrl imageUrl;
    private ImageLoader.ImageContainer container;
    private Bitmap loaded;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shown while no image is loaded, and when none can be. */
    public void setDefaultImageDrawable(Drawable drawable) {
        defaultImage = drawable;
        if (loaded == null) {
            setImageDrawable(drawable);
        }
    }

    public Drawable getDefaultImageDrawable() {
        return defaultImage;
    }

    /** Shows the default drawable, then the first image of url that loads. */
    public void setImageUrl(ImageLoader.ImageUrl url, ImageLoader imageLoader) {
        if (container != null && imageUrl != null && url != null && imageUrl.toString().equals(url.toString())) {
            return;
        }
        if (container != null) {
            container.cancel();
            container = null;
        }
        imageUrl = url;
        loaded = null;
        setImageDrawable(defaultImage);
        if (url == null || imageLoader == null || url.chain().isEmpty()) {
            return;
        }
        Bitmap cached = imageLoader.getCached(url);
        if (cached != null) {
            show(cached);
            return;
        }
        container = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onImage(Bitmap bitmap) {
                show(bitmap);
            }

            @Override
            public void onError(VolleyError error) {
                // The default drawable stays.
            }
        });
    }

    private void show(Bitmap bitmap) {
        loaded = bitmap;
        setImageBitmap(bitmap);
    }
}
