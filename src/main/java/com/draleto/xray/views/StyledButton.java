/*
 * A button with a fixed selector background, white text and elevation, which fades to half opacity
 * while disabled.
 */
package com.draleto.xray.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.draleto.xray.R;

public class StyledButton extends AppCompatButton {
    public StyledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        // Top and bottom padding both become the average of the original two; for example, 10 and
        // 20 both become 15.
        paddingTop = (paddingTop + paddingBottom) / 2;
        setBackgroundResource(R.drawable.styled_button_selector);
        setTextColor(ContextCompat.getColorStateList(context, R.color.white));
        setElevation(getResources().getDimension(R.dimen.button_elevation));
        setPadding(paddingLeft, paddingTop, paddingRight, paddingTop);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Alpha is set before the superclass call, so the look changes together with the enabled
        // state.
        setAlpha(enabled ? 1.0f : 0.5f);
        super.setEnabled(enabled);
    }
}
