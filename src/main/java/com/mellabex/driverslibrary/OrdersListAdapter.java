/*
 * Turns a list of orders into rows for the orders list, each showing addresses, date, price,
 * payment type, distance and a status badge. The adapter keeps the list it is given by reference,
 * so rows are built from whatever that list holds when the view asks for them. getItemId returns
 * each order's own id.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.CommonUtils;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.SystemReport;

import java.util.List;

public class OrdersListAdapter extends BaseAdapter {

	private Activity mActivity;
	private List<Order> mItems;

	/**
	 * The activity is used to inflate rows and read strings and colours; the list is stored as
	 * passed.
	 */
	public OrdersListAdapter(Activity activity, List<Order> items) {
		mActivity = activity;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return mItems.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return mItems.get(pos).getId();
	}

	/**
	 * Inflates a row only when the list view offers none to reuse. Otherwise it writes every field
	 * again on the offered row, which may still show an earlier order.
	 */
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_orders_list, null);
			}
			final Order item = (Order) getItem(pos);

			TextView fromAddress = (TextView) convertView
					.findViewById(R.id.fromAddress);
			TextView toAddress = (TextView) convertView
					.findViewById(R.id.toAddress);
			TextView date = (TextView) convertView.findViewById(R.id.date);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			TextView price = (TextView) convertView.findViewById(R.id.price);
			TextView paymentType = (TextView) convertView
					.findViewById(R.id.paymentType);
			TextView distance = (TextView) convertView
					.findViewById(R.id.distance);

			LinearLayout statusLL = (LinearLayout) convertView
					.findViewById(R.id.statusLL);

			if (item != null) {
				String formattedFromAddress = item.getFormattedFromAddress();
				String formattedToAddress = item.getFormattedToAddress();

				fromAddress.setText(formattedFromAddress);
				toAddress.setText(formattedToAddress);

				// DATE
				String formattedDate = CommonUtils.formatDate(item.getDate(),
						mActivity);

				// PRICE
				price.setText(item.getFormattedPrice());
				date.setText(formattedDate);

				// Payment type
				paymentType.setText(item.getPaymentType());

				// The distance unit preference picks kilometres when it is "km" and miles for any
				// other value. The int cast drops the fraction, so 7.9 km shows as 7.
				if (SharedPrefsData.getDistanceUnit().equals("km")) {
					distance.setText(mActivity.getString(
							R.string.kilometer_distance_format,
							(int)item.getDistance()));
				} else {
					distance.setText(mActivity.getString(
							R.string.miles_distance_format,
							(int)item.getDistanceMiles()));
				}

				// Status 3 (completed) and 4 (cancelled) show a badge, with the navigation bar
				// colours swapped between them. Any other status blanks and hides the badge, so a
				// reused row does not keep an old one.
				switch (item.getStatus()) {
				case 3:
					status.setText(mActivity.getResources().getString(
							R.string.o_completed));
					status.setTextColor(AppCssColors.getColor(
							"navigation_bar_text_color", mActivity));
					statusLL.setBackgroundColor(AppCssColors.getColor(
							"navigation_bar_color", mActivity));
					status.setVisibility(View.VISIBLE);
					break;
				case 4:
					status.setText(mActivity.getResources().getString(
							R.string.o_cancelled));
					status.setTextColor(AppCssColors.getColor(
							"navigation_bar_color", mActivity));
					statusLL.setBackgroundColor(AppCssColors.getColor(
							"navigation_bar_text_color", mActivity));
					status.setVisibility(View.VISIBLE);
					break;

				default:
					status.setText("");
					status.setVisibility(View.GONE);
					break;
				}
			}

		} catch (Exception e) {
			// A failure while filling the row is reported and logged, and the row is returned as
			// far as it was filled.
			new SystemReport(e,
					OrdersActivity.class.getSimpleName(), SystemReport.SEVERE);
			AppLogging.logGeneralException(mActivity.getClass(), e);
		}
		return convertView;
	}
}
