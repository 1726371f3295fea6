/*
 * Base activity that watches a Firebase jobs listener, reacts to job-cancel broadcasts, and makes
 * a button blink while unread chat exists. onCreate loads the icon font, registers the cancel
 * receiver, and builds the listener. onResume registers the unregister-all and chat-unread
 * receivers and attaches the listener for logged-in users. onPause removes only the chat receiver,
 * while onDestroy removes the other two. A subclass calls initBlinkButton once its layout holds
 * the button, and can override the button id or its text. Job events either cancel the current job
 * or fetch an offered order on an io thread and show a notification on the main thread.
 */
package com.mellabex.driverslibrary.utils.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.mellabex.driverslibrary.HomeActivity;
import com.mellabex.driverslibrary.PaymentSummaryActivity;
import com.mellabex.driverslibrary.R;
import com.mellabex.driverslibrary.data.C;
import com.mellabex.driverslibrary.data.Order;
import com.mellabex.driverslibrary.data.PushNotification;
import com.mellabex.driverslibrary.notif.FirebaseInstance;
import com.mellabex.driverslibrary.notif.OCNotificationManager;
import com.mellabex.driverslibrary.utils.Blinker;
import com.mellabex.driverslibrary.utils.ChatUtils;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UnReadInformerActivity extends FragmentActivity {

    /**
     * blinker stays null until initBlinkButton succeeds, and informUnReadMessages does nothing
     * while it is null.
     */
    private Blinker blinker;
    private Typeface awesomeFont;


    private ChildEventListener jobsChildEventListener;

    public Typeface getAwesomeFont() {
        return awesomeFont;
    }

    public static final String BROADCAST_UNREGISTERALL = "com.mellabex.drivers.unregisterallbroadcasts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        awesomeFont = Typeface.createFromAsset(this.getAssets(), "fonts/fontawesome-webfont.ttf");
        // This receiver stays registered while the activity is paused or stopped. Only
        // unregisterAllBroadcastListeners removes it.
        registerReceiver(mJobCancelledBroadcastsReceiver, new IntentFilter(HomeActivity.JOB_IS_CANCELLED));
        jobsChildEventListener = new ChildEventListener() {
            @Override public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.i("FIREBASE JOBS", dataSnapshot.toString());
                // Each child holds a map of events. Only the first value in that map's iteration
                // order is handled, and the child is kept or removed as a whole.
                HashMap<String, Object> events = (HashMap<String, Object>)dataSnapshot.getValue();

                final HashMap<String, Object> map = (HashMap<String, Object>) events.values().toArray()[0];

                // An offer (events 2 and 3) is removed only once its order is fetched, so a failed
                // fetch is tried again when the listener is next attached.
                if (Integer.parseInt(map.get("event_id").toString()) != 3 &&
                    Integer.parseInt(map.get("event_id").toString()) != 2) {
                    dataSnapshot.getRef().removeValue();
                }
                // Event 7 sends the cancel broadcast, deletes the locations stored for the order,
                // and clears the current job. The cancel broadcast also reaches this activity's
                // own receiver.
                if (Integer.parseInt(map.get("event_id").toString()) == 7) {
                    Intent intent = new Intent(HomeActivity.JOB_IS_CANCELLED);
                    sendBroadcast(intent);
                    new PaymentSummaryActivity.DeleteDriverLocationsForOrderFromDb().
                            start();
                    SharedPrefsData.setCurrentJob(C.DefVal.INT);
                    SharedPrefsData.setVehicleStatus(10);
                    if (UnReadInformerActivity.this instanceof HomeActivity) {

                    }


                }else {
                    // Only events 2 and 3 fetch an order. Any other event emits null and stops at
                    // the null check, and it was already removed above. onErrorReturn turns a
                    // failed fetch into null, so a failed offer stays in Firebase.
                    Observable
                        .create(new Observable.OnSubscribe<Order>() {
                            @Override
                            public void call(Subscriber<? super Order> subscriber) {
                                Order order = null;
                                if (Integer.parseInt(map.get("event_id").toString()) == 3 ||
                                    Integer.parseInt(map.get("event_id").toString()) == 2
                                    ) {
                                    // booking_id must be a Long and random_key a String, or the
                                    // cast throws and onErrorReturn yields null.
                                    order = ServerCommunications.getOrderWithRandomKey(
                                        (Long) map.get("booking_id"),
                                        (String) map.get("random_key"));
                                }
                                subscriber.onNext(order);
                                subscriber.onCompleted();
                            }
                        })
                        .onErrorReturn(throwable -> null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(order -> {
                            if (order == null) {
                                return;
                            }
                            // The offer is removed only after a fetch succeeds. Then the order is
                            // saved and its notification is built and shown.
                            dataSnapshot.getRef().removeValue();
                            Order.saveNewOrderToPrefs(order);
                            PushNotification pushNotification = PushNotification.
                                getNotificationFromFirebaseOrder(order, map, getApplicationContext());
                            OCNotificationManager.displayNotification(pushNotification);
                        });
            }}

            @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    private BroadcastReceiver mJobCancelledBroadcastsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // HomeActivity ignores the cancel broadcast. Any other screen sets a flag and closes
            // itself.
            if (UnReadInformerActivity.this instanceof HomeActivity) {

            } else {
                SharedPrefsData.setJobCancelledOutsideOfHomeActivity(true);
                finish();
            }
        }
    };



    @Override
    protected void onStart() {
        super.onStart();
        // The blink state is refreshed from the stored unread status every time the activity
        // becomes visible.
        informUnReadMessages(ChatUtils.existsUnReadDiscussions());
    }

    /**
     * Sets a glyph from the font loaded in onCreate at 30sp. Subclasses may override this.
     */
    protected void setBlinkingButtonTextAndSize() {
        Button button = getBlinkingButton();
        button.setText("\uf100");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
    }

    /**
     * If the button is missing or setup throws, the error is only printed and blinker stays null,
     * so blinking stays off.
     */
    protected void initBlinkButton() {
        try {
            Button button = getBlinkingButton();
            button.setTypeface(awesomeFont);
            button.setVisibility(View.VISIBLE);
            setBlinkingButtonTextAndSize();
            blinker = new Blinker(button);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both receivers are registered on every resume. The chat receiver is undone in onPause.
        registerReceiver(mUnRegisterBroadcastsReceiver, new IntentFilter(UnReadInformerActivity.BROADCAST_UNREGISTERALL));
        registerReceiver(mChatUnreadStatusReceiver, new IntentFilter(ChatUtils.BROADCAST_CHAT_UNREAD_STATUS));

        if (SharedPrefsData.isUserLoggedIn()) {
            // The jobs listener is attached only for a logged-in user.
            FirebaseInstance.getInstance().initialize(jobsChildEventListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mChatUnreadStatusReceiver);
    }

    @Override
    protected void onDestroy() {
        // The receivers are removed before super.onDestroy.
        unregisterAllBroadcastListeners();
        super.onDestroy();
    }

    /**
     * Subclasses override this to make a different view blink.
     */
    protected int getBlinkingButtonId() {
        return R.id.back;
    }

    protected Button getBlinkingButton() {
        return (Button) findViewById(getBlinkingButtonId());
    }

    /**
     * true starts blinking and false stops it. Both do nothing while blinker is null.
     */
    protected void informUnReadMessages(boolean existUnRead) {
        if (existUnRead) {
            if (blinker != null) {
                blinker.blink();
            }
        } else {
            if (blinker != null) {
                blinker.unblink();
            }
        }
    }

    private BroadcastReceiver mChatUnreadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, which stops the blinking.
            informUnReadMessages(intent.getBooleanExtra(ChatUtils.BROADCAST_CHAT_UNREAD_STATUS_EXTRA_VAR, false));
        }
    };

    private BroadcastReceiver mUnRegisterBroadcastsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The action is compared to BROADCAST_UNREGISTERALL ignoring case.
                if (intent.getAction().equalsIgnoreCase(UnReadInformerActivity.BROADCAST_UNREGISTERALL)) {
                    unregisterAllBroadcastListeners();
                }
            }
        }
    };

    private void unregisterAllBroadcastListeners() {
        //Unregister all broadcast listeners, ignoring ones not registered
        try {
        // Both calls share one try, so if the first throws, the second is skipped.
        unregisterReceiver(mUnRegisterBroadcastsReceiver);
        unregisterReceiver(mJobCancelledBroadcastsReceiver);
        } catch (Exception ex) {

        }
    }

}
