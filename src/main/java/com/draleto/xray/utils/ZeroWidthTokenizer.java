/*
 * Lets a MultiAutoCompleteTextView separate entries with the invisible character U+200B: a token
 * runs from just after the previous U+200B to the next one, with leading separators skipped.
 */
package com.draleto.xray.utils;

import android.widget.MultiAutoCompleteTextView;

public class ZeroWidthTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        char zeroWidthSpace = '\u200b';

        while (i > 0 && text.charAt(i - 1) != zeroWidthSpace) i--;

        while (i < cursor && text.charAt(i) == zeroWidthSpace) i++;

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        char zeroWidthSpace = '\u200b';

        while (i < len) {
            if (text.charAt(i) == zeroWidthSpace) return i;
            else i++;
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        char zeroWidthSpace = '\u200b';

        while (i > 0 && text.charAt(i - 1) == zeroWidthSpace) i--;

        // Trailing separators are collapsed to one, e.g. "ab" plus two U+200B becomes "ab" plus
        // one; otherwise ProjectPreferenceUtils.ZERO_WIDTH_SPACE is appended.
        if(i < text.length()){
            return text.toString().substring(0, i + 1);
        }else
            return text + ProjectPreferenceUtils.ZERO_WIDTH_SPACE;
    }

}
