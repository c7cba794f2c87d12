/*
 * Shows the player's friend list, sends a friend request by Minecraft username and removes
 * existing entries. Each server call (getFriends, sendFriendRequestByUsername, removeFriend) runs
 * on its own named background thread. Each result comes back through minecraft.execute, so the
 * list and the statusMessage/statusColor pair change only on the client thread that renders them.
 * A successful add or remove calls loadFriends, which clears the list and rebuilds it from the
 * returned JSON. init must run before any load, because loadFriends clears friendList and only
 * init creates it.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class FriendsScreen extends Screen {
    /**
     * Back and onClose both return to this screen.
     */
    private final Screen parent;
    private FriendListWidget friendList;
    private EditBox friendUsernameBox;
    /**
     * Carries its own § colour codes, and statusColor is the base colour drawn with it. It starts
     * in the loading state because init starts a load at once.
     */
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;

    public FriendsScreen(Screen parent) {
        super(Component.literal("Friends"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // Every position is taken from the screen centre and bottom edge, so the layout is rebuilt
        // whenever init runs with a new size.
        int centerX = this.width / 2;

        // Friend username input
        int inputWidth = 200;
        // The box is 200 - 70 = 130 px wide, running from centre - 100 to centre + 30. That leaves
        // a 5 px gap before the 60 px Add button placed at centre + 100 - 65 = centre + 35 on the
        // same row.
        this.friendUsernameBox = new EditBox(this.font, centerX - inputWidth/2, this.height - 95,
                inputWidth - 70, 20, Component.literal("Minecraft Username"));
        this.friendUsernameBox.setMaxLength(16); // Minecraft max username length
        this.friendUsernameBox.setHint(Component.literal("Minecraft username"));
        this.addRenderableWidget(this.friendUsernameBox);

        // Add friend button
        this.addRenderableWidget(Button.builder(
                Component.literal("Add"),
                button -> addFriend()
        ).bounds(centerX + inputWidth/2 - 65, this.height - 95, 60, 20).build());

        // Friend list widget
        this.friendList = new FriendListWidget(this.minecraft, this.width, this.height, 50, this.height - 110, 35);
        // Registered with addWidget rather than addRenderableWidget, so it receives input but
        // render draws it itself, before the other widgets. It spans y=50 to height-110, just
        // above the add-friend label.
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
     * Checks the name locally before any network call. Blank input and names that are not 3 to 16
     * letters, digits or underscores stop here with a red status. For example, "ab" fails on
     * length, "Steve-1" fails on the dash and "Steve_01" passes.
     */
    private void addFriend() {
        // Trimmed so that surrounding spaces neither count as input nor reach the pattern check.
        String username = this.friendUsernameBox.getValue().trim();
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF0000;
            return;
        }

        // Basic Minecraft username validation
        if (!username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            statusMessage = "§cInvalid Minecraft username";
            statusColor = 0xFF0000;
            System.err.println("[Tunnely UI] Invalid username format: " + username);
            return;
        }

        System.out.println("[Tunnely UI] ===== ADDING FRIEND =====");
        System.out.println("[Tunnely UI] Username: " + username);

        // Set before the thread starts so the player sees feedback while the request is in flight.
        statusMessage = "§eSending friend request...";
        statusColor = 0xFFFF00;

        // The request runs on a separate thread named Tunnely-AddFriend so the screen keeps
        // rendering. Every outcome, including an exception, is posted back through
        // minecraft.execute.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.sendFriendRequestByUsername(username);

                // UI state is changed only on the client thread, where render reads the same
                // fields.
                this.minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aFriend request sent to " + username + "!";
                        statusColor = 0x00FF00;
                        friendUsernameBox.setValue("");
                        System.out.println("[Tunnely UI] ✓ Friend request succeeded, reloading list");
                        // loadFriends immediately replaces the success text with its loading
                        // message and then with the new count.
                        loadFriends();
                    } else {
                        statusMessage = "§cUser not found or request failed";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Friend request failed for: " + username);
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception adding friend: " + e.getMessage());
                e.printStackTrace();
                // An exception from the client shows as red text with its message, set on the
                // client thread like the normal results.
                this.minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AddFriend").start();
    }

    /**
     * Empties the list at once, fetches on a worker thread and refills the list on the client
     * thread. Each array element must hold an id and may hold a status and a nested friend object
     * with minecraft_name.
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS =====");
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        // Depends on init having created friendList. Clearing here empties the view while the
        // request runs.
        this.friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.FriendListResult result = client.getFriends();

                this.minecraft.execute(() -> {
                    if (result.success) {
                        this.friendList.clear(); // a load that overlapped this one may have filled it
                        try {
                            System.out.println("[Tunnely UI] Parsing friends data...");
                            // A payload that is not a JSON array throws here and ends in the
                            // parse-failure branch below.
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " friend(s)");

                            // An empty array is not treated as an error; it shows a grey hint
                            // instead.
                            if (friends.size() == 0) {
                                statusMessage = "§7No friends yet. Add some above!";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();
                                    // id is required. A missing key makes get return null and this
                                    // call throw, which jumps to the catch below and keeps the
                                    // rows already added.
                                    String id = friend.get("id").getAsString();

                                    // Friend object is nested under 'friend' key
                                    String name = "Unknown";
                                    // The name stays "Unknown" when the nested friend object or
                                    // its minecraft_name is absent or JSON null.
                                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                        JsonObject friendObj = friend.getAsJsonObject("friend");
                                        if (friendObj.has("minecraft_name") && !friendObj.get("minecraft_name").isJsonNull()) {
                                            name = friendObj.get("minecraft_name").getAsString();
                                        }
                                    }

                                    // A missing status becomes "unknown", which the row renders as
                                    // grey Unknown.
                                    String status = friend.has("status") ? friend.get("status").getAsString() : "unknown";
                                    System.out.println("[Tunnely UI] Friend: " + name + " (status: " + status + ")");
                                    this.friendList.addFriend(id, name, status);
                                }
                                // Counts every element, pending requests as well as accepted ones:
                                // 2 accepted plus 1 pending shows "3 friend(s)".
                                statusMessage = "§a" + friends.size() + " friend(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse friends list";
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
        }, "Tunnely-LoadFriends").start();
    }

    /**
     * Called from a row's Remove button with that row's id. Unlike addFriend, it leaves the status
     * unchanged until the server answers. On success it reloads the whole list rather than
     * dropping the row locally.
     */
    private void removeFriend(String friendId) {
        System.out.println("[Tunnely UI] ===== REMOVING FRIEND =====");
        System.out.println("[Tunnely UI] Friend ID: " + friendId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.removeFriend(friendId);

                this.minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aFriend removed";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Friend removed successfully");
                        loadFriends();
                    } else {
                        statusMessage = "§cFailed to remove friend";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to remove friend");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception removing friend: " + e.getMessage());
                e.printStackTrace();
                this.minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-RemoveFriend").start();
    }

    /**
     * Draws the list first so that the title, status and label land on top of it. super.render
     * then draws the edit box and buttons.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.friendList.render(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.drawCenteredString(this.font, "§6§lManage Friends", this.width / 2, 20, ColorUtil.opaque(0xFFFFFF));

        // Status message
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, ColorUtil.opaque(statusColor));

        // Friend input label
        graphics.drawString(this.font, "Add Friend (Minecraft name):", this.width / 2 - 100, this.height - 110, ColorUtil.opaque(0xFFFFFF));

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Escape returns to the parent screen, just like Back.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    /**
     * Returning false keeps a single-player world running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Non-static so that its rows can reach the screen's font and removeFriend.
     */
    private class FriendListWidget extends ObjectSelectionList<FriendListWidget.FriendEntry> {

        public FriendListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The list height is bottom minus top. On a 300 px tall screen that is (300 - 110) -
            // 50 = 140 px, or four full 35 px rows.
            super(minecraft, width, bottom - top, top, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addFriend(String id, String name, String status) {
            this.addEntry(new FriendEntry(id, name, status));
        }

        /**
         * One friend row. Its Remove button is not registered with the screen, so the row itself
         * places it, draws it and forwards clicks to it.
         */
        class FriendEntry extends ObjectSelectionList.Entry<FriendEntry> {
            private final String id;
            private final String name;
            private final String status;
            private final Button removeButton;

            public FriendEntry(String id, String name, String status) {
                this.id = id;
                this.name = name;
                this.status = status;

                this.removeButton = Button.builder(
                        Component.literal("Remove"),
                        button -> removeFriend(id)
                ).bounds(0, 0, 70, 20).build();
            }

            @Override
            public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                int x = FriendListWidget.this.getRowLeft();
                int y = this.getContentY();
                int rowWidth = FriendListWidget.this.getRowWidth();

                // Converts the raw window cursor position to GUI-scaled coordinates for the
                // button's hover state. The cast applies to xpos() alone, followed by integer
                // multiply and divide. For example, xpos 800 with scaled width 480 and window
                // width 1920 gives 800*480/1920 = 200.
                int actualMouseX = (int) FriendListWidget.this.minecraft.mouseHandler.xpos()
                        * FriendListWidget.this.minecraft.getWindow().getGuiScaledWidth()
                        / FriendListWidget.this.minecraft.getWindow().getScreenWidth();
                int actualMouseY = (int) FriendListWidget.this.minecraft.mouseHandler.ypos()
                        * FriendListWidget.this.minecraft.getWindow().getGuiScaledHeight()
                        / FriendListWidget.this.minecraft.getWindow().getScreenHeight();

                // Friend name
                graphics.drawString(FriendsScreen.this.font, "§b" + name, x + 5, y + 5, ColorUtil.opaque(0xFFFFFF));

                // Status
                String statusText = status.equals("accepted") ? "§a✓ Friends" : status.equals("pending") ? "§e⏳ Pending" : "§7Unknown";
                // Only "accepted" and "pending" get their own labels. Any other status, including
                // the "unknown" default, shows as grey Unknown.
                graphics.drawString(FriendsScreen.this.font, statusText, x + 5, y + 18, ColorUtil.opaque(0xFFFFFF));

                // Remove button
                removeButton.setX(x + rowWidth - 80);
                // Repositioned every frame because rows move as the list scrolls. An x of rowLeft
                // + rowWidth - 80 leaves 10 px to the right of the 70 px button.
                removeButton.setY(y + 7);
                removeButton.render(graphics, actualMouseX, actualMouseY, partialTick);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // The click counts as handled only when the Remove button takes it.
                return removeButton.mouseClicked(event, doubleClick);
            }

            @Override
            public Component getNarration() {
                // Narration reads the raw status string, such as "pending", not the coloured
                // label.
                return Component.literal(name + " - " + status);
            }
        }
    }
}
