/*
 * A button that takes its background and text colors from the action button keys of AppCssColors
 * when it is inflated from XML. updateColors can be called again later to reapply them.
 */
package com.mellabex.driverslibrary;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.mellabex.driverslibrary.utils.AppCssColors;

public class UbiActionButton extends AppCompatButton {

    public UbiActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateColors();
    }

    public void updateColors() {
        setBackgroundColor(AppCssColors.getColor("action_button_color",  getContext()));
        setTextColor(AppCssColors.getColor("action_button_text_color", getContext()));
    }
}
