/*
 * Backs a list of vehicle categories whose items can be toggled on and off. add sorts categories
 * by rank into its own list, which the overridden count and item methods read instead of
 * ArrayAdapter's storage, and marks every added id as selected. toggleSelection flips one id, and
 * getView draws each row as a circle, an icon-font vehicle and a name, coloured by selection
 * state. getSelectedItems returns the live list, so callers who change it change what is drawn.
 */
package com.mellabex.driverslibrary.vehicleSelector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VehicleSelectorAdapter extends ArrayAdapter {
    private ArrayList<VehicleCategory> mOriginalValues    = new ArrayList<>();
    /**
     * Holds category ids, not positions, so a selection stays with its category even if the order
     * changes.
     */
    private ArrayList<Integer>           mSelectedItems     = new ArrayList<>();

    private Drawable                     mSelectedCircle;
    private Drawable                     mUnSelectedCircle;
    private Context  mContext;
    private int      mDefaultVehiclePosition;

    public VehicleSelectorAdapter(Context context, int textViewResourceId, ArrayList<VehicleCategory> vehicles) {
        super(context, textViewResourceId);
        mDefaultVehiclePosition = 0;
        mContext = context;
        add(vehicles);
    }

    @Override
    public int getCount() {
        return mOriginalValues.size();
    }

    @Override
    public VehicleCategory getItem(int position) {
        return mOriginalValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null or empty list returns early and keeps what was shown before. The caller's list is
     * sorted in place: ranks 3, 1, 2 come out as 1, 2, 3, and equal ranks keep their input order
     * because Collections.sort is stable.
     */
    public void add(ArrayList<VehicleCategory> vehicles) {
        if (vehicles == null || vehicles.size() == 0) return;

        mOriginalValues.clear();
        Collections.sort(vehicles, new Comparator<VehicleCategory>() {
            public int compare(VehicleCategory obj1, VehicleCategory obj2) {
                return (obj1.getRank() - obj2.getRank());
            }
        });
        mOriginalValues.addAll(vehicles);
        Stream.of(vehicles).forEach(vehicle -> mSelectedItems.add(vehicle.getId()));
        mDefaultVehiclePosition = getDefaultVehicleCategoryPosition();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        VehicleCategory vehicle = getItem(position);
        // Removing by index matters here, because passing the int id straight to remove would call
        // remove(int index) and drop whatever entry sits at that position.
        if (mSelectedItems.contains(vehicle.getId()))
            mSelectedItems.remove(mSelectedItems.indexOf(vehicle.getId()));
        else
            mSelectedItems.add(vehicle.getId());
        notifyDataSetChanged();
    }

    /**
     * Inflates a fresh row on every call. Any exception while filling it is logged and swallowed,
     * so the returned row may be only partly filled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.vehicle_selectory_category, null);
            VehicleCategory vehicle = getItem(position);

            mUnSelectedCircle = getCircleDrawable(AppCssColors.getColor("navigation_bar_text_color", mContext));
            mSelectedCircle = getCircleDrawable(AppCssColors.getColor("navigation_bar_color", mContext));

            ImageView background = (ImageView) convertView.findViewById(R.id.vehicle_selector_category_background_iv);
            VehicleIconFontView vehicleView = (VehicleIconFontView) convertView.findViewById(R.id.vehicle_selector_category_vehicle_ifv);
            TextView txt = (TextView) convertView.findViewById(R.id.vehicle_selector_category_name_tv);

            getDefaultVehicleCategoryPosition();

            // The circle and the glyph always take opposite colours, so the glyph stays visible
            // against its circle.
            if (mSelectedItems.contains(vehicle.getId())) {
                background.setBackgroundDrawable(mSelectedCircle);
                txt.setTextColor(AppCssColors.getColor("navigation_bar_color", mContext));
                vehicleView.setSelected(true);
            } else {
                background.setBackgroundDrawable(mUnSelectedCircle);
                txt.setTextColor(AppCssColors.getColor("navigation_bar_text_color", mContext));
                vehicleView.setSelected(false);
            }
            vehicleView.setVehicle(vehicle.getCommonName());
            txt.setText(vehicle.getName());
        } catch (Exception e) {
            Logger.LOG_E("VehicleSelectorAdapter", e);
        }

        return convertView;
    }

    /**
     * Returns the index of the first category flagged as the country default, or 0 when none is
     * flagged, including when the list is empty.
     */
    private int getDefaultVehicleCategoryPosition() {
        for (int i = 0; i < mOriginalValues.size(); i++) {
            if (mOriginalValues.get(i).isDefaultCategoryForCountry()) return i;
        }
        return 0;
    }

    private Drawable getCircleDrawable(int color) {
        ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());

        int sizeInPixels = dipToPixels(mContext.getResources(), 40.0f);
        int paddingInPixels = dipToPixels(mContext.getResources(), 5.0f);

        circleDrawable.setBounds(0, 0, sizeInPixels, sizeInPixels);
        circleDrawable.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);

        circleDrawable.getPaint().setColor(color);
        return circleDrawable;
    }
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 5dp gives 7.5 +
     * 0.5 = 8 pixels, and 40dp gives 60.5, which truncates to 60.
     */
    private int dipToPixels(Resources r, float dipValue) {
        float scale = r.getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public ArrayList<Integer> getSelectedItems() {
        return mSelectedItems;
    }
}
