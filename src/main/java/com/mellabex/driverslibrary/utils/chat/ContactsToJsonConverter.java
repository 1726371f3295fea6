/*
 * Turns a list of contacts into one JSON object whose keys are the contact ids and whose values
 * are each contact's own JSON.
 */
package com.mellabex.driverslibrary.utils.chat;

import com.mellabex.driverslibrary.data.Contact;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsToJsonConverter {

    private List<Contact> contacts;

    public ContactsToJsonConverter(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public JSONObject convert() throws JSONException {
        JSONObject result = new JSONObject();
        for (Contact contact: contacts) {
            // put replaces the value under an existing key, so with duplicate ids the last contact
            // wins.
            result.put(contact.getId(), contact.toJson());
        }
        return result;
    }
}
