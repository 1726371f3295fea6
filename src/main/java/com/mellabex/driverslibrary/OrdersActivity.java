/*
 * Shows the driver's orders in two tabs and sends each tap to the right job screen. A tab change
 * calls showSelectedTab, which restyles the tabs and starts DoGetOrdersTask. That task fetches the
 * list off the UI thread and, on the future tab, records the first order with status 2 as the
 * unfinished job. Its onPostExecute installs the list and that index, then calls showList or
 * showEmptyList. The click listener set by showList reads mOrders and mUnfinishedJobIndex to pick
 * the resume dialog, the three-option warning dialog or a direct start of a details screen.
 */
package com.mellabex.driverslibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the driver's future orders (tab 0) or past orders (tab 1). Every tab selection fetches the
 * list from the server again. Tapping an order opens JobDetailsActivity, or CurrentJobDetailsActivity
 * for the running job, directly or through a resume or warning dialog when an earlier job is still
 * unfinished.
 */
public class OrdersActivity extends UnReadInformerActivity {

	/**
	 * Position of the tapped order when the warning dialog's close option is chosen. It is kept in
	 * a field because DoEndJobTask only reads it after the end-job request returns.
	 */
	private int mIndex;
	/**
	 * 0 for future orders and 1 for past orders. It is read by showSelectedTab and showEmptyList,
	 * and by DoGetOrdersTask on its background thread to choose which request to send.
	 */
	private int mCurrentTab;
	/**
	 * Position in mOrders of the started but unfinished job, or -1 when there is none. Each
	 * successful fetch sets it, while the past tab and an empty result set it back to -1, so the
	 * dialogs can only be reached from a future list.
	 */
	private int mUnfinishedJobIndex;

	private ListView mList;

	/**
	 * Replaced as a whole by each successful fetch, just before showList hands this same list to
	 * the adapter, so the two share the reference.
	 */
	private List<Order> mOrders;

	/**
	 * Order matters: initUI must look up mList before showSelectedTab starts the first fetch,
	 * because showList later sets the adapter on it. The empty list keeps mOrders non-null until
	 * that fetch succeeds.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Log.d("newlogpush", "OrderNotificationActivity: ");
		super.onCreate(icicle);
		setContentView(R.layout.orders);

		initBlinkButton();

		mCurrentTab = 0;
		mOrders = new ArrayList<Order>();
		initUI();

		showSelectedTab();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Each time the screen comes to the front, the next pending job notification from the local
	 * database, if any, is handed to NotificationsActivity with sound turned off.
	 */
	@Override
	public void onResume() {
		super.onResume();

		JobNotification jobNotification = MyDb.getInstance()
				.getNextNotification();
		if (jobNotification != null) {
			Intent notification = new Intent(this, NotificationsActivity.class);
			notification.putExtra("message", jobNotification.getMessage());
			notification.putExtra("payload", jobNotification.getPayload());
			notification.putExtra("data", jobNotification.getData());
			notification.putExtra("play_sound", false);
			notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(notification);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Colours the layouts and the back button from AppCssColors and wires the buttons. Each tab
	 * button only sets mCurrentTab and calls showSelectedTab, so tapping the tab already shown
	 * still starts a new fetch.
	 */
	private void initUI() {

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainRL);
		mainLayout.setBackgroundColor(AppCssColors.getColor(
				"screen_background_color", this));
		RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.titleRL);
		menuLayout.setBackgroundColor(AppCssColors.getColor(
				"navigation_bar_color", this));
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerRL);
		footerLayout.setBackgroundColor(AppCssColors.getColor(
				"screen_background_color", this));

		mList = (ListView) findViewById(R.id.listOrders);

		Button back = (Button) findViewById(R.id.back);
		back.setBackgroundColor(AppCssColors.getColor("action_button_color",
				this));
		back.setTextColor(AppCssColors.getColor("action_button_text_color",
				this));
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button futureTab = (Button) findViewById(R.id.futureTab);
		Button pastTab = (Button) findViewById(R.id.pastTab);

		futureTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentTab = 0;
				showSelectedTab();
			}
		});

		pastTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCurrentTab = 1;
				showSelectedTab();
			}
		});

	}

	/**
	 * Builds a new adapter over the current mOrders and registers the click listener again after
	 * every successful fetch, so the rows and the click handler read the same list.
	 */
	private void showList() {
		OrdersListAdapter adapter = new OrdersListAdapter(this, mOrders);
		mList.setAdapter(adapter);
		mList.setVisibility(View.VISIBLE);
		TextView noOrders = (TextView) findViewById(R.id.noOrders);
		noOrders.setVisibility(View.GONE);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				final Order order = mOrders.get(position);

				// A dialog is offered only when the fetch found an unfinished job, the tapped
				// order has a last driver status of 0 or more, and the stored vehicle status is
				// below 40. For example, with the unfinished job at position 2, tapping position 2
				// asks to resume, while tapping another qualifying position shows the warning.
				if (mUnfinishedJobIndex > -1
						&& mOrders.get(position).getLastDriverStatusForOrder() > -1
						&& SharedPrefsData.getVehicleStatus() < 40) {
					if (position != mUnfinishedJobIndex) {
						// Job started but not finished
						showWarningDialog(position);
					} else {
						// Job started, need to resume
						showResumeDialog(position);
					}
				} else {
					// Otherwise the running job opens CurrentJobDetailsActivity: it must be marked
					// current, match the stored current job id, and the vehicle status must be 40
					// or more. Every other order opens JobDetailsActivity, and both get the order
					// as the "order" extra.
					Intent intent;
					if (order.isCurrent()
							&& order.getId() == SharedPrefsData
									.getCurrentJob()
							&& SharedPrefsData.getVehicleStatus() >= 40) {
						intent = new Intent(OrdersActivity.this,
								CurrentJobDetailsActivity.class);

					} else {
						// SHOW JOB DETAILS/ RECEIVE JOB
						intent = new Intent(OrdersActivity.this,
								JobDetailsActivity.class);
					}

					intent.putExtra("order", order);
					// SINGLE_TOP reuses the details screen when it is already on top of the task,
					// instead of stacking a second copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Resets the unfinished job index so no position from an earlier list survives an empty
	 * result, then swaps the list for the tab's empty message.
	 */
	private void showEmptyList() {
		mUnfinishedJobIndex = -1;
		mList.setVisibility(View.GONE);
		TextView noOrders = (TextView) findViewById(R.id.noOrders);
		switch (mCurrentTab) {
		case 0:
			noOrders.setText(getResources()
					.getString(R.string.o_future_none));
			break;
		case 1:
			noOrders.setText(getResources().getString(R.string.o_past_none));
			break;

		default:
			break;
		}
		noOrders.setVisibility(View.VISIBLE);
	}

	/**
	 * Highlights the active tab with the action button colours and gives the other tab the grey
	 * drawable. It then always starts a new DoGetOrdersTask; the list on screen only changes once
	 * that task finishes.
	 */
	private void showSelectedTab() {
		TextView title = (TextView) findViewById(R.id.title);
		Button futureTab = (Button) findViewById(R.id.futureTab);
		Button pastTab = (Button) findViewById(R.id.pastTab);

		switch (mCurrentTab) {
		case 0:
			title.setText(getResources().getString(R.string.o_future_title));
			futureTab.setBackgroundColor(AppCssColors.getColor(
					"action_button_color", this));
			futureTab.setTextColor(AppCssColors.getColor(
					"action_button_text_color", this));
			pastTab.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_grey));
			break;
		case 1:
			// Cleared at once, so a tap on the future list still on screen goes straight to a
			// details screen instead of a dialog while past orders load.
			mUnfinishedJobIndex = -1;
			title.setText(getResources().getString(R.string.o_past_title));
			futureTab.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_grey));
			pastTab.setBackgroundColor(AppCssColors.getColor(
					"action_button_color", this));
			pastTab.setTextColor(AppCssColors.getColor(
					"action_button_text_color", this));
			break;

		default:
			break;
		}
		new DoGetOrdersTask().execute();
	}

	/**
	 * Builds the resume prompt for the unfinished job at index and names its last status in
	 * quotes. 50, 60 and 70 pick the h_status_pickup, h_status_pob and h_status_clear texts, and
	 * any other value keeps the driving text; status 60, for example, gives the resume message, a
	 * space, the quoted text and a full stop.
	 */
	private void showResumeDialog(final int index) {
		final Dialog resumeDialog = new Dialog(this);
		resumeDialog
				.setTitle(getResources().getString(R.string.h_resume_title));
		resumeDialog.setContentView(R.layout.error_two_buttons);

		final TextView resumeText = (TextView) resumeDialog
				.findViewById(R.id.message);
		String status = "'" + getResources().getString(R.string.h_status_driving)
				+ "'";
		switch (mOrders.get(index).getLastDriverStatusForOrder()) {
		case 50:
			status = "'" + getResources().getString(R.string.h_status_pickup)
					+ "'";
			break;
		case 60:
			status = "'" + getResources().getString(R.string.h_status_pob)
					+ "'";
			break;
		case 70:
			status = "'" + getResources().getString(R.string.h_status_clear)
					+ "'";
			break;

		default:
			break;
		}

		resumeText
				.setText(getResources().getString(R.string.h_resume_message)
						+ " " + status + ".");

		Button resumeNo = (Button) resumeDialog.findViewById(R.id.no);
		resumeNo.setText("No");
		resumeNo.setBackgroundDrawable(AppCssColors
				.selectorBackgroundColor(
						this,
						AppCssColors.getColor("button_lightblue", this),
						AppCssColors.getColor("button_mediumblue", this)));
		resumeNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					resumeDialog.dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
				}
			}
		});

		Button resumeYes = (Button) resumeDialog.findViewById(R.id.yes);
		resumeYes.setText("Yes");
		resumeYes.setBackgroundDrawable(AppCssColors
				.selectorBackgroundColor(
						this,
						AppCssColors.getColor("button_lightblue", this),
						AppCssColors.getColor("button_mediumblue", this)));
		resumeYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Yes makes the job current again: its last driver status becomes the vehicle
				// status and its id becomes the current job. This is written before
				// CurrentJobDetailsActivity starts, which gets no order extra here.
				SharedPrefsData
						.setVehicleStatus(mOrders.get(index)
								.getLastDriverStatusForOrder());
				SharedPrefsData.setCurrentJob(mOrders.get(index).getId());
				try {
					resumeDialog.dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
				}
				Intent intent = new Intent(OrdersActivity.this,
						CurrentJobDetailsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		// Showing and dismissing the dialog is wrapped, so a failure is only logged instead of
		// ending the screen; the other dialogs follow the same pattern.
		try {
			resumeDialog.show();
		} catch (Exception e) {
			AppLogging.logDialogException(getClass(), e);
		}
	}

	/**
	 * Offered when the tapped order at index is not the unfinished job. The three options each
	 * open CurrentJobDetailsActivity: resume the unfinished job, end it first and then open the
	 * tapped order, or open the tapped order directly.
	 */
	private void showWarningDialog(final int index) {
		final Dialog warningDialog = new Dialog(OrdersActivity.this);
		warningDialog
				.setTitle(getResources().getString(
						R.string.o_warning_title));
		warningDialog.setContentView(R.layout.error_three_buttons);

		final TextView warningText = (TextView) warningDialog
				.findViewById(R.id.message);
		warningText.setText(getResources().getString(
				R.string.o_warning_message));

		Button resume = (Button) warningDialog.findViewById(R.id.option1);
		resume.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(
				this, AppCssColors.getColor("button_lightblue", this),
				AppCssColors.getColor("button_mediumblue", this)));
		resume.setText(getResources().getString(R.string.o_warning_resume));
		resume.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status, job id and the screen's order all come from the unfinished job.
				SharedPrefsData.setVehicleStatus(mOrders.get(
						mUnfinishedJobIndex)
						.getLastDriverStatusForOrder());
				SharedPrefsData
						.setCurrentJob(mOrders.get(mUnfinishedJobIndex)
								.getId());
				try {
					warningDialog.dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
				}
				Intent intent = new Intent(OrdersActivity.this,
						CurrentJobDetailsActivity.class);
				intent.putExtra("order", mOrders.get(mUnfinishedJobIndex));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		Button finish = (Button) warningDialog.findViewById(R.id.option2);
		finish.setText(getResources().getString(R.string.o_warning_close));
		finish.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(
				this, AppCssColors.getColor("button_lightblue", this),
				AppCssColors.getColor("button_mediumblue", this)));
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// execute runs onPreExecute at once, so the progress dialog is already showing
				// when the warning dialog is dismissed.
				mIndex = index;
				new DoEndJobTask().execute();
				try {
					warningDialog.dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
				}

			}
		});

		Button newJob = (Button) warningDialog.findViewById(R.id.option3);
		newJob.setText(getResources().getString(R.string.o_warning_new));
		newJob.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(
				this, AppCssColors.getColor("button_lightblue", this),
				AppCssColors.getColor("button_mediumblue", this)));
		newJob.setOnClickListener(new View.OnClickListener() {

			// Opens the tapped order without writing a vehicle status or current job id, unlike
			// the resume option.
			@Override
			public void onClick(View v) {
				try {
					warningDialog.dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
				}
				Intent intent = new Intent(OrdersActivity.this,
						CurrentJobDetailsActivity.class);
				intent.putExtra("order", mOrders.get(index));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		try {
			warningDialog.show();
		} catch (Exception e) {
			AppLogging.logDialogException(getClass(), e);
		}
	}

	/**
	 * Sends the end-job request behind a progress dialog. Once it returns, the task opens the
	 * order at mIndex in CurrentJobDetailsActivity; the response itself is not inspected.
	 */
	private class DoEndJobTask extends AsyncTask<Void, Integer, MyHttpResponse> {

		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(OrdersActivity.this);
			mDialog.setMessage(OrdersActivity.this.getResources().getString(
					R.string.cjr_finish_progress));
			mDialog.setIndeterminate(true);
			// Cancelling the progress dialog only hides it; the task keeps running and still
			// starts the details screen when it finishes.
			mDialog.setCancelable(true);
			try {
				mDialog.show();
			} catch (Exception e) {
				AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
			}
		}

		@Override
		protected MyHttpResponse doInBackground(Void... params) {
			return ServerCommunications.endJob(OrdersActivity.this, false);
		}

		@Override
		protected void onPostExecute(MyHttpResponse response) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
			}

			Intent intent = new Intent(OrdersActivity.this,
					CurrentJobDetailsActivity.class);
			intent.putExtra("order", mOrders.get(mIndex));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Fetches the orders for whichever tab is selected when doInBackground runs and returns
	 * whether the request succeeded. Nothing on screen changes until onPostExecute.
	 */
	private class DoGetOrdersTask extends AsyncTask<Void, Integer, Boolean> {

		/** Each task shows and dismisses its own progress dialog. */
		private ProgressDialog mDialog;
		/** The fetched list and its unfinished job, which the screen takes once the fetch succeeded. */
		private List<Order> mFetchedOrders;
		/**
		 * Stays -1 when no order qualifies, and on the past tab, where no search is made.
		 */
		private int mFetchedUnfinishedJobIndex = -1;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(OrdersActivity.this);
			mDialog.setMessage(OrdersActivity.this.getString(R.string.o_update_progress));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			try {
				mDialog.show();
			} catch (Exception e) {
				AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread. It writes the task's own list and index, so the click
			// handlers keep reading the list shown until onPostExecute hands these on.
			if (mCurrentTab == 0) {
				mFetchedOrders = ServerCommunications.getNextOrders();
				// Takes only the first order with status 2, and only while the stored vehicle
				// status is below 40, so a vehicle status of 40 or more leaves no unfinished job.
				// That order's last driver status is then fetched with one extra request. For
				// example, statuses [1, 2, 2] give index 1 and a single extra call.
				for (int i = 0; i < mFetchedOrders.size(); i++) {
					if (mFetchedOrders.get(i).getStatus() == 2
							&& SharedPrefsData.getVehicleStatus() < 40) {
						mFetchedUnfinishedJobIndex = i;
						mFetchedOrders.get(i)
								.setLastDriverStatusForOrder(
										ServerCommunications
												.getLastVorForOrder(
														OrdersActivity.this,
														mFetchedOrders.get(i).getId()));
						break;
					}
				}
			} else {
				mFetchedOrders = ServerCommunications
						.getPastOrders(OrdersActivity.this);
			}

			// A single order carrying the default id marks a failed request
			if (mFetchedOrders.size() == 1 && mFetchedOrders.get(0).getId() == C.DefVal.INT) {
				return false;
			} else {
				// Any other result, an empty list included, counts as success; an empty list then
				// leads to the empty message.
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
			}
			if (success) {
				mOrders = mFetchedOrders;
				mUnfinishedJobIndex = mFetchedUnfinishedJobIndex;
				if (mOrders.size() > 0) {
					showList();
				} else {
					showEmptyList();
				}
			} else {
				// On failure the list view and the list it shows stay; only the error dialog is shown.
				final Dialog error = new Dialog(OrdersActivity.this);
				error.setTitle(OrdersActivity.this.getResources().getString(
						R.string.err_orders_title));
				error.setContentView(R.layout.loginerror);
				TextView errorContent = (TextView) error
						.findViewById(R.id.errorContent);
				errorContent.setText(OrdersActivity.this.getResources()
						.getString(R.string.err_orders));
				Button ok = (Button) error.findViewById(R.id.ok);
				ok.setBackgroundDrawable(AppCssColors
						.selectorBackgroundColor(OrdersActivity.this, AppCssColors
								.getColor("button_lightblue",
										OrdersActivity.this), AppCssColors
								.getColor("button_mediumblue",
										OrdersActivity.this)));
				ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							error.dismiss();
						} catch (Exception e) {
							AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
						}
					}
				});

				try {
					error.show();
				} catch (Exception e) {
					AppLogging.logDialogException(OrdersActivity.this.getClass(), e);
				}
			}
		}
	}
}
