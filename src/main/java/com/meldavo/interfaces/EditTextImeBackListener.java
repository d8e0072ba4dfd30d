package com.meldavo.interfaces;

import com.meldavo.widget.MegEditText;

/**
 * Told when Back is pressed while a MegEditText has the keyboard open, with the field's text at
 * that moment.
 */
public interface EditTextImeBackListener {
    void onImeBack(MegEditText editText, String text);
}
