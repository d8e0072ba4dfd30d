/*
 * Button that sizes and styles its label from its XML attributes combined with the app-wide font
 * style from ApplicationManager. The attribute-taking constructors read the raw textSize and
 * textStyle strings, resolve the size through an integer resource keyed by that value plus the
 * font style, and apply either a system typeface or a per-style font asset through Utils. The
 * all-caps transformation is then removed.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import com.meldavo.ApplicationManager;
import com.meldavo.utils.Utils;

public class MegButton extends AppCompatButton {
    /**
     * Built without attributes, so no size, style or font is applied and the transformation method
     * keeps its default.
     */
    public MegButton(Context context) {
        super(context);
    }

    public MegButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context ctx = context;
        String fontStyle = ApplicationManager.getInstance(ctx).getFontStyle();
        setupTextSize(attrs, fontStyle);
        setupTextStyle(attrs, fontStyle);
        // Clearing the transformation method drops the all-caps transformation buttons get from
        // textAllCaps, so the label shows exactly as set.
        setTransformationMethod(null);
    }

    public MegButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Context ctx = context;
        String fontStyle = ApplicationManager.getInstance(ctx).getFontStyle();
        setupTextSize(attrs, fontStyle);
        setupTextStyle(attrs, fontStyle);
        setTransformationMethod(null);
    }

    private void setupTextSize(AttributeSet attrs, String fontStyle) {
        String name = attrs.getAttributeValue(null, "textSize");
        if (name != null) {
            // The raw attribute string gets the font style name appended, and
            // Utils.getResourcesInteger turns that key into a resource id whose integer value
            // becomes the size in sp.
            int textSize = Utils.getResourcesInteger(name + fontStyle);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getContext().getResources().getInteger(textSize));
        }
    }

    private void setupTextStyle(AttributeSet attrs, String fontStyle) {
        String name = attrs.getAttributeValue(null, "textStyle");
        if (name != null) {
            int style;
            int fontStyleId = -1;
            // Only these four literal names are recognised; any other value, such as a numeric
            // flag form, leaves fontStyleId at -1 so the second switch falls back to NORMAL.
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
            // For "Default" the system typeface takes the style; otherwise the asset path uses the
            // raw attribute, so "bold" with style "Style1" loads "fonts/boldStyle1.ttf" with
            // Typeface.BOLD.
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
