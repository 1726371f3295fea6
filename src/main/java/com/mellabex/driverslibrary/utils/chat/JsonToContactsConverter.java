/*
 * Builds Contact objects from either a JSON object of entries or a JSON array of entries,
 * depending on which constructor set its field. convert checks the object form first. An entry
 * that fails to parse is skipped. Each failure has its stack trace printed, is filed as a WARNING
 * SystemReport (queued only in debug mode), and is logged.
 */
package com.mellabex.driverslibrary.utils.chat;

import com.mellabex.driverslibrary.data.Contact;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.SystemReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToContactsConverter {

    private JSONArray contactsArray;
    private JSONObject contactsObject;

    public JsonToContactsConverter(JSONObject contactsObject) {
        this.contactsObject = contactsObject;
    }

    public JsonToContactsConverter(JSONArray contactsArray) {
        this.contactsArray = contactsArray;
    }

    public List<Contact> convert() {
        if (contactsObject != null) {
            // Keys are used only to look up each entry. The contact id always comes from the
            // entry's own "id" field.
            Iterator<String> keys = contactsObject.keys();
            List<Contact> contacts = new ArrayList<>();
            while (keys.hasNext()) {
                try {
                    JSONObject jsonObject = null;
                    Contact contact = null;
                    String key = keys.next();
                    jsonObject = contactsObject.getJSONObject(key);
                    // The short name defaults to displayName. For example,
                    // {"id":"a","displayName":"Ann Lee"} gives the short name "Ann Lee". An entry
                    // missing "id" or "displayName" throws and is skipped.
                    String shortDisplayName = jsonObject.getString("displayName");
                    if (jsonObject.has("shortDisplayName")) shortDisplayName = jsonObject.getString("shortDisplayName");
                    contact = new Contact(jsonObject.getString("id"), jsonObject.getString("displayName"), shortDisplayName);
                    // Only the object form reads "onLine". Array entries keep whatever default
                    // Contact has.
                    if (jsonObject.has("onLine")) {
                        contact.setOnLine(jsonObject.getBoolean("onLine"));
                    }
                    contacts.add(contact);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    new SystemReport(exception, "JsonToContactsConverter", SystemReport.WARNING);
                    AppLogging.logGeneralException(this.getClass(), exception);
                }
            }
            return contacts;
        } else {
            List<Contact> contacts = new ArrayList<>();
            for (int i = 0; i < contactsArray.length(); i++) {
                try {
                    // An element that is not a JSONObject fails this cast, and the catch below
                    // skips it.
                    JSONObject jsonObject = (JSONObject) contactsArray.get(i);
                    String shortDisplayName = jsonObject.getString("displayName");
                    if (jsonObject.has("shortDisplayName")) shortDisplayName = jsonObject.getString("shortDisplayName");
                    Contact contact = new Contact(jsonObject.getString("id"), jsonObject.getString("displayName"), shortDisplayName);
                    contacts.add(contact);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    new SystemReport(exception, "JsonToContactsConverter", SystemReport.WARNING);
                    AppLogging.logGeneralException(this.getClass(), exception);
                }
            }
            return contacts;
        }
    }
}
