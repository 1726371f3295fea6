/*
 * Shows a recap of the current order before the driver ends it, then sends the end-job request on
 * background tasks. Confirm starts DoEndJobTask, and its result leads to one of four outcomes: a
 * session-expired dialog that can start DoLogoutTask, a DoVehicleOnRoadIdTask check on 403, a
 * retry toast, or a return to HomeActivity. The three tasks share one ProgressDialog in mDialog.
 * DoEndJobTask creates it and the later tasks only show, hide or dismiss it, so DoEndJobTask must
 * run first.
 */
package com.mellabex.driverslibrary.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.LoginActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.DateFormatting;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.util.Date;

public class JobRecapDialog extends Dialog {
	
	/**
	 * The order being recapped; DoEndJobTask marks it current before it sends the end-job request.
	 */
	private Order mOrder;
	/**
	 * When true, loadUI switches to the no-show labels and alert colours and hides the payment
	 * row, and the flag is passed to ServerCommunications.endJob.
	 */
	private boolean mNoShow;
	/**
	 * Progress dialog shared by all three tasks; it is null until DoEndJobTask.onPreExecute
	 * creates it, so any task that touches it must run after that.
	 */
	private ProgressDialog mDialog;
	/**
	 * The hosting activity, used to start the next screen and to finish itself when the flow
	 * leaves this job.
	 */
	private Activity mContext;
    
    /**
     * The context must be an Activity because it is cast and kept in mContext; any other Context
     * throws ClassCastException here. The layout is filled at once, so the order must be non-null
     * when passed.
     */
    public JobRecapDialog(Context context, Order currentOrder, boolean noShow) {
		super(context);
		mNoShow = noShow;
		mContext = (Activity)context;
		mOrder = currentOrder;
		loadUI(context);
	}
    
    private void loadUI(Context context) {
		setTitle(context.getResources().getString(R.string.cjr_title));
        setContentView(R.layout.current_job_recap);      
        final TextView name = (TextView) findViewById(R.id.name);
        final TextView arrived = (TextView) findViewById(R.id.arrived);
        final TextView from = (TextView) findViewById(R.id.from);
        final TextView to = (TextView) findViewById(R.id.to);
        final TextView price = (TextView) findViewById(R.id.price);
        final TextView paymentType = (TextView) findViewById(R.id.paymentType);
        final ImageView cash = (ImageView) findViewById(R.id.paymentTypeCash);
        final ImageView card = (ImageView) findViewById(R.id.paymentTypeCard);
        final Button back = (Button) findViewById(R.id.back);
        final Button confirm  = (Button) findViewById(R.id.confirm);
        final LinearLayout payLayout = (LinearLayout) findViewById(R.id.payLL);
        name.setText(mOrder.getCustomerName());
        from.setText(mOrder.getFormattedFromAddress());
        to.setText(mOrder.getFormattedToAddress());
        price.setText(mOrder.getFormattedPrice());
        paymentType.setText(mOrder.getPaymentType());
        // Shows the cash icon when the payment type contains the localized cash word, ignoring
        // case; if jd_cash were "Cash", a type of "cash on board" would match. A null payment
        // type, or any other text, falls through to the card icon.
        if(mOrder.getPaymentType()!=null && mOrder.getPaymentType().toLowerCase().contains(context.getResources().getString(R.string.jd_cash).toLowerCase())) {
			cash.setVisibility(View.VISIBLE);
			card.setVisibility(View.GONE);
		} else {
			card.setVisibility(View.VISIBLE);
			cash.setVisibility(View.GONE);
		}
        // The arrival time shown is the device clock at the moment the dialog is built, not a time
        // taken from the order.
        arrived.setText(DateFormatting.getFormattedTime(new Date()));
        // No-show mode overrides the defaults set above: alert colours and label on confirm, the
        // pickup legend, the no-show title, and no payment row.
        if(mNoShow) {
        	confirm.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(mContext, AppCssColors.getColor("button_alert_color",mContext),AppCssColors.getColor("button_alert_pressed_color",mContext)));
        	confirm.setTextColor(AppCssColors.getColor("button_alert_text_color",mContext));
        	confirm.setText(mContext.getResources().getString(R.string.cjr_noshow));
        	final TextView legend = (TextView) findViewById(R.id.arrivedLegend);
        	legend.setText(mContext.getResources().getString(R.string.cjr_pickup));	        	
        	setTitle(context.getResources().getString(R.string.cjr_noshow));
        	payLayout.setVisibility(View.GONE);
        }        	
        back.setOnClickListener(new View.OnClickListener() {          
            public void onClick(View v) {
            	try {
					dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(JobRecapDialog.class, e);
				}
            }
        });
        // Each tap starts its own DoEndJobTask, which creates a new progress dialog and overwrites
        // mDialog.
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
                new DoEndJobTask().execute();                
            }
        });
	}

    /**
     * Runs after a 403 from the end-job request. It yields true when the server's vehicle-on-road
     * id equals the stored vehicle session id, or when they differ and invalidSession reports
     * false. It yields false only when the ids differ and invalidSession reports true.
     */
    private class DoVehicleOnRoadIdTask extends AsyncTask<Void, Integer, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... params) {
			int serverVehicleId = ServerCommunications.getVehicleOnRoadId();
			// The stored session id is a string parsed here; a non-numeric value throws
			// NumberFormatException inside the background task.
			if(serverVehicleId == Integer.parseInt(SharedPrefsData.getVehicleSessionId())){
				return true;
			}else{
				return ServerCommunications.invalidSession(getContext()) ? false : true;				
			}
		}
		/**
		 * Dismisses the progress dialog that DoEndJobTask's 403 branch left open, then shows the
		 * session-expired dialog on false or the general 403 dialog on true.
		 */
		protected void onPostExecute(final Boolean success){
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				AppLogging.logDialogException(JobRecapDialog.class, e);
			}
			if(success == false){
				final Dialog dialog = new Dialog(getContext());
				dialog.setTitle(getContext().getResources().getString(R.string.err_session_title));
				dialog.setContentView(R.layout.loginerror);
				TextView txtLogError = (TextView) dialog.findViewById(R.id.errorContent); 
				txtLogError.setText(getContext().getResources().getString(R.string.err_session));
				Button btn = (Button) dialog.findViewById(R.id.ok);
				btn.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(getContext(),
						AppCssColors.getColor("button_lightblue",getContext()),AppCssColors.getColor("button_mediumblue",getContext())));
				btn.setText(getContext().getResources().getString(R.string.err_session_out));
				btn.setOnClickListener(new View.OnClickListener() { 
		            public void onClick(View v) {
		            	// Logout starts before this dialog is dismissed; DoLogoutTask shows
		            	// mDialog again as its own progress indicator.
		            	new DoLogoutTask().execute();
		            	try {
		            		dialog.dismiss();
						} catch (Exception e) {
							AppLogging.logDialogException(JobRecapDialog.class, e);
						}
		            }
		        });
				try {
					dialog.show();
				} catch (Exception e) {
					AppLogging.logDialogException(JobRecapDialog.class, e);
				}
			}else{
				// The vehicle status is stored before the dialog appears, so it changes even if
				// the driver never taps OK.
				SharedPrefsData.setVehicleStatus(10);
				final Dialog dialog = new Dialog(getContext());
				dialog.setTitle(getContext().getResources().getString(R.string.err_403general_title));
				dialog.setContentView(R.layout.loginerror);
				TextView txtError = (TextView) dialog.findViewById(R.id.errorContent); 
				txtError.setText(getContext().getResources().getString(R.string.err_403general));
				Button ok = (Button) dialog.findViewById(R.id.ok);
				ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(getContext(),
						AppCssColors.getColor("button_lightblue",getContext()),AppCssColors.getColor("button_mediumblue",getContext())));
				ok.setText(getContext().getResources().getString(R.string.err_403general_out));
				ok.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	// Resets the stored current job to the default value, then returns to
		            	// HomeActivity with CLEAR_TOP; unlike the success path of DoEndJobTask,
		            	// the hosting activity is not finished here.
		            	SharedPrefsData.setCurrentJob(C.DefVal.INT);
		            	try {
		            		dialog.dismiss();
						} catch (Exception e) {
							AppLogging.logDialogException(JobRecapDialog.class, e);
						}
		        		Intent intent = new Intent(getContext(), HomeActivity.class);
		        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		mContext.startActivity(intent);	                    
		            }
		        });
				try {
					dialog.show();
				} catch (Exception e) {
					AppLogging.logDialogException(JobRecapDialog.class, e);
				}
			}
		}
	}
    private class DoEndJobTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        @Override
        protected void onPreExecute() {
        	// Creates the shared progress dialog; DoVehicleOnRoadIdTask and DoLogoutTask call it
        	// without creating their own.
        	mDialog = new ProgressDialog(getContext());
        	mDialog.setMessage(getContext().getResources().getString(R.string.cjr_finish_progress));
        	mDialog.setIndeterminate(true);
        	// Cancelable, so the driver can close the spinner with back; the request keeps running
        	// in the background.
        	mDialog.setCancelable(true);
        	try {
        		mDialog.show();
			} catch (Exception e) {
				AppLogging.logDialogException(JobRecapDialog.class, e);
			}
        }

        @Override
        protected MyHttpResponse doInBackground(Void... arg0) {
        	mOrder.setCurrent(true);
        	// On 401 the response counts as a success unless invalidSession reports true. For
        	// example, 401 with invalidSession false gives success true, and onPostExecute takes
        	// the success path to HomeActivity. 401 with invalidSession true gives success false
        	// and the session-expired dialog.
        	MyHttpResponse finishJobResponse = ServerCommunications.endJob(getContext(),mNoShow);
        	if(finishJobResponse.getStatusCode().intValue() == 401)
        	{
        		finishJobResponse.setSuccess(true);
        		boolean invalidSession = ServerCommunications.invalidSession(getContext());
        		if(invalidSession){
        			finishJobResponse.setSuccess(false);
        		}
        	}
        	return finishJobResponse;
        }

        protected void onPostExecute(final MyHttpResponse finishJobResponse) {
        	try {
        		// Dismisses the recap dialog itself, not the progress dialog, so the recap closes
        		// whatever the outcome.
        		dismiss();        		
			} catch (Exception e) {
				AppLogging.logDialogException(JobRecapDialog.class, e);
			}
        	// The progress dialog is dismissed in every branch but the 403 one. In that case
        	// DoVehicleOnRoadIdTask dismisses it when it finishes.
        	if( finishJobResponse.getStatusCode().intValue() == 401 && !finishJobResponse.isSuccess()){
        		try {
        			mDialog.dismiss();
				} catch (Exception e) {
					AppLogging.logDialogException(JobRecapDialog.class, e);
				}
            	final Dialog dialog = new Dialog(getContext());
    			dialog.setTitle(getContext().getResources().getString(R.string.err_session_title));
    			dialog.setContentView(R.layout.loginerror);
    			TextView txtLogError = (TextView) dialog.findViewById(R.id.errorContent); 
    			txtLogError.setText(getContext().getResources().getString(R.string.err_session));
    			Button btn = (Button) dialog.findViewById(R.id.ok);
    			btn.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(getContext(),
    					AppCssColors.getColor("button_lightblue",getContext()),AppCssColors.getColor("button_mediumblue",getContext())));
    			btn.setText(getContext().getResources().getString(R.string.err_session_out));
    			btn.setOnClickListener(new View.OnClickListener() { 
    	            public void onClick(View v) {
    	            	new DoLogoutTask().execute();
    	            	try {
    	            		dialog.dismiss();
    					} catch (Exception e) {
    						AppLogging.logDialogException(JobRecapDialog.class, e);
    					}
    	            }
    	        });
    			try {
    				dialog.show();
    			} catch (Exception e) {
    				AppLogging.logDialogException(JobRecapDialog.class, e);
    			}		
            } 
        	else if(finishJobResponse.getStatusCode().intValue() == 403)
			{
				new DoVehicleOnRoadIdTask().execute();
			}
        	else if(!finishJobResponse.isSuccess()) {
        		try {
        			mDialog.dismiss();
        		} catch (Exception e) {
        			AppLogging.logDialogException(JobRecapDialog.class, e);
        		}
        		// The server did not end the job, so the driver stays on the job screen.
        		Toast.makeText(mContext, R.string.error_retry, Toast.LENGTH_SHORT).show();
        	}
        	else {
        		try {
        			mDialog.dismiss();
        		} catch (Exception e) {
        			AppLogging.logDialogException(JobRecapDialog.class, e);
        		}
        		// The acknowledgement time is recorded only for no-show endings.
        		if(mNoShow){
        			SharedPrefsData.setLastNotificationAcknowledgedTime(System.currentTimeMillis());
        		}        		
        		Intent intent = new Intent(getContext(), HomeActivity.class);
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		getContext().startActivity(intent);
        		// Finishes the hosting activity after starting HomeActivity, so back does not
        		// return to the finished job.
        		mContext.finish();
        	}
        }
    }
    /**
     * Logs out on a background thread, then opens LoginActivity and finishes the hosting activity.
     * It only shows and hides mDialog and never creates it, so it must run after DoEndJobTask has
     * set mDialog.
     */
    private class DoLogoutTask extends AsyncTask<Void, Integer, Void> {

        protected void onPreExecute() {
        	try {
        		mDialog.show();
			} catch (Exception e) {
				AppLogging.logDialogException(JobRecapDialog.class, e);
			}
        }

        protected Void doInBackground(Void... params) {
        	ServerCommunications.logout(getContext());
			return null;
        }

        protected void onPostExecute(Void nothing) {
        	try {
				mDialog.hide();
			} catch (Exception e) {
				AppLogging.logDialogException(JobRecapDialog.class, e);
			}
			Intent intent = new Intent(getContext(), LoginActivity.class);
			// SINGLE_TOP reuses a LoginActivity already at the top of the stack instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mContext.startActivity(intent);
			mContext.finish();
        }
    }
}
