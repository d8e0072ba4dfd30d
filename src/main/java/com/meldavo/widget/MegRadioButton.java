/*
 * Radio button that takes its text size and typeface from its XML attributes and the app-wide font
 * style. The textSize value plus the style name selects an integer resource, and textStyle selects
 * a Typeface constant plus, for non-default styles, a font asset loaded through Utils.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class MegRadioButton extends AppCompatRadioButton {

    /**
     * The only constructor, so the view must be created with an attribute set, as during
     * inflation.
     */
    public MegRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        String fontStyle = ApplicationManager.getInstance(context).getFontStyle();
        setupTextSize(attrs, fontStyle);
        setupTextStyle(attrs, fontStyle);
    }

    private void setupTextSize(AttributeSet attrs, String fontStyle) {
        String name = attrs.getAttributeValue(null, "textSize");
        if (name != null) {
            // Key is attribute value plus font style name; Utils.getResourcesInteger returns the
            // resource id whose integer is the sp size.
            int textSize = Utils.getResourcesInteger(name + fontStyle);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getContext().getResources().getInteger(textSize));
        }
    }

    private void setupTextStyle(AttributeSet attrs, String fontStyle) {
        String name = attrs.getAttributeValue(null, "textStyle");
        if (name != null) {
            int style;
            int fontStyleId = -1;
            // Unmatched names keep fontStyleId at -1 and end up as Typeface.NORMAL.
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
            // Non-default styles load the asset "fonts/" + textStyle value + style name + ".ttf"
            // and apply the chosen style to it.
            if (fontStyle.equals("Default")) {
                this.setTypeface(null, style);
            } else {
                setupFont("fonts/" + name + fontStyle + ".ttf", style);
            }
        }
    }

    private void setupFont(String uri, int style) {
        Utils.setCustomTypeFace(getContext(), this, uri, style);
    }
}
