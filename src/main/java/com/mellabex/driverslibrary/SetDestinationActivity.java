/*
 * Lets the user pick a place by typed or spoken search around a starting point, and returns it to
 * the caller. The caller's ORIGIN extra seeds mPickupPlaceData, the reference point given to each
 * search. Typing at least three characters schedules performMellabexSearch through a
 * DelayedExecutioner, while a voice result fills the input and searches at once. Each search
 * cancels the previous task and, on a successful non-empty reply, replaces the adapter's rows.
 * Tapping a row finishes with RESULT_OK and the chosen PlaceData under "RESULT".
 */
package com.mellabex.driverslibrary;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mellabex.driverslibrary.data.DialogResponseHandlerInterface;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.search.SearchResponseInterface;
import com.mellabex.driverslibrary.search.SetDestinationSearchListAdapter;
import com.mellabex.driverslibrary.search.MellabexPlacesSearchAsyncTask;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.DelayedExecutioner;
import com.mellabex.driverslibrary.utils.DialogUtils;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SetDestinationActivity extends UnReadInformerActivity
{
	private static int					DISTANCE_CUTOFF									= 500000;	//500 kms

	/**
	 * Tags the speech recognition request so onActivityResult can pick out its reply; results for
	 * any other request code are ignored there.
	 */
	private static int					VOICE_RECOG_REQUEST_CODE						= 1;

	private EditText					mSearchInputET;
	private ProgressBar					mProgressPB;
	private Button						mVoiceSearchB;
	private ListView					mToAddressLV;

	/**
	 * Built from the ORIGIN coordinates alone. It is the reference point passed to every search
	 * and used by getDistanceToLocation.
	 */
	private PlaceData					mPickupPlaceData;
	private PlaceData					mSelectedDestination;
	
	/**
	 * Holds the last started search so that a newer search, or input shorter than three
	 * characters, can cancel it.
	 */
	private AsyncTask< Void, Void, Integer >	mMellabexPlacesSearchTask						= null;
	private SetDestinationSearchListAdapter	mToAddressSearchResultsAdapter					= null;
	/**
	 * Created on the first edit of three or more characters and reused, so every later such edit
	 * calls delayedExecute on the same instance.
	 */
	private DelayedExecutioner				mDelayedExecutioner								= null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.set_destination_activity );

		RelativeLayout mainLayout = (RelativeLayout) findViewById( R.id.mainRL );
		mainLayout.setBackgroundColor(AppCssColors.getColor("screen_background_color", this));

		RelativeLayout topLayout = (RelativeLayout) findViewById( R.id.titleRL );
		topLayout.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));

		Button back = (Button) findViewById( R.id.back );
		back.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
		back.setTextColor(AppCssColors.getColor("action_button_text_color", this));

		Intent i = getIntent();
		// The caller must supply ORIGIN as a Mapbox LatLng; its coordinates are read below without
		// a check.
		LatLng origin = i.getParcelableExtra( "ORIGIN" );
		// Without a TITLE extra, the layout's own title text stays.
		if ( i.hasExtra( "TITLE" ) )
			((TextView) findViewById( R.id.title )).setText( i.getStringExtra( "TITLE" ) );
		
		mPickupPlaceData = new PlaceData();
		mPickupPlaceData.setLatitude( origin.getLatitude() );
		mPickupPlaceData.setLongitude( origin.getLongitude() );
		
		mToAddressLV = (ListView) findViewById( R.id.toAddressLV );
		mSearchInputET = (EditText) findViewById( R.id.searchInputET );
		mSearchInputET.addTextChangedListener(new TextWatcher() 
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Searches start at 3 characters. Shorter input hides the progress bar, cancels
				// any pending or running search and clears the results.
				if (SetDestinationActivity.this.mSearchInputET.getText().toString().length() >= 3) 
				{
					// The runnable and the value 1000 are fixed when the executioner is first
					// created and are reused for every later edit.
					if (mDelayedExecutioner == null)
						mDelayedExecutioner = new DelayedExecutioner(new Runnable() {
							@Override
							public void run() {
								performMellabexSearch();
							}
						}, 1000);
					// With "ab" the else branch below clears everything; typing "c" makes "abc",
					// which reaches this call.
					mDelayedExecutioner.delayedExecute();
				} 
				else 
				{

					mProgressPB.setVisibility( View.GONE );
					if (mDelayedExecutioner != null)
						mDelayedExecutioner.cancel();
					if (mMellabexPlacesSearchTask != null) 
						mMellabexPlacesSearchTask.cancel( true );
					mToAddressSearchResultsAdapter.clear();
				}
			}
		});
		mToAddressLV.setOnItemClickListener( new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The row's PlaceData is returned to the caller, which reads it as "RESULT" and
				// uses its coordinates and full address.
				mSelectedDestination = mToAddressSearchResultsAdapter.getItem( position );
				Intent i = new Intent();
				i.putExtra( "RESULT", mSelectedDestination );
				setResult( RESULT_OK, i );
				finish();
			}
		});
		
		mToAddressSearchResultsAdapter = new SetDestinationSearchListAdapter(this);
		mToAddressLV.setAdapter(mToAddressSearchResultsAdapter);
		
		mProgressPB = (ProgressBar)findViewById( R.id.progressPB );
		mVoiceSearchB = (Button)findViewById( R.id.voiceRecogB );
		mVoiceSearchB.setOnClickListener( new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try 
				{
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak destination address");
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// Up to two transcripts are requested, but onActivityResult uses only the
					// first.
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
					startActivityForResult(intent, VOICE_RECOG_REQUEST_CODE);
					
				} 
				catch (Exception e) 
				{
					// Starting the recognizer throws when no activity can handle speech
					// recognition; any exception here becomes a short toast instead of a crash.
					Toast.makeText(SetDestinationActivity.this, R.string.error_voice_recog_not_available, Toast.LENGTH_SHORT).show();
				}	
			}});
		
		initBlinkButton();
		setBlinkingButtonTextAndSize();
		// The blinking button closes the screen without setting a result, so the caller gets a
		// cancelled result and PrebookedActivity keeps its previous place.
		getBlinkingButton().setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	
	private void performMellabexSearch() 
	{
		// The bar is shown here and hidden only in onComplete or when the input drops below three
		// characters.
		mProgressPB.setVisibility( View.VISIBLE );
		
		// Cancelling before replacing the field means only the newest search task is tracked.
		if (mMellabexPlacesSearchTask != null) 
			mMellabexPlacesSearchTask.cancel( true );
		// The text is read when the search runs, not when it was scheduled, so the query uses the
		// latest input.
		String	searchText = mSearchInputET.getText().toString();
		
		mMellabexPlacesSearchTask = new MellabexPlacesSearchAsyncTask(searchText, mPickupPlaceData, true, new SearchResponseInterface() 
				{
					@Override
					public void onComplete(int code, ArrayList<PlaceData> placesList) 
					{
						// Only SUCCESS_STATUS with a non-empty list replaces the results. Any other reply
						// keeps the previous list, and the progress bar is hidden either way.
						if (code == SearchResponseInterface.SUCCESS_STATUS)
						{
							if (placesList != null)
							{
								if (placesList.size() > 0)
								{
									mToAddressSearchResultsAdapter.clear();
									mToAddressSearchResultsAdapter.add(placesList);
								}
							}
						}
						mProgressPB.setVisibility( View.GONE );
					}
		});
		mMellabexPlacesSearchTask.execute();
	}
	
	@SuppressWarnings( "unused" )	
	private ArrayList<PlaceData> simpleCleanPlacesList(ArrayList<PlaceData> placesList)
	{
		ArrayList<PlaceData> returnList = new ArrayList<PlaceData> ();
		for( PlaceData placeData : placesList )
		{
			if (getDistanceToLocation(placeData) < DISTANCE_CUTOFF)
				returnList.add(placeData);
		}
		return sortLocations(returnList);
	}
	
	@SuppressWarnings( "unused" )
	private ArrayList<PlaceData> cleanGoogleSearchResults(ArrayList<PlaceData> placesList)
	{
		ArrayList<PlaceData> returnList = new ArrayList<PlaceData> ();
		for( PlaceData mPlacesData : placesList )
		{
			boolean hasPlaceName = (mPlacesData.isGoogleSearchResult() && mPlacesData.getPOI() != null);
			boolean hasDetailedAddress = ( (mPlacesData.getPOI() != null && !mPlacesData.getPOI().equalsIgnoreCase( "" )) || (mPlacesData.getStreetNumber() != null && !mPlacesData.getStreetNumber().equalsIgnoreCase( "" )) || (mPlacesData.getStreet() != null && !mPlacesData.getStreet().equalsIgnoreCase( "" )) );
			boolean hasCity = (mPlacesData.getCity() != null && !mPlacesData.getCity().equalsIgnoreCase( "" ));
			boolean hasPostcode = (mPlacesData.getPostcode() != null && !mPlacesData.getPostcode().equalsIgnoreCase( "" ));
			if (hasPlaceName || (hasDetailedAddress && hasCity && hasPostcode))
				returnList.add(mPlacesData);
		}
		return returnList;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == VOICE_RECOG_REQUEST_CODE) 
		{
			ArrayList< String > resultList = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
			if (resultList != null && resultList.size() > 0) 
			{
				// Setting the text also runs afterTextChanged, which schedules a delayed search
				// for three or more characters, besides the immediate search below.
				String fetchedTranscript = resultList.get( 0 );
				mSearchInputET.setText(fetchedTranscript);
				performMellabexSearch();
			}
		}
	}
	
	private float getDistanceToLocation(PlaceData placeData)
	{
		// Both points become Location objects, so distanceTo gives the straight-line distance in
		// metres from pickup to place.
		Location mPickupLoc = new Location( "" );
		mPickupLoc.setLatitude( mPickupPlaceData.getLatitude() );
		mPickupLoc.setLongitude( mPickupPlaceData.getLongitude() );

		Location dropOffLoc = new Location( "" );
		dropOffLoc.setLatitude( placeData.getLatitude() );
		dropOffLoc.setLongitude( placeData.getLongitude() );

		return mPickupLoc.distanceTo( dropOffLoc );
	}
	
	private ArrayList<PlaceData> sortLocations( ArrayList<PlaceData> placesList )
	{
		// Sorts the given list in place, nearest to the pickup point first, and returns that same
		// list; distances are recomputed on every comparison.
		Collections.sort( placesList, new Comparator<PlaceData>() 
		{
			@Override
			public int compare(PlaceData p1, PlaceData p2) 
			{
				return Float.valueOf(getDistanceToLocation(p1)).compareTo(Float.valueOf(getDistanceToLocation(p2)));
			} 
		});
		return placesList;
	}

	@Override	
	public void onBackPressed() 
	{
		// The back key does not close the screen: super is not called, and both dialog handlers do
		// nothing, so the user leaves by picking a row or with the blinking button.
		DialogUtils.showOneButtonDialog(this, getString(R.string.error), getString(R.string.destination_back_button_message), 
				getString(R.string.alert_dialog_ok),
				new DialogResponseHandlerInterface() 
				{
					@Override
					public void onConfirmationSelection(Object result) 
					{
					}
					
					@Override
					public void onCancellationSelection() 
					{
					}
				});
	}
}
