/*
 * Text view for icon-font glyphs: on construction it takes its typeface from MyApp.ICON_FONT,
 * centres the glyph, enables subpixel text and draws in a software layer.
 */
package com.mellabex.driverslibrary.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mellabex.driverslibrary.MyApp;

public class IconView extends TextView {

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(MyApp.ICON_FONT);
        setGravity(Gravity.CENTER);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
