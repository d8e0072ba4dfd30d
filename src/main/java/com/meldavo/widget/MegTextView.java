/*
 * Text view that applies the app-wide font style to its XML textSize and textStyle attributes,
 * resolving sizes from integer resources and fonts from per-style asset files through Utils. Both
 * constructors skip this in the layout editor.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class MegTextView extends AppCompatTextView {
	public MegTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview ApplicationManager is not consulted, so the view keeps
		// plain XML styling there.
		if(isInEditMode()) return;
		String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
		setupTextSize(attrs, fontStyle);
		setupTextStyle(attrs, fontStyle);
	}

	public MegTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(isInEditMode()) return;
		String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
		setupTextSize(attrs, fontStyle);
		setupTextStyle(attrs, fontStyle);
	}
	
	private void setupTextSize(AttributeSet attrs, String fontStyle) {
		String name = attrs.getAttributeValue(null, "textSize");
		if (name != null) {
			// Resource key is the raw attribute plus the style name; its integer value is set in
			// sp.
			int textSize= Utils.getResourcesInteger(name + fontStyle);
			this.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getContext().getResources().getInteger(textSize));
		}
	}
	
	private void setupTextStyle(AttributeSet attrs, String fontStyle) {
		String name = attrs.getAttributeValue(null, "textStyle");
		if (name != null) {
			int style;
			int fontStyleId = -1;
			// Names outside these four leave the id at -1, so style falls back to NORMAL.
			switch (name){
				case "normal":
					fontStyleId = 0;
					break;
				case "bold":
					fontStyleId = 1;
					break;
				case "italic":
					fontStyleId = 2;
					break;
				case "bold_italic":
					fontStyleId = 3;
					break;
			}
			switch (fontStyleId) {
			case 0:
				style = Typeface.NORMAL;
				break;
			case 1:
				style = Typeface.BOLD;
				break;
			case 2:
				style = Typeface.ITALIC;
				break;
			case 3:
				style = Typeface.BOLD_ITALIC;
				break;
			default:
				style = Typeface.NORMAL;
				break;
			}
			// "Default" uses the system typeface; other styles load
			// "fonts/<textStyle><fontStyle>.ttf", e.g. "fonts/boldStyle1.ttf".
			if(fontStyle.equals("Default"))
			{
				this.setTypeface(null, style);
			}
			else
				setupFont("fonts/" + name + fontStyle + ".ttf", style);
		}
	}
	
	private void setupFont(String uri, int style) {
        Utils.setCustomTypeFace(getContext(),this,uri,style );
	}
}
