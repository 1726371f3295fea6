/*
 * Models a chat participant by id, full display name and short display name, with an online flag.
 * Instances come from a parcel, a MessagingContact, name parts or a JSON object, and go back out
 * through toJson and writeToParcel. Both outputs carry only the id and the two names, so the
 * online flag is never serialized and reads back as false.
 */
package com.mellabex.driverslibrary.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Parcelable {
    private String mId;
    private String mDisplayName;
    private String mShortDisplayName;
    private Boolean mOnLine = false;

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {
    }

    /**
     * Reads id, display name and short name in the same order writeToParcel writes them; mOnLine
     * keeps its false default.
     */
    public Contact(Parcel in) {
        this.mId = in.readString();
        this.mDisplayName = in.readString();
        this.mShortDisplayName = in.readString();
    }

    public Contact(MessagingContact messagingContact) {
        mDisplayName = messagingContact.getDisplayName();
        mShortDisplayName = messagingContact.getShortDisplayName();
        mId = messagingContact.getId();
    }

    /**
     * Builds both names from parts: prefix "Dr", first "Ann" and last "Lee" give "Dr-Ann Lee" and
     * short "Dr-AL". Null or empty parts are skipped, so three empty parts leave both names as
     * empty strings.
     */
    public Contact(String myId, String prefixName, String firstName, String lastName) {
        mDisplayName = "";
        mShortDisplayName = "";
        if (prefixName != null && !prefixName.isEmpty()) {
            mDisplayName += prefixName + "-";
            mShortDisplayName += prefixName + "-";
        }
        if (firstName != null && !firstName.isEmpty()) {
            mDisplayName += firstName;
            mShortDisplayName += firstName.substring(0, 1);
        }
        if (lastName != null && !lastName.isEmpty()) {
            // The space is added only when something precedes the last name, so a last name on its
            // own gets no leading space.
            if (!mDisplayName.isEmpty())
                mDisplayName += " ";
            mDisplayName += lastName;
            mShortDisplayName += lastName.substring(0, 1);
        }
        mId = myId;
    }

    public Contact(String myId, String displayName, String shortDisplayName) {
        mDisplayName = displayName;
        mShortDisplayName = shortDisplayName;
        mId = myId;
    }

    /**
     * The id is required, and getString throws if it is missing; each name falls back to "????"
     * when its key is absent instead of failing.
     */
    public Contact(JSONObject jObject) throws JSONException {
        this.mId = jObject.getString("id");
        this.mDisplayName = "????";
        this.mShortDisplayName = "????";
        try {
            this.mDisplayName = jObject.getString("displayName");
        } catch (JSONException e) {

        }
        try {
            this.mShortDisplayName = jObject.getString("shortDisplayName");
        } catch (JSONException e) {

        }
    }

    public Boolean IsOnLine() {
        return this.mOnLine;
    }

    public void setOnLine(Boolean onLine) {
        this.mOnLine = onLine;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", mId);
        // Null names are written as "????", matching the JSON constructor's defaults, so a round
        // trip yields the placeholder rather than null.
        jsonObject.put("displayName", (mDisplayName == null) ? "????" : mDisplayName);
        jsonObject.put("shortDisplayName", (mShortDisplayName == null) ? "????" : mShortDisplayName);
        return jsonObject;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getShortDisplayName() {
        return mShortDisplayName;
    }

    public void setShortDisplayName(String shortDisplayName) {
        this.mShortDisplayName = shortDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mDisplayName);
        dest.writeString(this.mShortDisplayName);
    }
}
