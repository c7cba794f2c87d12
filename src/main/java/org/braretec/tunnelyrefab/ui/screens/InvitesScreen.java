/*
 * Shows the player's pending invites in a scrolling list and lets them accept or decline each one.
 * init builds the list and buttons, then calls loadInvites. Each server call runs on its own
 * background thread, which only does the fetch. Parsing and every change to the list and status
 * fields are handed to minecraft.execute, so those fields are only touched on the client thread.
 * Each row passes its invite id to acceptInvite or declineInvite, and a successful accept or
 * decline starts loadInvites again.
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

public class InvitesScreen extends Screen {

    private final Screen parent;
    private InviteListWidget inviteList;
    /**
     * statusMessage and statusColor together make the status line under the title. After
     * construction they are written only from init, button handlers or tasks queued with
     * minecraft.execute. statusColor matches the § colour code at the start of each message.
     */
    private String statusMessage = "§eLoading invites...";
    private int statusColor = 0xFFFF00;

    public InvitesScreen(Screen parent) {
        super(Component.literal("Invites"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // The list runs from y 50 down to 60 pixels above the bottom, which leaves room for the
        // button row. On a 240-high screen that is 180 - 50 = 130 pixels, a bit under three
        // 45-pixel rows. addWidget registers it for input only, because render draws it itself
        // before the text.
        this.inviteList = new InviteListWidget(this.minecraft, this.width, this.height, 50, this.height - 60, 45);
        this.addWidget(inviteList);

        // Refresh and Back are each 100 wide and sit the same distance from the centre: Refresh
        // spans centre-155 to centre-55 and Back spans centre+55 to centre+155.
        this.addRenderableWidget(Button.builder(Component.literal("🔄 Refresh"), btn -> {
            loadInvites();
        })
        .bounds(this.width / 2 - 155, this.height - 50, 100, 20)
        .build());

        this.addRenderableWidget(Button.builder(Component.literal("Back"), btn -> {
            this.minecraft.setScreen(parent);
        })
        .bounds(this.width / 2 + 55, this.height - 50, 100, 20)
        .build());

        // The list must already exist here, because loadInvites clears it straight away.
        loadInvites();
    }

    /**
     * Resets the status line and empties the list on the client thread, then fetches on a thread
     * named Tunnely-LoadInvites. Overlapping calls each start their own thread, so a Refresh
     * during a load can apply two results in either order.
     */
    private void loadInvites() {
        System.out.println("[Tunnely UI] ===== LOADING INVITES =====");
        statusMessage = "§eLoading invites...";
        statusColor = 0xFFFF00;
        inviteList.clear();

        new Thread(() -> {
            try {
                // A new SupabaseClient is built for each request, and the fetch runs here so any
                // wait for the network does not hold up the client thread.
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.InviteListResult result = client.getPendingInvites();

                // Everything in this task reads or writes screen state, so it is queued to the
                // client thread rather than run here.
                minecraft.execute(() -> {
                    if (result.success) {
                        inviteList.clear(); // a load that overlapped this one may have filled it
                        try {
                            System.out.println("[Tunnely UI] Parsing invite data...");
                            // The response must be a JSON array of objects. Any other shape, or
                            // any element that is not an object, throws into the catch below, and
                            // rows added before the failing element stay in the list.
                            JsonArray invites = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + invites.size() + " invite(s)");

                            // An empty array still counts as success, but it shows a grey message
                            // instead of a count; three objects would show "3 pending invite(s)".
                            if (invites.size() == 0) {
                                statusMessage = "§7No pending invites";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement elem : invites) {
                                    JsonObject invite = elem.getAsJsonObject();
                                    // id is required, so an invite without it throws and ends in
                                    // the parse-failure status. The name fallbacks apply when a key
                                    // is absent or JSON null.
                                    String id = invite.get("id").getAsString();
                                    String inviterName = invite.has("inviter_name") && !invite.get("inviter_name").isJsonNull() ? invite.get("inviter_name").getAsString() : "Unknown";
                                    String serverName = invite.has("server_name") && !invite.get("server_name").isJsonNull() ? invite.get("server_name").getAsString() : "Server";

                                    System.out.println("[Tunnely UI] Invite: " + inviterName + " -> " + serverName);
                                    inviteList.addInvite(id, inviterName, serverName);
                                }

                                statusMessage = "§a" + invites.size() + " pending invite(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse invites";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing invites: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load invites: " + result.error);
                    }
                });

            } catch (Exception e) {
                // Reached when building the client or the fetch itself throws. The status update
                // is still queued through minecraft.execute because this code runs on the
                // background thread.
                System.err.println("[Tunnely UI] ✗ Exception loading invites: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadInvites").start();
    }

    /**
     * Sends the accept for one invite id on its own thread and reports the result in the status
     * line. On success it calls loadInvites to rebuild the rows, instead of removing the entry
     * locally.
     */
    private void acceptInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== ACCEPTING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.acceptInvite(inviteId);

                minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite accepted!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite accepted successfully");
                        loadInvites(); // Refresh list
                    } else {
                        statusMessage = "§cFailed to accept invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to accept invite");
                    }
                });

            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception accepting invite: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AcceptInvite").start();
    }

    /**
     * Follows the same flow as acceptInvite but calls declineInvite, and also relies on
     * loadInvites to refresh the rows.
     */
    private void declineInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== DECLINING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.declineInvite(inviteId);

                minecraft.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite declined";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite declined successfully");
                        loadInvites(); // Refresh list
                    } else {
                        statusMessage = "§cFailed to decline invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to decline invite");
                    }
                });

            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception declining invite: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-DeclineInvite").start();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Drawing order matters here: the list first, then the title at y 20 and the status at y
        // 35 over it, then super.render draws Refresh and Back on top.
        this.inviteList.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(this.font, "§6§lInvites", this.width / 2, 20, ColorUtil.opaque(0xFFFFFF));
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, ColorUtil.opaque(statusColor));
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClose() {
        // Escape goes back to the screen that opened this one.
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Inner, non-static class, so its entries can call acceptInvite and declineInvite and use font
     * and minecraft from the enclosing screen.
     */
    private class InviteListWidget extends ObjectSelectionList<InviteListWidget.InviteEntry> {

        public InviteListWidget(Minecraft minecraft, int width, int height, int y, int bottom, int itemHeight) {
            // The superclass takes a height and a top y, so the height is worked out as bottom - y
            // and callers can pass the two edges instead.
            super(minecraft, width, bottom - y, y, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addInvite(String id, String inviterName, String serverName) {
            this.addEntry(new InviteEntry(id, inviterName, serverName));
        }

        /**
         * Each row owns its accept and decline buttons. They are not registered with the screen,
         * so the row places them while rendering and forwards clicks to them in mouseClicked.
         */
        class InviteEntry extends ObjectSelectionList.Entry<InviteEntry> {
            private final String id;
            private final String inviterName;
            private final String serverName;
            private final Button acceptButton;
            private final Button declineButton;

            public InviteEntry(String id, String inviterName, String serverName) {
                this.id = id;
                this.inviterName = inviterName;
                this.serverName = serverName;

                // The lambda captures this row's id, so each button acts on its own invite. bounds
                // sets only the size, because the position is set in renderContent.
                this.acceptButton = Button.builder(Component.literal("✓"), btn -> {
                    acceptInvite(id);
                })
                .bounds(0, 0, 30, 20)
                .build();

                this.declineButton = Button.builder(Component.literal("✗"), btn -> {
                    declineInvite(id);
                })
                .bounds(0, 0, 30, 20)
                .build();
            }

            @Override
            public void renderContent(GuiGraphics graphics, int cursorX, int cursorY, boolean hovered, float partialTicks) {
                int x = getRowLeft();
                int y = getContentY();
                int width = getRowWidth();
                // Works out the cursor position by scaling the raw window position to GUI units
                // with integer maths. The cast applies before the multiply, so a cursor at 960.7
                // in a 1920-wide window with a 480-wide GUI gives 960 * 480 / 1920 = 240.
                int mouseX = (int)minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
                int mouseY = (int)minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();

                // Draw inviter name
                graphics.drawString(font, "§bFrom: §f" + inviterName, x + 5, y + 5, ColorUtil.opaque(0xFFFFFF));

                // Draw server name
                graphics.drawString(font, "§7Server: §e" + serverName, x + 5, y + 18, ColorUtil.opaque(0xFFFFFF));

                // Draw accept button
                acceptButton.setX(x + width - 70);
                // Positions are set again every frame, so the buttons follow the row as it
                // scrolls. mouseClicked hit-tests against wherever the last frame put them.
                acceptButton.setY(y + 10);
                acceptButton.render(graphics, mouseX, mouseY, partialTicks);

                // Draw decline button
                declineButton.setX(x + width - 35);
                declineButton.setY(y + 10);
                declineButton.render(graphics, mouseX, mouseY, partialTicks);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
                // Accept is checked first. A true result takes the click, so one click never
                // triggers both buttons, and false leaves the click unhandled by this row.
                if (acceptButton.mouseClicked(click, doubled)) {
                    return true;
                }
                if (declineButton.mouseClicked(click, doubled)) {
                    return true;
                }

                return false;
            }

            @Override
            public Component getNarration() {
                return Component.literal("Invite from " + inviterName + " to " + serverName);
            }
        }
    }
}
