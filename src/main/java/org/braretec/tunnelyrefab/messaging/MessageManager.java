/*
 * Runs one daemon thread that polls the backend's unread messages every two seconds. Each poll
 * decrypts rows it has not seen yet and routes each one either to the listener for that sender's
 * open conversation or to a toast, then reports the unread total to count subscribers. All
 * listener calls are handed to the Minecraft client thread. start and stop can be called
 * repeatedly; the running thread is identified by the thread field, and clearing that field ends
 * the loop.
 */
package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.forge.ToastRenderEventHandler;

/**
 * Polls the backend for unread messages addressed to this user, hands new ones of an open
 * conversation to its subscriber, the unread count to its subscribers, and raises a toast for a new
 * message from a friend whose chat is not open.
 */
public class MessageManager {
    private static final long POLL_INTERVAL_MS = 2000;
    private static final MessageManager INSTANCE = new MessageManager();

    /**
     * Only one listener per friend; subscribing again replaces the earlier one.
     */
    private final Map<String, Consumer<Message>> conversations = new ConcurrentHashMap<>();
    private final Set<Consumer<Integer>> unreadListeners = new CopyOnWriteArraySet<>();
    private volatile Thread thread;
    /**
     * -1 means no poll has completed since start, so nothing is replayed to new subscribers yet.
     */
    private volatile int unreadCount = -1;
    /**
     * seenIds and firstPoll are written only by start and by the polling thread.
     */
    private Set<String> seenIds = new HashSet<>();
    private boolean firstPoll = true;

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        // A restart clears what was seen, so the first poll delivers the backlog to open chats
        // again but, because firstPoll is true, raises no toasts for it.
        seenIds = new HashSet<>();
        firstPoll = true;
        Thread t = new Thread(() -> {
            // The loop checks its own identity against the field. After stop, or after a stop and
            // a new start, an old thread ends at its next check even if the interrupt was missed.
            while (thread == Thread.currentThread()) {
                try {
                    poll();
                } catch (Exception e) {
                    System.err.println("[Tunnely] Message poll failed: " + e.getMessage());
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Tunnely-Messages");
        t.setDaemon(true);
        thread = t;
        t.start();
        System.out.println("[Tunnely] Messaging started");
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        // Resetting the count makes the next poll after a restart always notify, even when the
        // total has not changed.
        unreadCount = -1;
        if (t != null) {
            t.interrupt();
            System.out.println("[Tunnely] Messaging stopped");
        }
    }

    public void subscribeToConversation(String friendId, Consumer<Message> listener) {
        conversations.put(friendId, listener);
    }

    public void unsubscribeFromConversation(String friendId) {
        conversations.remove(friendId);
    }

    public void subscribeToUnreadCount(Consumer<Integer> listener) {
        unreadListeners.add(listener);
        // The field is read once, so the value replayed is the same one that was checked.
        int count = unreadCount;
        if (count >= 0) {
            Minecraft.getInstance().execute(() -> listener.accept(count));
        }
    }

    public void unsubscribeFromUnreadCount(Consumer<Integer> listener) {
        unreadListeners.remove(listener);
    }

    private void poll() {
        SupabaseClient client = new SupabaseClient();
        SupabaseClient.MessagesResult result = client.getUnreadMessages();
        if (!result.success || result.data == null) {
            return;
        }
        JsonArray rows = JsonParser.parseString(result.data).getAsJsonArray();
        Set<String> ids = new HashSet<>();
        JsonArray friends = null;
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            String id = row.get("id").getAsString();
            ids.add(id);
            // A message that is still unread from an earlier poll is not delivered again. Its id
            // is still added to ids, so it stays marked as seen.
            if (seenIds.contains(id)) {
                continue;
            }
            String senderId = row.get("sender_id").getAsString();
            Message message = new Message(id, senderId, row.get("recipient_id").getAsString(),
                EncryptionKeyManager.decryptMessage(row.get("content").getAsString()),
                row.get("sent_at").getAsString(), null, row.get("conversation_id").getAsString());
            Consumer<Message> listener = conversations.get(senderId);
            if (listener != null) {
                // The listener runs on the client thread, because the poll runs on the background
                // thread.
                Minecraft.getInstance().execute(() -> listener.accept(message));
            } else if (!firstPoll && TunnelConfig.getInstance().isMessageNotificationsEnabled()) {
                if (friends == null) {
                    // Friends are fetched once per poll and only when a toast is needed; a failed
                    // fetch gives an empty list, so no toast appears.
                    SupabaseClient.FriendListResult friendList = client.getFriends();
                    friends = friendList.success ? JsonParser.parseString(friendList.data).getAsJsonArray() : new JsonArray();
                }
                String name = friendName(friends, senderId);
                if (name != null) {
                    String text = message.getContent();
                    ToastRenderEventHandler.showToast("💬 " + name,
                        text.length() > 24 ? text.substring(0, 21) + "..." : text);
                }
            }
        }
        // Replacing the set drops ids that are no longer unread, which keeps it from growing.
        seenIds = ids;
        firstPoll = false;
        // Listeners are told only when the total changes. Every total counts as a change after
        // start, because unreadCount begins at -1.
        if (rows.size() != unreadCount) {
            int count = rows.size();
            unreadCount = count;
            for (Consumer<Integer> listener : unreadListeners) {
                Minecraft.getInstance().execute(() -> listener.accept(count));
            }
        }
    }

    /**
     * The friend's name when the sender is an accepted friend, else null.
     */
    private static String friendName(JsonArray friends, String senderId) {
        for (JsonElement element : friends) {
            JsonObject row = element.getAsJsonObject();
            // The sender may sit in either column of a friendship row. The first matching row
            // decides, and it gives "Friend" when that row has no name.
            if (senderId.equals(row.get("user_id").getAsString()) || senderId.equals(row.get("friend_id").getAsString())) {
                JsonElement profile = row.get("friend");
                return profile != null && profile.isJsonObject() && profile.getAsJsonObject().has("minecraft_name")
                    ? profile.getAsJsonObject().get("minecraft_name").getAsString() : "Friend";
            }
        }
        return null;
    }
}
