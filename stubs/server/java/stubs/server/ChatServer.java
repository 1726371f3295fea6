package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the chat server that utils.ChatUtils talks to: a socket.io 1.x server (netty-socketio
 * does the protocol) on a loopback port. It keeps contacts, their rooms with the messages and who has
 * not read them, seeded from chat.json, and answers the app's events from them: ContactId (asked on
 * connecting, with the server's time), ContactsStatuses, Rooms, UnReads, DiscussionInfos, Discussion
 * and Read; it tells ContactOnLine, Message and OutDated. Runs and tests start it, point the app's
 * chat_url at url(), speak for the dispatcher through message() and read its state from the fields.
 */
public class ChatServer {

	public static class Contact {
		public String id, displayName, shortDisplayName;
		public boolean onLine;
	}

	/** A discussion: its id joins the members' ids in sorted order, as the app's Discussion does. */
	public static class Room {
		public String id;
		public final List<String> contacts = new ArrayList<>();
		public final List<Map<String, Object>> messages = new ArrayList<>();
		public final Set<String> unRead = new LinkedHashSet<>();
	}

	public final Map<String, Contact> contacts = new LinkedHashMap<>();
	public final Map<String, Room> rooms = new LinkedHashMap<>();
	/** The contact that each connected socket said it is. */
	private final Map<UUID, String> sockets = new HashMap<>();
	private SocketIOServer io;

	@SuppressWarnings("unchecked")
	public ChatServer() throws Exception {
		Map<String, Object> seed = new ObjectMapper().readValue(ChatServer.class.getResource("/chat.json"), Map.class);
		for (Object c : (List<Object>) seed.get("contacts")) {
			contact((Map<String, Object>) c);
		}
		for (Object o : (List<Object>) seed.get("messages")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Room room = message((String) m.get("from"), (String) m.get("to"), (String) m.get("text"));
			if (Boolean.TRUE.equals(m.get("read"))) {
				room.unRead.clear();
			}
		}
	}

	public ChatServer start() throws Exception {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		try (ServerSocket free = new ServerSocket(0)) {
			config.setPort(free.getLocalPort());
		}
		io = new SocketIOServer(config);
		io.addConnectListener(client -> client.sendEvent("ContactId", time(new Date())));
		io.addDisconnectListener(this::gone);
		io.addMultiTypeEventListener("ContactId", (client, args, ack) -> {
			Contact me = contact(args.first());
			client.joinRoom(me.id);
			synchronized (this) {
				sockets.put(client.getSessionId(), me.id);
				me.onLine = true;
			}
			tellOthers(me);
			Map<String, Object> statuses = new LinkedHashMap<>();
			for (String id : args.<Map<String, Object>>second().keySet()) {
				if (contacts.containsKey(id)) {
					statuses.put(id, json(contacts.get(id)));
				}
			}
			client.sendEvent("ContactsStatuses", statuses);
		}, Map.class, Map.class);
		io.addMultiTypeEventListener("Rooms", (client, args, ack) -> client.sendEvent("Rooms", rooms(args.first())),
				String.class, Map.class);
		io.addEventListener("UnReads", String.class, (client, id, ack) -> client.sendEvent("UnReads", unReads(id)));
		io.addEventListener("DiscussionInfos", String.class, (client, id, ack) -> {
			if (rooms.containsKey(id)) {
				client.sendEvent("DiscussionInfos", json(rooms.get(id), false));
			}
		});
		io.addEventListener("Discussion", String.class, (client, id, ack) -> {
			if (rooms.containsKey(id)) {
				client.sendEvent("Discussion", json(rooms.get(id), true));
			}
		});
		io.addMultiTypeEventListener("Read", (client, args, ack) -> read(args.first(), args.second()),
				String.class, String.class);
		io.start();
		return this;
	}

	/** The address that the app's chat_url is set to. */
	public String url() {
		return "http://127.0.0.1:" + io.getConfiguration().getPort() + "/";
	}

	public void stop() {
		io.stop();
	}

	/**
	 * One contact writes to another, as the dispatcher does from its console: the message goes into
	 * their room (opened on the first message), is unread for the other, and both hear of it.
	 */
	public synchronized Room message(String from, String to, String text) {
		String id = String.join("", new TreeSet<>(Arrays.asList(from, to)));
		Room room = rooms.get(id);
		if (room == null) {
			room = new Room();
			room.id = id;
			room.contacts.add(from);
			room.contacts.add(to);
			rooms.put(id, room);
		}
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("from", json(contacts.get(from)));
		message.put("to", json(contacts.get(to)));
		message.put("text", text);
		message.put("date", time(new Date()));
		room.messages.add(message);
		room.unRead.add(to);
		if (io != null) {
			for (String c : room.contacts) {
				io.getRoomOperations(c).sendEvent("Message", id, message);
			}
			io.getRoomOperations(to).sendEvent("UnReads", unReads(to));
		}
		return room;
	}

	/** Closes a room: its members are told that it is out of date. */
	public synchronized void outDate(String roomId) {
		Room room = rooms.remove(roomId);
		for (String c : room.contacts) {
			io.getRoomOperations(c).sendEvent("OutDated", roomId);
		}
	}

	/** The contact that the JSON names, added or renamed. */
	private synchronized Contact contact(Map<String, Object> json) {
		Contact c = contacts.computeIfAbsent((String) json.get("id"), id -> new Contact());
		c.id = (String) json.get("id");
		c.displayName = (String) json.get("displayName");
		c.shortDisplayName = (String) json.getOrDefault("shortDisplayName", c.displayName);
		return c;
	}

	private synchronized void gone(SocketIOClient client) {
		String id = sockets.remove(client.getSessionId());
		if (id != null && !sockets.containsValue(id)) {
			contacts.get(id).onLine = false;
			tellOthers(contacts.get(id));
		}
	}

	private void tellOthers(Contact c) {
		for (String other : contacts.keySet()) {
			if (!other.equals(c.id)) {
				io.getRoomOperations(other).sendEvent("ContactOnLine", c.id, c.onLine);
			}
		}
	}

	private synchronized Map<String, Object> rooms(String contactId) {
		Map<String, Object> mine = new LinkedHashMap<>();
		for (Room room : rooms.values()) {
			if (room.contacts.contains(contactId)) {
				mine.put(room.id, json(room, false));
			}
		}
		return mine;
	}

	private synchronized void read(String roomId, String contactId) {
		if (rooms.containsKey(roomId)) {
			rooms.get(roomId).unRead.remove(contactId);
		}
	}

	private synchronized List<String> unReads(String contactId) {
		List<String> ids = new ArrayList<>();
		for (Room room : rooms.values()) {
			if (room.unRead.contains(contactId)) {
				ids.add(room.id);
			}
		}
		return ids;
	}

	private static Map<String, Object> json(Contact c) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", c.id);
		json.put("displayName", c.displayName);
		json.put("shortDisplayName", c.shortDisplayName);
		json.put("onLine", c.onLine);
		return json;
	}

	private synchronized Map<String, Object> json(Room room, boolean withMessages) {
		Map<String, Object> members = new LinkedHashMap<>();
		for (String c : room.contacts) {
			members.put(c, json(contacts.get(c)));
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", room.id);
		json.put("contacts", members);
		if (withMessages) {
			json.put("messages", room.messages);
		}
		return json;
	}

	/** A time as JavaScript's toISOString writes it, which the app reads. */
	private static String time(Date date) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso.format(date);
	}
}
