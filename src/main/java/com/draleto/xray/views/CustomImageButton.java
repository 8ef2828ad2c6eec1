/*
 * An image button that dims its image while disabled.
 */
package com.draleto.xray.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class CustomImageButton extends AppCompatImageButton {

    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enable) {
        // The alpha changes only when the enabled state actually changes: 255 when enabled and 63
        // out of 255 when disabled.
        if (isEnabled() != enable) {
            setImageAlpha(enable ? 255 : 63);
        }
        super.setEnabled(enable);
    }
}
