/*
 * Tests the driver's chat against the ChatServer. Logging in puts contact u7 on line and logout
 * takes it off. A message from dispatch marks a discussion unread and makes buttons flash red, and
 * opening the room or out-dating it clears that. A room for a contact ChatUtils already knows
 * marks the existing discussion pending. Blinking is checked with the choreographer paused, so
 * animation frames follow the looper's clock, which blinks advances in 50 ms steps.
 */
package com.mellabex.driverslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.mellabex.driverslibrary.data.Contact;
import com.mellabex.driverslibrary.utils.ChatUtils;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The chat: the driver on line after login, the unread indicator, and logout. */
public class ChatTest extends AppTest {

    /** Whether the screen's button flashes red within a second (frames follow the clock while the choreographer is paused). */
    private static boolean blinks(Activity screen, int id) {
        // Samples the background 20 times, 50 ms apart. A sample counts as red when its red
        // channel is above 0xF0 and its green channel is 0, and one red sample is enough. The cast
        // throws if the background is not a ColorDrawable.
        boolean red = false;
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            int colour = ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
            red |= Color.red(colour) > 0xF0 && Color.green(colour) == 0;
        }
        return red;
    }

    /** Whether the orders screen, opened from home, flashes its back button red within a second. */
    private static boolean nextScreenBlinks(HomeActivity home) {
        // Paused before the click, so the new screen's frames follow the clock that blinks
        // advances. It is unpaused afterwards because the setting is static.
        ShadowChoreographer.setPaused(true);
        home.findViewById(R.id.orders).performClick();
        OrdersActivity orders = next(home, OrdersActivity.class);
        boolean red = blinks(orders, R.id.back);
        // Goes back to home, so this method can be called again with the same home screen.
        orders.findViewById(R.id.back).performClick();
        ShadowChoreographer.setPaused(false);
        return red;
    }

    @Test
    public void theDriverIsOnLineInTheChatFromLoginToLogout() {
        HomeActivity home = loginToHome();
        // u7 is the contact that logging in as driver1 puts on line on the ChatServer.
        waitFor(() -> chat.contacts.get("u7").onLine);

        home.findViewById(R.id.logOut).performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !chat.contacts.get("u7").onLine);
    }

    @Test
    public void aMessageFromTheDispatcherMakesTheNextScreenBlinkUntilItIsRead() {
        HomeActivity home = loginToHome();
        waitFor(() -> chat.contacts.get("u7").onLine);
        chat.message("dispatch", "u7", "Please call the office");
        waitFor(ChatUtils::existsUnReadDiscussions);
        assertTrue(nextScreenBlinks(home));

        // The driver opens the discussion: it comes with its messages and is marked read.
        ChatUtils.emit("Discussion", "dispatchu7");
        waitFor(() -> chat.rooms.get("dispatchu7").unRead.isEmpty() && !ChatUtils.existsUnReadDiscussions());
        assertFalse(nextScreenBlinks(home));
    }

    @Test
    public void aMessageMakesTheHomeProfileButtonAndAnOpenScreenBlinkUntilItIsRead() {
        HomeActivity home = loginToHome();
        waitFor(() -> chat.contacts.get("u7").onLine);
        home.findViewById(R.id.orders).performClick();
        OrdersActivity orders = next(home, OrdersActivity.class);
        // Paused only after the orders screen is open, unlike nextScreenBlinks, so both screens
        // must start blinking because of the message itself.
        ShadowChoreographer.setPaused(true);
        chat.message("dispatch", "u7", "Please call the office");
        waitFor(ChatUtils::existsUnReadDiscussions);
        assertTrue(blinks(home, R.id.profile));
        assertTrue(blinks(orders, R.id.back));

        ChatUtils.emit("Discussion", "dispatchu7");
        waitFor(() -> !ChatUtils.existsUnReadDiscussions());
        assertFalse(blinks(home, R.id.profile) || blinks(orders, R.id.back));
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void anOutDatedRoomIsNoLongerUnRead() {
        loginToHome();
        waitFor(() -> chat.contacts.get("u7").onLine);
        chat.message("dispatch", "u7", "Please call the office");
        waitFor(ChatUtils::existsUnReadDiscussions);
        // The out-dated room must leave no unread flag and no discussion at all.
        chat.outDate("dispatchu7");
        waitFor(() -> !ChatUtils.existsUnReadDiscussions() && ChatUtils.getDiscussions().isEmpty());
    }

    @Test
    public void aRoomWithAKnownContactMarksItsDiscussionPendingInsteadOfAddingOne() throws Exception {
        // Sets up ChatUtils without logging in: the URL, the driver's own contact, one dispatch
        // contact, and discussions built from the contacts before connecting.
        ChatUtils.setPrimaryUrl(chat.url());
        ChatUtils.setContact(new Contact("u7", "Sam Carter", "SC"));
        ChatUtils.addContacts(Collections.singletonList(new Contact("dispatch", "City Cabs dispatch", "Dispatch")));
        ChatUtils.createDiscussionsFromContact();
        ChatUtils.connect();
        waitFor(() -> ChatUtils.getDiscussions().get(0).hasPendingRoom());
        // Still one discussion: the room from the server marked the one built from the contact as
        // pending and did not add a second.
        assertEquals(1, ChatUtils.getDiscussions().size());
    }
}
