/*
 * Holds one chat conversation: its id, an optional purpose, the local user's own contact and a map
 * of participants keyed by contact id. The participant map drives the derived values:
 * getDisplayName, getOtherContact, the key-sorted JSON from getContactsJSON and the id built by
 * setIdFromContacts. A blink request is remembered in blinkExpected, so a Blinker attached later
 * by createBlinker replays it. Parcelling writes id, purpose, own contact, participant triples,
 * recipient and message; the unread, online, pending-room and contact flags are not written and
 * return to their field defaults on reading.
 */
package com.mellabex.driverslibrary.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.LinearLayout;

import com.mellabex.driverslibrary.utils.Blinker;
import com.mellabex.driverslibrary.utils.ChatUtils;
import com.mellabex.driverslibrary.utils.chat.JsonToContactsConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Discussion implements Parcelable {

    public Discussion() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; each participant comes back
     * from three strings through Contact's id/display/short constructor, so its online flag is
     * false.
     */
    public Discussion(Parcel in) {
        mId = in.readString();
        mPurpose = in.readString();
        mContact = in.readParcelable(Contact.class.getClassLoader());
        int contactArraySize = in.readInt();
        for (int i = 0; i < contactArraySize; i++) {
            Contact contact = new Contact(in.readString(), in.readString(), in.readString());
            mContacts.put(contact.getId(), contact);
        }
        mToContact = in.readParcelable(Contact.class.getClassLoader());
        mMessage = in.readString();
    }

    public Discussion(String id) {
        mId = id;
    }

    /**
     * Requires "contacts" and "id" keys and throws JSONException without them, while "purpose" is
     * optional. The own contact is taken from ChatUtils, not from the JSON.
     */
    public Discussion(JSONObject jObject) throws JSONException {
        JSONObject jsonObject = jObject.getJSONObject("contacts");
        String id = jObject.getString("id");
        if (jObject.has("purpose")) this.setPurpose(jObject.getString("purpose"));
        this.addContacts(new JsonToContactsConverter(jsonObject).convert());
        this.setId(id);
        this.setContact(ChatUtils.getContact());
    }

    public Boolean getIsUnRead() {
        return mIsUnRead;
    }

    public void setIsUnRead(Boolean mIsUnRead) {
        this.mIsUnRead = mIsUnRead;
    }

    public Contact getContact() {
        return mContact;
    }

    public List<Contact> getContacts() {
        List<Contact> contacts = new ArrayList<>();
        for (String key : mContacts.keySet()) {
            contacts.add(mContacts.get(key));
        }
        return contacts;
    }

    /**
     * Returns the first participant whose key differs from the own contact's id, in HashMap order,
     * so with three or more participants which one comes back is not fixed. Returns null when the
     * own contact is the only one or the map is empty; mContact must be set first.
     */
    public Contact getOtherContact() {
        for (String key : mContacts.keySet()) {
            if (!key.equals(mContact.getId())) {
                return mContacts.get(key);
            }
        }
        return null;
    }

    public void setContact(Contact contact) {
        this.mContact = contact;
    }

    public String getPurpose() {
        return mPurpose;
    }

    public void setPurpose(String purpose) {
        this.mPurpose = purpose;
    }

    public Boolean getIsOnLine() {
        return mIsOnLine;
    }

    public void setIsOnLine(Boolean onLine) {
        this.mIsOnLine = onLine;
    }

    public boolean hasPendingRoom() {
        return mHasPendingRoom;
    }

    public void setHasPendingRoom(boolean pending) {
        this.mHasPendingRoom = pending;
    }

    /**
     * Concatenates participant ids in sorted key order, so the result does not depend on insertion
     * order: keys "u2" and "u1" give "u1u2".
     */
    private String getDiscussionIdFromContacts() {
        String id = "";
        SortedSet<String> keys = new TreeSet<>(mContacts.keySet());
        for (String key : keys) {
            id += mContacts.get(key).getId();
        }
        return id;
    }

    private Boolean mIsUnRead = false;

    /**
     * Keyed by contact id, so adding a contact whose id is already present replaces the earlier
     * one.
     */
    private HashMap<String, Contact> mContacts = new HashMap<>();
    private String mId;
    private Contact mContact;
    private String mPurpose;
    private Boolean mIsOnLine;
    /**
     * Set by blink and cleared by unblink even when no Blinker exists yet, so createBlinker can
     * apply the pending state.
     */
    private boolean blinkExpected = false;
    private Blinker blinker;
    private boolean mIsContact = false;
    private boolean mHasPendingRoom = false;
    private Contact mToContact;
    private String mMessage;

    public static final Creator<Discussion> CREATOR = new Creator<Discussion>() {
        @Override
        public Discussion createFromParcel(Parcel in) {
            return new Discussion(in);
        }

        @Override
        public Discussion[] newArray(int size) {
            return new Discussion[size];
        }
    };

    /**
     * Replaces any earlier Blinker; the new one starts blinking at once only if blink was called
     * and not undone by unblink.
     */
    public void createBlinker(LinearLayout view, int backgroundColor) {
        blinker = new Blinker(view, backgroundColor);
        if (blinkExpected)
            blink();
    }

    public void blink() {
        blinkExpected = true;
        if (blinker != null)
            blinker.blink();
    }

    public void unblink() {
        blinkExpected = false;
        if (blinker != null)
            blinker.unblink();
    }

    public JSONObject getContactsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            SortedSet<String> keys = new TreeSet<>(mContacts.keySet());
            for (String key : keys) {
                JSONObject jsonObjectContact = new JSONObject();
                jsonObjectContact.put("id", mContacts.get(key).getId());
                jsonObjectContact.put("displayName", mContacts.get(key).getDisplayName());
                jsonObjectContact.put("shortDisplayName", mContacts.get(key).getShortDisplayName());
                jsonObject.put(mContacts.get(key).getId(), jsonObjectContact);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public boolean isContact() {
        return mIsContact;
    }

    public void setIsContact(boolean mIsContact) {
        this.mIsContact = mIsContact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mPurpose);
        dest.writeParcelable(mContact, flags);
        // The count comes first so the reading constructor knows how many id/display/short triples
        // follow.
        dest.writeInt(mContacts.size());
        for (Map.Entry<String, Contact> entry : mContacts.entrySet()) {
            Contact contact = entry.getValue();
            dest.writeString(contact.getId());
            dest.writeString(contact.getDisplayName());
            dest.writeString(contact.getShortDisplayName());
        }
        dest.writeParcelable(mToContact, flags);
        dest.writeString(mMessage);
    }

    public void setIdFromContacts() {
        mId = getDiscussionIdFromContacts();
    }

    public void addContact(Contact contact) {
        try {
            mContacts.put(contact.getId(), contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addContacts(List<Contact> contacts) {
        for (Contact contact : contacts) {
            mContacts.put(contact.getId(), contact);
        }
    }

    /**
     * A purpose, when set, wins. Otherwise the names of every participant other than the own
     * contact are joined in key order: participants "a" (own), "b" Bob and "c" Cy give "Bob, Cy".
     */
    public String getDisplayName() {
        if (mPurpose != null)
            return mPurpose;

        String displayName = "";
        SortedSet<String> keys = new TreeSet<>(mContacts.keySet());
        for (String key : keys) {
            if (!key.equals(mContact.getId())) {
                String name = mContacts.get(key).getDisplayName();
                if (!displayName.isEmpty()) {
                    displayName += ", ";
                }
                displayName += name;
            }
        }
        // With no other participant, it shows the own contact's name if that differs from the
        // ChatUtils contact's name, else the recipient's name; both paths need mContact set, and
        // the second needs mToContact set.
        if (displayName.equalsIgnoreCase("")) {
            if (!getContact().getDisplayName().equalsIgnoreCase(ChatUtils.getContact().getDisplayName()))
                displayName = getContact().getDisplayName();
            else
                displayName += getToContact().getDisplayName();
        }
        return displayName;
    }

    /**
     * Discussions not marked as contacts are always available; a contact discussion is available
     * when the other participant is online or a pending room exists.
     */
    public boolean isAvailable() {
        if (isContact()) {
            // A contact is available when the other side is online
            if (getOtherContact().IsOnLine())
                return true;
            // s'il ne l'est pas, est-ce qu'il a une room en attente ?
            if (hasPendingRoom())
                return true;
            return false;
        } else {
            // Not a contact
            return true;
        }
    }

    public Contact getToContact() {
        return mToContact;
    }

    public void setToContact(Contact mToContact) {
        this.mToContact = mToContact;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }
}
