/*
 * Text view that draws a custom string rotated to read bottom to top, centered in the view.
 * setText(String, int) stores the string and color and invalidates; onDraw builds a paint from the
 * app font style, sizes it from an "xsmall" integer resource, and draws the text along a vertical
 * path through the view's center.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class TextRotated extends MegTextView {
	private TextPaint paint;
	private int color;
	private String text;
	/**
	 * Kept for the font style and asset lookups done on each draw.
	 */
	private Context context;

	public TextRotated(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public TextRotated(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
    }  
    
    @Override
    protected void onDraw(Canvas c) {
    	// A new paint is set up on every draw from the current color and font style.
    	Paint paint = new Paint();
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.CENTER);
		
		String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
		// "Default" uses the bold system typeface, "Style1" loads "fonts/boldStyle1.ttf", and any
		// other style keeps the paint's default.
		if (fontStyle.equals("Default")) {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (fontStyle.equals("Style1")) {
			paint.setTypeface(Typeface.createFromAsset(context.getAssets(),
					"fonts/bold" + fontStyle + ".ttf"));
		}
		
		
		// The integer from the "xsmall" plus style resource is converted from dp to pixels through
		// Utils.
		final float textSizeAux = Utils.dpToPx(getContext().getResources().getInteger(
				Utils.getResourcesInteger("xsmall" +
				fontStyle)), context);
		paint.setTextSize(textSizeAux);
		
		paint.setStrokeWidth(0.01f);
		
		// With no text set nothing is drawn, not even the normal text view content.
		if (this.text != null) {
			c.save();
			super.onDraw(c);
			int height = getHeight();
			int width = getWidth();
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			// Integer division: for a 100x300 view and text bounds 120 wide, 20 high, x is 60, y
			// is 210 and the path ends at 90, a length matching the text width.
			final float x = width / 2 + bounds.height() / 2;
			final float y = height/2 + bounds.width()/2;
			final int height_2 = height/2;
			
			// vertical path from bottom to top so the text reads rotated
			Path path = new Path();
			path.moveTo(x, y);
			float hConstante = height_2 - bounds.width()/2;
			path.lineTo(x, hConstante);
			c.drawTextOnPath(text, path, 0, 0, paint);
			c.restore();
		}
		
	}
    
	/**
	 * Overloads setText with a color; the rotated string here is separate from the text view's own
	 * text.
	 */
	public void setText(String text, int color) {
		this.text = text;
		this.color = color;
		this.invalidate();
	}
}
