/*
 * Lists prebooked orders for a chosen time, place and set of vehicle categories, and reloads them
 * whenever any of the three changes. onCreate wires the screen, then a background task fetches
 * vehicle categories, fills the selector grid and starts the first order load. Picking a date,
 * returning a place from SetDestinationActivity or toggling a category each start a new
 * DoGetOrdersTask. That task reads the shared fields mSelectedDate and mLocation and the adapter's
 * selection, queries the server and swaps the result into mOrders. Tapping an order opens its
 * details screen.
 */
package com.mellabex.driverslibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.location.VehicleLocationListenerV2;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.DialogUtils;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;
import com.mellabex.driverslibrary.vehicleSelector.VehicleCategory;
import com.mellabex.driverslibrary.vehicleSelector.VehicleSelectorAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PrebookedActivity extends UnReadInformerActivity
{
	/**
	 * mLocationTV and mLocationArrow are recoloured once a place is picked, and mDateTV shows the
	 * chosen time in the 12-hour display pattern.
	 */
	private TextView						mLocationTV, mDateTV, mLocationArrow;
	private ArrayList< VehicleCategory >	mVehicleCategories;
	private List< Order >					mOrders;
	/**
	 * Null until the picker confirms a time or the first order load fills it with the current
	 * time; every later load reuses it.
	 */
	private Calendar						mSelectedDate;
	private ListView						mList;
	/**
	 * The picked pickup point. While it is null, an order load falls back to the device's last
	 * known location and stores it here, so later loads keep that point until a place is picked.
	 */
	private LatLng							mLocation;

	private VehicleSelectorAdapter						mVehicleSelectorAdapter = null;
	private GridView									mVehicleSelectorGridView = null;
	private LinearLayout								mVehicleSelectorContrainerLL = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceBundle )
	{
		// The order of these calls matters: initUI finds mList first, and initLocation and
		// initDate bind the text views that the result and picker handlers write to. Category
		// loading comes last because its completion starts the first order load.
		super.onCreate( savedInstanceBundle );
		setContentView( R.layout.activity_prebooked );
		mOrders = new ArrayList< Order >();
		
		initBlinkButton();
		initUI();
		
		initLocation();

		initDate();
		
		initVehicleCategories();
	}
	
	private void initVehicleCategories()
	{
		// The task is started before the grid and adapter below are assigned, but its
		// onPostExecute runs on the main thread only after onCreate returns, so both exist by
		// then.
		new DoGetVehicleCategoriesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		
		mVehicleSelectorGridView = (GridView) findViewById( R.id.b_newbooking_vehicleSelector_twv );
		mVehicleSelectorAdapter = new VehicleSelectorAdapter( PrebookedActivity.this, 0, new ArrayList<VehicleCategory>() );
		mVehicleSelectorContrainerLL = (LinearLayout) findViewById( R.id.vehicleSelectorContrainerLL );

		//adapter is set, then when categories are loaded, they are attached to the adapter
		mVehicleSelectorGridView.setAdapter( mVehicleSelectorAdapter );
		mVehicleSelectorContrainerLL.setBackgroundColor( AppCssColors.getColor( "action_button_color", PrebookedActivity.this ) );
		mVehicleSelectorContrainerLL.setVisibility( View.VISIBLE );
		mVehicleSelectorGridView.setOnItemClickListener( mVehicleSelectorItemSelectListner );
	}
	
	private OnItemClickListener mVehicleSelectorItemSelectListner = new OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			// Each tap flips that category's selection and reloads orders with the new selection,
			// so two taps in a row start two loads.
			mVehicleSelectorAdapter.toggleSelection( position );
			mVehicleSelectorGridView.setSelection( position );
			new DoGetOrdersTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	};
	
	private DialogResponseHandlerInterface	mDateTimePickerDialogResponseHandler		= new DialogResponseHandlerInterface()
	{

		@Override
		public void onConfirmationSelection( Object object )
		{
			// The picker returns a Calendar, which becomes the query time for this load and every
			// later one and is shown in the same pattern initDate uses.
			mSelectedDate = (Calendar) object;
			SimpleDateFormat	dateFormat = new SimpleDateFormat( "dd MMM yyyy h:mm a" );
			String	date = dateFormat.format( mSelectedDate.getTime() );
			mDateTV.setText( date );
			new DoGetOrdersTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

		}

		@Override
		public void onCancellationSelection()
		{
		}
	};

	private void initDate()
	{
		LinearLayout dateLayout = (LinearLayout) findViewById( R.id.dateLL );
		dateLayout.setClickable( true );
		dateLayout.setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The picker opens on the last confirmed time, or on the current time before any
				// choice.
				DialogUtils.showDateTimerPicker( ( mSelectedDate != null ) ? mSelectedDate.getTime() : new Date(), 0, true, PrebookedActivity.this, mDateTimePickerDialogResponseHandler );
			}
		} );

		mDateTV = (TextView) findViewById( R.id.dateTV );
		// The label starts at the current time while mSelectedDate stays null; the first load then
		// takes Calendar.getInstance(), so the label and the first query show about the same
		// moment.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat( "dd MMM yyyy h:mm a" );
		String date = dateFormat.format( cal.getTime() );
		mDateTV.setText( date );
	}

	private void initLocation()
	{
		LinearLayout locationLayout = (LinearLayout) findViewById( R.id.locationLL );
		locationLayout.setClickable( true );
		locationLayout.setOnClickListener( new OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				// The device's last known position is sent as the ORIGIN extra, converted to the
				// Mapbox LatLng type that SetDestinationActivity reads back.
				Location l = VehicleLocationListenerV2.getInstance( getApplicationContext(), null ).getLastKnownLocation();

				com.mapbox.mapboxsdk.geometry.LatLng origin = new com.mapbox.mapboxsdk.geometry.LatLng( l.getLatitude(), l.getLongitude() );

				Intent i = new Intent( PrebookedActivity.this, SetDestinationActivity.class );
				i.putExtra( "ORIGIN", origin );
				i.putExtra( "TITLE", PrebookedActivity.this.getResources().getString( R.string.set_location_title ) );
				// Request code 0; onActivityResult does not check it and accepts any OK result
				// that carries a RESULT place.
				startActivityForResult( i, 0 );
			}
		} );

		mLocationTV = (TextView) findViewById( R.id.locationTV );
		mLocationArrow = (TextView) findViewById( R.id.locationArrow );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// A cancelled pick, or one without a PlaceData, leaves mLocation, the label and the list
		// unchanged.
		if ( RESULT_OK == resultCode && data != null )
		{

			PlaceData pickupPlaceData = data.getParcelableExtra( "RESULT" );

			if ( pickupPlaceData != null )
			{
				// The place is stored as the Google Maps LatLng that the order query reads. The
				// label turns black and the arrow takes the navigation bar colour to show that a
				// place is set.
				mLocation = new LatLng( pickupPlaceData.getLatitude(), pickupPlaceData.getLongitude() );
				mLocationTV.setText( pickupPlaceData.getFullAddress() );
				mLocationTV.setTextColor( getResources().getColor( R.color.black ) );
				mLocationArrow.setTextColor( AppCssColors.getColor("navigation_bar_color", this) );
				new DoGetOrdersTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
			}
		}
	}

	private class DoGetOrdersTask extends AsyncTask< Void, Integer, Boolean >
	{
		private ProgressDialog	mDialog;
		private List< Order >	mFetchedOrders;

		@Override
		protected void onPreExecute()
		{
			// Every load shows its own dialog, and its onPostExecute dismisses that one.
			mDialog = new ProgressDialog( PrebookedActivity.this );
			mDialog.setMessage( getString( R.string.o_update_progress ) );
			mDialog.setIndeterminate( true );
			// Being cancelable lets the user close the dialog with back; the load itself keeps
			// running and still updates the list.
			mDialog.setCancelable( true );
			try
			{
				mDialog.show();
			}
			catch ( Exception e )
			{
				AppLogging.logDialogException( PrebookedActivity.this.getClass(), e );
			}
		}

		@Override
		protected Boolean doInBackground( Void... params )
		{
			boolean result = true;
			if ( mSelectedDate == null )
				mSelectedDate = Calendar.getInstance();
			// The server gets a 24-hour timestamp in this pattern, unlike the 12-hour text shown
			// on screen.
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
			if ( mLocation == null )
			{
				Location l = VehicleLocationListenerV2.getInstance( getApplicationContext(), null ).getLastKnownLocation();
				mLocation = new LatLng(l.getLatitude(), l.getLongitude());
			}

			String	selectedCategoryIds = "";
			// Category ids are joined with commas: selected ids 2 and 5 give "2,5," and the trim
			// leaves "2,5". With no selection the string stays empty and the trim is skipped,
			// since substring would otherwise get -1.
			if( mVehicleSelectorAdapter.getSelectedItems().size() > 0 )
			{
				for ( Integer id : mVehicleSelectorAdapter.getSelectedItems() )
				{
					selectedCategoryIds += id + ",";	
				}
				//Remove the last comma
				selectedCategoryIds = selectedCategoryIds.substring( 0, selectedCategoryIds.length() - 1 );
			}
			
			
			// mOrders takes this list only in onPostExecute on success. The order list click handler
			// indexes into mOrders, so it must stay the list the adapter was built from.
			mFetchedOrders = ServerCommunications.getPrebookedOrders( PrebookedActivity.this, dateFormat.format( mSelectedDate.getTime() ), String.valueOf( mLocation.latitude ), String.valueOf( mLocation.longitude ) , selectedCategoryIds );

			//A single order with the default id means the server failed to return orders
			if ( mFetchedOrders.size() == 1 && ( mFetchedOrders.get(0).getId() == C.DefVal.INT ) )
				result = false;
			return result;
		}

		@Override
		protected void onPostExecute( Boolean success )
		{
			try
			{
				mDialog.dismiss();
			}
			catch ( Exception e )
			{
				AppLogging.logDialogException( PrebookedActivity.this.getClass(), e );
			}

			// On success, an empty list shows the no-orders text instead of the list. On failure,
			// mOrders and the visible list stay as they were and an error dialog is shown.
			if ( success )
			{
				mOrders = mFetchedOrders;
				if ( mOrders.size() > 0 )
					showList();
				else
					showEmptyList();
			}
			else
			{
				// The error dialog reuses the login error layout, replacing its text with the
				// orders error message; its OK button only dismisses it.
				final Dialog dialog = new Dialog( PrebookedActivity.this );
				dialog.setTitle( getResources().getString( R.string.err_orders_title ) );
				dialog.setContentView( R.layout.loginerror );
				TextView error = (TextView) dialog.findViewById( R.id.errorContent );

				error.setText( getResources().getString( R.string.err_orders ) );

				Button ok = (Button) dialog.findViewById( R.id.ok );
				ok.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(PrebookedActivity.this,
						AppCssColors.getColor("button_lightblue", PrebookedActivity.this),
						AppCssColors.getColor("button_mediumblue", PrebookedActivity.this)));
				ok.setOnClickListener( new OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						try
						{
							dialog.dismiss();
						}
						catch ( Exception e )
						{
							AppLogging.logDialogException( PrebookedActivity.this.getClass(), e );
						}
					}
				} );
				try
				{
					dialog.show();
				}
				catch ( Exception e )
				{
					AppLogging.logDialogException( PrebookedActivity.this.getClass(), e );
				}
			}
		}

	}

	private class DoGetVehicleCategoriesTask extends AsyncTask< Void, Integer, Boolean >
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Boolean doInBackground( Void... params )
		{
			// Fetched off the main thread into a field that onPostExecute reads. The task returns
			// true in every case, so its result is never used to detect a failed fetch.
			mVehicleCategories = ServerCommunications.getPrebookedVehicleCategories( PrebookedActivity.this );

			return true;
		}

		@Override
		protected void onPostExecute( Boolean bln )
		{
			//One column per VehicleCategory
			mVehicleSelectorGridView.setNumColumns( mVehicleCategories.size() );
			
			// Categories are appended to the adapter already attached to the grid. The first order
			// load then starts, using whatever selection the adapter holds at that point.
			mVehicleSelectorAdapter.add( mVehicleCategories );
			
			new DoGetOrdersTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}

	}

	/**
	 * Colours the back button, background and title bar from the app colour table and gives three
	 * icon views the icon font. Back finishes the screen without returning a result.
	 */
	private void initUI()
	{
		Button back = (Button) findViewById( R.id.back );
		back.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
		back.setTextColor(AppCssColors.getColor("action_button_text_color", this));
		back.setOnClickListener( new OnClickListener()
		{

			@Override
			public void onClick( View v )
			{
				finish();
			}
		} );
		RelativeLayout mainLayout = (RelativeLayout) findViewById( R.id.mainRL );
		mainLayout.setBackgroundColor( AppCssColors.getColor( "screen_background_color", this ) );

		RelativeLayout topLayout = (RelativeLayout) findViewById( R.id.titleRL );
		topLayout.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));

		mList = (ListView) findViewById( R.id.listOrders );


		( (TextView) findViewById( R.id.mapMarker ) ).setTypeface( getAwesomeFont() );
		( (TextView) findViewById( R.id.locationArrow ) ).setTypeface( getAwesomeFont() );
		( (TextView) findViewById( R.id.calendar ) ).setTypeface( getAwesomeFont() );
	}

	private void showEmptyList()
	{
		// Hides the list and shows the no-orders text; showList reverses both.
		mList.setVisibility( View.GONE );
		TextView noOrders = (TextView) findViewById( R.id.noOrders );
		noOrders.setVisibility( View.VISIBLE );
	}

	private void showList()
	{
		// Each successful non-empty load replaces the old adapter with a fresh one built over
		// mOrders.
		OrdersListAdapter adapter = new OrdersListAdapter( PrebookedActivity.this, mOrders );
		mList.setAdapter( adapter );
		mList.setVisibility( View.VISIBLE );
		TextView noOrders = (TextView) findViewById( R.id.noOrders );
		noOrders.setVisibility( View.GONE );

		mList.setOnItemClickListener( new OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView<?> parent, View view, final int position, long id )
			{
				// position indexes mOrders, the list this adapter was built from. The order is
				// passed to the details screen in the "order" extra.
				Order o = mOrders.get( position );

				Intent i = new Intent( PrebookedActivity.this, CurrentJobDetailsActivity.class );
				i.putExtra( "order", o );
				startActivity( i );

			}
		} );
	}


}
