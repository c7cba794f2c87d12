/*
 * Lists public servers from SupabaseClient and lets the player join one through a relay tunnel.
 * Opening the screen starts a fetch on a background thread. The parsed JSON objects are kept in
 * cachedServers, so applyFiltersAndRender can rebuild the rows list, the region set and the header
 * counters without fetching again. render and the mouse handlers share rows and scrollOffset, and
 * they repeat the same layout numbers, so any geometry change has to be made in each of them. A
 * left click on a row's drawn Join box parses that row's endpoint into a relay URL and a session
 * id, then hands both to ClientTunnelManager after SafeDisconnect.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.ColorUtil;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;
import org.braretec.tunnelyrefab.util.CompatibilityDetector.CompatibilityInfo;
import org.braretec.tunnelyrefab.util.SafeDisconnect;

/**
 * Rows are drawn and hit-tested by this class itself from the rows list. The nested
 * ServerListWidget carries its own copy of the same drawing and join logic.
 */
public class PublicLobbiesScreen extends Screen {
    private final Screen parent;
    
    /**
     * Only touched in the checkbox callback, where null checks guard it before its selection is
     * cleared.
     */
    private ServerListWidget serverList;
    /**
     * The § codes set the visible color. statusColor is passed through ColorUtil.opaque as the
     * base color when the message is drawn centred under the title.
     */
    private String statusMessage = "§eLoading public servers...";
    private int statusColor = 0xFFFF00; // Yellow
    private Checkbox compatibleOnlyCheckbox;
    private CompatibilityInfo clientCompatibility;
    /**
     * Holds either "ALL" or one entry of availableRegions, as chosen by cycleRegionFilter.
     * applyFiltersAndRender compares it to each server's relay_region without regard to case.
     */
    private String regionFilter = "ALL"; // Region filter (UI label text mutates)
    private Button regionButton; // Cycles through available regions
    private Button refreshButton; // Manual refresh button
    private Button backButton;
    /**
     * Rebuilt on every filter pass from all cached servers, before the filters skip any of them.
     * Hiding rows therefore never removes a region from the cycle.
     */
    private Set<String> availableRegions = new HashSet<>();
    // Guard against overlapping async loads
    private volatile boolean isLoading = false;
    // Cache fetched servers for re-filtering without re-fetch
    private List<JsonObject> cachedServers = new ArrayList<>();
    // Summary stats for current fetch
    private int totalServersCount = 0;
    /**
     * Like totalServersCount, this is counted before the compatibility and region filters. The
     * header shows totals for the whole fetch, not for the visible rows.
     */
    private int compatibleServersCount = 0;
    /**
     * Sum of current_players over every cached server, including servers the filters hide.
     */
    private int totalPlayersOnline = 0;
    // Custom flat-colored rows
    private final List<ServerRow> rows = new ArrayList<>();
    // Custom scrolling
    private int scrollOffset = 0;
    /**
     * Row pitch in pixels for render, the scroll limits and the row hit test. The offsets inside a
     * row assume it: badges at +32, the modpack line at +44, the Join box from +21 to +41.
     */
    private final int ITEM_HEIGHT = 62;

    /**
     * Immutable snapshot of one server that passed the filters. It holds the display strings with
     * their defaults already applied, plus the compatibility verdict.
     */
    private static class ServerRow {
        final String id;
        final String serverName;
        final String hostName;
        final String endpoint;
        final String gameMode;
        final String relayRegion;
        final CompatibilityInfo compatibility;
        final boolean isCompatible;
        final int currentPlayers;
        final int maxPlayers;
        ServerRow(String id, String serverName, String hostName, String endpoint, String gameMode, String relayRegion,
                  CompatibilityInfo compatibility, boolean isCompatible, int currentPlayers, int maxPlayers) {
            this.id = id; this.serverName = serverName; this.hostName = hostName; this.endpoint = endpoint;
            this.gameMode = gameMode; this.relayRegion = relayRegion; this.compatibility = compatibility;
            this.isCompatible = isCompatible; this.currentPlayers = currentPlayers; this.maxPlayers = maxPlayers;
        }
    }
    
    /**
     * Passes skipWarning as false, so the no-modpack popup can still appear if it has not been
     * shown yet this session.
     */
    public PublicLobbiesScreen(Screen parent) {
        this(parent, false);
    }
    
    /**
     * Client compatibility is detected once per instance, and init reads it to decide on the
     * popup. skipWarning only ever sets the shared static flag; it never clears it.
     */
    public PublicLobbiesScreen(Screen parent, boolean skipWarning) {
        super(Component.literal("Public Lobbies"));
        this.parent = parent;
        
        // Detect client compatibility
        this.clientCompatibility = CompatibilityDetector.detect();
        
        // Pre-set warning as shown if user is returning from warning popup
        if (skipWarning) {
            // Setting the flag here, before init runs, stops the instance built for the popup's
            // return path from redirecting to the popup again.
            warningShownThisSession = true;
        }
        
        System.out.println("[Tunnely] Client compatibility: " + clientCompatibility.toString());
    }
    
    /**
     * Builds the cycle as "ALL" followed by the known regions in sorted order, then moves one step
     * forward and wraps at the end. Example: regions {eu, us} with the filter on "us" give [ALL,
     * eu, us]; index 2 becomes (2 + 1) % 3 = 0, so the filter goes back to "ALL".
     */
    private void cycleRegionFilter() {
        List<String> regions = new ArrayList<>();
        regions.add("ALL");
        List<String> sortedRegions = new ArrayList<>(availableRegions);
        Collections.sort(sortedRegions);
        regions.addAll(sortedRegions);
        
        int currentIndex = regions.indexOf(regionFilter);
        // The current filter is no longer among the regions, for example after a refresh dropped
        // it. It resets to "ALL" instead of advancing. indexOf is case-sensitive here, although
        // filtering ignores case.
        if (currentIndex == -1) {
            regionFilter = "ALL";
        } else {
            int nextIndex = (currentIndex + 1) % regions.size();
            regionFilter = regions.get(nextIndex);
        }
    }
    
    /**
     * When no regions are known the label reads "ALL" whatever regionFilter holds.
     */
    private String regionButtonLabel() {
        if (availableRegions.isEmpty()) return "Region: ALL";
        return "Region: " + regionFilter;
    }
    
    /**
     * Static, so every instance shares it for as long as the class stays loaded. Once set, the
     * popup does not appear again in that session.
     */
    private static boolean warningShownThisSession = false;
    
    @Override
    protected void init() {
        // Screen.init also runs when the window is resized. Each resize rebuilds the controls,
        // with the checkbox unchecked again, and calls loadPublicServers.
        super.init();
        
        // Check if no modpack detected and show warning (once per session)
        if (!warningShownThisSession && 
            (clientCompatibility.modpackId == null || clientCompatibility.modpackId.isEmpty())) {
            // The popup only appears when the detected modpackId is null or empty. The flag is set
            // before switching screens so the redirect happens at most once.
            System.out.println("[Tunnely] No modpack detected - showing compatibility warning popup");
            warningShownThisSession = true;
            // WarningPopupScreen receives a fresh instance built with skipWarning true and the
            // parent screen as the two screens it can go to.
            minecraft.setScreen(new WarningPopupScreen(
                new PublicLobbiesScreen(parent, true), // Skip warning when returning
                parent,
                "Warning: No Modpack Detected",
                "§7You don't have a modpack file detected.\n\n" +
                "§7This means you're §chighly likely to be incompatible\n" +
                "§7with most public servers.\n\n" +
                "§7Most public servers use modpacks from:\n" +
                "§8• §7CurseForge\n" +
                "§8• §7Modrinth\n" +
                "§8• §7Custom modpacks\n\n" +
                "§7You can still browse, but check compatibility carefully!",
                0xFFAA00, // Orange color
                null
            ));
            // This instance has been replaced by the popup, so it builds no controls and starts no
            // fetch.
            return;
        }
        
        // Clean horizontal controls at bottom
        int buttonWidth = 100;
        int buttonSpacing = 8;
        // Adds a 140 px checkbox slot, three 100 px buttons and two 8 px gaps, 456 px in all. On a
        // screen 854 px wide, startX = (854 - 456) / 2 = 199.
        int totalButtonsWidth = buttonWidth * 3 + buttonSpacing * 2 + 140; // +140 for checkbox
        int startX = (this.width - totalButtonsWidth) / 2;
        // Places the controls 40 px above the bottom edge. That is inside the footer band drawn
        // from height - 55, and below the content band, which ends at height - 60.
        int buttonY = this.height - 40;
        
        // Compatible only checkbox
        compatibleOnlyCheckbox = Checkbox.builder(Component.literal("Compatible Only"), this.font)
            .pos(startX, buttonY)
            .selected(false)
            .onValueChange((cb, selected) -> {
                // Refilters from the cache when data is already there. With no cached data it asks
                // for a fetch, which returns at once if one is already running.
                if (serverList != null) serverList.setSelected(null);
                if (!isLoading && !cachedServers.isEmpty()) {
                    applyFiltersAndRender();
                } else {
                    loadPublicServers();
                }
            })
            .build();
        // The widget is registered so that super.render draws it and super.mouseClicked receives
        // its clicks.
        this.addRenderableWidget(compatibleOnlyCheckbox);
        
        // Region filter button
        regionButton = Button.builder(Component.literal(regionButtonLabel()), button -> {
            // The region is cycled first so the new label and the refilter both see the updated
            // value.
            cycleRegionFilter();
            button.setMessage(Component.literal(regionButtonLabel()));
            if (!isLoading && !cachedServers.isEmpty()) {
                applyFiltersAndRender();
            } else {
                loadPublicServers();
            }
        })
        .bounds(startX + 140 + buttonSpacing, buttonY, buttonWidth, 20)
        .build();
        this.addRenderableWidget(regionButton);
        
        // Refresh button
        refreshButton = Button.builder(Component.literal("⟳ Refresh"), button -> {
            // Has no effect while isLoading is set. During a load the button is also inactive.
            loadPublicServers(); // Always triggers fresh on-demand fetch
        })
        .bounds(startX + 140 + buttonSpacing + buttonWidth + buttonSpacing, buttonY, buttonWidth, 20)
        .build();
        this.addRenderableWidget(refreshButton);

        // Back button
        backButton = Button.builder(Component.literal("Back"), button -> {
            // Does the same as onClose and returns to the screen that opened this one.
            this.minecraft.setScreen(parent);
        })
        .bounds(startX + 140 + buttonSpacing + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, 20)
        .build();
        this.addRenderableWidget(backButton);
        
        // Load servers
        loadPublicServers();
    }
    
    /**
     * Re-entry is blocked by isLoading. Every outcome (success, parse failure, error result,
     * thrown exception) re-enables the four controls and clears isLoading inside a task run on the
     * client thread.
     */
    private void loadPublicServers() {
        if (isLoading) {
            System.out.println("[Tunnely UI] Load already in progress; skipping new request");
            return;
        }
        // The flag is set before the thread starts, so a second call on the client thread is
        // refused at once. It is volatile because it is read on both threads.
        isLoading = true;
        System.out.println("[Tunnely UI] ===== LOADING PUBLIC SERVERS =====");
        statusMessage = "§eLoading public servers...";
        statusColor = 0xFFFF00; // Yellow
        // Emptying the rows and zeroing the counters shows an empty list while loading. render
        // already hides the stats line while isLoading is true.
        rows.clear();
        availableRegions.clear();
        cachedServers.clear();
        totalServersCount = 0;
        compatibleServersCount = 0;
        totalPlayersOnline = 0;
        
        // These fields stay null until init has built the widgets, hence the null checks.
        // Disabling them stops filter changes during the fetch.
        if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = false;
        if (regionButton != null) regionButton.active = false;
        if (refreshButton != null) refreshButton.active = false;
        if (backButton != null) backButton.active = false;
        
        // Use async to prevent UI freeze
        new Thread(() -> {
            try {
                // The blocking network call runs on the background thread so the render thread
                // keeps drawing.
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getPublicServers();
                
                // Update UI on main thread
                minecraft.execute(() -> {
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing public server data...");
                            // A top-level JSON array is required. Any other shape, or a non-object
                            // element in the loop below, throws and lands in the parse-failure
                            // branch.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " public server(s)");
                            // Cleared again because the list must hold exactly this response, not
                            // an earlier one.
                            cachedServers.clear();
                            for (JsonElement el : servers) {
                                cachedServers.add(el.getAsJsonObject());
                            }
                            // Apply filters and render rows
                            applyFiltersAndRender();
                            // Update region button label after data availability
                            if (regionButton != null) regionButton.setMessage(Component.literal(regionButtonLabel()));
                            // Controls are re-enabled only after applyFiltersAndRender has run, so
                            // a click cannot refilter half-built rows.
                            if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                            if (regionButton != null) regionButton.active = true;
                            if (refreshButton != null) refreshButton.active = true;
                            if (backButton != null) backButton.active = true;
                            // isLoading is cleared last. render shows the stats line only once
                            // this is false and servers were counted.
                            isLoading = false;
                        } catch (Exception e) {
                            // On a parse failure rows stay empty. cachedServers keeps any objects
                            // added before the failing element.
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing public servers: " + e.getMessage());
                            e.printStackTrace();
                            if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                            if (regionButton != null) regionButton.active = true;
                            if (refreshButton != null) refreshButton.active = true;
                            if (backButton != null) backButton.active = true;
                            isLoading = false;
                        }
                    } else {
                        // The error text from the result is shown in red. The controls come back
                        // so the player can refresh again.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load public servers: " + result.error);
                        if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                        if (regionButton != null) regionButton.active = true;
                        if (refreshButton != null) refreshButton.active = true;
                        if (backButton != null) backButton.active = true;
                        isLoading = false;
                    }
                });
            } catch (Exception e) {
                // Only catches exceptions thrown on the background thread, for example while
                // creating the client or fetching. Exceptions thrown later inside the queued tasks
                // do not reach this block.
                System.err.println("[Tunnely UI] ✗ Exception loading public servers: " + e.getMessage());
                e.printStackTrace();
                minecraft.execute(() -> {
                    // The status text is updated on the client thread, like the other outcomes.
                    // getMessage may be null, which shows as "null".
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                    if (compatibleOnlyCheckbox != null) compatibleOnlyCheckbox.active = true;
                    if (regionButton != null) regionButton.active = true;
                    if (refreshButton != null) refreshButton.active = true;
                    if (backButton != null) backButton.active = true;
                    isLoading = false;
                });
            }
        }, "Tunnely-LoadPublic").start();
    }

    /**
     * Must run on the client thread. It rebuilds rows, availableRegions and the three counters
     * from cachedServers, keeps scrollOffset within range and sets the status line. Any exception
     * is logged and leaves rows with whatever had been added up to that point.
     */
    private void applyFiltersAndRender() {
        try {
            // Build filtered UI rows from cachedServers using current checkbox/region selection
            rows.clear();
            availableRegions.clear();
            // The checkbox state is read live each pass. It counts as unchecked before init has
            // created the widget.
            boolean filterCompatible = compatibleOnlyCheckbox != null && compatibleOnlyCheckbox.selected();
            String region = regionFilter; // may be "ALL" or a specific region
            int displayedCount = 0;
            // Reset stats
            totalServersCount = 0;
            compatibleServersCount = 0;
            totalPlayersOnline = 0;
            // With nothing cached, the counters stay at zero, so the stats line in the header
            // stays hidden.
            if (cachedServers.isEmpty()) {
                statusMessage = "§7No public servers available";
                statusColor = 0xAAAAAA;
                if (regionButton != null) regionButton.setMessage(Component.literal(regionButtonLabel()));
                return;
            }
            for (JsonObject server : cachedServers) {
                // The id is required: Gson's get returns null for a missing key, so getAsString
                // throws and ends the whole pass.
                String serverId = server.get("id").getAsString();
                // For each optional field, a missing key or a JSON null falls back to the shown
                // default. A non-primitive value makes getAsString throw.
                String serverName = server.has("server_name") && !server.get("server_name").isJsonNull() ? server.get("server_name").getAsString() : "Unnamed Server";
                String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull() ? server.get("public_endpoint").getAsString() : "N/A";
                String gameMode = server.has("game_mode") && !server.get("game_mode").isJsonNull() ? server.get("game_mode").getAsString() : "survival";
                String relayRegion = server.has("relay_region") && !server.get("relay_region").isJsonNull() ? server.get("relay_region").getAsString() : "Unknown";
                // relayRegion is never null here. "Unknown" is left out so it is never offered in
                // the region cycle.
                if (relayRegion != null && !relayRegion.equals("Unknown")) {
                    availableRegions.add(relayRegion);
                }
                // Parse server compatibility data from flat fields
                String minecraftVersion = server.has("minecraft_version") && !server.get("minecraft_version").isJsonNull()
                    ? server.get("minecraft_version").getAsString() : null;
                // Fields that are absent stay null, so CompatibilityInfo receives null rather than
                // a placeholder string.
                String modLoader = server.has("mod_loader") && !server.get("mod_loader").isJsonNull()
                    ? server.get("mod_loader").getAsString() : null;
                String modpackId = server.has("modpack_id") && !server.get("modpack_id").isJsonNull()
                    ? server.get("modpack_id").getAsString() : null;
                String modpackVersion = server.has("modpack_version") && !server.get("modpack_version").isJsonNull()
                    ? server.get("modpack_version").getAsString() : null;
                int currentPlayers = server.has("current_players") && !server.get("current_players").isJsonNull()
                    ? server.get("current_players").getAsInt() : 0;
                // Falls back to 20 slots when max_players is missing or null.
                int maxPlayers = server.has("max_players") && !server.get("max_players").isJsonNull()
                    ? server.get("max_players").getAsInt() : 20;
                // Players are added before either filter can skip the server.
                totalPlayersOnline += currentPlayers;
                // Check compatibility
                CompatibilityInfo serverCompat = new CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);
                // This verdict drives the row icon, the compatible counter and the compatible-only
                // filter.
                boolean isCompatible = clientCompatibility.isCompatibleWith(serverCompat);
                // Aggregate summary counters (pre-filter)
                totalServersCount++;
                // Counted before the filters below, so "Compatible: x/y" covers every cached
                // server.
                if (isCompatible) compatibleServersCount++;
                // Drops incompatible servers when the checkbox is ticked.
                if (filterCompatible && !isCompatible) continue;
                // A region match ignores case. Servers whose region defaulted to "Unknown" only
                // pass while the filter is "ALL", because "Unknown" never enters the region cycle.
                if (!"ALL".equalsIgnoreCase(region) && (relayRegion == null || !relayRegion.equalsIgnoreCase(region))) continue;
                // Counts only servers that passed both filters. It matches the number of rows
                // added below.
                displayedCount++;
                // A nested "host" object takes priority over a flat "host_name". If "host" exists
                // but has no minecraft_name, the name stays "Unknown" and host_name is not
                // consulted.
                String hostName = "Unknown";
                if (server.has("host") && !server.get("host").isJsonNull()) {
                    // getAsJsonObject throws if "host" is not a JSON object.
                    JsonObject hostProfile = server.getAsJsonObject("host");
                    if (hostProfile.has("minecraft_name") && !hostProfile.get("minecraft_name").isJsonNull()) {
                        hostName = hostProfile.get("minecraft_name").getAsString();
                    }
                } else if (server.has("host_name") && !server.get("host_name").isJsonNull()) {
                    hostName = server.get("host_name").getAsString();
                }
                // Row order follows the order of the server response.
                rows.add(new ServerRow(serverId, serverName, hostName, endpoint, gameMode, relayRegion, serverCompat, isCompatible, currentPlayers, maxPlayers));
            }
            // Fewer rows than before lower the scroll limit; the offset is kept within it.
            scrollOffset = Math.max(0, Math.min(scrollOffset, rows.size() * ITEM_HEIGHT - (this.height - 60 - 70)));
            // Refresh status message with summary
            if (displayedCount == 0 && filterCompatible) {
                // When compatible-only is ticked, this message wins even if the region filter also
                // removed servers.
                statusMessage = "§7No compatible servers found";
                statusColor = 0xAAAAAA;
            } else if (displayedCount == 0) {
                // The region filter alone emptied the list.
                statusMessage = "§7No servers match filters";
                statusColor = 0xAAAAAA;
            } else {
                // "Showing 3 of 10" means the total counts every cached server, including those
                // the filters hid.
                statusMessage = "§aShowing " + displayedCount + " of " + totalServersCount + " server(s)";
                statusColor = 0x00FF00;
            }
            // Update region button label (region list may have changed)
            if (regionButton != null) regionButton.setMessage(Component.literal(regionButtonLabel()));
        } catch (Exception e) {
            // Only the message is logged. The status line keeps whatever was set before the
            // failure.
            System.err.println("[Tunnely UI] Error while applying filters: " + e.getMessage());
        }
    }
    
    /**
     * Draws the header band from 0 to 68, then the rows clipped to the band from 70 to height -
     * 60, then the scrollbar, then the widgets, title, status and stats. The footer band is drawn
     * last.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw header background
        graphics.fill(0, 0, this.width, 68, 0x99000000);
        
        // Custom flat-colored rows rendering
        int contentTop = 70;
        // This geometry is recomputed the same way in mouseClicked and the scroll handlers, and
        // they must stay in step. Example: on a screen 854 × 480, rowWidth = min(600, 814) = 600,
        // rowLeft = 127, and the view is 410 - 70 = 340 px tall.
        int contentBottom = this.height - 60;
        int viewHeight = contentBottom - contentTop;
        int rowWidth = Math.min(600, this.width - 40);
        int rowLeft = (this.width - rowWidth) / 2;

        // The scissor clips rows that are partly scrolled past the top or bottom of the content
        // band.
        graphics.enableScissor(0, contentTop, this.width, contentBottom);
        // Row positions are laid out from the top of the content band, shifted up by the scroll
        // offset.
        int y = contentTop - scrollOffset;
        for (ServerRow r : rows) {
            // Only rows that overlap the band are drawn; the rest just advance y. Example: with
            // contentTop 70 a row starting at y = 10 is drawn, because 10 > 70 - 62 = 8, while one
            // at y = 8 is skipped.
            if (y > contentTop - ITEM_HEIGHT && y < contentBottom) {
                // Flat-colored card background
                graphics.fill(rowLeft + 2, y + 2, rowLeft + rowWidth - 2, y + ITEM_HEIGHT - 2, 0x22000000);

                // Icon
                String compatIcon = r.isCompatible ? "§a✓" : "§c✗";
                // The § code sets the glyph color: a green tick for compatible servers, a red
                // cross otherwise.
                graphics.drawString(font, compatIcon, rowLeft + 8, y + 8, ColorUtil.opaque(0xFFFFFF));

                // Server name
                String displayName = r.serverName.length() > 30 ? r.serverName.substring(0, 27) + "..." : r.serverName;
                // Names longer than 30 characters are cut to 27 characters plus "...", 30 in
                // total.
                graphics.drawString(font, "§f§l" + displayName, rowLeft + 28, y + 8, ColorUtil.opaque(0xFFFFFF));

                // Host
                String hostInfo = "§7Host: §f" + (r.hostName.length() > 15 ? r.hostName.substring(0, 12) + "..." : r.hostName);
                // Host names longer than 15 characters are cut to 12 characters plus "...".
                graphics.drawString(font, hostInfo, rowLeft + 28, y + 20, ColorUtil.opaque(0xAAAAAA));
                // Players
                String playerText = "§7Players: ";
                // A maxPlayers of 0 gives a ratio of 0, which avoids dividing by zero.
                float ratio = r.maxPlayers > 0 ? (float) r.currentPlayers / (float) r.maxPlayers : 0f;
                // Thresholds: 18/20 = 0.9 shows red, 14/20 = 0.7 shows yellow, 13/20 = 0.65 shows
                // green.
                String pColor = ratio >= 0.9f ? "§c" : ratio >= 0.7f ? "§e" : "§a";
                playerText += pColor + r.currentPlayers + "§7/§f" + r.maxPlayers;
                int hostWidth = font.width(hostInfo);
                // The player count is placed 15 px after the measured width of the host text, so
                // it follows that text whatever its length.
                graphics.drawString(font, playerText, rowLeft + 28 + hostWidth + 15, y + 20, ColorUtil.opaque(0xAAAAAA));

                // Badges with wrapping
                int badgeX = rowLeft + 28;
                // Badges start 32 px into the row. Each one that would pass maxBadgeX wraps 10 px
                // lower, back at the left edge of the text.
                int badgeY = y + 32;
                // Keeps badges 90 px short of the row's right edge. The Join box starts at
                // rowWidth - 65, which leaves a 25 px gap. With rowWidth 600 the limit is rowLeft
                // + 510.
                int maxBadgeX = rowLeft + rowWidth - 70 - 20; // Leave space before join button
                int lineStartX = rowLeft + 28;
                
                // The version badge only appears when the server reported minecraft_version. Each
                // badge that is drawn moves badgeX right by its width plus 8 px.
                if (r.compatibility.minecraftVersion != null) {
                    String t = "§e" + r.compatibility.minecraftVersion;
                    int tw = font.width(t);
                    if (badgeX + tw > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    graphics.drawString(font, t, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += tw + 8;
                }
                if (r.compatibility.modLoader != null) {
                    // Only the exact lowercase strings "fabric" and "forge" get their own colors
                    // (aqua and red). Any other loader is drawn in light purple.
                    String loaderColor = r.compatibility.modLoader.equals("fabric") ? "§b" : r.compatibility.modLoader.equals("forge") ? "§c" : "§d";
                    String t = loaderColor + r.compatibility.modLoader.toUpperCase();
                    int tw = font.width(t);
                    if (badgeX + tw > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    graphics.drawString(font, t, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += tw + 8;
                } else {
                    // A missing mod_loader is shown as a VANILLA badge rather than left blank.
                    String t = "§7VANILLA";
                    int tw = font.width(t);
                    if (badgeX + tw > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    graphics.drawString(font, t, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += tw + 8;
                }
                // Rows built by applyFiltersAndRender always carry a region, so this badge always
                // appears and reads "UNKNOWN" when the field was missing.
                if (r.relayRegion != null) {
                    String t = "§6" + r.relayRegion.toUpperCase();
                    int tw = font.width(t);
                    if (badgeX + tw > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                    graphics.drawString(font, t, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += tw + 8;
                }
                // game_mode defaults to "survival"; an empty string sent by the server gives an
                // empty badge.
                String gm = "§9" + (r.gameMode.isEmpty() ? "" : r.gameMode.substring(0,1).toUpperCase() + r.gameMode.substring(1));
                // Example: "creative" is shown as "Creative". This is the last badge, so badgeX is
                // not advanced afterwards.
                int gmW = font.width(gm);
                if (badgeX + gmW > maxBadgeX) { badgeY += 10; badgeX = lineStartX; }
                graphics.drawString(font, gm, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));

                // Second line modpack
                if (r.compatibility.modpackId != null) {
                    // Modpack ids longer than 20 characters are cut to 17 plus "...". A version,
                    // when present, follows as " v" plus the version.
                    String t = "§d📦 " + (r.compatibility.modpackId.length()>20 ? r.compatibility.modpackId.substring(0,17)+"..." : r.compatibility.modpackId);
                    if (r.compatibility.modpackVersion != null) t += " §7v" + r.compatibility.modpackVersion;
                    // Drawn at a fixed 44 px into the row, whatever the badges above did when they
                    // wrapped.
                    graphics.drawString(font, t, rowLeft + 28, y + 44, ColorUtil.opaque(0xFFFFFF));
                }

                // Join button (flat background with border)
                int joinX = rowLeft + rowWidth - 65;
                // The Join box spans y + 21 to y + 41 within the 62 px row. mouseClicked tests
                // exactly these numbers.
                int joinY = y + 31 - 10;
                int jw = 60, jh = 20;
                int border = 0xFF404040;
                int fill = 0xFF808080;
                int labelColor = 0xFFFFFFFF;
                // The grey fill comes first. Four 1 px strips then draw the border just outside
                // the fill's rectangle.
                graphics.fill(joinX, joinY, joinX + jw, joinY+jh, fill);
                graphics.fill(joinX-1, joinY-1, joinX+jw+1, joinY, border);
                graphics.fill(joinX-1, joinY+jh, joinX+jw+1, joinY+jh+1, border);
                graphics.fill(joinX-1, joinY, joinX, joinY+jh, border);
                graphics.fill(joinX+jw, joinY, joinX+jw+1, joinY+jh, border);
                // Drawn 6 px down from the box top to sit roughly in the middle of the 20 px box.
                graphics.drawCenteredString(font, "Join", joinX+jw/2, joinY+6, labelColor);
            }
            // y advances for every row, including skipped ones, so positions further down stay
            // correct.
            y += ITEM_HEIGHT;
        }
        // The scissor is released before the scrollbar, which lies outside the rows, to its right.
        graphics.disableScissor();

        // Scrollbar
        int totalHeight = rows.size() * ITEM_HEIGHT;
        // Same limit as in mouseScrolled and mouseDragged. Example: 10 rows give 620 px, and in a
        // 340 px view maxScroll is 280. With 5 rows (310 px) it is 0 and no bar is drawn.
        int maxScroll = Math.max(0, totalHeight - viewHeight);
        if (maxScroll > 0) {
            // The track is 6 px wide, placed 8 px to the right of the rows.
            int trackX = rowLeft + rowWidth + 8;
            int trackTop = contentTop;
            int trackBottom = contentBottom;
            int trackHeight = trackBottom - trackTop;
            // Thumb height is in proportion to the visible share, with at least 20 px. Example:
            // track 340, total 620 gives 340 × 340 / 620 = 186; travel is 154; an offset of 140
            // out of 280 puts the thumb top at 70 + 140 × 154 / 280 = 147.
            int thumbHeight = Math.max(20, trackHeight * trackHeight / totalHeight);
            int thumbMaxTravel = trackHeight - thumbHeight;
            int thumbY = trackTop + (scrollOffset * thumbMaxTravel) / maxScroll;
            graphics.fill(trackX, trackTop, trackX + 6, trackBottom, 0x40000000);
            graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbHeight, 0x80FFFFFF);
        }

        // Widgets are drawn after the rows and scrollbar, so they appear above them.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Draw title and status
        graphics.drawCenteredString(this.font, "§6§lPublic Lobbies", this.width / 2, 12, ColorUtil.opaque(0xFFFFFF));
        // The status string's own § codes take priority over statusColor for the visible text.
        graphics.drawCenteredString(this.font, statusMessage, this.width / 2, 28, ColorUtil.opaque(statusColor));

        // Summary stats (left & right aligned)
        if (!isLoading && totalServersCount > 0) {
            String statsLeft = "§7Players Online: §f" + totalPlayersOnline;
            String statsRight = "§7Compatible: §a" + compatibleServersCount + "§7/§f" + totalServersCount;
            graphics.drawString(this.font, statsLeft, 10, 48, ColorUtil.opaque(0xAAAAAA));
            // Right-aligned by measuring the text, so it ends 10 px from the right edge.
            graphics.drawString(this.font, statsRight, this.width - this.font.width(statsRight) - 10, 48, ColorUtil.opaque(0xAAAAAA));
        }
        
        // Draw footer background
        graphics.fill(0, this.height - 55, this.width, this.height, 0x99000000);
    }
    
    /**
     * Set by a press on the scrollbar track and cleared by the next mouse release. While it is
     * set, drags scroll the list instead of reaching widgets.
     */
    private boolean draggingScrollbar = false;
    /**
     * The gap between the thumb top and the press point. Keeping it during the drag stops the
     * thumb from jumping, even if the press landed on the track outside the thumb.
     */
    private int dragThumbOffsetY = 0;

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int contentTop = 70;
        int contentBottom = this.height - 60;
        int viewHeight = contentBottom - contentTop;
        int totalHeight = rows.size() * ITEM_HEIGHT;
        int maxScroll = Math.max(0, totalHeight - viewHeight);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(scrollY * 10)));
        return true;
    }

    /**
     * Only left clicks inside the content band are handled here. Everything else goes to super,
     * including the footer controls below height - 60.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        int mx = (int) event.x();
        int my = (int) event.y();
        int contentTop = 70;
        int contentBottom = this.height - 60;
        if (my < contentTop || my > contentBottom) return super.mouseClicked(event, doubleClick);
        int rowWidth = Math.min(600, this.width - 40);
        int rowLeft = (this.width - rowWidth) / 2;

        // Scrollbar hit-test
        int trackX = rowLeft + rowWidth + 8;
        int trackTop = contentTop;
        int trackBottom = contentBottom;
        int trackHeight = trackBottom - trackTop;
        int totalHeight = rows.size() * ITEM_HEIGHT;
        int viewHeight = trackHeight;
        int maxScroll = Math.max(0, totalHeight - viewHeight);
        // The track hit test includes its edges. A press anywhere on the track starts a drag; it
        // does not jump by a page.
        if (maxScroll > 0 && mx >= trackX && mx <= trackX + 6 && my >= trackTop && my <= trackBottom) {
            int thumbHeight = Math.max(20, trackHeight * trackHeight / totalHeight);
            int thumbMaxTravel = trackHeight - thumbHeight;
            // Same thumb position formula as render, so the stored offset matches the drawn thumb.
            int thumbY = trackTop + (scrollOffset * thumbMaxTravel) / maxScroll;
            draggingScrollbar = true;
            dragThumbOffsetY = my - thumbY;
            return true;
        }

        // Hit test rows
        int y = contentTop - scrollOffset;
        // Looks for the single row under the cursor. The loop stops once that row is found, so a
        // click in the row but outside Join falls through to super.
        for (ServerRow r : rows) {
            if (my >= y && my < y + ITEM_HEIGHT) {
                int joinX = rowLeft + rowWidth - 65;
                int joinY = y + 31 - 10;
                int jw = 60, jh = 20;
                // The edges count, so the hit area reaches one pixel past the grey fill on the
                // right and bottom, onto the border.
                if (mx >= joinX && mx <= joinX + jw && my >= joinY && my <= joinY + jh) {
                    joinServer(r);
                    return true;
                }
                break;
            }
            y += ITEM_HEIGHT;
        }
        // Clicks that hit no row's Join box go to the standard widget handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            int contentTop = 70;
            int contentBottom = this.height - 60;
            int trackHeight = contentBottom - contentTop;
            int totalHeight = rows.size() * ITEM_HEIGHT;
            int viewHeight = trackHeight;
            int maxScroll = Math.max(0, totalHeight - viewHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(20, trackHeight * trackHeight / totalHeight);
                int thumbMaxTravel = trackHeight - thumbHeight;
                int mouseY = (int) event.y();
                // Keeps the thumb top inside the track, from contentTop to contentBottom minus the
                // thumb height.
                int newThumbY = Math.max(contentTop, Math.min(contentBottom - thumbHeight, mouseY - dragThumbOffsetY));
                int travel = newThumbY - contentTop;
                scrollOffset = Math.max(0, Math.min(maxScroll, (int)((long)travel * maxScroll / Math.max(1, thumbMaxTravel))));
            }
            // The drag is consumed even when the rows have shrunk so that nothing is left to
            // scroll.
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    private void joinServer(ServerRow row) {
        // "N/A" is the default applyFiltersAndRender puts in place of a missing public_endpoint.
        if (row.endpoint == null || row.endpoint.equals("N/A")) {
            minecraft.setScreen(new ConnectionInfoScreen(this, row.serverName, "NOT_FOUND", "Server endpoint not available"));
            return;
        }
        String relayUrl;
        String sessionId;
        if (row.endpoint.contains("://")) {
            int lastSlash = row.endpoint.lastIndexOf('/');
            // Rejected when the last '/' is at position 0 or is the final character, which would
            // leave an empty session id.
            if (lastSlash <= 0 || lastSlash >= row.endpoint.length() - 1) {
                minecraft.setScreen(new ConnectionInfoScreen(this, row.serverName, "GENERIC", "Invalid endpoint format: " + row.endpoint));
                return;
            }
            relayUrl = row.endpoint.substring(0, lastSlash);
            sessionId = row.endpoint.substring(lastSlash + 1);
        } else if (row.endpoint.contains("/")) {
            // The limit of 2 keeps any further slashes inside the session id.
            String[] parts = row.endpoint.split("/", 2);
            String relayHostPort = parts[0];
            sessionId = parts[1];
            relayUrl = "wss://" + relayHostPort;
        } else {
            minecraft.setScreen(new ConnectionInfoScreen(this, row.serverName, "GENERIC", "Invalid endpoint format: " + row.endpoint));
            return;
        }
        // The connect call runs inside the callback given to SafeDisconnect.disconnectAndThen, not
        // directly.
        SafeDisconnect.disconnectAndThen(() -> {
            ClientTunnelManager manager = ClientTunnelManager.getInstance();
            manager.connectToServer(
                relayUrl,
                sessionId,
                () -> System.out.println("[Tunnely UI] ✓ Connection successful"),
                error -> {
                    // The screen change goes through minecraft.execute so it runs on the client
                    // thread, whichever thread reports the error.
                    minecraft.execute(() -> {
                        String errorType = categorizeError(error);
                        // Only FULL and CONNECTION_FAILED errors get a retry action. It calls
                        // joinServer again with the same row, which parses the endpoint and
                        // disconnects again.
                        minecraft.setScreen(new ConnectionInfoScreen(
                            this,
                            row.serverName,
                            errorType,
                            error,
                            errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED") ? () -> joinServer(row) : null
                        ));
                    });
                }
            );
        });
    }

    /**
     * Checks keywords in a fixed order and returns the first match, so the order matters. Example:
     * "server full, connection closed" gives FULL, not CONNECTION_FAILED. "version timeout" gives
     * CONNECTION_FAILED before INCOMPATIBLE. A null error gives GENERIC.
     */
    private String categorizeError(String error) {
        if (error == null) return "GENERIC";
        String lowerError = error.toLowerCase();
        if (lowerError.contains("full") || lowerError.contains("capacity")) return "FULL";
        if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) return "NOT_AUTHORIZED";
        if (lowerError.contains("not found") || lowerError.contains("session not found")) return "NOT_FOUND";
        if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) return "CONNECTION_FAILED";
        if (lowerError.contains("incompatible") || lowerError.contains("version")) return "INCOMPATIBLE";
        return "GENERIC";
    }
    
    /**
     * An ObjectSelectionList form of the same rows. Each ServerEntry draws itself and handles its
     * own Join click.
     */
    private class ServerListWidget extends ObjectSelectionList<ServerListWidget.ServerEntry> {
        public ServerListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The list gets height bottom - top and is placed at top.
            super(minecraft, width, bottom - top, top, itemHeight);
        }
        
        @Override
        public int getRowWidth() {
            // Same width rule as the hand-drawn rows: at most 600 px, and at least 20 px of margin
            // on each side.
            return Math.min(600, this.width - 40);
        }
        
        @Override
        public int getRowLeft() {
            return (this.width - getRowWidth()) / 2;
        }
        
        /**
         * Puts the scrollbar 8 px to the right of the rows, the same spot render uses for its own
         * track.
         */
        protected int getScrollbarPosition() {
            // Position scrollbar right next to the content area
            return getRowLeft() + getRowWidth() + 8;
        }
        
        /**
         * Also clears the selection, so nothing stays selected once its entry is gone.
         */
        public void clear() {
            this.clearEntries();
            this.setSelected(null);
        }
        
        /**
         * Appends an entry at the end, so entries appear in the order added.
         */
        public void addServer(String id, String serverName, String hostName, String endpoint, String gameMode, String relayRegion, CompatibilityInfo compatibility, boolean isCompatible, int currentPlayers, int maxPlayers) {
            this.addEntry(new ServerEntry(id, serverName, hostName, endpoint, gameMode, relayRegion, compatibility, isCompatible, currentPlayers, maxPlayers));
        }
        
        /**
         * Holds one server's display data. joinX and joinY are set in each renderContent call, and
         * mouseClicked tests against the position last drawn.
         */
        class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
            /**
             * Same 62 px pitch as ITEM_HEIGHT in the outer screen.
             */
            private static final int ROW_HEIGHT = 62;
            private final String id;
            private final String serverName;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final String relayRegion;
            private final CompatibilityInfo compatibility;
            private final boolean isCompatible;
            private final int currentPlayers;
            private final int maxPlayers;
            private int joinX, joinY, joinW = 60, joinH = 20;

            public ServerEntry(String id, String serverName, String hostName, String endpoint, String gameMode, String relayRegion, CompatibilityInfo compatibility, boolean isCompatible, int currentPlayers, int maxPlayers) {
                this.id = id;
                this.serverName = serverName;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;
                this.relayRegion = relayRegion;
                this.compatibility = compatibility;
                this.isCompatible = isCompatible;
                this.currentPlayers = currentPlayers;
                this.maxPlayers = maxPlayers;
            }
            
            /**
             * Same endpoint parsing and connect flow as the outer joinServer. It adds a capacity
             * check first: a maxPlayers of 0 with no players counts as full, because 0 >= 0.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Joining server: " + this.id + " (" + serverName + ")");
                
                if (endpoint == null || endpoint.equals("N/A")) {
                    System.err.println("[Tunnely UI] Cannot join - no endpoint available");
                    minecraft.setScreen(new ConnectionInfoScreen(
                        PublicLobbiesScreen.this,
                        serverName,
                        "NOT_FOUND",
                        "Server endpoint not available"
                    ));
                    return;
                }
                
                // Check if full
                if (currentPlayers >= maxPlayers) {
                    System.err.println("[Tunnely UI] Cannot join - server is full");
                    minecraft.setScreen(new ConnectionInfoScreen(
                        PublicLobbiesScreen.this,
                        serverName,
                        "FULL",
                        "Server is full",
                        this::joinServer
                    ));
                    return;
                }
                
                // Parse endpoint: either "wss://<relay>/<session>" or "<relay>/<session>" (legacy)
                String relayUrl;
                String sessionId;
                
                if (endpoint.contains("://")) {
                    // Full WSS URL with session
                    // Split at last slash
                    int lastSlash = endpoint.lastIndexOf('/');
                    // Rejected when the last '/' is at position 0 or is the final character, which
                    // would leave an empty session id.
                    if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                        System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                        minecraft.setScreen(new ConnectionInfoScreen(
                            PublicLobbiesScreen.this,
                            serverName,
                            "GENERIC",
                            "Invalid endpoint format: " + endpoint
                        ));
                        return;
                    }
                    
                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else if (endpoint.contains("/")) {
                    // Legacy format without scheme - assume WSS
                    String[] parts = endpoint.split("/", 2);
                    // split with a limit of 2 keeps any later slashes inside the session id.
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                } else {
                    System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                    minecraft.setScreen(new ConnectionInfoScreen(
                        PublicLobbiesScreen.this,
                        serverName,
                        "GENERIC",
                        "Invalid endpoint format: " + endpoint
                    ));
                    return;
                }
                
                // Both parts are logged before the disconnect and connect steps begin.
                System.out.println("[Tunnely UI] Parsed relay URL: " + relayUrl);
                System.out.println("[Tunnely UI] Session ID: " + sessionId);
                
                // The connect call only runs inside the SafeDisconnect.disconnectAndThen callback.
                SafeDisconnect.disconnectAndThen(() -> {
                    // Connect to the server
                    ClientTunnelManager manager = ClientTunnelManager.getInstance();
                    manager.connectToServer(
                        relayUrl,
                        sessionId,
                        () -> System.out.println("[Tunnely UI] ✓ Connection successful"),
                        error -> {
                            System.err.println("[Tunnely UI] ✗ Connection failed: " + error);
                            // The screen change goes through minecraft.execute so it runs on the
                            // client thread.
                            minecraft.execute(() -> {
                                // Categorize error and show connection info screen
                                String errorType = categorizeError(error);
                                // Only FULL and CONNECTION_FAILED offer a retry, which calls this
                                // entry's joinServer again.
                                minecraft.setScreen(new ConnectionInfoScreen(
                                    PublicLobbiesScreen.this,
                                    serverName,
                                    errorType,
                                    error,
                                    errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED") 
                                        ? this::joinServer 
                                        : null
                                ));
                            });
                        }
                    );
                });
            }
            
            /**
             * Same keyword order as the outer categorizeError, with the first match winning.
             * "capacity exceeded" gives FULL, "unauthorized" gives NOT_AUTHORIZED.
             */
            private String categorizeError(String error) {
                if (error == null) return "GENERIC";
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
                }
                return "GENERIC";
            }
            
            @Override
            public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // The position comes from the list. getRowLeft and getRowWidth here are
                // ServerListWidget's methods, so the width is capped at 600 px and centred.
                final int top = getContentY();
                final int left = getRowLeft();
                final int width = getRowWidth();
                // The card fills from top + 2 to top + 58 of the 62 px row.
                final int height = ROW_HEIGHT - 2;

                // Flat-colored card background
                graphics.fill(left + 2, top + 2, left + width - 2, top + height - 2, 0x22000000);
                
                // Compatibility icon
                String compatIcon = isCompatible ? "§a✓" : "§c✗";
                graphics.drawString(font, compatIcon, left + 8, top + 8, ColorUtil.opaque(0xFFFFFF));
                
                // Server name
                String displayName = serverName.length() > 30 ? serverName.substring(0, 27) + "..." : serverName;
                graphics.drawString(font, "§f§l" + displayName, left + 28, top + 8, ColorUtil.opaque(0xFFFFFF));
                
                // Host info
                String hostInfo = "§7Host: §f" + (hostName.length() > 15 ? hostName.substring(0, 12) + "..." : hostName);
                graphics.drawString(font, hostInfo, left + 28, top + 20, ColorUtil.opaque(0xAAAAAA));
                
                // Players count with color coding
                String playerText = "§7Players: ";
                // A maxPlayers of 0 gives a ratio of 0, which avoids dividing by zero. The color
                // thresholds match the outer render.
                float playerRatio = maxPlayers > 0 ? (float)currentPlayers / maxPlayers : 0;
                String playerColor = playerRatio >= 0.9f ? "§c" : playerRatio >= 0.7f ? "§e" : "§a";
                playerText += playerColor + currentPlayers + "§7/§f" + maxPlayers;
                
                int hostWidth = font.width(hostInfo);
                graphics.drawString(font, playerText, left + 28 + hostWidth + 15, top + 20, ColorUtil.opaque(0xAAAAAA));
                
                // Calculate max X for badges (leave space for join button on right)
                int joinButtonStartX = left + width - 70;
                // Ends up rowWidth - 90 from the left, the same badge limit as the outer render.
                int maxBadgeX = joinButtonStartX - 20; // 20px padding before join button
                
                // Badges row with wrapping
                int badgeX = left + 28;
                int badgeY = top + 32;
                int lineStartX = left + 28;
                
                if (compatibility.minecraftVersion != null) {
                    String versionText = "§e" + compatibility.minecraftVersion;
                    int textWidth = font.width(versionText);
                    // A badge that would cross the limit drops 10 px and restarts at the left edge
                    // of the text.
                    if (badgeX + textWidth > maxBadgeX) {
                        // Wrap to next line
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.drawString(font, versionText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                }
                
                if (compatibility.modLoader != null) {
                    // Only the exact lowercase "fabric" and "forge" get their own colors. Any
                    // other loader is light purple.
                    String loaderColor = compatibility.modLoader.equals("fabric") ? "§b" : 
                                       compatibility.modLoader.equals("forge") ? "§c" : "§d";
                    String loaderText = loaderColor + compatibility.modLoader.toUpperCase();
                    int textWidth = font.width(loaderText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.drawString(font, loaderText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                } else {
                    // A null modLoader is shown as VANILLA.
                    String vanillaText = "§7VANILLA";
                    int textWidth = font.width(vanillaText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.drawString(font, vanillaText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                }

                // Skipped only when relayRegion is null.
                if (relayRegion != null) {
                    String regionText = "§6" + relayRegion.toUpperCase();
                    int textWidth = font.width(regionText);
                    if (badgeX + textWidth > maxBadgeX) {
                        badgeY += 10;
                        badgeX = lineStartX;
                    }
                    graphics.drawString(font, regionText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                    badgeX += textWidth + 8;
                }
                
                // An empty game mode gives a badge with no text. Otherwise the first letter is
                // made upper case.
                String gameModeText = "§9" + (gameMode.isEmpty() ? "" : gameMode.substring(0, 1).toUpperCase() + gameMode.substring(1));
                int gameModeWidth = font.width(gameModeText);
                if (badgeX + gameModeWidth > maxBadgeX) {
                    badgeY += 10;
                    badgeX = lineStartX;
                }
                graphics.drawString(font, gameModeText, badgeX, badgeY, ColorUtil.opaque(0xFFFFFF));
                
                // Modpack info on second line if present
                if (compatibility.modpackId != null) {
                    // Ids longer than 20 characters are cut to 17 plus "...". A version is
                    // appended after " v".
                    String modpackText = "§d📦 " + (compatibility.modpackId.length() > 20 ? compatibility.modpackId.substring(0, 17) + "..." : compatibility.modpackId);
                    if (compatibility.modpackVersion != null) {
                        modpackText += " §7v" + compatibility.modpackVersion;
                    }
                    // Drawn at a fixed 44 px into the row, regardless of how the badges wrapped.
                    graphics.drawString(font, modpackText, left + 28, top + 44, ColorUtil.opaque(0xFFFFFF));
                }
                
                // Join button hit area (no vanilla button)
                this.joinX = left + width - 65;
                this.joinY = top + 31 - 10;
                int border = 0xFF404040;
                int fill = 0xFF808080;
                int labelColor = 0xFFFFFFFF;
                graphics.fill(this.joinX, this.joinY, this.joinX + this.joinW, this.joinY + this.joinH, fill);
                graphics.fill(this.joinX - 1, this.joinY - 1, this.joinX + this.joinW + 1, this.joinY, border);
                graphics.fill(this.joinX - 1, this.joinY + this.joinH, this.joinX + this.joinW + 1, this.joinY + this.joinH + 1, border);
                graphics.fill(this.joinX - 1, this.joinY, this.joinX, this.joinY + this.joinH, border);
                graphics.fill(this.joinX + this.joinW, this.joinY, this.joinX + this.joinW + 1, this.joinY + this.joinH, border);
                graphics.drawCenteredString(font, "Join", this.joinX + this.joinW/2, this.joinY + 6, labelColor);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                // Only a left click inside the last drawn Join box, edges included, starts a join.
                // Any other click returns false and is left to the list.
                if (event.button() == 0) {
                    int mx = (int) event.x();
                    int my = (int) event.y();
                    if (mx >= joinX && mx <= joinX + joinW && my >= joinY && my <= joinY + joinH) {
                        joinServer();
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            public Component getNarration() {
                // Example: "Lobby by Steve (3/20 players) Compatible".
                return Component.literal(serverName + " by " + hostName + " (" + currentPlayers + "/" + maxPlayers + " players)" + (isCompatible ? " Compatible" : " Incompatible"));
            }

            @Override
            public int getHeight() {
                return ROW_HEIGHT;
            }
        }
    }
    
    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
