// Stand-in for Mapbox's IconFactory: makes icons from bitmaps and drawable resources.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class IconFactory {

    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static IconFactory getInstance(Context context) {
        // A new factory is made for each call, where Mapbox keeps one shared factory.
        return new IconFactory(context);
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    public Icon fromResource(int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return new Icon(bitmap);
    }
}
