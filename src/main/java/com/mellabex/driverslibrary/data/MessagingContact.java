/*
 * Carries a chat party's id and names between screens as a Parcelable. Its fields are filled
 * either by Gson from the order JSON or from a Parcel, and are read only through the getters.
 */
package com.mellabex.driverslibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat party as the server names it (the order's customer.messagingContact, read by Gson).
 */
public class MessagingContact implements Parcelable {

    private String id;
    private String displayName;
    private String shortDisplayName;

    public static final Creator<MessagingContact> CREATOR = new Creator<MessagingContact>() {
        @Override
        public MessagingContact createFromParcel(Parcel in) {
            return new MessagingContact(in);
        }

        @Override
        public MessagingContact[] newArray(int size) {
            return new MessagingContact[size];
        }
    };

    /**
     * Reads the strings in the order writeToParcel writes them: id, display name, short name.
     * Changing one order without the other swaps the fields.
     */
    protected MessagingContact(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        shortDisplayName = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortDisplayName() {
        return shortDisplayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(shortDisplayName);
    }
}
