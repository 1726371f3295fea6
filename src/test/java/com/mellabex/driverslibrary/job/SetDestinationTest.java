/*
 * Robolectric tests for the destination search screen and the place data it lists. The first test
 * stores a driver's credentials through SharedPrefsData and builds SetDestinationActivity with an
 * origin. It then types into the search field and checks the result list, including that a
 * two-letter query empties it. It also checks that voice input starts a recogniser in the default
 * locale, and that the first spoken result is typed in and searched. The second test sends a
 * PlaceData through a Parcel and through JSON, and the third parses a server reply into place
 * categories and checks each place's recent and favourite flags.
 */
package com.mellabex.driverslibrary.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mellabex.driverslibrary.AppTest;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.SetDestinationActivity;
import com.mellabex.driverslibrary.data.PlaceCategoryData;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SetDestinationTest extends AppTest {

    @Test
    public void shortTextEmptiesTheListAndSpokenTextIsSearchedInTheDriversLanguage() {
        SharedPrefsData.setUsernameAndPassword("driver1", "secret");
        SetDestinationActivity search = Robolectric.buildActivity(SetDestinationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SetDestinationActivity.class)
                        .putExtra("ORIGIN", new LatLng(51.5308, -0.1238))).setup().get();
        EditText field = search.findViewById(R.id.searchInputET);
        ListView results = search.findViewById(R.id.toAddressLV);
        field.setText("Station");
        // Runs the main looper's tasks that fall due within the next second, so anything the text
        // change posted for later gets its turn before the list is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> results.getChildCount() == 2);
        assertEquals("King's Cross Station", ((PlaceData) results.getItemAtPosition(0)).getPOI());

        field.setText("St");
        waitFor(() -> results.getChildCount() == 0);

        search.findViewById(R.id.voiceRecogB).performClick();
        // The mic button must start the recogniser for a result, and its intent must carry the
        // default locale as a language tag, such as en-US.
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(Locale.getDefault().toLanguageTag(), voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Two hypotheses come back, and only the first, Gatwick, may land in the field, so the
        // misspelt second one has to be ignored.
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Gatwick", "Gatwik"))));
        assertEquals("Gatwick", field.getText().toString());
        waitFor(() -> results.getChildCount() == 1);
        assertEquals("Perimeter Road North", ((PlaceData) results.getItemAtPosition(0)).getStreet());
    }

    @Test
    public void aPlaceKeepsItsDetailsPlaceIdAndMissingPostcodeThroughItsParcelAndJson() {
        PlaceData place = new PlaceData();
        place.setPOI("Museum");
        place.setBuildingDetails("Flat 2");
        place.setCity("London");
        place.setGooglePlaceId("g-1");
        // The POI and the building details are joined with ", ", and the city London is left out.
        assertEquals("Museum, Flat 2", place.getFullAddressWithoutPostcodeAndCity());

        Parcel parcel = Parcel.obtain();
        place.writeToParcel(parcel, 0);
        // The parcel has to be rewound to 0 before reading, or CREATOR would start reading at the
        // end of what was just written.
        parcel.setDataPosition(0);
        assertEquals("g-1", PlaceData.CREATOR.createFromParcel(parcel).getGooglePlaceId());

        PlaceData restored = new PlaceData();
        restored.createFromJSONString(place.toJSONString());
        // No postcode was ever set, so it must come back as null after the JSON round trip rather
        // than as some text.
        assertNull(restored.getPostcode());
    }

    @Test
    public void theServersRecentAndFavouritePlacesComeFlaggedSo() throws Exception {
        // Each JSON place sets only one of the two flags, so the other must read as false when its
        // key is absent.
        List<PlaceData> places = PlaceCategoryData.processMellaBexLocationsResult(null, MyApp.app,
                new JSONObject("{\"places\": [{\"isRecent\": true}, {\"isFavourite\": true}]}"), false).get(0).getPlaces();
        assertTrue(places.get(0).isRecent() && !places.get(0).isFavourite());
        assertTrue(places.get(1).isFavourite() && !places.get(1).isRecent());
    }
}
