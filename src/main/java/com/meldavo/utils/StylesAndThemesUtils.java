package com.meldavo.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.meldavo.R;

/**
 * Resources chosen by the app theme: the MEGAppList and MEGAppDetail attributes name the layouts
 * and icons that lists and detail screens use.
 */
public class StylesAndThemesUtils {

    /**
     * The theme every activity applies before inflating its views.
     */
    public static int getApplicationStyle() {
        return R.style.MEGAppTheme;
    }

    /**
     * The resource that the context's theme gives the MEGAppList attribute at this index (an
     * R.styleable.MEGAppList_* value), 0 when the theme leaves it unset.
     */
    public static int getAppListResourceId(Context context, int styleableIndex) {
        return getStyleableResourceId(context, R.styleable.MEGAppList, styleableIndex);
    }

    /**
     * The resource that the context's theme gives attribute styleable[styleableIndex], 0 when
     * unset.
     */
    public static int getStyleableResourceId(Context context, int[] styleable, int styleableIndex) {
        TypedArray attributes = context.obtainStyledAttributes(styleable);
        try {
            return attributes.getResourceId(styleableIndex, 0);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * A copy of the drawable with its shape filled in the colour.
     */
    public static Drawable getDrawableWithColorFilling(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
