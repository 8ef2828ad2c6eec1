/*
 * A tokenizer that treats the whole text as one token: it starts at 0, ends at the full length,
 * and completed text is returned unchanged, with no separator.
 */
package com.draleto.xray.utils;

import android.widget.MultiAutoCompleteTextView;

public class EmptyTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenEnd(CharSequence charSequence, int i) {
        return charSequence.length();
    }

    @Override
    public int findTokenStart(CharSequence charSequence, int i) {
        return 0;
    }

    @Override
    public CharSequence terminateToken(CharSequence charSequence) {
        return charSequence;
    }
}
