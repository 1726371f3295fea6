/*
 * A text view that draws a vehicle as one glyph of a custom icon font. The constructor fixes the
 * typeface, centring, white 42sp text and a transparent background. setVehicle picks the glyph
 * string from a vehicle name, and setSelected swaps the text colour between two theme colours.
 */
package com.mellabex.driverslibrary.vehicleSelector;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.utils.AppCssColors;

public class VehicleIconFontView extends AppCompatTextView {
    public VehicleIconFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(MyApp.VEHICLES_ICON_FONT);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(42);
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Matches case-insensitively, so "MPV" and "mpv" give the same glyph. Any unmatched name, such
     * as "bus", falls back to the standard car glyph, and small_van and executive_van share one
     * glyph. name must not be null, because equalsIgnoreCase is called on it.
     */
    public void setVehicle(String name) {
        if (name.equalsIgnoreCase("standard_car"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_standard_car));
        else if (name.equalsIgnoreCase("estate_car"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_estate_car));
        else if (name.equalsIgnoreCase("mpv"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_mpv));
        else if (name.equalsIgnoreCase("small_van"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_mini_van));
        else if (name.equalsIgnoreCase("executive_car"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_exec_saloon));
        else if (name.equalsIgnoreCase("luxury_car"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_luxury));
        else if (name.equalsIgnoreCase("luxury_suv"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_mpv_luxury));
        else if (name.equalsIgnoreCase("executive_van"))
            setText(MyApp.app.getString(R.string.icon_font_vehicle_mini_van));
        else
            setText(MyApp.app.getString(R.string.icon_font_vehicle_standard_car));
    }

    /**
     * Only recolours the glyph: selected uses the navigation bar text colour and unselected the
     * navigation bar colour.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected)
            setTextColor(AppCssColors.getColor("navigation_bar_text_color", MyApp.app));
        else
            setTextColor(AppCssColors.getColor("navigation_bar_color", MyApp.app));
    }
}
