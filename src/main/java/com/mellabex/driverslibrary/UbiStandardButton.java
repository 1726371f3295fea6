/*
 * A button that applies the action button background and text colors from AppCssColors once, when
 * inflated from XML. It has no method to reapply them later.
 */
package com.mellabex.driverslibrary;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.mellabex.driverslibrary.utils.AppCssColors;

public class UbiStandardButton extends AppCompatButton{

    public UbiStandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(AppCssColors.getColor("action_button_color", getContext()));
        setTextColor(AppCssColors.getColor("action_button_text_color", getContext()));
    }
}
