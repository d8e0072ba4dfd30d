/*
 * Edit text that applies the same attribute-plus-font-style sizing and typeface rules as the other
 * widgets here, and also reports the back key pressed while the soft keyboard is up. The
 * constructors read textSize and textStyle from the XML attributes and the font style from
 * ApplicationManager. A listener set through setOnEditTextImeBackListener receives the view and
 * its current text when the back key is released.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.meldavo.ApplicationManager;
import com.meldavo.interfaces.EditTextImeBackListener;
import com.meldavo.utils.Utils;

public class MegEditText extends AppCompatEditText {
    /**
     * Optional; null means the back key is not reported to anyone.
     */
    private EditTextImeBackListener mOnImeBack;

    /**
     * There is no single-argument constructor, so this view is meant to be inflated from XML with
     * attributes.
     */
    public MegEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context ctx = context;
        String fontStyle = ApplicationManager.getInstance(ctx).getFontStyle();
        this.setupTextSize(attrs, fontStyle);
        this.setupTextStyle(attrs, fontStyle);
    }

    public MegEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Context ctx = context;
        String fontStyle = ApplicationManager.getInstance(ctx).getFontStyle();
        this.setupTextSize(attrs, fontStyle);
        this.setupTextStyle(attrs, fontStyle);
    }

    private void setupTextSize(AttributeSet attrs, String fontStyle) {
        String name = attrs.getAttributeValue(null, "textSize");
        if (name != null) {
            // The size key is the raw attribute value plus the font style name; its resolved
            // integer is applied in sp units.
            int textSize = Utils.getResourcesInteger(name + fontStyle);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getContext().getResources().getInteger(textSize));
        }
    }

    private void setupTextStyle(AttributeSet attrs, String fontStyle) {
        String name = attrs.getAttributeValue(null, "textStyle");
        if (name != null) {
            int style;
            int fontStyleId = -1;
            // Any value other than these four names leaves the id at -1, which the next switch
            // maps to Typeface.NORMAL.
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
            // "Default" keeps the system font with the chosen style; any other style loads
            // "fonts/" + attribute + style + ".ttf", e.g. "italic" and "Style1" give
            // "fonts/italicStyle1.ttf".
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

    /**
     * Runs before the input method sees the key, so the back key is caught here even while the
     * keyboard is open.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release is reported, so one press triggers the listener once rather than on
        // both down and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
        }
        // The event is then passed to dispatchKeyEvent and its result returned, whether or not a
        // listener was called.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Replaces any earlier listener; passing null stops back-key reporting.
     */
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }
}
