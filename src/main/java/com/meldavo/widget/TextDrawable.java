/*
 * Drawable that fills with one background color and draws a single line of text centered on its
 * bounds with a given typeface, color and sp size. The constructor converts the sp size to pixels
 * and derives a baseline offset from it; draw uses that offset to center the text vertically.
 * Alpha and color filter affect only the text paint.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TextDrawable extends Drawable {
    private final Paint paint;
    private String text;
    private int backgroundColor;
    /**
     * Text size in pixels minus 4 sp in pixels, used as an approximate glyph height for vertical
     * centering.
     */
    private final int textHeight;
    
    public TextDrawable(final Context context, final String text, int bgColor, Typeface typeFace, float textSize, int color) {
        super();
        // Called before paint exists; only the text field is set and invalidateSelf has nothing to
        // redraw yet.
        this.setText(text);
        this.backgroundColor = bgColor;
 
        // text paint settings
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTypeface(typeFace);
        
        float centerTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
        		context.getResources().getDisplayMetrics());
        this.paint.setTextSize(centerTextSize);
        
        final float textSizeAux = (float)4;
        float paddingSizeRight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeAux,
        		context.getResources().getDisplayMetrics());
        // At density 2, 16 sp gives 32 px and 4 sp gives 8 px, so textHeight is 24 and the
        // baseline sits 12 px below center.
        this.textHeight = (int) (centerTextSize - paddingSizeRight);
    }
    
    /**
     *
     * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
     * */
    @Override
    public void draw(final Canvas canvas) {
        // draw text
        final Rect bounds = getBounds();
        // drawColor fills the canvas's whole current clip, not just getBounds().
        canvas.drawColor(this.backgroundColor);
        // Center alignment on the paint makes centerX the middle of the text.
        canvas.drawText(this.text, 0, this.text.length(), 
        		bounds.centerX(), bounds.centerY() + this.textHeight/2, this.paint);
    }
    
    /**
     *
     * @see android.graphics.drawable.Drawable#getOpacity()
     * */
    @Override
    public int getOpacity() {
        // Reported opacity depends only on the background color's alpha, not on the text or
        // setAlpha.
        return (Color.alpha(this.backgroundColor) < 255) ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;   
    }
    
    /**
     * 
     * @see android.graphics.drawable.Drawable#setAlpha(int)
     * */
    @Override
    public void setAlpha(final int alpha) {
        // Only the text fades; the background color keeps its own alpha.
        this.paint.setAlpha(alpha);
    }
    
    /**
     * 
     * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
     * */
    @Override
    public void setColorFilter(final ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        // Invalidating asks any attached callback to redraw with the new text.
        this.text = text;
        this.invalidateSelf();
    }
}
