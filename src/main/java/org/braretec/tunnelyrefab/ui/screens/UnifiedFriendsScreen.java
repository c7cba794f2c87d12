/*
 * Shows a two-tab screen of the player's friends, friend requests and the tunnel servers friends
 * are hosting, all loaded from the Supabase backend. loadData runs a worker thread that parses
 * each JSON response into new lists and hands them to the client thread with minecraft.execute.
 * Rendering, click handling and updateStatusMessage read those lists on the client thread. Rows
 * are drawn by hand rather than as widgets, so the render methods and the click handlers walk the
 * same y layout from contentTop minus scrollOffset and must change together. init subscribes
 * unreadCountListener and onClose unsubscribes it.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;
import org.braretec.tunnelyrefab.ui.models.FriendsDataModels;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Unified screen for friends and servers with tab navigation.
 * Combines friend management and server discovery in one interface.
 *
 * Controls:
 *   - Mouse wheel to scroll through current tab
 *   - Click buttons to interact (all context-specific)
 */
public class UnifiedFriendsScreen extends Screen {
    
    // ==================== UI CONSTANTS ====================
    private static final int LIST_WIDTH = 300;
    /**
     * Vertical pitch of every list row, both in drawing and in hit-testing. Row backgrounds fill
     * LIST_ITEM_HEIGHT - 2 pixels, which leaves a 2 px gap between rows.
     */
    private static final int LIST_ITEM_HEIGHT = 40;
    /**
     * The status line is drawn this far above the bottom edge. That places it between the
     * add-friend box (height-95 to height-75) and the bottom buttons (from height-50).
     */
    private static final int STATUS_Y_OFFSET = 70;
    
    // ==================== STATE FIELDS ====================
    private final Screen parent;
    
    // Tab system
    private enum Tab { FRIENDS, SERVERS }
    /**
     * Chooses which render and click handler run. It changes only through switchTab.
     */
    private Tab currentTab = Tab.FRIENDS;
    
    // Friends data
    private List<FriendsDataModels.FriendEntry> acceptedFriends = new ArrayList<>();
    /**
     * Requests sent to this player; their PendingRequestEntry is built with the incoming flag
     * true.
     */
    private List<FriendsDataModels.PendingRequestEntry> incomingRequests = new ArrayList<>();
    /**
     * Requests this player sent; their PendingRequestEntry is built with the incoming flag false.
     */
    private List<FriendsDataModels.PendingRequestEntry> outgoingRequests = new ArrayList<>();
    
    // Servers data
    private List<FriendsDataModels.ServerEntry> activeServers = new ArrayList<>();
    
    // Input controls
    private EditBox addFriendBox;
    /**
     * Pixels the list is shifted upward, shared by both tabs. mouseScrolled clamps it at 0 from
     * below, and switchTab resets it.
     */
    private int scrollOffset = 0;
    
    // UI state
    private String statusMessage = "§eLoading...";
    /**
     * Starts at the same yellow as the "§eLoading..." text above, and is changed only together
     * with statusMessage.
     */
    private int statusColor = 0xFFFF55;
    
    // Unread message tracking
    private int unreadMessageCount = 0;
    /**
     * Held in a final field so init and onClose pass the same listener instance to subscribe and
     * unsubscribe. Counts may arrive off the client thread, so the write and the status rebuild
     * are posted through minecraft.execute. minecraft is read when the lambda runs, not when the
     * field is initialised.
     */
    private final Consumer<Integer> unreadCountListener = count -> 
        minecraft.execute(() -> {
            // Stored before updateStatusMessage so the rebuilt text includes the new count.
            unreadMessageCount = count;
            updateStatusMessage();
        });
    
    // ==================== CONSTRUCTOR ====================
    public UnifiedFriendsScreen(Screen parent) {
        // This literal is the screen's title component. render draws its own styled heading rather
        // than using it.
        super(Component.literal("Friends & Servers"));
        this.parent = parent;
    }

    // ==================== INITIALIZATION ====================
    
    @Override
    protected void init() {
        super.init();
        
        // Every x position on the screen is an offset from this centre. render and the click
        // handlers recompute it the same way, so the layouts stay aligned after a resize.
        int centerX = width / 2;
        
        // ===== TAB BUTTONS =====
        // Full-width tab buttons for easy clicking
        addRenderableWidget(Button.builder(
            Component.literal("👥 Friends"),
            button -> switchTab(Tab.FRIENDS)
        ).bounds(centerX - 155, 35, 150, 20).build());
        
        // The Friends button spans centerX-155 to centerX-5 and this one spans centerX+5 to
        // centerX+155. render's tab underline uses the same start x and 150 px width.
        addRenderableWidget(Button.builder(
            Component.literal("🎮 Servers"),
            button -> switchTab(Tab.SERVERS)
        ).bounds(centerX + 5, 35, 150, 20).build());
        
        // ===== ADD FRIEND CONTROLS =====
        addFriendBox = new EditBox(font, centerX - 105, height - 95, 140, 20, 
            Component.literal("Username"));
        // Matches the 16-character upper bound of the username regex in addFriend, so the box
        // cannot hold a name too long to pass.
        addFriendBox.setMaxLength(16);
        addFriendBox.setHint(Component.literal("Add friend..."));
        addRenderableWidget(addFriendBox);
        
        // The button sits directly right of the 140 px edit box, which ends at centerX+35. A click
        // only validates the box text and sends a request; it does not touch the friend lists
        // directly.
        addRenderableWidget(Button.builder(
            Component.literal("+ Add"),
            button -> addFriend()
        ).bounds(centerX + 40, height - 95, 60, 20).build());
        
        // ===== BOTTOM ACTION BUTTONS =====
        // Refresh button for both tabs
        addRenderableWidget(Button.builder(
            Component.literal("🔄 Refresh"),
            button -> loadData()
        ).bounds(centerX - 105, height - 50, 100, 20).build());
        
        // Back button to return to parent screen
        addRenderableWidget(Button.builder(
            Component.literal("Back"),
            button -> onClose()
        ).bounds(centerX + 5, height - 50, 100, 20).build());
        
        // Subscribe to unread message count updates
        MessageManager.getInstance().subscribeToUnreadCount(unreadCountListener);
        
        // Load initial data
        loadData();
    }
    
    /**
     * Switches to a different tab and resets scroll position.
     */
    private void switchTab(Tab tab) {
        // Re-clicking the active tab is a no-op, so the scroll position survives it.
        if (currentTab != tab) {
            currentTab = tab;
            // Both tabs share one offset, so it is reset to show the new tab from its top.
            scrollOffset = 0;
            updateStatusMessage();
        }
    }
    
    /**
     * Loads data for both friends and servers in a background thread.
     * This prevents UI blocking during network requests.
     */
    private void loadData() {
        // Set on the client thread before the worker starts; statusColor is left as it was.
        statusMessage = "§eLoading...";
        
        // Load friends and servers in background thread
        new Thread(() -> {
            // The friends and servers loads run one after another on the same worker. Each posts
            // its own list swap, and a failure inside one does not stop the other.
            loadFriendsData();
            loadServersData();
            
            // Update UI on main thread
            minecraft.execute(() -> {
                // Posted from the worker after both loaders have posted their list swaps, so the
                // status summary counts the newly loaded lists.
                updateStatusMessage();
            });
        }, "Tunnely-LoadData").start();
    }
    
    /**
     * Loads friends data from database.
     * Fetches accepted friends, incoming requests, and outgoing requests.
     */
    private void loadFriendsData() {
        // Any exception here, such as a missing field or a non-array body, aborts the rest of this
        // method. Lists not yet swapped keep their previous contents.
        try {
            SupabaseClient client = new SupabaseClient();
            // Needed to tell which side of each friendship row is the other player.
            String currentUserId = TunnelConfig.getInstance().getSupabaseUserId();
            
            // Load accepted friends
            SupabaseClient.FriendListResult friendsResult = client.getFriends();
            // When a request fails its list is simply not replaced, so the old entries stay on
            // screen.
            if (friendsResult.success) {
                List<FriendsDataModels.FriendEntry> newFriends = new ArrayList<>();
                // Each list is built in a new ArrayList and only the reference is swapped on the
                // client thread. Rendering therefore never iterates a half-filled list.
                JsonArray friendsArray = JsonParser.parseString(friendsResult.data).getAsJsonArray();
                
                for (JsonElement element : friendsArray) {
                    JsonObject friend = element.getAsJsonObject();
                    
                    // CRITICAL: Store the ACTUAL friend's user_id, not the friendship row ID!
                    // The friendship table row has an 'id' field for the relationship,
                    // but we need the actual friend's user_id for messaging.
                    String id = friend.get("id").getAsString(); // Friendship row ID (for removal)
                    
                    // Determine which user_id is the friend
                    // If current user is user_id, then friend_id is the friend's ID
                    // Otherwise, user_id is the friend's ID
                    String userId = friend.get("user_id").getAsString();
                    String friendIdInRow = friend.get("friend_id").getAsString();
                    boolean weAreUser = userId.equals(currentUserId);
                    // Example: for a row with user_id A and friend_id B, a current user A gives B,
                    // and a current user B gives A.
                    String actualFriendId = weAreUser ? friendIdInRow : userId; // Friend's actual user_id
                    // The nested "friend" profile supplies the display name; extractUsername falls
                    // back to "Unknown".
                    String username = extractUsername(friend, "friend");
                    
                    // Extract friend's last_seen from the nested profile for online status
                    PresenceManager.OnlineStatus status = PresenceManager.OnlineStatus.OFFLINE;
                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                        JsonObject friendProfile = friend.getAsJsonObject("friend");
                        if (friendProfile.has("last_seen") && !friendProfile.get("last_seen").isJsonNull()) {
                            String lastSeen = friendProfile.get("last_seen").getAsString();
                            // With no nested profile or no last_seen value, the status stays
                            // OFFLINE.
                            status = PresenceManager.getOnlineStatus(lastSeen);
                        }
                    }
                    
                    // Store the ACTUAL friend's user_id for messaging
                    newFriends.add(new FriendsDataModels.FriendEntry(id, actualFriendId, username, status));
                }
                
                // Runs on the client thread, the same thread that renders and handles clicks.
                minecraft.execute(() -> acceptedFriends = newFriends);
            }
            
            // Load incoming requests
            SupabaseClient.FriendListResult incomingResult = client.getPendingFriendRequests();
            if (incomingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newIncoming = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(incomingResult.data).getAsJsonArray();
                
                for (JsonElement element : requestsArray) {
                    JsonObject request = element.getAsJsonObject();
                    String id = request.get("id").getAsString();
                    // For an incoming request the other player is the row's user_id, the one who
                    // sent it.
                    String requestUserId = request.get("user_id").getAsString();
                    // The sender's profile is nested under "requester" in incoming rows.
                    String username = extractUsername(request, "requester");
                    
                    newIncoming.add(new FriendsDataModels.PendingRequestEntry(id, requestUserId, username, true));
                }
                
                minecraft.execute(() -> incomingRequests = newIncoming);
            }
            
            // Load outgoing requests
            SupabaseClient.FriendListResult outgoingResult = client.getOutgoingFriendRequests();
            if (outgoingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newOutgoing = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(outgoingResult.data).getAsJsonArray();
                
                for (JsonElement element : requestsArray) {
                    JsonObject request = element.getAsJsonObject();
                    String id = request.get("id").getAsString();
                    // For an outgoing request the other player is the row's friend_id, and its
                    // profile is nested under "friend".
                    String requestFriendId = request.get("friend_id").getAsString();
                    String username = extractUsername(request, "friend");
                    
                    newOutgoing.add(new FriendsDataModels.PendingRequestEntry(id, requestFriendId, username, false));
                }
                
                minecraft.execute(() -> outgoingRequests = newOutgoing);
            }
            
        } catch (Exception e) {
            // Errors are only logged. The screen's status text is left as it was, since this can
            // also run after add, remove, accept, reject or cancel.
            System.err.println("[Tunnely] Error loading friends: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Extracts username from nested profile object in Supabase response.
     */
    private String extractUsername(JsonObject obj, String profileField) {
        // Returns the nested profile's minecraft_name. Used for friends, requests and server hosts
        // with different profile field names.
        if (obj.has(profileField) && !obj.get(profileField).isJsonNull()) {
            JsonObject profile = obj.getAsJsonObject(profileField);
            if (profile.has("minecraft_name") && !profile.get("minecraft_name").isJsonNull()) {
                return profile.get("minecraft_name").getAsString();
            }
        }
        // This is used when the nested profile is absent, JSON null, or has no or a null minecraft_name.
        return "Unknown";
    }
    
    /**
     * Loads active servers from friends' tunnel sessions.
     * Also checks compatibility with client's minecraft/mod setup.
     */
    private void loadServersData() {
        try {
            SupabaseClient client = new SupabaseClient();
            // Server rows carry their own compatibility metadata; the client's setup is detected
            // once per load below.
            SupabaseClient.ServerListResult result = client.getFriendServers();
            
            if (result.success) {
                List<FriendsDataModels.ServerEntry> newServers = new ArrayList<>();
                JsonArray serversArray = JsonParser.parseString(result.data).getAsJsonArray();
                
                // Detected once before the loop and compared against every server row.
                CompatibilityDetector.CompatibilityInfo clientCompat = CompatibilityDetector.detect();
                
                for (JsonElement element : serversArray) {
                    JsonObject server = element.getAsJsonObject();
                    
                    String serverId = server.get("id").getAsString();
                    // A missing or JSON-null public_endpoint becomes null, which drops the row
                    // below.
                    String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull() ?
                        server.get("public_endpoint").getAsString() : null;
                    
                    // Skip servers without endpoints
                    if (endpoint == null) continue;
                    
                    // A missing or null game_mode or server_name falls back to "survival" and "Server"
                    // so rows always have text.
                    String gameMode = server.has("game_mode") && !server.get("game_mode").isJsonNull() ? server.get("game_mode").getAsString() : "survival";
                    String serverName = server.has("server_name") && !server.get("server_name").isJsonNull() ? server.get("server_name").getAsString() : "Server";
                    // The host's name comes from the nested "host" profile, giving "Unknown" when
                    // it is absent.
                    String hostName = extractUsername(server, "host");
                    
                    // Build compatibility info from server metadata
                    String mcVersion = getStringOrNull(server, "minecraft_version");
                    // Any of these four may be null. The row still gets a CompatibilityInfo, and
                    // renderServer shows version text only when minecraftVersion is non-null.
                    String modLoader = getStringOrNull(server, "mod_loader");
                    String modpackId = getStringOrNull(server, "modpack_id");
                    String modpackVersion = getStringOrNull(server, "modpack_version");
                    
                    CompatibilityDetector.CompatibilityInfo serverCompat = new CompatibilityDetector.CompatibilityInfo(
                        mcVersion, modLoader, modpackId, modpackVersion
                    );
                    
                    // Stored per entry so rendering and the status summary need not recompute it
                    // each frame.
                    boolean isCompatible = clientCompat.isCompatibleWith(serverCompat);
                    
                    newServers.add(new FriendsDataModels.ServerEntry(
                        serverId, endpoint, hostName, serverName, gameMode, serverCompat, isCompatible
                    ));
                }
                
                minecraft.execute(() -> activeServers = newServers);
            }
            
        } catch (Exception e) {
            // Only the message is logged here. Any earlier server list stays as it was.
            System.err.println("[Tunnely] Error loading servers: " + e.getMessage());
        }
    }
    
    /**
     * Safely gets a string field from JSON object, returning null if missing or null.
     */
    private String getStringOrNull(JsonObject obj, String field) {
        // Returns null for an absent key or a JSON null; other values are read with getAsString.
        return obj.has(field) && !obj.get(field).isJsonNull() ? obj.get(field).getAsString() : null;
    }
    
    /**
     * Updates the status message based on current tab and data.
     * Shows context-appropriate information.
     */
    private void updateStatusMessage() {
        // Rebuilds statusMessage and statusColor from the current lists and unread count. It runs
        // only on the client thread: from the listener, loadData and switchTab.
        if (currentTab == Tab.FRIENDS) {
            int total = acceptedFriends.size();
            int pending = incomingRequests.size();
            
            StringBuilder sb = new StringBuilder();
            
            // Unread messages first (most important)
            if (unreadMessageCount > 0) {
                sb.append("§e💬 ").append(unreadMessageCount).append(" unread");
                // Separators are added only when a later part will follow. Example: unread 2,
                // pending 1, total 3 gives "§e💬 2 unread • §e1 pending • §73 friends".
                if (pending > 0 || total > 0) {
                    sb.append(" • ");
                }
            }
            
            // Pending friend requests
            if (pending > 0) {
                // Only incoming requests count as pending here; outgoing ones are not summarised.
                sb.append("§e").append(pending).append(" pending");
                if (total > 0) {
                    sb.append(" • ");
                }
            }
            
            // Total friends count
            if (total > 0) {
                // Singular for exactly one friend: total 1 gives "1 friend", total 0 never reaches
                // this line.
                sb.append("§7").append(total).append(" friend").append(total != 1 ? "s" : "");
            }
            
            // If empty, show default message
            if (sb.length() == 0) {
                // Shown only when there are no unread messages, no incoming requests and no
                // friends.
                sb.append("§7No friends yet");
            }
            
            statusMessage = sb.toString();
            
            // Color code based on activity
            if (unreadMessageCount > 0 || pending > 0) {
                // Yellow whenever something asks for the player's attention, even if there are
                // friends too.
                statusColor = 0xFFFF55; // Yellow - needs attention
            } else {
                statusColor = 0xAAAAAA; // Gray - normal
            }
            
        } else {
            int total = activeServers.size();
            // Example: three servers of which two are compatible gives "§73 servers • §a2
            // compatible".
            long compatible = activeServers.stream().filter(s -> s.isCompatible).count();
            
            statusMessage = total == 0 ? 
                "§7No active servers" :
                "§7" + total + " server" + (total != 1 ? "s" : "") + " • §a" + compatible + " compatible";
            statusColor = 0xAAAAAA;
        }
    }
    
    // ==================== FRIEND ACTIONS ====================
    
    /**
     * Adds a friend by username.
     * Validates username format before sending request.
     */
    private void addFriend() {
        // Leading and trailing spaces are stripped before validation and before the request is
        // sent.
        String username = addFriendBox.getValue().trim();
        
        // Validate Minecraft username (3-16 chars, alphanumeric + underscore)
        if (username.isEmpty() || !username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            statusMessage = "§cInvalid username";
            statusColor = 0xFF5555;
            return;
        }
        
        statusMessage = "§eSending...";
        
        // Send request in background thread
        new Thread(() -> {
            SupabaseClient client = new SupabaseClient();
            // The blocking network call runs on the worker thread. Only its boolean result is
            // carried back to the client thread.
            boolean success = client.sendFriendRequestByUsername(username);
            minecraft.execute(() -> {
                statusMessage = success ? "§aRequest sent!" : "§cFailed";
                statusColor = success ? 0x55FF55 : 0xFF5555;
                if (success) {
                    // Clearing the box and reloading only happen on success, so a failed name
                    // stays in the box to edit.
                    addFriendBox.setValue("");
                    // Only the friends lists are reloaded, on another worker thread. The status
                    // line keeps "Request sent!" because this path does not call
                    // updateStatusMessage.
                    new Thread(this::loadFriendsData, "Tunnely-LoadFriends").start(); // Refresh data
                }
            });
        }, "Tunnely-AddFriend").start();
    }
    
    /**
     * Removes a friend relationship.
     */
    private void removeFriend(String id, String username) {
        // id is the friendship row id stored in FriendEntry.id, not the friend's user id.
        new Thread(() -> {
            SupabaseClient client = new SupabaseClient();
            boolean success = client.removeFriend(id);
            minecraft.execute(() -> {
                // On failure nothing on screen changes; on success the lists are reloaded so the
                // removed row disappears.
                if (success) {
                    statusMessage = "§aRemoved " + username;
                    new Thread(this::loadFriendsData, "Tunnely-LoadFriends").start();
                }
            });
        }, "Tunnely-Remove").start();
    }
    
    /**
     * Accepts an incoming friend request.
     */
    private void acceptRequest(String id, String username) {
        new Thread(() -> {
            SupabaseClient client = new SupabaseClient();
            // id is the request row id from PendingRequestEntry.id.
            boolean success = client.acceptFriendRequest(id);
            minecraft.execute(() -> {
                if (success) {
                    statusMessage = "§aAccepted!";
                    new Thread(this::loadFriendsData, "Tunnely-LoadFriends").start();
                }
            });
        }, "Tunnely-Accept").start();
    }
    
    /**
     * Rejects an incoming friend request.
     */
    private void rejectRequest(String id) {
        new Thread(() -> {
            SupabaseClient client = new SupabaseClient();
            boolean success = client.rejectFriendRequest(id);
            minecraft.execute(() -> {
                // Reject and cancel show no status text and reload the lists only when the call
                // succeeds.
                if (success) new Thread(this::loadFriendsData, "Tunnely-LoadFriends").start();
            });
        }, "Tunnely-Reject").start();
    }
    
    /**
     * Cancels an outgoing friend request.
     */
    private void cancelRequest(String id) {
        new Thread(() -> {
            SupabaseClient client = new SupabaseClient();
            boolean success = client.cancelFriendRequest(id);
            minecraft.execute(() -> {
                if (success) new Thread(this::loadFriendsData, "Tunnely-LoadFriends").start();
            });
        }, "Tunnely-Cancel").start();
    }
    
    // ==================== SERVER ACTIONS ====================
    
    /**
     * Joins a friend's server by connecting to their tunnel endpoint.
     * Shows error messages if connection fails.
     */
    private void joinServer(String id, String endpoint) {
        // Capture server name for error messages
        String serverName = "Friend's Server";
        // Looks up the host's name by server id only to label the error screen. If no entry
        // matches, the generic "Friend's Server" stays.
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (server.id.equals(id)) {
                serverName = server.hostName + "'s Server";
                break;
            }
        }
        // A separate final copy is needed because serverName is reassigned in the loop and so
        // cannot be captured by the lambdas below.
        final String finalServerName = serverName;
        
        new Thread(() -> {
            try {
                ClientTunnelManager manager = ClientTunnelManager.getInstance();
                
                // Takes a success callback and an error callback. Both may run off the client
                // thread, so each posts its work through minecraft.execute.
                manager.connectToServer(
                    endpoint,
                    id,
                    () -> minecraft.execute(() -> statusMessage = "§aConnected!"),
                    // Show user-friendly error screen instead of just logging
                    (errorMsg) -> minecraft.execute(() -> {
                        System.err.println("[Tunnely UI] Connection error: " + errorMsg);
                        // Show error screen with retry option for retryable errors
                        String errorType = categorizeError(errorMsg);
                        // The error screen gets this screen as parent. Only FULL and
                        // CONNECTION_FAILED errors get a retry action, which calls joinServer
                        // again and so starts a fresh worker thread.
                        minecraft.setScreen(new ConnectionInfoScreen(
                            this,
                            finalServerName,
                            errorType,
                            errorMsg,
                            // Provide retry callback for retryable errors
                            errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED") ? 
                                (() -> joinServer(id, endpoint)) : null
                        ));
                    })
                );
            } catch (Exception e) {
                // An exception thrown by connectToServer itself is shown on the same error screen,
                // but with no retry action.
                minecraft.execute(() -> {
                    String errorType = categorizeError(e.getMessage());
                    minecraft.setScreen(new ConnectionInfoScreen(
                        this,
                        finalServerName,
                        errorType,
                        e.getMessage(),
                        null // No retry for unexpected errors
                    ));
                });
            }
        }, "Tunnely-Join").start();
    }
    
    /**
     * Categorizes connection errors into error types for display.
     */
    private String categorizeError(String error) {
        // A null message, such as an exception with no message, is treated as GENERIC.
        if (error == null) return "GENERIC";
        
        // Matching is case-insensitive and checked in this order, so the first category that
        // matches wins. Example: "Connection timeout" gives CONNECTION_FAILED, while "Server is
        // full" gives FULL.
        String lowerError = error.toLowerCase();
        
        if (lowerError.contains("full") || lowerError.contains("capacity")) {
            return "FULL";
        }
        if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
            return "NOT_AUTHORIZED";
        }
        if (lowerError.contains("not found") || lowerError.contains("session not found")) {
            return "NOT_FOUND";
        }
        // Checked before INCOMPATIBLE, so a message mentioning both "connection" and "version"
        // counts as CONNECTION_FAILED.
        if (lowerError.contains("connection") || lowerError.contains("timeout") || 
            lowerError.contains("failed to connect")) {
            return "CONNECTION_FAILED";
        }
        if (lowerError.contains("incompatible") || lowerError.contains("version")) {
            return "INCOMPATIBLE";
        }
        
        return "GENERIC";
    }
    
    // ==================== RENDERING ====================
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = width / 2;
        
        // ===== TITLE =====
        graphics.drawCenteredString(font, "§6§lFriends & Servers", centerX, 15, ColorUtil.opaque(0xFFFFFF));
        
        // ===== TAB INDICATOR =====
        // Visual underline showing current tab
        int underlineStart = currentTab == Tab.FRIENDS ? centerX - 155 : centerX + 5;
        // A 2 px gold bar under the active tab's button; its x matches the button bounds set in
        // init.
        graphics.fill(underlineStart, 54, underlineStart + 150, 56, 0xFFFFD700);
        
        // ===== CONTENT AREA =====
        int contentTop = 65;
        // The list area runs from y 65 to 110 px above the bottom. mouseClicked uses the same two
        // bounds to decide which clicks belong to the list.
        int contentBottom = height - 110;
        
        // Clip content to prevent overflow outside visible area
        graphics.enableScissor(0, contentTop, width, contentBottom);
        
        if (currentTab == Tab.FRIENDS) {
            // The tab renderers get the area's top and height. Rows partly outside it are still
            // drawn, and the scissor trims them.
            renderFriendsTab(graphics, mouseX, mouseY, contentTop, contentBottom - contentTop);
        } else {
            renderServersTab(graphics, mouseX, mouseY, contentTop, contentBottom - contentTop);
        }
        
        // The scissor has to be switched off before the status line and widgets, or they would be
        // clipped too.
        graphics.disableScissor();
        
        // ===== STATUS MESSAGE =====
        graphics.drawCenteredString(font, statusMessage, centerX, height - STATUS_Y_OFFSET, 
            ColorUtil.opaque(statusColor));
        
        // ===== ADD FRIEND LABEL =====
        graphics.drawString(font, "§7Add Friend:", centerX - 105, height - 108, ColorUtil.opaque(0xAAAAAA));
        
        // Called last, so the vanilla widgets are drawn over the hand-drawn list.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    // ==================== TAB RENDERING ====================
    
    /**
     * Renders the Friends tab content.
     * Shows pending requests (incoming and outgoing) and accepted friends.
     */
    private void renderFriendsTab(GuiGraphics graphics, int mouseX, int mouseY, int top, int height) {
        // handleFriendsClick rebuilds y the same way from contentTop minus scrollOffset. Each y
        // step below has a matching step there.
        int y = top - scrollOffset;
        int centerX = width / 2;
        
        // ===== PENDING INCOMING REQUESTS =====
        if (!incomingRequests.isEmpty()) {
            graphics.drawString(font, "§e§lPending Requests (" + incomingRequests.size() + ")", 
                centerX - LIST_WIDTH / 2, y, ColorUtil.opaque(0xFFFF55));
            // A 20 px header line precedes the rows of each section.
            y += 20;
            
            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                // Draws any row at least partly inside the area. Example: with top 65, a row at y
                // 30 ends at 70, so it passes 30 > 25 and is drawn, with the scissor cutting its
                // upper part.
                if (y > top - LIST_ITEM_HEIGHT && y < top + height) {
                    renderPendingRequest(graphics, mouseX, mouseY, centerX, y, req, true);
                }
                y += LIST_ITEM_HEIGHT;
            }
            // A 10 px gap after the incoming section; the click handler adds the same 10.
            y += 10;
        }
        
        // ===== ACCEPTED FRIENDS =====
        if (!acceptedFriends.isEmpty()) {
            graphics.drawString(font, "§a§lFriends (" + acceptedFriends.size() + ")", 
                centerX - LIST_WIDTH / 2, y, ColorUtil.opaque(0x55FF55));
            y += 20;
            
            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (y > top - LIST_ITEM_HEIGHT && y < top + height) {
                    renderFriend(graphics, mouseX, mouseY, centerX, y, friend);
                }
                y += LIST_ITEM_HEIGHT;
            }
        }
        
        // ===== OUTGOING REQUESTS =====
        if (!outgoingRequests.isEmpty()) {
            // The gap before the outgoing header is added only when that section exists. The click
            // handler folds this gap and the header into one 30 px step.
            y += 10;
            graphics.drawString(font, "§7§lPending Sent (" + outgoingRequests.size() + ")", 
                centerX - LIST_WIDTH / 2, y, ColorUtil.opaque(0xAAAAAA));
            y += 20;
            
            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (y > top - LIST_ITEM_HEIGHT && y < top + height) {
                    renderPendingRequest(graphics, mouseX, mouseY, centerX, y, req, false);
                }
                y += LIST_ITEM_HEIGHT;
            }
        }
        
        // ===== EMPTY STATE =====
        if (acceptedFriends.isEmpty() && incomingRequests.isEmpty() && outgoingRequests.isEmpty()) {
            // Drawn at a fixed offset from top, so it ignores scrollOffset.
            graphics.drawCenteredString(font, "§7No friends yet", centerX, top + 50, ColorUtil.opaque(0xAAAAAA));
            graphics.drawCenteredString(font, "§7Add a friend using the box below!", centerX, top + 65, ColorUtil.opaque(0xAAAAAA));
        }
    }
    
    /**
     * Renders a pending friend request entry (incoming or outgoing).
     */
    private void renderPendingRequest(GuiGraphics graphics, int mouseX, int mouseY, int centerX, 
                                      int y, FriendsDataModels.PendingRequestEntry req, boolean incoming) {
        // Background
        int bgColor = incoming ? 0x80FFD700 : 0x40555555;
        // Incoming requests get a translucent gold background; sent requests use the grey of
        // friend rows.
        graphics.fill(centerX - LIST_WIDTH / 2, y, centerX + LIST_WIDTH / 2, y + LIST_ITEM_HEIGHT - 2, bgColor);
        
        // Username
        graphics.drawString(font, "§f" + req.username, centerX - LIST_WIDTH / 2 + 10, y + 8, ColorUtil.opaque(0xFFFFFF));
        
        // Status text
        String subtext = incoming ? "§7wants to be friends" : "§8Waiting...";
        graphics.drawString(font, subtext, centerX - LIST_WIDTH / 2 + 10, y + 20, 
            incoming ? ColorUtil.opaque(0xAAAAAA) : ColorUtil.opaque(0x555555));
        
        // Action buttons
        if (incoming) {
            // Accept spans x centerX+40 to centerX+85 and Reject centerX+90 to centerX+135, both
            // from y+10. handleFriendsClick tests these same boxes.
            renderButton(graphics, mouseX, mouseY, centerX + LIST_WIDTH / 2 - 110, y + 10, 45, "Accept", 0xFF00AA00, 0xFF00CC00);
            renderButton(graphics, mouseX, mouseY, centerX + LIST_WIDTH / 2 - 60, y + 10, 45, "Reject", 0xFFAA0000, 0xFFCC0000);
        } else {
            // Cancel spans centerX+80 to centerX+135, the same box as the Remove button on friend
            // rows.
            renderButton(graphics, mouseX, mouseY, centerX + LIST_WIDTH / 2 - 70, y + 10, 55, "Cancel", 0xFF774400, 0xFFAA5500);
        }
    }
    
    /**
     * Renders an accepted friend entry.
     */
    private void renderFriend(GuiGraphics graphics, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.FriendEntry friend) {
        // Background
        graphics.fill(centerX - LIST_WIDTH / 2, y, centerX + LIST_WIDTH / 2, y + LIST_ITEM_HEIGHT - 2, 0x40555555);
        
        // Status indicator and username
        String statusIndicator = friend.onlineStatus.indicator;
        // The indicator text comes from the OnlineStatus worked out from last_seen during loading.
        graphics.drawString(font, statusIndicator + " §f" + friend.username, 
            centerX - LIST_WIDTH / 2 + 10, y + 13, 
            ColorUtil.opaque(0xFFFFFF));
        
        // Action buttons
        renderButton(graphics, mouseX, mouseY, centerX + LIST_WIDTH / 2 - 130, y + 10, 55, "💬 Chat", 0xFF004477, 0xFF0066AA);
        // Chat spans centerX+20 to centerX+75 and Remove centerX+80 to centerX+135, matching
        // handleFriendsClick.
        renderButton(graphics, mouseX, mouseY, centerX + LIST_WIDTH / 2 - 70, y + 10, 55, "Remove", 0xFF770000, 0xFFCC0000);
    }
    
    /**
     * Renders the Servers tab content.
     * Shows active tunnel sessions from friends with compatibility indicators.
     */
    private void renderServersTab(GuiGraphics graphics, int mouseX, int mouseY, int top, int height) {
        // There are no section headers on this tab, so rows start directly at the scrolled top, as
        // in handleServersClick.
        int y = top - scrollOffset;
        int centerX = width / 2;
        
        // ===== ACTIVE SERVERS =====
        if (activeServers.isEmpty()) {
            // Like the friends empty state, this text is placed at a fixed offset and does not
            // scroll.
            graphics.drawCenteredString(font, "§7No active servers", centerX, top + 50, ColorUtil.opaque(0xAAAAAA));
        } else {
            for (FriendsDataModels.ServerEntry server : activeServers) {
                if (y > top - LIST_ITEM_HEIGHT && y < top + height) {
                    renderServer(graphics, mouseX, mouseY, centerX, y, server);
                }
                y += LIST_ITEM_HEIGHT;
            }
        }
    }
    
    /**
     * Renders a server entry with compatibility indicator.
     * Shows minecraft version and mod loader info.
     */
    private void renderServer(GuiGraphics graphics, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.ServerEntry server) {
        // Background - red tint for incompatible servers
        int bgColor = server.isCompatible ? 0x40555555 : 0x40553333;
        // A reddish background marks servers that failed the compatibility check.
        graphics.fill(centerX - LIST_WIDTH / 2, y, centerX + LIST_WIDTH / 2, y + LIST_ITEM_HEIGHT - 2, bgColor);
        
        // Compatibility indicator
        String indicator = server.isCompatible ? "§a✓" : "§c✗";
        graphics.drawString(font, indicator + " §f" + server.serverName, 
            centerX - LIST_WIDTH / 2 + 10, y + 6, ColorUtil.opaque(0xFFFFFF));
        
        // Host and game mode info
        graphics.drawString(font, "§7" + server.hostName + " • " + server.gameMode, 
            centerX - LIST_WIDTH / 2 + 10, y + 18, ColorUtil.opaque(0xAAAAAA));
        
        // Compatibility details - shows version and loader
        if (server.compatibility.minecraftVersion != null) {
            String compatText = "§e" + server.compatibility.minecraftVersion;
            if (server.compatibility.modLoader != null) {
                // Only the exact lowercase value "fabric" gets the aqua colour; any other loader
                // name is shown in red.
                String loaderColor = server.compatibility.modLoader.equals("fabric") ? "§b" : "§c";
                compatText += " " + loaderColor + server.compatibility.modLoader.toUpperCase();
            }
            // Drawn on a third line at y+29 and only when a Minecraft version is known, so rows
            // without metadata show two lines.
            graphics.drawString(font, compatText, centerX - LIST_WIDTH / 2 + 10, y + 29, ColorUtil.opaque(0xFFFFFF));
        }
        
        // Join button - green for compatible, orange for incompatible
        int joinColor = server.isCompatible ? 0xFF00AA00 : 0xFF774400;
        int joinHover = server.isCompatible ? 0xFF00CC00 : 0xFFAA5500;
        // Join spans centerX+85 to centerX+135. It stays clickable for incompatible servers and
        // only its colour differs.
        renderButton(graphics, mouseX, mouseY, centerX + LIST_WIDTH / 2 - 65, y + 10, 50, "Join", joinColor, joinHover);
    }
    
    /**
     * Renders a button with hover effect.
     * Helper method to avoid code duplication.
     */
    private void renderButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width, 
                            String text, int color, int hoverColor) {
        // The edges are inclusive and the height is fixed at 18, the same box clickInButton tests,
        // so hover and click agree.
        boolean hover = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
        graphics.fill(x, y, x + width, y + 18, hover ? hoverColor : color);
        graphics.drawCenteredString(font, "§f" + text, x + width / 2, y + 5, ColorUtil.opaque(0xFFFFFF));
    }
    
    // ==================== INPUT HANDLING ====================
    
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Non-left clicks go straight to the vanilla handler, so widgets still receive them.
        if (button != 0) return super.mouseClicked(event, doubleClick); // Only handle left click
        
        // Ignore clicks outside content area
        int contentTop = 65;
        int contentBottom = height - 110;
        // Clicks outside the list area fall through to the widgets. The tab buttons end at y 55
        // and the add box starts at height-95, both outside the area.
        if (mouseY < contentTop || mouseY > contentBottom) {
            return super.mouseClicked(event, doubleClick);
        }
        
        // The starting y matches the one the tab renderers use, so the hit boxes follow the drawn
        // rows at any scroll.
        int y = contentTop - scrollOffset;
        int centerX = width / 2;
        
        if (currentTab == Tab.FRIENDS) {
            // Inside the list area the hand-drawn handler's result is returned and super is never
            // called.
            return handleFriendsClick(mouseX, mouseY, centerX, y);
        } else {
            return handleServersClick(mouseX, mouseY, centerX, y);
        }
    }
    
    /**
     * Handles click events in Friends tab.
     * Passes click to appropriate handler based on position.
     */
    private boolean handleFriendsClick(double mouseX, double mouseY, int centerX, int y) {
        // ===== INCOMING REQUESTS =====
        if (!incomingRequests.isEmpty()) {
            // Skips the section header, mirroring the 20 px step in renderFriendsTab.
            y += 20;
            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                // Row-range check first, then the button boxes within that row. Only the first
                // matching button acts, and the method returns immediately.
                if (mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + LIST_WIDTH / 2 - 110, y + 10, 45)) {
                        acceptRequest(req.id, req.username); return true;
                    }
                    if (clickInButton(mouseX, mouseY, centerX + LIST_WIDTH / 2 - 60, y + 10, 45)) {
                        rejectRequest(req.id); return true;
                    }
                }
                y += LIST_ITEM_HEIGHT;
            }
            y += 10;
        }
        
        // ===== ACCEPTED FRIENDS =====
        if (!acceptedFriends.isEmpty()) {
            y += 20;
            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + LIST_WIDTH / 2 - 130, y + 10, 55)) {
                        // Opens chat with the friend's own user id, not the friendship row id that
                        // remove uses.
                        minecraft.setScreen(new ChatScreen(this, friend.friendId, friend.username)); return true;
                    }
                    if (clickInButton(mouseX, mouseY, centerX + LIST_WIDTH / 2 - 70, y + 10, 55)) {
                        removeFriend(friend.id, friend.username); return true;
                    }
                }
                y += LIST_ITEM_HEIGHT;
            }
        }
        
        // ===== OUTGOING REQUESTS =====
        if (!outgoingRequests.isEmpty()) {
            // 10 px gap plus 20 px header, matching renderFriendsTab's two steps before the
            // outgoing rows.
            y += 30;
            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + LIST_WIDTH / 2 - 70, y + 10, 55)) {
                        cancelRequest(req.id); return true;
                    }
                }
                y += LIST_ITEM_HEIGHT;
            }
        }
        
        // A click on empty space or a row's label does nothing and reports the event as unhandled.
        return false;
    }
    
    /**
     * Handles click events in Servers tab.
     */
    private boolean handleServersClick(double mouseX, double mouseY, int centerX, int y) {
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT) {
                if (clickInButton(mouseX, mouseY, centerX + LIST_WIDTH / 2 - 65, y + 10, 50)) {
                    // The id and endpoint come from the loaded entry; entries without an endpoint
                    // were dropped while loading.
                    joinServer(server.id, server.endpoint); 
                    return true;
                }
            }
            y += LIST_ITEM_HEIGHT;
        }
        return false;
    }
    
    /**
     * Checks if mouse click is within button bounds.
     * Helper method to avoid code duplication.
     */
    private boolean clickInButton(double mouseX, double mouseY, int x, int y, int width) {
        // Same inclusive 18 px high box that renderButton uses for hover.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
    }
    
    /**
     * Handles mouse scroll to navigate content.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves the list 10 px; scrolling down makes scrollY negative, which
        // raises the offset. The value is clamped so it never goes below 0.
        scrollOffset = Math.max(0, scrollOffset - (int)(scrollY * 10));
        return true;
    }
    
    /**
     * Both the Back button and closing the screen come here. The same listener is removed before
     * returning to the parent screen.
     */
    @Override
    public void onClose() {
        // Unsubscribe from message updates
        MessageManager.getInstance().unsubscribeFromUnreadCount(unreadCountListener);
        
        // Return to parent screen
        minecraft.setScreen(parent);
    }
    
    /**
     * Prevents game from pausing when this screen is opened.
     */
    @Override
    public boolean isPauseScreen() {
        // Returning false means the game keeps running while the screen is open.
        return false;
    }
}
