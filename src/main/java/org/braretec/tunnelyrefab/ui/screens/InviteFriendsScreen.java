/*
 * Lists the player's accepted friends and sends an invite for the server named by serverId to
 * whichever friend's Invite button is pressed. loadFriends fetches the friend list on a background
 * thread and rebuilds the list on the client thread via minecraft.execute, skipping each entry
 * whose status is not "accepted". Each row carries the friend's email and name. inviteFriend
 * passes that email with serverId to sendInvite on another thread and reports the outcome through
 * the statusMessage/statusColor pair that render draws. Unlike the friend list screen, a sent
 * invite does not reload the list.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class InviteFriendsScreen extends Screen {
    private final Screen parent;
    /**
     * Fixed when the screen is built; every invite sent from this screen targets this server.
     */
    private final String serverId;
    private FriendListWidget friendList;
    private String statusMessage = "§eLoading friends...";
    /**
     * Starts in the loading state because init begins a load straight away.
     */
    private int statusColor = 0xFFFF00;

    public InviteFriendsScreen(Screen parent, String serverId) {
        super(Component.literal("Invite Friends"));
        this.parent = parent;
        this.serverId = serverId;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;

        // Friend list widget
        this.friendList = new FriendListWidget(this.minecraft, this.width, this.height, 50, this.height - 60, 35);
        // Registered for input only; render draws the list itself. It runs from y=50 to height-60,
        // just above the button row at height-50, because this screen has no add-friend row.
        this.addWidget(this.friendList);

        // Refresh button
        this.addRenderableWidget(Button.builder(
                Component.literal("🔄 Refresh"),
                button -> loadFriends()
        ).bounds(centerX - 155, this.height - 50, 100, 20).build());

        // Back button
        this.addRenderableWidget(Button.builder(
                Component.literal("Back"),
                button -> this.minecraft.setScreen(parent)
        ).bounds(centerX + 55, this.height - 50, 100, 20).build());

        // Load friends
        loadFriends();
    }

    /**
     * Empties the list at once, fetches on a worker thread named Tunnely-LoadFriendsInvite and
     * refills the list on the client thread.
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS FOR INVITE =====");
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        // Depends on init having created friendList before the first load.
        this.friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.FriendListResult result = client.getFriends();

                this.minecraft.execute(() -> {
                    if (result.success) {
                        this.friendList.clear(); // a load that overlapped this one may have filled it
                        try {
                            System.out.println("[Tunnely UI] Parsing friends for invite...");
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " total friend(s)");

                            // Counts only the rows actually added, so the status can tell an empty
                            // array apart from an array with no accepted friends.
                            int acceptedCount = 0;
                            if (friends.size() == 0) {
                                statusMessage = "§7No friends to invite";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();
                                    // A missing status becomes "unknown" and is filtered out
                                    // below. The match against "accepted" is exact and
                                    // case-sensitive.
                                    String status = friend.has("status") ? friend.get("status").getAsString() : "unknown";

                                    // Only show accepted friends
                                    if (status.equals("accepted")) {
                                        // Friend object is nested under 'friend' key
                                        String name = "Unknown";
                                        // Passed to sendInvite for this row whenever the element
                                        // has no friend_email key.
                                        String email = "unknown@example.com";

                                        // The flat friend_name is read only when the nested friend
                                        // object is missing or null. A nested object without
                                        // minecraft_name keeps "Unknown".
                                        if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                            JsonObject friendObj = friend.getAsJsonObject("friend");
                                            if (friendObj.has("minecraft_name") && !friendObj.get("minecraft_name").isJsonNull()) {
                                                name = friendObj.get("minecraft_name").getAsString();
                                            }
                                        } else if (friend.has("friend_name")) {
                                            // Fallback to a flat friend_name field
                                            name = friend.get("friend_name").getAsString();
                                        }

                                        // friend_email is read from the top level of the element
                                        // only, never from the nested friend object.
                                        if (friend.has("friend_email")) {
                                            email = friend.get("friend_email").getAsString();
                                        }

                                        System.out.println("[Tunnely UI] Available to invite: " + name);
                                        // The email is what an invite is sent to; the name is used
                                        // only for display and status text.
                                        this.friendList.addFriend(email, name);
                                        acceptedCount++;
                                    }
                                }

                                // Reached only for a non-empty array. For example, three elements
                                // that are all "pending" leave acceptedCount at 0 and produce this
                                // grey message.
                                if (acceptedCount == 0) {
                                    statusMessage = "§7No accepted friends to invite";
                                    statusColor = 0xAAAAAA;
                                } else {
                                    statusMessage = "§aSelect friends to invite";
                                    statusColor = 0x00FF00;
                                }
                                System.out.println("[Tunnely UI] " + acceptedCount + " accepted friend(s) available");
                            }
                        } catch (Exception e) {
                            // A malformed element ends the loop here; rows added before it stay
                            // listed.
                            statusMessage = "§cFailed to parse friends";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing friends: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The server's error text is shown as-is after the red code.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load friends: " + result.error);
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception loading friends: " + e.getMessage());
                e.printStackTrace();
                this.minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadFriendsInvite").start();
    }

    /**
     * Shows a sending message at once, then calls sendInvite(serverId, email) on a worker thread.
     * The outcome replaces the status text but leaves the list as it is.
     */
    private void inviteFriend(String email, String name) {
        System.out.println("[Tunnely UI] ===== INVITING FRIEND =====");
        System.out.println("[Tunnely UI] Friend: " + name + " (" + email + ")");
        System.out.println("[Tunnely UI] Server ID: " + serverId);

        statusMessage = "§eSending invite to " + name + "...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // The returned boolean picks the green or red message, while a thrown exception
                // goes to the catch below instead.
                boolean success = client.sendInvite(serverId, email);

                this.minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite sent to " + name + "!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite sent successfully");
                    } else {
                        statusMessage = "§cFailed to send invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to send invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception sending invite: " + e.getMessage());
                e.printStackTrace();
                // The exception message is shown in red, set on the client thread like every other
                // result.
                this.minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-SendInvite").start();
    }

    /**
     * The list is drawn first so the title and status overlay it. super.render then draws the
     * Refresh and Back buttons.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.friendList.render(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.drawCenteredString(this.font, "§6§lInvite Friends to Server", this.width / 2, 20, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, ColorUtil.opaque(statusColor));

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen, just like Back.
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while invites are being sent.
        return false;
    }

    private class FriendListWidget extends ObjectSelectionList<FriendListWidget.FriendEntry> {

        public FriendListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The list height is bottom minus top. On a 300 px tall screen that is (300 - 60) - 50
            // = 190 px, or five full 35 px rows with 15 px to spare.
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addFriend(String email, String name) {
            this.addEntry(new FriendEntry(email, name));
        }

        /**
         * One accepted friend. Its Invite button is outside the screen's widget list, so the row
         * places it, draws it and forwards clicks to it.
         */
        class FriendEntry extends ObjectSelectionList.Entry<FriendEntry> {
            private final String email;
            private final String name;
            private final Button inviteButton;

            public FriendEntry(String email, String name) {
                this.email = email;
                this.name = name;

                // The lambda captures this row's email and name, so each button invites only its
                // own friend.
                this.inviteButton = Button.builder(
                        Component.literal("Invite"),
                        button -> inviteFriend(email, name)
                ).bounds(0, 0, 60, 20).build();
            }

            @Override
            public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                int x = FriendListWidget.this.getRowLeft();
                int y = this.getContentY();
                int rowWidth = FriendListWidget.this.getRowWidth();

                // Maps the window cursor position into GUI-scaled coordinates for the button's
                // hover state, using integer multiply then divide. For example, ypos 540 with
                // scaled height 270 and window height 1080 gives 135.
                int actualMouseX = (int) FriendListWidget.this.minecraft.mouseHandler.xpos()
                        * FriendListWidget.this.minecraft.getWindow().getGuiScaledWidth()
                        / FriendListWidget.this.minecraft.getWindow().getScreenWidth();
                int actualMouseY = (int) FriendListWidget.this.minecraft.mouseHandler.ypos()
                        * FriendListWidget.this.minecraft.getWindow().getGuiScaledHeight()
                        / FriendListWidget.this.minecraft.getWindow().getScreenHeight();

                // Friend name
                graphics.drawString(InviteFriendsScreen.this.font, "§b" + name, x + 5, y + 8, ColorUtil.opaque(0xFFFFFF));

                // Invite button
                inviteButton.setX(x + rowWidth - 70);
                // Recomputed every frame because rows shift as the list scrolls. An x of rowLeft +
                // rowWidth - 70 leaves 10 px to the right of the 60 px button.
                inviteButton.setY(y + 7);
                inviteButton.render(graphics, actualMouseX, actualMouseY, partialTick);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // The click counts as handled only when the Invite button takes it.
                return inviteButton.mouseClicked(event, doubleClick);
            }

            @Override
            public Component getNarration() {
                // Narration reads only the name; the email is never spoken.
                return Component.literal(name);
            }
        }
    }
}
