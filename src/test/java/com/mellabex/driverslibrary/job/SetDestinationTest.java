package com.mellabex.driverslibrary.job;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mellabex.driverslibrary.AppTest;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.SetDestinationActivity;
import com.mellabex.driverslibrary.data.PlaceData;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> results.getChildCount() == 2);
        assertEquals("King's Cross Station", ((PlaceData) results.getItemAtPosition(0)).getPOI());

        field.setText("St");
        waitFor(() -> results.getChildCount() == 0);

        search.findViewById(R.id.voiceRecogB).performClick();
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(Locale.getDefault().toLanguageTag(), voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Gatwick", "Gatwik"))));
        assertEquals("Gatwick", field.getText().toString());
        waitFor(() -> results.getChildCount() == 1);
        assertEquals("Perimeter Road North", ((PlaceData) results.getItemAtPosition(0)).getStreet());
    }
}
