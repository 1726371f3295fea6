/*
 * Keeps the app's chat connection and in-memory chat state as static members: one socket.io
 * client, the user's own contact, the contact list and the discussion list. Callers set the server
 * URL, the own contact and the contacts before connect(). The connection setup then moves one step
 * at a time: the ContactId handler sends the contact data back, the ContactsStatuses handler
 * requests Rooms, and the Rooms handler requests UnReads. Handlers for server events update the
 * lists and report changes through broadcasts limited to this app's package, using the action and
 * extra names declared below. Most handlers catch, log and report failures instead of throwing
 * into the socket library.
 */
package com.mellabex.driverslibrary.utils;

import android.content.Intent;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.data.Contact;
import com.mellabex.driverslibrary.data.Discussion;
import com.mellabex.driverslibrary.utils.chat.ContactsToJsonConverter;
import com.mellabex.driverslibrary.utils.chat.JsonToContactsConverter;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtils {

    /**
     * Action and extra for discussion-list broadcasts. The extra's value is showList after list
     * changes and manageBlinks after unread changes.
     */
    public static final String BROADCAST_CHAT_DISCUSSIONS_UPDATES = "com.mellabex.drivers.chatupdates";
    public static final String BROADCAST_CHAT_DISCUSSIONS_UPDATES_EXTRA_VAR = "chatDiscussionsEvent";
    public static final String BROADCAST_CHAT_DISCUSSIONS_SHOWLIST_EVENT_VAR = "showList";
    public static final String BROADCAST_CHAT_DISCUSSIONS_MANAGEBLINKS_EVENT_VAR = "manageBlinks";

    /**
     * Action for per-discussion events. The event extra is newMessage, outDated or onDiscussion,
     * and the data extra is a String array whose contents depend on the event.
     */
    public static final String BROADCAST_CHAT_DISCUSSION_UPDATES = "com.mellabex.drivers.chatdiscussionupdates";
    public static final String BROADCAST_CHAT_DISCUSSION_UPDATES_EVENT_EXTRA_VAR = "chatDiscussionEvent";
    public static final String BROADCAST_CHAT_DISCUSSION_UPDATES_DATA_EXTRA_VAR = "chatDiscussionData";
    public static final String BROADCAST_CHAT_DISCUSSION_NEW_MESSAGE_EVENT = "newMessage";
    public static final String BROADCAST_CHAT_DISCUSSION_OUTDATED_EVENT = "outDated";
    public static final String BROADCAST_CHAT_DISCUSSION_ON_DISCUSSION_EVENT = "onDiscussion";


    /**
     * The boolean extra is true when at least one discussion is flagged unread.
     */
    public static final String BROADCAST_CHAT_UNREAD_STATUS = "com.mellabex.drivers.chatunreadstatus";
    public static final String BROADCAST_CHAT_UNREAD_STATUS_EXTRA_VAR = "chatUnread";

    /**
     * The online broadcast carries two booleans: the new online state, and whether a connection
     * error or timeout caused it.
     */
    public static final String BROADCAST_CHAT_ONLINE_STATUS = "com.mellabex.drivers.chatonlinestatus";
    public static final String BROADCAST_CHAT_ONLINE_STATUS_EXTRA_VAR = "ISONLINE";
    public static final String BROADCAST_CHAT_ONLINE_ERROR_EXTRA_VAR = "IS_ERROR";

    private static String mPrimaryUrl;
    /**
     * Created once from mPrimaryUrl and reused across connect and disconnect, so a later
     * setPrimaryUrl does not replace an existing socket.
     */
    private static Socket mSocket;
    /**
     * Contacts supplied by the caller. Rooms are matched to them through the combined id from
     * getDiscussionId.
     */
    private static List<Contact> mContacts = new ArrayList<>();
    /**
     * Holds discussions built from contacts, rooms, discussion infos and incoming messages.
     * Lookups scan it in order and use the first id match.
     */
    private static List<Discussion> mDiscussions = new ArrayList<>();
    /**
     * Milliseconds added to server timestamps so they read in device time. The ContactId handshake
     * sets it; until then it is 0.
     */
    private static long timeOffset;

    private static boolean isOnLine;
    /**
     * The signed-in user's own contact. The handshake handlers, markDiscussionAsRead and
     * roomExistsInContacts dereference it, so it must be set before connect().
     */
    private static Contact mContact;

    public static Contact getContact() {
        return mContact;
    }

    /**
     * Stores the state and broadcasts it at once, so listeners see every change, including the
     * repeated false values from disconnect() and the disconnect event.
     */
    private static void setOnLine(boolean isOnLine, boolean isError){
        ChatUtils.isOnLine=isOnLine;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CHAT_ONLINE_STATUS);
        intent.putExtra(BROADCAST_CHAT_ONLINE_STATUS_EXTRA_VAR, isOnLine);
        intent.putExtra(BROADCAST_CHAT_ONLINE_ERROR_EXTRA_VAR, isError);
        intent.setPackage(MyApp.app.getPackageName());
        MyApp.app.sendBroadcast(intent);
    }

    public static boolean isOnLine(){
        return isOnLine;
    }

    public static void setContact(Contact mContact) {
        ChatUtils.mContact = mContact;
    }

    /**
     * When no socket exists yet, setPrimaryUrl must have been called first, and IO.socket may
     * throw URISyntaxException for a malformed URL. Registers the same listener instances that
     * disconnect() removes, then starts connecting. The outcome arrives later through the connect,
     * error and handshake listeners.
     */
    public static void connect() throws URISyntaxException {

        if (connected()) return;

        if (mSocket == null)
            mSocket = IO.socket(mPrimaryUrl);

        mSocket.on("connect_error",onConnectError);
        mSocket.on("connect_timeout",onConnectError);
        mSocket.on("connect", onConnect);
        mSocket.on("disconnect", onDisconnect);
        mSocket.on("ContactId", onContactIdRequest);
        mSocket.on("ContactsStatuses", onContactsStatuses);
        mSocket.on("Message", onNewMessage);
        mSocket.on("Discussion", onDiscussion);
        mSocket.on("UnReads", onUnReads);
        mSocket.on("Rooms", onRooms);
        mSocket.on("DiscussionInfos", onDiscussionInfos);
        mSocket.on("OutDated", onOutDated);
        mSocket.on("ContactOnLine", onContactOnLine);

        mSocket.connect();
    }

    public static void disconnect() {

        // A socket still trying to connect is stopped too.
        if (mSocket == null) return;
        // Listeners are told offline immediately rather than waiting for the socket's disconnect
        // event.
        setOnLine(false,false);

        mSocket.disconnect();

        // Removing the listeners lets a later connect() register them again without a second copy
        // staying attached.
        mSocket.off("connect_error",onConnectError);
        mSocket.off("connect_timeout",onConnectError);
        mSocket.off("connect", onConnect);
        mSocket.off("disconnect", onDisconnect);
        mSocket.off("ContactId", onContactIdRequest);
        mSocket.off("ContactsStatuses", onContactsStatuses);
        mSocket.off("Message", onNewMessage);
        mSocket.off("Discussion", onDiscussion);
        mSocket.off("UnReads", onUnReads);
        mSocket.off("Rooms", onRooms);
        mSocket.off("DiscussionInfos", onDiscussionInfos);
        mSocket.off("OutDated", onOutDated);
        mSocket.off("ContactOnLine", onContactOnLine);
    }

    /**
     * Needs the socket that connect() creates. The varargs are passed through as the event's
     * arguments.
     */
    public static void emit(String event, Object... args) {
        mSocket.emit(event, args);
    }

    public static boolean connected() {
        if (mSocket == null) return false;
        return mSocket.connected();
    }

    public static Date jsIsoDateToDate(String date) throws ParseException {
        return jsIsoDateToDate(date, false);
    }

    /**
     * Parses the server's millisecond ISO form, treating the trailing Z as literal text, and
     * shifts the result by timeOffset. With checkOffset true, the offset is first reset to device
     * time minus parsed server time. Example: a server stamp read as 10:00:00.000 while the device
     * shows 10:00:05.000 gives 5000 ms. That call therefore returns the device's current time, and
     * every later call adds those 5000 ms.
     */
    public static Date jsIsoDateToDate(String date, boolean checkOffset) throws ParseException {
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdfInput.setTimeZone(TimeZone.getDefault());

        Date serverDate = sdfInput.parse(date);

        if (checkOffset) {
            Date local = Calendar.getInstance().getTime();
            timeOffset = local.getTime() - serverDate.getTime();
        }

        return new Date(serverDate.getTime() + timeOffset);
    }

    private static boolean existContact(String contactId) {
        for (Contact c : mContacts) {
            if (c.getId().equals(contactId))
                return true;
        }
        return false;
    }

    /**
     * Returns the first contact with the id, or null; callers guard with existContact first.
     */
    private static Contact getContact(String contactId) {

        Contact contact = null;

        for (Contact c : mContacts) {
            if (c.getId().equals(contactId)) {
                contact = c;
                break;
            }

        }

        return contact;
    }

    /**
     * Builds a room id that is the same whichever contact is passed first: the two ids are joined
     * in String.compareTo order. Ids b7 and a3 give a3b7 from either call order.
     */
    private static String getDiscussionId(Contact contact1, Contact contact2) {
        if (contact1.getId().compareTo(contact2.getId()) < 0)
            return contact1.getId() + contact2.getId();
        return contact2.getId() + contact1.getId();

    }

    /**
     * True when roomId equals the id built from the own contact and some listed contact, meaning
     * the room belongs to a contact discussion.
     */
    private static boolean roomExistsInContacts(String roomId) {
        for (Contact c : mContacts) {
            String rid = getDiscussionId(c, mContact);
            if (rid.equals(roomId))
                return true;
        }
        return false;
    }

    /**
     * Parses and appends the discussion. It returns the same object that is now held in the list,
     * so the caller can set flags on it.
     */
    public static Discussion addDiscussion(JSONObject discussionJson) throws JSONException {
        Discussion discussion = new Discussion(discussionJson);
        mDiscussions.add(discussion);
        return discussion;
    }

    /**
     * Nothing happens on a bare connect; online is broadcast only after the ContactId exchange
     * succeeds.
     */
    private static Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
        }
    };

    private static Emitter.Listener onDisconnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                setOnLine(false,false);
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onContactIdRequest", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * Used for both connect_error and connect_timeout; it marks the connection offline with the
     * error flag set.
     */
    public static Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            setOnLine(false,true);
        }
    };

    /**
     * Expects the contact id and a Boolean. Ids not in mContacts are ignored, but the list refresh
     * is broadcast either way.
     */
    private static Emitter.Listener onContactOnLine = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                String contactId = (String) args[0];
                Boolean isOnline = (Boolean) args[1];

                if (existContact(contactId))
                    getContact(contactId).setOnLine(isOnline);

                chatDiscussionsUpdateList();
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onContactIdRequest", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * args[0] is the server's current time and is used to reset timeOffset. Then online is
     * broadcast and the own contact plus all contacts are sent back under the same event name. If
     * parsing or conversion throws, online is never set.
     */
    private static Emitter.Listener onContactIdRequest = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {

                //get current server date to sync both client and server dates
                jsIsoDateToDate((String) args[0], true);
                JSONObject allContacts = new ContactsToJsonConverter(mContacts).convert();
                setOnLine(true,false);
                emit("ContactId", mContact.toJson(), allContacts);
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onContactIdRequest", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }

    };

    /**
     * The converted contacts are separate objects, so only their online flags are copied onto
     * matching known contacts, and unknown ids are skipped. Afterwards the user's rooms are
     * requested.
     */
    private static Emitter.Listener onContactsStatuses = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                JSONObject contactsStatus = (JSONObject) args[0];
                List<Contact> contacts = new JsonToContactsConverter(contactsStatus).convert();

                for (Contact c : contacts) {
                    if (existContact(c.getId()))
                        getContact(c.getId()).setOnLine(c.IsOnLine());
                }

                emit("Rooms", mContact.getId(), mContact.toJson());
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onContactIdRequest", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }

    };


    public static boolean existDiscussion(String discussionId) {
        for (Discussion d : mDiscussions) {
            if (d.getId().equals(discussionId))
                return true;
        }
        return false;
    }

    /**
     * Tells the server first, then clears the local flag if the discussion is known. Unread and
     * blink state are re-broadcast either way. Needs a socket and the own contact.
     */
    public static void markDiscussionAsRead(String discussionId) {
        mSocket.emit("Read", discussionId, mContact.getId());
        Discussion unreadAuxDiscussion = getDiscussion(discussionId);
        if (unreadAuxDiscussion != null) unreadAuxDiscussion.setIsUnRead(false);
        manageBlinks();
    }

    /**
     * Sends the unread-status broadcast, then the manageBlinks list broadcast. Each place in this
     * class that changes an unread flag calls this afterwards.
     */
    public static void manageBlinks() {
        chatUnreadStatusBroadcast();
        chatDiscussionsManageBlinks();
    }

    public static Discussion getDiscussion(String discussionId) {
        for (Discussion d : mDiscussions) {
            if (d.getId().equals(discussionId))
                return d;
        }
        return null;
    }

    public static boolean existsUnReadDiscussions() {

        for (Discussion d : mDiscussions)
            if (d.getIsUnRead()) return true;

        return false;
    }

    /**
     * The server's array is taken as the full unread set: all flags are cleared first, then set
     * for listed ids that have a local discussion. With local A, B and C and an array of B and X,
     * only B ends up unread, and X is skipped.
     */
    private static Emitter.Listener onUnReads = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                for (Discussion d : mDiscussions)
                    d.setIsUnRead(false);

                JSONArray unreadIds = (JSONArray) args[0];

                for (int i = 0; i < unreadIds.length(); i++) {
                    String id = unreadIds.get(i).toString();
                    Discussion unreadAuxDiscussion = getDiscussion(id);
                    if (unreadAuxDiscussion == null) continue;
                    unreadAuxDiscussion.setIsUnRead(true);
                }
                manageBlinks();
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onUnReads", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * The outDated broadcast goes out before the list changes. A discussion built from a contact
     * stays and only loses its pending-room flag; any other discussion with the id is removed.
     */
    private static Emitter.Listener onOutDated = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                String discussionId = (String) args[0];

                chatDiscussionEventBroadcast(ChatUtils.BROADCAST_CHAT_DISCUSSION_OUTDATED_EVENT,new String[]{discussionId});

                if (existDiscussion(discussionId))
                    removeDiscussionIfNotContact(discussionId);

                manageBlinks();
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onOutDated", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * Keys of the rooms object are discussion ids. A room that matches no contact's id becomes a
     * new Discussion, and a matching one marks the existing contact discussion as having a pending
     * room. Each key has its own try, so one bad entry does not stop the rest. Afterwards the list
     * refresh is sent and unread ids are requested.
     */
    private static Emitter.Listener onRooms = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                JSONObject rooms = (JSONObject) args[0];
                Discussion d;
                Iterator<String> keys = rooms.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        JSONObject roomJson = (JSONObject) rooms.get(key);
                        if (!roomExistsInContacts(key)) {
                            d = new Discussion(roomJson);
                            mDiscussions.add(d);
                        } else {
                            getDiscussion(key).setHasPendingRoom(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                chatDiscussionsUpdateList();
                emit("UnReads", mContact.getId());
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onRooms", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * Appends the discussion the server described and broadcasts the list refresh. Only then is it
     * flagged unread, followed by the unread and blink broadcasts.
     */
    private static Emitter.Listener onDiscussionInfos = new Emitter.Listener() {

        @Override
        public void call(Object... args) {

            Log.d("newlog", "onDiscussionInfos: " + args[0].toString());

            try {
                Discussion discussion = addDiscussion((JSONObject) args[0]);
                chatDiscussionsUpdateList();
                discussion.setIsUnRead(true);
                manageBlinks();
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onDiscussionInfos", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * args[0] is the discussion id and args[1] the message JSON. The sender becomes the
     * discussion's contact. The recipient comes from the message's to object, or from the own
     * contact when there is none, in which case the short name is copied only if it is non-empty.
     * The discussion is added only when no discussion with that id exists, and the broadcast data
     * holds the id and the raw message text.
     */
    public static Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            try {
                Log.d("newlog ", "onNewMessage: " + args[1].toString());

                JSONObject message = (JSONObject) args[1];
                String discussionId = (String) args[0];
                String messageStr = message.toString();

                Discussion discussion = new Discussion();
                discussion.setId(discussionId);

                Contact fromContact = new Contact();
                fromContact.setId(message.getJSONObject("from").getString("id"));
                fromContact.setDisplayName(message.getJSONObject("from").getString("displayName"));
                fromContact.setShortDisplayName(message.getJSONObject("from").getString("shortDisplayName"));

                discussion.setContact(fromContact);

                Contact toContact = new Contact();

                if (message.has("to")) {
                    toContact.setId(message.getJSONObject("to").getString("id"));
                    toContact.setDisplayName(message.getJSONObject("to").getString("displayName"));
                    toContact.setShortDisplayName(message.getJSONObject("to").getString("shortDisplayName"));
                } else {
                    toContact.setId(mContact.getId());
                    toContact.setDisplayName(mContact.getDisplayName());
                    if (mContact.getShortDisplayName() != null && !mContact.getShortDisplayName().equalsIgnoreCase(""))
                        toContact.setShortDisplayName(mContact.getShortDisplayName());
                }

                discussion.setToContact(toContact);

                if (!existDiscussion(discussionId))
                    mDiscussions.add(discussion);

                chatDiscussionEventBroadcast(BROADCAST_CHAT_DISCUSSION_NEW_MESSAGE_EVENT, new String[]{discussionId, messageStr});

            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onNewMessage", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    /**
     * Broadcasts the whole discussion JSON as text, then marks that discussion read by its id
     * field, which also emits Read to the server.
     */
    public static Emitter.Listener onDiscussion = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                chatDiscussionEventBroadcast(ChatUtils.BROADCAST_CHAT_DISCUSSION_ON_DISCUSSION_EVENT,new String[]{args[0].toString()});
                JSONObject message = (JSONObject) args[0];
                markDiscussionAsRead(message.getString("id"));
            } catch (Exception e) {
                e.printStackTrace();
                new SystemReport(e, "ChatUtils.onDiscussion", SystemReport.SEVERE);
                AppLogging.logGeneralException(ChatUtils.class, e);
            }
        }
    };

    public static void clearContacts() {
        mContacts.clear();
    }

    /**
     * Appends; call clearContacts() first to replace the list rather than extend it.
     */
    public static void addContacts(List<Contact> contacts) {
        mContacts.addAll(contacts);
    }

    /**
     * Builds one new discussion per known contact, holding that contact and the own contact. Each
     * is flagged isContact, so removeDiscussionIfNotContact keeps it.
     */
    public static List<Discussion> getDiscussionsFromContact() {
        List<Discussion> discussions = new ArrayList<>();

        for (Contact contact : mContacts) {

            Discussion d = new Discussion();

            d.addContact(contact);
            d.addContact(getContact());

            d.setIdFromContacts();
            d.setContact(getContact());
            d.setIsContact(true);

            discussions.add(d);
        }
        return discussions;
    }

    /**
     * Returns the shared list itself, not a copy, so changes made through it change this class's
     * state.
     */
    public static List<Discussion> getDiscussions() {
        return mDiscussions;
    }

    /**
     * Replaces every discussion, including those added from rooms or messages. Flags set on the
     * old objects leave the list with them.
     */
    public static void createDiscussionsFromContact() {
        mDiscussions.clear();
        mDiscussions.addAll(ChatUtils.getDiscussionsFromContact());
    }

    public static void removeDiscussionIfNotContact(String discussionId) {

        // Uses the iterator's remove so entries can be dropped during the scan. Every entry with
        // the id is handled, and the list refresh is broadcast even when nothing matched.
        Iterator<Discussion> it = getDiscussions().iterator();
        while (it.hasNext()) {
            Discussion d = it.next();
            if (d.getId().equals(discussionId)) {

                if (!d.isContact())
                    it.remove();
                else
                    d.setHasPendingRoom(false);

            }
        }

        chatDiscussionsUpdateList();
    }

    /**
     * Read only when connect() first creates the socket.
     */
    public static void setPrimaryUrl(String mPrimaryUrl) {
        ChatUtils.mPrimaryUrl = mPrimaryUrl;
    }

    /**
     * This and the broadcast helpers below all call setPackage, so only receivers in this app get
     * them.
     */
    private static void chatDiscussionsUpdateList(){
        Intent intent = new Intent();
        intent.setAction(ChatUtils.BROADCAST_CHAT_DISCUSSIONS_UPDATES);
        intent.putExtra(ChatUtils.BROADCAST_CHAT_DISCUSSIONS_UPDATES_EXTRA_VAR,
                ChatUtils.BROADCAST_CHAT_DISCUSSIONS_SHOWLIST_EVENT_VAR);
        intent.setPackage(MyApp.app.getPackageName());
        MyApp.app.sendBroadcast(intent);
    }

    private static void chatDiscussionsManageBlinks(){
        Intent intent = new Intent();
        intent.setAction(ChatUtils.BROADCAST_CHAT_DISCUSSIONS_UPDATES);
        intent.putExtra(ChatUtils.BROADCAST_CHAT_DISCUSSIONS_UPDATES_EXTRA_VAR,
                ChatUtils.BROADCAST_CHAT_DISCUSSIONS_MANAGEBLINKS_EVENT_VAR);
        intent.setPackage(MyApp.app.getPackageName());
        MyApp.app.sendBroadcast(intent);
    }

    private static void chatUnreadStatusBroadcast(){
        Intent intent = new Intent();
        intent.setAction(ChatUtils.BROADCAST_CHAT_UNREAD_STATUS);
        // Computed when the broadcast is sent, from the current unread flags.
        intent.putExtra(ChatUtils.BROADCAST_CHAT_UNREAD_STATUS_EXTRA_VAR,
                existsUnReadDiscussions());
        intent.setPackage(MyApp.app.getPackageName());
        MyApp.app.sendBroadcast(intent);
    }

    private static void chatDiscussionEventBroadcast(String event, String[] data){
        Intent intent = new Intent();
        intent.setAction(ChatUtils.BROADCAST_CHAT_DISCUSSION_UPDATES);
        intent.putExtra(ChatUtils.BROADCAST_CHAT_DISCUSSION_UPDATES_EVENT_EXTRA_VAR, event);
        intent.putExtra(ChatUtils.BROADCAST_CHAT_DISCUSSION_UPDATES_DATA_EXTRA_VAR, data);
        intent.setPackage(MyApp.app.getPackageName());
        MyApp.app.sendBroadcast(intent);
    }

    /**
     * Asks the server for one discussion's details. The reply arrives through the DiscussionInfos
     * listener, which adds the discussion as unread.
     */
    public static void requestDiscussionInfo(String discussionId){
        mSocket.emit("DiscussionInfos", discussionId);
    }
}
