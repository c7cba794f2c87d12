/*
 * Holds one chat message with the fields that callers query: id, sender, content, send time and
 * read time. It answers whether a given user sent it and whether it has been read, and turns the
 * send timestamp into a short clock time for display.
 */
package org.braretec.tunnelyrefab.messaging;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * One chat message between two users, as stored in the backend's messages table. Only what the
 * chat reads is kept; the recipient and conversation ids the callers pass are not needed.
 */
public class Message {
    /**
     * Hours in 24-hour form and minutes, with no seconds and no date.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private final String id;
    private final String senderId;
    private final String content;
    private final String sentAt;
    private final String readAt;

    public Message(String id, String senderId, String recipientId, String content,
                   String sentAt, String readAt, String conversationId) {
        this.id = id;
        this.senderId = senderId;
        this.content = content;
        this.sentAt = sentAt;
        this.readAt = readAt;
    }

    public String getId() { return id; }
    public String getContent() { return content; }

    /**
     * Null-safe on the stored sender id; a null argument simply gives false.
     */
    public boolean isSentByUser(String userId) {
        return senderId != null && senderId.equals(userId);
    }

    public boolean isRead() {
        // An empty read time counts as unread, like null.
        return readAt != null && !readAt.isEmpty();
    }

    /**
     * The send time as local "HH:mm"; the raw text's time part if it is not an ISO timestamp.
     */
    public String getFormattedTime() {
        if (sentAt == null) {
            return "";
        }
        try {
            // Parses an ISO timestamp with an offset and converts it to the machine's time zone
            // before formatting.
            return OffsetDateTime.parse(sentAt).atZoneSameInstant(ZoneId.systemDefault()).format(TIME);
        } catch (Exception e) {
            int t = sentAt.indexOf('T');
            // Takes the five characters after the first 'T'. For example, "xT12:34:56" gives
            // "12:34". Text with no 'T', or fewer than five characters after it, is returned
            // whole.
            return t >= 0 && sentAt.length() >= t + 6 ? sentAt.substring(t + 1, t + 6) : sentAt;
        }
    }
}
