package com.mellabex.driverslibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.utils.Foreground;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app with sounds that play and no job events or stored notifications left from earlier tests
 * (the database stand-in and MyDb live as long as the process); the dispatcher's side of the events.
 */
public abstract class OfferAppTest extends AppTest {

    /** Every sound player the app made, newest last. */
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpOffers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        FirebaseDatabase.getInstance().getReference("/").removeValue();
        MyDb.getInstance().deleteAllNotifications();
    }

    protected boolean soundPlaying() {
        return !players.isEmpty() && players.get(players.size() - 1).isPlaying();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** No screen of the app is in front (screens of this and earlier tests were never paused). */
    protected static void leaveTheApp() {
        while (Foreground.get().isForeground()) {
            Foreground.get().onActivityPaused(null);
        }
    }

    /** The driver, logged in, opens the app again from its launcher: the home screen. */
    protected static HomeActivity openApp() {
        return next(Robolectric.buildActivity(LoginActivity.class).setup().get(), HomeActivity.class);
    }

    /** The next service started in the app, of that type. */
    protected static Intent nextService(Class<?> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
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
        FirebaseDatabase.getInstance().getReference("/users/u7/driver/notification/" + bookingId).push().setValue(map);
    }
}
