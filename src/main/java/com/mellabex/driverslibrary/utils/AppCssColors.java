/*
 * Resolves theme colours and builds pressed-state backgrounds. getColor prefers a colour string
 * stored in the app preferences under the given name. If there is none, it falls back to the
 * colour resource with the same name in the context's package.
 */
package com.mellabex.driverslibrary.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.res.ResourcesCompat;

import com.mellabex.driverslibrary.MyApp;

public class AppCssColors {

    public static int getColor(String variableName, Context c) {
        String preferenceValue = MyApp.app.getMyPrefs().getString(variableName, null);

        if (preferenceValue != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for an unparseable stored value.
            return Color.parseColor(preferenceValue);
        } else {
            // getIdentifier returns 0 when no colour resource has this name, and
            // ResourcesCompat.getColor then throws Resources.NotFoundException.
            int id = c.getResources().getIdentifier(variableName, "color", c.getPackageName());

            return ResourcesCompat.getColor(c.getResources(), id, null);
        }
    }

    public static StateListDrawable selectorBackgroundColor(Context c, int defaultBgColor, int PressedBgColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches. The empty state set matches
        // everything, so it must be added last or the pressed colour would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PressedBgColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(defaultBgColor));
        return stateListDrawable;
    }
}
