/*
 * Lists game servers run by the player's friends and connects to one through a relay tunnel.
 * loadServers fetches on a background thread and applies results with minecraft.execute, so the
 * list, the status fields and isLoading only change on the client thread. Each row's Join button
 * turns the row's endpoint into a relay URL and a session id and passes them to
 * ClientTunnelManager. On error it opens a ConnectionInfoScreen that may retry the same join.
 * render draws the list, then the title and status line, then the buttons.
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
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;

public class JoinFriendsScreen extends Screen {

    private final Screen parent;
    private ServerListWidget serverList;
    private String statusMessage = "§eLoading servers...";
    private int statusColor = 0xFFFF00; // Yellow
    /**
     * Set to true when a load starts, and to false once that load's result or error has been
     * applied on the client thread.
     */
    private boolean isLoading = true;

    public JoinFriendsScreen(Screen parent) {
        super(Component.literal("Join Friends"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // Rows are 40 pixels tall, enough for the three text lines that renderContent draws at
        // offsets 5, 18 and 28. The list is registered for input only and is drawn by render.
        this.serverList = new ServerListWidget(this.minecraft, this.width, this.height, 50, this.height - 60, 40);
        this.addWidget(serverList);

        this.addRenderableWidget(Button.builder(Component.literal("🔄 Refresh"), btn -> {
            loadServers();
        })
        .bounds(this.width / 2 - 155, this.height - 50, 100, 20)
        .build());

        this.addRenderableWidget(Button.builder(Component.literal("Back"), btn -> {
            this.minecraft.setScreen(parent);
        })
        .bounds(this.width / 2 + 55, this.height - 50, 100, 20)
        .build());

        loadServers();
    }

    /**
     * Each call starts its own Tunnely-LoadServers thread, so overlapping refreshes can finish in
     * either order. The clear inside the queued task stops one result's rows from piling onto
     * another's.
     */
    private void loadServers() {
        System.out.println("[Tunnely UI] ===== LOADING FRIEND SERVERS =====");
        isLoading = true;
        statusMessage = "§eLoading servers...";
        statusColor = 0xFFFF00;
        serverList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getFriendServers();

                minecraft.execute(() -> {
                    // isLoading is cleared before the success check, so it is also cleared when
                    // the result reports failure.
                    isLoading = false;

                    if (result.success) {
                        serverList.clear(); // a load that overlapped this one may have filled it
                        try {
                            System.out.println("[Tunnely UI] Parsing server data...");
                            // result.data must parse to an array of objects, each with an id. A
                            // missing id or an element that is not an object throws into the catch
                            // below.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " server(s)");

                            if (servers.size() == 0) {
                                statusMessage = "§7No active servers from friends";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement elem : servers) {
                                    JsonObject server = elem.getAsJsonObject();
                                    String id = server.get("id").getAsString();
                                    // Missing fields get defaults: public_endpoint becomes N/A,
                                    // which joinServer rejects, and a missing or null game_mode
                                    // becomes survival.
                                    String endpoint = server.has("public_endpoint") ? server.get("public_endpoint").getAsString() : "N/A";
                                    String gameMode = server.has("game_mode") && !server.get("game_mode").isJsonNull() ? server.get("game_mode").getAsString() : "survival";

                                    // Extract host name from nested host object
                                    String hostName = "Unknown";
                                    // The nested host object takes priority whenever it is present
                                    // and non-null. If it has no minecraft_name the name stays
                                    // Unknown, even when host_name exists. host_name is read only
                                    // when host is absent or null. A host that is not an object
                                    // makes getAsJsonObject throw, and the whole parse fails.
                                    if (server.has("host") && !server.get("host").isJsonNull()) {
                                        JsonObject host = server.getAsJsonObject("host");
                                        if (host.has("minecraft_name") && !host.get("minecraft_name").isJsonNull()) {
                                            hostName = host.get("minecraft_name").getAsString();
                                        }
                                    } else if (server.has("host_name")) {
                                        hostName = server.get("host_name").getAsString();
                                    }

                                    System.out.println("[Tunnely UI] Server: " + hostName + " @ " + endpoint + " (" + gameMode + ")");
                                    serverList.addServer(id, hostName, endpoint, gameMode);
                                }

                                statusMessage = "§aFound " + servers.size() + " server(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            // Rows added before the failing element stay listed, even though the
                            // status reports failure.
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing servers: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load servers: " + result.error);
                    }
                });

            } catch (Exception e) {
                // Covers exceptions from building the client or from the fetch. isLoading must be
                // cleared here too, because the queued success path never runs.
                System.err.println("[Tunnely UI] ✗ Exception loading servers: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    isLoading = false;
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadServers").start();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Same drawing order as the invites screen: the list, then the title and status over it,
        // then the buttons through super.render.
        this.serverList.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(this.font, "§6§lJoin Friends", this.width / 2, 20, ColorUtil.opaque(0xFFFFFF));
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 35, ColorUtil.opaque(statusColor));
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // Server list widget
    private class ServerListWidget extends ObjectSelectionList<ServerListWidget.ServerEntry> {

        public ServerListWidget(Minecraft minecraft, int width, int height, int y, int bottom, int itemHeight) {
            // Height is passed on as bottom - y. On a 240-high screen that is 180 - 50 = 130
            // pixels, three full 40-pixel rows plus part of a fourth.
            super(minecraft, width, bottom - y, y, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addServer(String id, String hostName, String endpoint, String gameMode) {
            this.addEntry(new ServerEntry(id, hostName, endpoint, gameMode));
        }

        /**
         * The Join button belongs to the row, not the screen. renderContent places it each frame
         * and mouseClicked forwards clicks to it.
         */
        class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
            private final String id;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final Button joinButton;

            public ServerEntry(String id, String hostName, String endpoint, String gameMode) {
                this.id = id;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;

                // joinServer reads this entry's own fields, so the button always joins the row it
                // was built for.
                this.joinButton = Button.builder(Component.literal("Join"), btn -> {
                    joinServer();
                })
                .bounds(0, 0, 60, 20)
                .build();
            }

            /**
             * Runs on the client thread when Join is clicked, and again when the retry action
             * passed to ConnectionInfoScreen is used. An invalid endpoint only sets the status
             * line and returns before any connection is tried.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Join server requested for: " + endpoint);

                // Parse endpoint correctly
                // Can be either "relayUrl/sessionId" (new format with protocol) or "relayHost:port/sessionId" (old format)
                if (endpoint == null || endpoint.equals("N/A") || !endpoint.contains("/")) {
                    // N/A is the default set in loadServers, and an endpoint with no slash has no
                    // session id to split off.
                    statusMessage = "§cInvalid server endpoint";
                    statusColor = 0xFF0000;
                    return;
                }

                // Try to extract relay URL and session ID
                // Format could be: "wss://relay.example:port/sessionId" or "relay.example:port/sessionId"
                String relayUrl;
                String sessionId;

                if (endpoint.contains("://")) {
                    // New format: has protocol (wss://host:port/sessionId)
                    int lastSlash = endpoint.lastIndexOf('/');
                    if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else {
                    // Old format without protocol: relay.example:port/sessionId
                    String[] parts = endpoint.split("/", 2);
                    // The limit of 2 splits only at the first slash. relay.example:25565/abc/def
                    // gives host relay.example:25565 and session abc/def, the reverse of what the
                    // protocol branch does.
                    if (parts.length != 2) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    String relayHostPort = parts[0];
                    sessionId = parts[1];

                    // Add wss:// prefix for legacy support
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                }

                // No minecraft.execute is needed for these status writes, because this code is
                // already running on the client thread.
                statusMessage = "§eConnecting to " + hostName + "'s server...";
                statusColor = 0xFFFF00;

                // Get ClientTunnelManager instance and connect to relay
                ClientTunnelManager clientManager = ClientTunnelManager.getInstance();

                // Connect to the relay
                clientManager.connectToServer(relayUrl, sessionId, () -> {
                    // onSuccess callback
                    minecraft.execute(() -> {
                        // Both connect callbacks queue their work with minecraft.execute, so
                        // screen state and setScreen run on the client thread whichever thread
                        // calls them. On success only the status line changes and this screen
                        // stays open.
                        statusMessage = "§aConnecting to Minecraft server...";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] Successfully connected to " + hostName + "'s server");
                    });
                }, (error) -> {
                    // onError callback
                    minecraft.execute(() -> {
                        // The error screen is given this screen's parent rather than this screen.
                        // It gets a retry action only for FULL or CONNECTION_FAILED, and that
                        // retry runs joinServer on this same entry, parsing its endpoint again.
                        // Every other category passes null.
                        System.err.println("[Tunnely UI] Connection error: " + error);

                        // Categorize error for better UI feedback
                        String errorType = categorizeError(error);

                        // Open error screen with retry support
                        minecraft.setScreen(new ConnectionInfoScreen(
                            JoinFriendsScreen.this.parent,
                            hostName + "'s Server",
                            errorType,
                            error,
                            (errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED")) ? this::joinServer : null
                        ));
                    });
                });
            }

            /**
             * Sorts error text into a category by checking for substrings, ignoring case, in a
             * fixed order where the first match wins. A null error gives GENERIC. For example,
             * "Connection refused: server full" returns FULL, not CONNECTION_FAILED, because
             * "full" is checked first. "Version mismatch" returns INCOMPATIBLE because none of the
             * earlier checks match.
             */
            private String categorizeError(String error) {
                if (error == null) {
                    return "GENERIC";
                }

                String lowerError = error.toLowerCase();

                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return "FULL";
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return "NOT_AUTHORIZED";
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return "NOT_FOUND";
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
                    return "CONNECTION_FAILED";
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return "INCOMPATIBLE";
                } else {
                    return "GENERIC";
                }
            }

            @Override
            public void renderContent(GuiGraphics graphics, int cursorX, int cursorY, boolean hovered, float partialTicks) {
                int x = getRowLeft();
                int y = getContentY();
                int width = getRowWidth();
                // Same cursor conversion as the invite rows: raw window position times scaled
                // size, divided by window size, in integer maths. For example, y 540 in a
                // 1080-high window with a 270-high GUI gives 135.
                int mouseX = (int)minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
                int mouseY = (int)minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();

                // Draw host name
                graphics.drawString(font, "§b" + hostName, x + 5, y + 5, ColorUtil.opaque(0xFFFFFF));

                // Draw endpoint
                graphics.drawString(font, "§7" + endpoint, x + 5, y + 18, ColorUtil.opaque(0xAAAAAA));

                // Draw game mode
                graphics.drawString(font, "§e" + gameMode, x + 5, y + 28, ColorUtil.opaque(0xFFFFFF));

                // Draw join button
                joinButton.setX(x + width - 70);
                // Set every frame so the button follows scrolling, and clicks are hit-tested
                // against this last position.
                joinButton.setY(y + 10);
                joinButton.render(graphics, mouseX, mouseY, partialTicks);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
                // The row handles a click only when it lands on Join. Any other click returns
                // false and is left unhandled by the row.
                if (joinButton.mouseClicked(click, doubled)) {
                    return true;
                }

                return false;
            }

            @Override
            public Component getNarration() {
                // The text narrated for this row is the host name and the raw endpoint.
                return Component.literal(hostName + " - " + endpoint);
            }
        }
    }
}
