package com.meldavo.notifications;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * Look of a Crouton: background and text colour, text gravity, an optional leading icon and the
 * bar height in pixels.
 */
public class Style {
    final int backgroundColorValue;
    final int textColorValue;
    final int gravity;
    final int imageResId;
    final int heightInPixels;

    private Style(Builder builder) {
        this.backgroundColorValue = builder.backgroundColorValue;
        this.textColorValue = builder.textColorValue;
        this.gravity = builder.gravity;
        this.imageResId = builder.imageResId;
        this.heightInPixels = builder.heightInPixels;
    }

    public static class Builder {
        private int backgroundColorValue = Color.DKGRAY;
        private int textColorValue = Color.WHITE;
        private int gravity = Gravity.CENTER;
        private int imageResId = 0;
        private int heightInPixels = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder setBackgroundColorValue(int backgroundColorValue) {
            this.backgroundColorValue = backgroundColorValue;
            return this;
        }

        public Builder setTextColorValue(int textColorValue) {
            this.textColorValue = textColorValue;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setImageResource(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setHeight(int heightInPixels) {
            this.heightInPixels = heightInPixels;
            return this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}
