/*
 * A one-to-one chat screen. On init it builds the input, send and back widgets, loads recent
 * history on a background thread, subscribes to live messages from the friend, and sets up
 * end-to-end keys on another thread. Every background result is handed back through
 * minecraft.execute, so the message list, scroll state and status text change only on the client
 * thread. Sending is refused until key sync sets encryptionReady. Rendering draws fixed-height
 * bubbles shifted by scrollOffset and clipped to the message area, plus a fading status line.
 * Leaving by either path unsubscribes from the conversation.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.Message;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class ChatScreen extends Screen {
    private final Screen parent;
    private final String friendId;
    private final String friendName;
    private final TunnelConfig config;

    private EditBox messageInput;
    /**
     * Kept oldest first. The whole list is replaced when history loads, and sends and live
     * messages append to it.
     */
    private List<Message> messages = new ArrayList<>();
    private int scrollOffset = 0;
    /**
     * Every message takes exactly this many pixels, whatever its length. Scroll bounds, culling,
     * bubble size and the two-line text limit all derive from it.
     */
    private final int MESSAGE_HEIGHT = 35;
    /**
     * The largest value scrollOffset may take, in pixels. It is 0 when all messages fit.
     */
    private int maxScrollOffset = 0;
    /**
     * True while the view follows the newest message. Scrolling more than 10 px above the bottom
     * clears it.
     */
    private boolean autoScroll = true;
    private long lastMessageTime = 0;
    private String statusMessage = "";
    private int statusColor = 0xAAAAAA;
    /**
     * The time the current status was set. render measures the fade-out from it.
     */
    private long statusMessageTime = 0;
    private final long STATUS_DISPLAY_DURATION = 3000; // 3 seconds
    /**
     * Written only inside minecraft.execute from the key-setup result. sendMessage refuses to send
     * while it is false.
     */
    private boolean encryptionReady = false;
    /**
     * The reason shown after "Not sent:" when a send is refused. It ends up holding the key-sync
     * message or the key-setup failure text.
     */
    private String encryptionStatus = "Initializing encryption...";

    public ChatScreen(Screen parent, String friendId, String friendName) {
        super(Component.literal("Chat with " + friendName));
        this.parent = parent;
        this.friendId = friendId;
        this.friendName = friendName;
        // Used for the signed-in user's id, which decides bubble side, read receipts and the
        // conversation id.
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void init() {
        super.init();

        // The input spans centerX-150 to centerX+100 and the send button spans centerX+105 to
        // centerX+150, so the pair is a 300-px block centred on the screen.
        int centerX = width / 2;

        // Message input
        messageInput = new EditBox(font, centerX - 150, height - 45, 250, 20, Component.literal("Message"));
        // Matches the 1000-character limit that sendMessage checks again.
        messageInput.setMaxLength(1000);
        messageInput.setHint(Component.literal("Type a message..."));
        addRenderableWidget(messageInput);

        // Send button
        addRenderableWidget(Button.builder(
            Component.literal("Send"),
            button -> sendMessage()
        ).bounds(centerX + 105, height - 45, 45, 20).build());

        // Back button
        addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> {
                // Unsubscribing before switching screens stops onNewMessage from running for a
                // screen that is no longer shown.
                MessageManager.getInstance().unsubscribeFromConversation(friendId);
                minecraft.setScreen(parent);
            }
        ).bounds(width / 2 - 50, height - 25, 100, 20).build());

        // Load messages
        loadMessages();

        // Subscribe to new messages
        MessageManager.getInstance().subscribeToConversation(friendId, this::onNewMessage);

        // Initialize encryption
        initializeEncryption();
    }

    private void loadMessages() {
        // The fetch runs off the client thread. A failure is only logged, and the current list is
        // left unchanged.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // Asks for at most 50 messages. The data string is parsed below as a JSON array of
                // message objects.
                SupabaseClient.MessagesResult result = client.getMessages(friendId, 50);

                if (result.success && result.data != null) {
                    // Parse messages
                    List<Message> loadedMessages = new ArrayList<>();
                    // A payload that is not an array throws here, and the catch turns that into a
                    // logged error with nothing shown.
                    JsonArray messagesArray = JsonParser.parseString(result.data).getAsJsonArray();

                    for (JsonElement element : messagesArray) {
                        JsonObject msgObj = element.getAsJsonObject();
                        // parseMessage returns null for a malformed object, so one bad row is
                        // dropped instead of aborting the whole load.
                        Message msg = parseMessage(msgObj);
                        if (msg != null) {
                            loadedMessages.add(msg);
                        }
                    }

                    // Reverse to show oldest first
                    Collections.reverse(loadedMessages);

                    // The order matters: bounds are recomputed before scrolling, because
                    // scrollToBottom copies maxScrollOffset.
                    minecraft.execute(() -> {
                        messages = loadedMessages;
                        updateScrollBounds();
                        scrollToBottom();
                        // Runs after the new list is installed, because markMessagesAsRead takes
                        // its snapshot from messages.
                        markMessagesAsRead();
                    });
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error loading messages: " + e.getMessage());
            }
        }, "Tunnely-LoadMessages").start();
    }

    private void initializeEncryption() {
        // Key setup and friend sync may block, so they run on their own thread. Both outcomes
        // write the encryption fields only on the client thread.
        new Thread(() -> {
            System.out.println("[Tunnely E2EE] Initializing encryption for chat with: " + friendName);

            // Step 1: Initialize own keys
            boolean ownKeysReady = EncryptionKeyManager.initializeKeys();

            // If the user's own keys fail, friend sync is never attempted and encryptionReady
            // stays false, so every send is refused with this status.
            if (!ownKeysReady) {
                minecraft.execute(() -> {
                    encryptionReady = false;
                    encryptionStatus = "Failed to initialize your encryption keys";
                    System.err.println("[Tunnely E2EE] Failed to initialize own keys");
                });
                return;
            }

            // Step 2: Synchronize keys with friend
            EncryptionKeyManager.SyncResult syncResult = EncryptionKeyManager.synchronizeKeysWithFriend(friendId);

            minecraft.execute(() -> {
                // The sync message becomes encryptionStatus whether sync succeeds or fails, so on
                // failure that reason is what each refused send shows.
                encryptionReady = syncResult.success;
                encryptionStatus = syncResult.message;

                if (syncResult.success) {
                    System.out.println("[Tunnely E2EE] ✓ Encryption ready for chat");
                    // Show a subtle indicator that E2EE is enabled
                    setStatusMessage("🔒 End-to-end encryption enabled", 0x55FF55);
                } else {
                    System.out.println("[Tunnely E2EE] ⚠ Encryption not available: " + syncResult.message);
                    setStatusMessage("⚠ " + syncResult.message, 0xFFAA00);
                }
            });
        }, "Tunnely-InitE2EE").start();
    }

    private void sendMessage() {
        // The text is trimmed first, so input of only spaces counts as empty and is ignored
        // without any status.
        String content = messageInput.getValue().trim();
        if (content.isEmpty()) {
            return;
        }

        if (content.length() > 1000) {
            setStatusMessage("§cMessage too long (max 1000 chars)", 0xFF5555);
            return;
        }

        // Nothing is sent before encryption is ready; the text stays in the box
        if (!encryptionReady) {
            // encryptionStatus carries the last reason from key setup or sync.
            setStatusMessage("§cNot sent: " + encryptionStatus, 0xFF5555);
            return;
        }

        // Clear input immediately for UX
        messageInput.setValue("");
        // The input is cleared before the thread starts. content was already captured, so the
        // thread still sends the original text.
        setStatusMessage("§eSending...", 0xFFFF55);

        // Send message in background
        new Thread(() -> {
            // Any exception from encryption or the network call lands in the catch below and is
            // shown as an error status.
            try {
                String contentToSend;
                boolean isEncrypted = false;

                // Encrypt message if encryption is ready
                if (encryptionReady) {
                    // Only encResult.encryptedMessage goes to the server, while content is kept
                    // for the local copy.
                    EncryptionKeyManager.EncryptionResult encResult = EncryptionKeyManager.encryptMessage(content, friendId);

                    if (encResult.success) {
                        contentToSend = encResult.encryptedMessage;
                        isEncrypted = true;
                        System.out.println("[Tunnely E2EE] ✓ Message encrypted before sending");
                    } else {
                        // Encryption failed: nothing is sent, so no plaintext reaches the server
                        System.err.println("[Tunnely E2EE] ✗ Encryption failed: " + encResult.errorMessage);
                        minecraft.execute(() -> {
                            setStatusMessage("§cNot sent: " + encResult.errorMessage, 0xFF5555);
                        });
                        return;
                    }
                } else {
                    // Encryption not ready: nothing is sent
                    System.out.println("[Tunnely E2EE] Not sent (encryption not ready)");
                    minecraft.execute(() -> setStatusMessage("§cNot sent: " + encryptionStatus, 0xFF5555));
                    return;
                }

                SupabaseClient client = new SupabaseClient();
                // A null id means the send failed. A non-null id is reused for the local copy, so
                // when the same message arrives live, onNewMessage finds that id and skips it.
                String messageId = client.sendMessage(friendId, contentToSend);

                // Copied into a final local because a lambda cannot capture the reassigned
                // isEncrypted.
                final boolean finalIsEncrypted = isEncrypted;
                minecraft.execute(() -> {
                    if (messageId != null) {
                        // Update status with encryption indicator
                        if (finalIsEncrypted) {
                            setStatusMessage("🔒 Sent (encrypted)", 0x55FF55);
                        } else {
                            setStatusMessage("§aSent", 0x55FF55);
                        }

                        // Add message to local list immediately for instant feedback (with plaintext for display)
                        String userId = config.getSupabaseUserId();
                        // Both users derive the same id from the sorted pair of ids.
                        String conversationId = generateConversationId(userId, friendId);
                        // Formats the current time as ISO 8601 with milliseconds and a literal Z.
                        // The zone must be set to UTC because SimpleDateFormat otherwise uses the
                        // JVM's local zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // The local copy is built with a null readAt.
                        Message sentMessage = new Message(
                            messageId,
                            userId,
                            friendId,
                            content, // Store plaintext for local display
                            dateFormat.format(new Date()),
                            null,
                            conversationId
                        );
                        // This runs on the client thread, so appending cannot interleave with
                        // render or onNewMessage.
                        messages.add(sentMessage);
                        updateScrollBounds();
                        scrollToBottom();
                    } else {
                        setStatusMessage("§cFailed to send", 0xFF5555);
                    }
                });
            } catch (Exception e) {
                minecraft.execute(() -> {
                    setStatusMessage("§cError: " + e.getMessage(), 0xFF5555);
                });
                e.printStackTrace();
            }
        }, "Tunnely-SendMessage").start();
    }

    private void onNewMessage(Message message) {
        // The callback may arrive on another thread, so all list changes are deferred to the
        // client thread.
        minecraft.execute(() -> {
            // Avoid duplicates (check if we already have this message)
            for (Message existingMsg : messages) {
                // A linear scan by id keeps a message that sendMessage already added from
                // appearing twice when it is also pushed live.
                if (existingMsg.getId().equals(message.getId())) {
                    return; // Already have this message
                }
            }

            messages.add(message);
            lastMessageTime = System.currentTimeMillis();
            updateScrollBounds();
            // If the user has scrolled up, the view stays where it is and only a status hint
            // announces the message.
            if (autoScroll) {
                scrollToBottom();
            } else {
                setStatusMessage("§eNew message received", 0xFFFF55);
            }

            // Mark as read if it's from the friend
            String userId = config.getSupabaseUserId();
            // Only incoming messages are marked read, each on its own thread, because the request
            // may block.
            if (!message.isSentByUser(userId)) {
                new Thread(() -> {
                    SupabaseClient client = new SupabaseClient();
                    client.markMessageAsRead(message.getId());
                }, "Tunnely-MarkRead").start();
            }
        });
    }

    private void markMessagesAsRead() {
        // The snapshot is copied on the client thread, so the background loop never walks the live
        // list while it is being appended to.
        List<Message> loaded = new ArrayList<>(messages);
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                String userId = config.getSupabaseUserId();

                for (Message msg : loaded) {
                    // Skips the user's own messages and ones already read, so reopening a chat
                    // sends no repeat requests for them.
                    if (!msg.isSentByUser(userId) && !msg.isRead()) {
                        client.markMessageAsRead(msg.getId());
                    }
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error marking messages as read: " + e.getMessage());
            }
        }, "Tunnely-MarkRead").start();
    }

    private Message parseMessage(JsonObject json) {
        try {
            // A missing field makes json.get return null, and the getAsString call then throws,
            // which the catch turns into a null result.
            String id = json.get("id").getAsString();
            String senderId = json.get("sender_id").getAsString();
            String recipientId = json.get("recipient_id").getAsString();
            String content = json.get("content").getAsString();
            String sentAt = json.get("sent_at").getAsString();
            // read_at is the only optional field: absent and JSON null both give null.
            String readAt = json.has("read_at") && !json.get("read_at").isJsonNull()
                ? json.get("read_at").getAsString() : null;
            String conversationId = json.get("conversation_id").getAsString();

            // Decrypt message if it's encrypted
            String decryptedContent = EncryptionKeyManager.decryptMessage(content);

            // Content is run through EncryptionKeyManager.decryptMessage first, so the list and
            // the rendering only ever see its output.
            return new Message(id, senderId, recipientId, decryptedContent, sentAt, readAt, conversationId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The ids are ordered lexicographically, so both participants get the same id. For example,
     * ("u2", "u1") and ("u1", "u2") both give "u1_u2", and equal ids give "u1_u1".
     */
    private String generateConversationId(String userId1, String userId2) {
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        } else {
            return userId2 + "_" + userId1;
        }
    }

    private void updateScrollBounds() {
        // Example: 10 messages take 350 px, and on a 400-px-high screen the visible height is 290,
        // so maxScrollOffset is 60.
        int totalHeight = messages.size() * MESSAGE_HEIGHT;
        int visibleHeight = height - 110;
        maxScrollOffset = Math.max(0, totalHeight - visibleHeight);
    }

    private void scrollToBottom() {
        // This also turns autoScroll back on, so later live messages keep the view at the bottom.
        scrollOffset = maxScrollOffset;
        autoScroll = true;
    }

    private void setStatusMessage(String message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
        this.statusMessageTime = System.currentTimeMillis();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = width / 2;

        // Title
        graphics.drawCenteredString(font, "§6§l💬 Chat with " + friendName, centerX, 10, ColorUtil.opaque(0xFFFFFF));

        // Message area
        int messagesTop = 30;
        // Messages occupy y=30 to height-70. The 70 px below hold the status at height-60, the
        // input at height-45 and the back button at height-25.
        int messagesBottom = height - 70;

        // Enable scissor for message area
        graphics.enableScissor(0, messagesTop, width, messagesBottom);

        // Render messages
        renderMessages(graphics, messagesTop, messagesBottom);

        // Disable scissor
        graphics.disableScissor();

        // Render scroll indicator if needed
        if (maxScrollOffset > 0) {
            // The scrollbar is drawn only when content overflows, which also keeps renderScrollbar
            // from dividing by a zero maxScrollOffset.
            renderScrollbar(graphics, messagesTop, messagesBottom);
        }

        // Status message
        if (!statusMessage.isEmpty()) {
            // Fade out status message after STATUS_DISPLAY_DURATION
            long timeSinceStatus = System.currentTimeMillis() - statusMessageTime;
            // A status is shown for 3000 ms at most, and the fade-out starts at 2500 ms.
            if (timeSinceStatus < STATUS_DISPLAY_DURATION) {
                float alpha = 1.0f;
                // Example: at 2800 ms, alpha is (3000-2800)/500 = 0.4, so the alpha byte is 102.
                if (timeSinceStatus > STATUS_DISPLAY_DURATION - 500) {
                    // Fade out during last 500ms
                    alpha = (STATUS_DISPLAY_DURATION - timeSinceStatus) / 500.0f;
                }
                int alphaInt = (int) (alpha * 255);
                // The alpha goes in the top byte, above the 24-bit colour, and any alpha already
                // in statusColor is discarded.
                int colorWithAlpha = (alphaInt << 24) | (statusColor & 0xFFFFFF);
                graphics.drawCenteredString(font, statusMessage, centerX, height - 60, colorWithAlpha);
            } else {
                // Once cleared, later frames skip the timing work until a new status is set.
                statusMessage = ""; // Clear after duration
            }
        }

        // Auto-scroll indicator
        if (!autoScroll && maxScrollOffset > 0) {
            // Shown whenever the view is not following the bottom, 15 px above the lower clip
            // edge.
            graphics.drawCenteredString(font, "§e▼ New messages below", centerX, messagesBottom - 15, ColorUtil.opaque(0xFFFF55));
        }

        // Widgets are drawn last, over the messages and the status text.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScrollbar(GuiGraphics graphics, int top, int bottom) {
        int scrollbarX = width - 10;
        int scrollbarHeight = bottom - top;
        // This is the visible share as a whole percent. With a 330-px track and maxScrollOffset 60
        // it is 33000/390 = 84, so the thumb is 277 px. Integer division truncates, and the thumb
        // is never shorter than 20 px.
        int visibleRatio = (scrollbarHeight * 100) / (scrollbarHeight + maxScrollOffset);
        int thumbHeight = Math.max(20, (scrollbarHeight * visibleRatio) / 100);
        // The thumb moves linearly from top at offset 0 to bottom minus thumbHeight at the
        // maximum. With the numbers above and scrollOffset 30, it sits at top + 53*0.5 = top + 26.
        int thumbY = top + (int)((scrollbarHeight - thumbHeight) * ((float)scrollOffset / maxScrollOffset));

        // Draw scrollbar track
        graphics.fill(scrollbarX, top, scrollbarX + 6, bottom, 0x40FFFFFF);

        // Draw scrollbar thumb
        graphics.fill(scrollbarX, thumbY, scrollbarX + 6, thumbY + thumbHeight, 0xAAFFFFFF);
    }

    private void renderMessages(GuiGraphics graphics, int top, int bottom) {
        // Screen y of the first message. Each later message sits MESSAGE_HEIGHT below the previous
        // one, and the whole list is shifted up by scrollOffset.
        int y = top - scrollOffset;
        int centerX = width / 2;
        String userId = config.getSupabaseUserId();

        if (messages.isEmpty()) {
            // Empty state
            graphics.drawCenteredString(font, "§7No messages yet", centerX, top + 50, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(font, "§7Send a message to start chatting!", centerX, top + 65, ColorUtil.opaque(0xAAAAAA));
            return;
        }

        for (Message msg : messages) {
            // Only messages that may overlap the area are drawn. With top 30, a message at y=-5 is
            // skipped and one at y=-4 is drawn.
            if (y > top - MESSAGE_HEIGHT && y < bottom) {
                boolean sentByMe = msg.isSentByUser(userId);
                renderMessage(graphics, msg, y, centerX, sentByMe);
            }
            y += MESSAGE_HEIGHT;
        }
    }

    private void renderMessage(GuiGraphics graphics, Message msg, int y, int centerX, boolean sentByMe) {
        int messageWidth = 220;
        // Bubbles are 220 px wide. Own messages start 10 px right of centre, and incoming ones end
        // 10 px left of it (centerX-230+220 = centerX-10).
        int messageX = sentByMe ? centerX + 10 : centerX - 230;

        // Message background
        int bgColor = sentByMe ? 0x804477AA : 0x80555555;
        // The border fill extends 1 px beyond the background on each side. The background ends at
        // y+30 and the border at y+31, which leaves a gap before the next 35-px slot.
        int borderColor = sentByMe ? 0xFF5588CC : 0xFF777777;

        // Draw border
        graphics.fill(messageX - 1, y - 1, messageX + messageWidth + 1, y + MESSAGE_HEIGHT - 4, borderColor);

        // Draw background
        graphics.fill(messageX, y, messageX + messageWidth, y + MESSAGE_HEIGHT - 5, bgColor);

        // Message sender for incoming messages
        if (!sentByMe) {
            graphics.drawString(font, "§e" + friendName, messageX + 5, y + 3, ColorUtil.opaque(0xFFFF55));
        }

        // Message content (with word wrap)
        String content = msg.getContent();
        // Incoming bubbles move the text 10 px down to leave room for the sender name at y+3.
        int contentY = sentByMe ? y + 5 : y + 15;

        // Calculate timestamp width
        String timeStr = msg.getFormattedTime();
        // Own messages show two green ticks once read and one grey tick otherwise. Incoming
        // messages show no receipt.
        String readReceipt = sentByMe && msg.isRead() ? " §a✓✓" : (sentByMe ? " §7✓" : "");
        String timeDisplay = "§7" + timeStr + readReceipt;
        int timeWidth = font.width(timeDisplay);

        // Message area available width (leave room for timestamp on last line)
        int textAreaWidth = messageWidth - 10;
        // Width for text that shares a line with the timestamp. For example, a 40-px timestamp
        // leaves 220-40-15 = 165 px.
        int textWithTimestampWidth = messageWidth - timeWidth - 15; // Extra padding

        // Wrap text to fit, accounting for timestamp on last line
        List<String> lines = wrapTextWithTimestampSpace(content, textAreaWidth, textWithTimestampWidth);

        // Render up to 2 lines of text
        for (int i = 0; i < Math.min(lines.size(), 2); i++) {
            // At most two lines are drawn, 10 px apart, and any further lines are not shown.
            graphics.drawString(font, "§f" + lines.get(i), messageX + 5, contentY + (i * 10), ColorUtil.opaque(0xFFFFFF));
        }

        // Timestamp (bottom right)
        graphics.drawString(font, timeDisplay, messageX + messageWidth - timeWidth - 5, y + MESSAGE_HEIGHT - 15, ColorUtil.opaque(0x888888));
    }

    /**
     * Greedy word wrap by measured font width. A word that does not fit starts a new line, and a
     * single word wider than maxWidth goes on its own line unbroken.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (font.width(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    private List<String> wrapTextWithTimestampSpace(String text, int fullWidth, int widthWithTimestamp) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        // A string of only spaces splits into no words and yields no lines. An empty string still
        // gives one empty word.
        if (words.length == 0) return lines;

        StringBuilder line1 = new StringBuilder();
        StringBuilder line2 = new StringBuilder();

        // First pass: try to fit everything on line 1 with timestamp space
        for (String word : words) {
            String testLine = line1.length() == 0 ? word : line1 + " " + word;
            if (font.width(testLine) > widthWithTimestamp) {
                // Too wide for timestamp space, move to line 2
                break;
            }
            if (line1.length() > 0) {
                line1.append(" ");
            }
            line1.append(word);
        }

        // Check if we have more words that didn't fit
        if (line1.toString().equals(text) || line1.length() == text.length()) {
            // Everything fit on one line
            lines.add(line1.toString());
            // Reaching here means the first pass took every word, since its single-space rejoin
            // matches the text, so that single line is returned.
            return lines;
        }

        // Split into line1 (full width) and line2 (with timestamp space)
        line1 = new StringBuilder();
        line2 = new StringBuilder();
        boolean onLine2 = false;

        for (String word : words) {
            if (!onLine2) {
                String testLine = line1.length() == 0 ? word : line1 + " " + word;
                if (font.width(testLine) <= fullWidth) {
                    if (line1.length() > 0) {
                        line1.append(" ");
                    }
                    line1.append(word);
                } else {
                    onLine2 = true;
                    line2.append(word);
                }
            } else {
                String testLine = line2.length() == 0 ? word : line2 + " " + word;
                // The first word that does not fit ends the loop, so the rest of the message is
                // never shown.
                if (font.width(testLine) > widthWithTimestamp) {
                    // Line 2 is full, stop here
                    break;
                }
                if (line2.length() > 0) {
                    line2.append(" ");
                }
                line2.append(word);
            }
        }

        lines.add(line1.toString());
        if (line2.length() > 0) {
            lines.add(line2.toString());
        }

        return lines;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter sends only while the input has focus. Otherwise the key falls through to the
        // default screen handling.
        if (event.key() == 257 && messageInput.isFocused()) { // Enter key
            sendMessage();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returning false when nothing overflows leaves the scroll event unhandled.
        if (maxScrollOffset == 0) {
            return false; // No scrolling needed
        }

        int oldOffset = scrollOffset;
        // Each wheel step moves 20 px, and a positive scrollY lowers the offset. For example,
        // offset 60 with one step up gives 40, and the result is clamped to 0..maxScrollOffset.
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(scrollY * 20)));

        // Disable auto-scroll if user scrolled up
        autoScroll = scrollOffset >= maxScrollOffset - 10;

        // Reports the event as handled only if the offset changed, so scrolling against either end
        // returns false.
        return oldOffset != scrollOffset;
    }

    @Override
    public void onClose() {
        // Does the same as the Back button, so leaving by Escape also stops live delivery to this
        // screen.
        MessageManager.getInstance().unsubscribeFromConversation(friendId);
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the chat is open.
        return false;
    }
}
