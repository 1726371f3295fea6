/*
 * Base for the offer tests. Before each test it makes every MediaPlayer playable and records it.
 * dispatch writes events into the Firebase database path that the logged-in driver listens on, the
 * way the dispatcher does.
 */
package com.mellabex.driverslibrary;

import android.media.MediaPlayer;

import com.google.firebase.database.FirebaseDatabase;
import com.mellabex.driverslibrary.utils.Foreground;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app with sounds that play, and the dispatcher's side of the job events.
 */
public abstract class OfferAppTest extends AppTest {

    /** Every sound player the app made, newest last. */
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpOffers() {
        // Every data source gets a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The listener is static in the shadow, so it is set again for each test and fills this
        // test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    protected boolean soundPlaying() {
        // False when no player has been made yet.
        return !players.isEmpty() && players.get(players.size() - 1).isPlaying();
    }

    /** No screen of the app is in front (screens of this and earlier tests were never paused). */
    protected static void leaveTheApp() {
        // Pausing is repeated until the app reports no screen in front, as one pause may not be
        // enough.
        while (Foreground.get().isForeground()) {
            Foreground.get().onActivityPaused(null);
        }
    }

    /** The driver, logged in, opens the app again from its launcher: the home screen. */
    protected static HomeActivity openApp() {
        return next(Robolectric.buildActivity(LoginActivity.class).setup().get(), HomeActivity.class);
    }

    /** What the dispatch server writes at driver1's notification path for an event on a booking. */
    protected static void dispatch(int event, long bookingId, String randomKey, int displayTime, String ref) {
        Map<String, Object> map = new HashMap<>();
        map.put("event_id", event);
        map.put("booking_id", bookingId);
        map.put("random_key", randomKey);
        map.put("display_time", displayTime);
        map.put("ref", ref);
        map.put("requires_ack", "true");
        map.put("sound_repeat_times", 1);
        // push adds a new child under the booking, so repeated events for one booking do not
        // overwrite each other.
        FirebaseDatabase.getInstance().getReference("/users/u7/driver/notification/" + bookingId).push().setValue(map);
    }
}
