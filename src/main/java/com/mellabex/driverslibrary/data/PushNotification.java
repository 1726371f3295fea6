/*
 * Mutable holder for one driver alert: message text, event type, reference, acknowledgement flag,
 * display time, sound settings, booking id and a caller-supplied Context. It is filled through the
 * setters, or in one step by getNotificationFromFirebaseOrder, which combines an Order with a
 * string-keyed data map. That method then packs the filled values into one "$"-marked text kept as
 * the server payload. The payload is a snapshot: later setter calls do not change it.
 */
package com.mellabex.driverslibrary.data;

import android.content.Context;

import java.util.HashMap;

public class PushNotification {
    private int mBookingId;
    private Context mContext;
    /**
     * Free-form data string, separate from mServerData; the factory method never sets it.
     */
    private String mData;
    private int mDisplayTime;
    private String mMessageNotifRef;
    private String mMessage;
    private int mMessageType;
    private boolean mRequireAcknowledgement;
    private int mSoundRepeat;
    private String mSoundName;
    /**
     * Backs getServerPayload and setServerPayload; no other setter changes it.
     */
    private String mServerData;

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        this.mMessage = message;
    }

    public String getServerPayload()
    {
        return mServerData;
    }

    public void setServerPayload(String data)
    {
        this.mServerData = data;
    }

    public int getMessageType()
    {
        return mMessageType;
    }

    public void setMessageType(int messageType)
    {
        this.mMessageType = messageType;
    }

    public String getNotifRef()
    {
        return mMessageNotifRef;
    }

    public void setNotifRef(String notifRef)
    {
        this.mMessageNotifRef = notifRef;
    }

    public boolean requiresAcknowldegement()
    {
        return mRequireAcknowledgement;
    }

    public void setRequiresAcknowledgement(boolean requiresAcknowledgement)
    {
        this.mRequireAcknowledgement = requiresAcknowledgement;
    }

    public int getDisplayTime()
    {
        return mDisplayTime;
    }

    public void setDisplayTime(int displayTime)
    {
        this.mDisplayTime = displayTime;
    }

    public String getSoundName()
    {
        return mSoundName;
    }

    public void setSoundName(String soundName)
    {
        this.mSoundName = soundName;
    }

    public int getSoundRepeat()
    {
        return mSoundRepeat;
    }

    public void setSoundRepeat(int soundRepeat)
    {
        this.mSoundRepeat = soundRepeat;
    }

    public int getBookingId()
    {
        return mBookingId;
    }

    public void setBookingId(int bookingId)
    {
        this.mBookingId = bookingId;
    }

    public Context getContext()
    {
        return mContext;
    }

    public void setContext(Context context)
    {
        this.mContext = context;
    }

    public String getData()
    {
        return mData;
    }

    public void setData(String data)
    {
        this.mData = data;
    }


    /**
     * The Order supplies the booking id and message text. The data map must hold display_time,
     * event_id, ref, requires_ack and sound_repeat_times, each read through toString, so a missing
     * key throws NullPointerException and non-numeric numbers throw NumberFormatException. The
     * payload is built last because it reads fields back through getters. Example: message M,
     * event 3, ref r7, ack true, display 30, repeat 2, booking 17 gives
     * $MM$I3$Nr7$A1$D30$Sdrivernew$R2$B17.
     */
    public static PushNotification getNotificationFromFirebaseOrder(Order order, HashMap<String, Object> data, Context context)
    {
        PushNotification notification = new PushNotification();

        notification.setBookingId(order.getId());
        notification.setContext(context);

        notification.setDisplayTime(Integer.parseInt(data.get("display_time").toString()));
        notification.setMessage("FROM: " + order.getFormattedFromAddress() +
                " TO: " + order.getFormattedToAddress() +
                " PASS: " + order.getPassengers() +
                " SMALL: " + order.getSmallLuggage() +
                " LARGE: " + order.getLargeLuggage() +
                " PRICE: " + order.getFormattedPrice() + " .");
        notification.setMessageType(Integer.parseInt(data.get("event_id").toString()));
        notification.setNotifRef(data.get("ref").toString());
        // Boolean.parseBoolean gives true only for the text true in any letter case; 1 or yes
        // become false.
        notification.setRequiresAcknowledgement(Boolean.parseBoolean(data.get("requires_ack").toString()));
        // The sound name is fixed here, not read from the data map.
        notification.setSoundName("drivernew");
        notification.setSoundRepeat(Integer.parseInt(data.get("sound_repeat_times").toString()));

        // payload string made of "$"-prefixed field markers followed by the notification's values
        notification.setServerPayload("$M" + notification.getMessage() + "$I" + notification.getMessageType() + "$N" + notification.getNotifRef() + "$A" + (notification.requiresAcknowldegement() ? 1 : 0) + "$D" + notification.getDisplayTime() + "$S" + notification.getSoundName() + "$R" + notification.getSoundRepeat() + "$B" + notification.getBookingId());

        return notification;
    }
}
