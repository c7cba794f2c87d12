/*
 * Hosts a local Minecraft world or dedicated server behind a remote relay and keeps one shared set
 * of session state for the whole process. initializeTunnel runs in a fixed order: config and auth
 * checks, resolving the local port (opening to LAN if needed), Supabase session registration,
 * latency-based relay choice, connection with failover, optional UDP port forwards, and finally
 * the heartbeat. The relay list built by selectBestRelay must exist before establishTunnel walks
 * it. establishTunnel must succeed before initializeAdditionalProxies, because the proxies need
 * the live tunnelClient. shutdownTunnel tears the same pieces down and clears the session id,
 * client, proxies and endpoint so a new session can start.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Main manager for tunnel lifecycle and operations
 */
public class TunnelManager {
    /**
     * Created lazily on the first getInstance call and then returned to every caller, so all
     * commands and screens share one session state.
     */
    private static TunnelManager instance;

    /**
     * Taken from the TunnelConfig singleton at construction. It supplies auth state, relay list,
     * gamemode, player cap and debug flag.
     */
    private final TunnelConfig config;
    /**
     * One client per manager, used for sign-in, relay listing, session registration, endpoint and
     * visibility updates, and unregistering on shutdown.
     */
    private final SupabaseClient supabaseClient;

    /**
     * Replaced with a new instance on every relay attempt in establishTunnel and nulled by
     * shutdownTunnel. Its non-null connected state is what isHosting and getStatus report.
     */
    private TunnelClient tunnelClient;
    /**
     * Created and started only after establishTunnel succeeds, so a failed start leaves it null.
     */
    private HeartbeatManager heartbeatManager;

    // Proxy servers
    private HostProxyServer hostProxyServer;
    /**
     * Keyed by the forwarded local port. Filled by initializeAdditionalProxies and emptied by
     * shutdownTunnel after each proxy is stopped and its relay handler unregistered.
     */
    private final Map<Integer, UdpProxyServer> udpProxyServers = new HashMap<>();

    /**
     * Assigned as soon as tunneling is enabled, before the auth checks, and cleared on shutdown.
     * handleIncomingPacket and broadcastToServer do nothing while it is null.
     */
    private MinecraftServer server;
    /**
     * Set from the registration result. It is passed to TunnelClient and HeartbeatManager, and
     * shutdownTunnel uses it to unregister the session before clearing it.
     */
    private String currentSessionId;
    /**
     * Filled only when the relay reports an address after the handshake, and reset to null on
     * shutdown.
     */
    private String publicEndpoint;
    /**
     * Not reset by shutdownTunnel, so it keeps the visibility of the last hosted session. It
     * changes only on successful registration or a successful visibility update.
     */
    private String currentVisibility = "invite_only";
    /**
     * Read when the relay connection drops, not when the wrapper is installed, so a listener set
     * after the tunnel is up is still called.
     */
    private Runnable disconnectListener = null;

    // Port forwards requested for this session
    private List<PortForwardingConfig> activePortForwards = new ArrayList<>();

    // Relay selection state for this session
    private String selectedRelayId;
    /**
     * selectBestRelay writes these three fields, and establishTunnel overwrites them on each
     * failover attempt. The values sent with registerServer are the ones chosen before any
     * failover.
     */
    private String selectedRelayRegion;
    private String selectedRelayUrl;

    // Failover relay tracking
    private List<RelayCandidate> sortedRelays = new ArrayList<>();

    /**
     * Private so that instances come only from getInstance.
     */
    private TunnelManager() {
        this.config = TunnelConfig.getInstance();
        this.supabaseClient = new SupabaseClient();
    }

    /**
     * Returns the one shared manager, creating it the first time it is called.
     */
    public static TunnelManager getInstance() {
        if (instance == null) {
            instance = new TunnelManager();
        }
        return instance;
    }

    /**
     * Initialize and start the tunnel for a Minecraft server
     */
    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName) {
        // Same as the full overload with an empty forward list, so only the main Minecraft port is
        // tunneled.
        return initializeTunnel(server, visibility, serverName, new ArrayList<>());
    }

    /**
     * Initialize tunnel with port forwarding support
     * Supports both single-player/LAN servers and dedicated servers
     */
    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName,
                                   List<PortForwardingConfig> portForwards) {
        // Store port forwards for registration
        this.activePortForwards = portForwards != null ?
            new ArrayList<>(portForwards) : new ArrayList<>();

        // The forward list has already been replaced above, so even a disabled run discards
        // forwards stored from an earlier call.
        if (!config.isEnableTunneling()) {
            System.out.println("[Tunnely] Tunneling is disabled in config");
            return false;
        }

        // Stored before the auth checks, so a run that fails authentication still leaves this
        // server referenced until shutdownTunnel.
        this.server = server;

        // Check authentication
        if (!config.isAuthenticated()) {
            // Returns without contacting the relay or the database, so nothing needs undoing.
            System.out.println("[Tunnely] Not authenticated. Please use /tunnel login <email> <password>");
            return false;
        }

        // A locally stored login that has expired is rejected here, before any network
        // registration.
        if (!supabaseClient.isTokenValid()) {
            System.out.println("[Tunnely] Authentication token expired. Please login again.");
            return false;
        }

        // Detect server type and get the correct port
        boolean isDedicatedServer = !server.isSingleplayer();
        // For single-player, -1 means the world has not been opened to LAN yet. A dedicated server
        // must report a positive port from its properties.
        int serverPort = server.getPort();

        // Dedicated servers never get opened to LAN here; a non-positive port is a hard failure.
        if (isDedicatedServer) {
            System.out.println("[Tunnely] Detected dedicated server mode");

            // Validate dedicated server port - this is required
            if (serverPort <= 0) {
                System.err.println("[Tunnely] Failed to get server port. Make sure server.properties has a valid server-port configured.");
                return false;
            }

            System.out.println("[Tunnely] Using dedicated server port: " + serverPort);
        } else {
            System.out.println("[Tunnely] Detected single-player/LAN mode");

            // Single-player/LAN mode - check if already open to LAN
            if (serverPort == -1) {
                // Publishing to LAN is what gives an integrated server a local TCP port for the
                // proxy to connect to.
                System.out.println("[Tunnely] Server not opened to LAN, opening now...");

                try {
                    // Get default gamemode from config
                    String configuredGamemode = config.getDefaultGamemode();
                    GameType gameType;
                    // Matching is case-insensitive, so "Creative" selects CREATIVE, and any
                    // unrecognised text falls back to SURVIVAL. A null setting throws and is
                    // caught below, ending the start with false.
                    switch (configuredGamemode.toLowerCase()) {
                        case "creative":
                            gameType = GameType.CREATIVE;
                            break;
                        case "adventure":
                            gameType = GameType.ADVENTURE;
                            break;
                        case "spectator":
                            gameType = GameType.SPECTATOR;
                            break;
                        case "survival":
                        default:
                            gameType = GameType.SURVIVAL;
                            break;
                    }

                    // Use the server's own cheats setting
                    boolean allowCommands = server.getWorldData().isAllowCommands();

                    System.out.println("[Tunnely] Opening to LAN with gamemode: " + configuredGamemode);
                    // Asks for port 25565. The port is then read back from the server instead of
                    // assuming that value, and the cheats flag follows the world's own setting.
                    boolean success = server.publishServer(gameType, allowCommands, 25565);
                    if (!success) {
                        System.err.println("[Tunnely] Failed to open to LAN (publishServer returned false)");
                        return false;
                    }

                    // A published server that still reports no positive port is treated as a
                    // failure, because the proxy later connects to this port.
                    serverPort = server.getPort();
                    if (serverPort <= 0) {
                        System.err.println("[Tunnely] Failed to get port after opening to LAN");
                        return false;
                    }

                    System.out.println("[Tunnely] Opened to LAN on port: " + serverPort);
                } catch (Exception e) {
                    System.err.println("[Tunnely] Failed to open to LAN: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            } else {
                System.out.println("[Tunnely] Using existing LAN port: " + serverPort);
            }
        }

        // Get or create a minecraft_uuid
        String gameMode = "survival";
        // A stored identifier is reused as is. Only a missing or empty one is derived below and
        // then saved back to config.
        String minecraftUuid = config.getMinecraftUuid();

        if (minecraftUuid == null || minecraftUuid.isEmpty()) {
            // The dedicated-server identifier is built from the OS user name. For example, user
            // "mc" gives "dedicated-server-mc", and a missing property gives
            // "dedicated-server-unknown".
            if (isDedicatedServer) {
                // For dedicated servers, derive an identifier from the OS user name
                minecraftUuid = "dedicated-server-" + System.getProperty("user.name", "unknown");
                System.out.println("[Tunnely] Using dedicated server identifier: " + minecraftUuid);
            } else {
                // For single-player, try to get the actual player UUID
                if (server.getSingleplayerProfile() == null) {
                    System.err.println("[Tunnely] Unable to determine Minecraft UUID");
                    return false;
                }
                // Uses the host player's profile id as the identifier. Without a profile the start
                // aborts above.
                minecraftUuid = server.getSingleplayerProfile().id().toString();
                config.setMinecraftUuid(minecraftUuid);
            }

            // Remember this UUID for future use
            config.setMinecraftUuid(minecraftUuid);
        }

        // Validate visibility value
        String validVisibility = visibility;
        // The comparison is exact and case-sensitive: only the three literal values pass. For
        // example, "Public" is logged and replaced by "invite_only".
        if (!visibility.equals("public") &&
            !visibility.equals("friends_only") &&
            !visibility.equals("invite_only")) {
            System.out.println("[Tunnely] Invalid visibility '" + visibility + "', defaulting to 'invite_only'");
            validVisibility = "invite_only";
        }

        // Detect compatibility information (MC version, mod loader, modpack)
        System.out.println("[Tunnely] Detecting compatibility information...");
        // The detected version, loader and modpack fields are sent with the registration below.
        CompatibilityDetector.CompatibilityInfo compatibility = CompatibilityDetector.detect();
        System.out.println("[Tunnely] Detected: " + compatibility.toString());

        // Select best relay based on latency
        selectBestRelay();

        // Validate relay security status
        String relayUrlForRegistration = selectedRelayUrl != null ? selectedRelayUrl : config.getRelayServerUrl();
        // The result only produces a warning. An untrusted status does not stop registration or
        // connection.
        RelayValidator.RelaySecurityStatus securityStatus = RelayValidator.validateRelayConfig();

        if (!securityStatus.isTrusted()) {
            System.out.println("[Tunnely Security] WARNING: Connecting to untrusted relay: " + relayUrlForRegistration);
            System.out.println("[Tunnely Security] " + securityStatus.message);
        }

        // Register session in Supabase with compatibility info, relay info, and max_players
        String relayIdForRegistration = selectedRelayId != null ? selectedRelayId : "default";
        // These placeholders match the ones selectBestRelay assigns when it falls back to the
        // single configured relay URL.
        String relayRegionForRegistration = selectedRelayRegion != null ? selectedRelayRegion : "NA";

        // A hosted world takes the host's choices (HostGameScreen); a dedicated server keeps its own
        int maxPlayers = isDedicatedServer ? server.getMaxPlayers() : config.getMaxPlayers();
        // For a hosted world, online-mode authentication is switched off when config requests
        // offline mode. A dedicated server keeps its own setting and its own player cap.
        if (!isDedicatedServer) server.setUsesAuthentication(!config.isOfflineMode());
        System.out.println("[Tunnely] Server capacity: " + maxPlayers + " max players");

        System.out.println("[Tunnely] Registering server session with visibility: " + validVisibility);
        // gameMode is always "survival" here, independent of the gamemode used to open the world
        // to LAN. The forward list is sent before validation, so forwards disabled below are still
        // part of the registered data.
        SupabaseClient.ServerRegistrationResult result = supabaseClient.registerServer(
                minecraftUuid,
                serverPort,
                gameMode,
                validVisibility,
                serverName,
                compatibility.minecraftVersion,
                compatibility.modLoader,
                compatibility.modpackId,
                compatibility.modpackVersion,
                relayIdForRegistration,
                relayRegionForRegistration,
                relayUrlForRegistration,
                maxPlayers,
                activePortForwards
        );

        // Registration failed before any relay connection or proxy was created, so only the stored
        // server reference and forward list remain set.
        if (!result.success) {
            System.err.println("[Tunnely] Failed to register server: " + result.error);
            return false;
        }

        // From here on a database session exists. If the tunnel later fails, it stays registered
        // until shutdownTunnel unregisters it.
        currentSessionId = result.sessionId;
        currentVisibility = validVisibility;
        System.out.println("[Tunnely] Server session registered: " + currentSessionId);

        // Validate port forwards if enabled
        if (!activePortForwards.isEmpty()) {
            // Runs after registration, so a conflict only disables forwards for the relay request
            // and does not abort hosting.
            List<String> validationErrors =
                ModDetector.validatePortForwards(activePortForwards);

            if (!validationErrors.isEmpty()) {
                System.err.println("[Tunnely] Port forwarding validation failed:");
                for (String error : validationErrors) {
                    System.err.println("  - " + error);
                }
                System.err.println("[Tunnely] Disabling conflicting port forwards...");

                // Disable conflicting port forwards
                for (PortForwardingConfig config : activePortForwards) {
                    // Inside this loop config is the forward, not the TunnelConfig field. A
                    // forward is disabled when any error text contains its service name as a
                    // substring. For example, an error mentioning "Voice chat" disables a service
                    // named "Voice".
                    for (String error : validationErrors) {
                        if (error.contains(config.getServiceName())) {
                            // The list is a shallow copy, so this flips the enabled flag on the
                            // caller's own PortForwardingConfig objects too.
                            config.setEnabled(false);
                            System.err.println("  Disabled: " + config.getServiceName());
                        }
                    }
                }
            }
        }

        // Establish tunnel connection
        if (establishTunnel()) {
            // Request port forwarding through the tunnel
            List<PortForwardingConfig> enabledForwards = new ArrayList<>();
            // Only forwards still enabled after validation are requested from the relay and later
            // given UDP proxies.
            for (PortForwardingConfig config : activePortForwards) {
                if (config.isEnabled()) {
                    enabledForwards.add(config);
                }
            }

            if (!enabledForwards.isEmpty()) {
                System.out.println("[Tunnely] Requesting port forwarding for " +
                    enabledForwards.size() + " service(s)...");

                // The request goes over the already-handshaken connection. The wait below blocks
                // this thread for at most 5 seconds.
                tunnelClient.requestPortForwarding(enabledForwards);

                // Wait for port forwarding confirmation
                try {
                    // Both the await result and the completion flag must be true before any local
                    // UDP proxy is started.
                    boolean portForwardSuccess =
                        tunnelClient.awaitPortForwarding(5, TimeUnit.SECONDS);

                    if (portForwardSuccess && tunnelClient.isPortForwardingComplete()) {
                        // Initialize UDP proxies for port forwards
                        initializeAdditionalProxies();
                        System.out.println("[Tunnely] ✓ Port forwarding established for " +
                            enabledForwards.size() + " service(s)");
                    } else {
                        // Port forwarding failed - check for specific error
                        String error = tunnelClient.getPortForwardingError();
                        // TIMEOUT is used only to build the message when the relay supplied no
                        // error text of its own.
                        PortForwardError portError = PortForwardError.TIMEOUT;

                        if (error != null && !error.isEmpty()) {
                            // Error message from relay will be displayed as-is
                            System.err.println("[Tunnely] Port forwarding failed: " + error);
                        } else {
                            // Generic timeout error
                            System.err.println("[Tunnely] Port forwarding failed: " + portError.getFullMessage());
                        }

                        // A forwarding failure is logged but not returned, so the tunnel still
                        // counts as started for the main port.
                        System.err.println("[Tunnely] Voice chat and other services may not work. " +
                            "Continuing with main Minecraft port only.");
                    }
                } catch (InterruptedException e) {
                    // Interruption is handled like a forwarding failure: the main tunnel stays up
                    // and startup continues to the heartbeat.
                    System.err.println("[Tunnely] Port forwarding request interrupted");
                    System.err.println("[Tunnely] Continuing with main Minecraft port only");
                }
            } else {
                System.out.println("[Tunnely] No additional port forwarding requested");
            }

            // Start heartbeat
            heartbeatManager = new HeartbeatManager(currentSessionId, server);
            // The heartbeat starts only on this success path, with the session id registered
            // above.
            heartbeatManager.start();

            return true;
        }

        // Reached when every relay attempt failed. The registered session id stays set, so
        // shutdownTunnel will still unregister it.
        return false;
    }

    /**
     * Select the best relay based on latency measurements.
     * Fetches available relays from the database first, falling back to config if needed.
     * Stores selection and the sorted list of relay candidates for failover in
     * selectedRelayId/Region/Url and sortedRelays.
     */
    private void selectBestRelay() {
        // Any unexpected failure in the whole selection drops to the catch at the end, which
        // installs the single default relay.
        try {
            List<TunnelConfig.RelayEndpoint> dbRelays = new ArrayList<>();
            List<TunnelConfig.RelayEndpoint> configRelays = new ArrayList<>();
            boolean dbAvailable = false;

            // Try to fetch relays from database first
            System.out.println("[Tunnely] Fetching relays from database...");
            try {
                SupabaseClient.RelayListResult dbResult = supabaseClient.getAvailableRelays();
                if (dbResult.success && dbResult.data != null) {
                    // The data must be a JSON array of objects. If parsing fails partway,
                    // dbAvailable stays false, so entries already parsed are ignored and the
                    // config relays are used.
                    JsonArray relaysArray = JsonParser.parseString(dbResult.data).getAsJsonArray();
                    System.out.println("[Tunnely] Found " + relaysArray.size() + " relay(s) in database");

                    for (JsonElement elem : relaysArray) {
                        JsonObject relay = elem.getAsJsonObject();
                        // Entries without id or url are skipped. A missing region becomes
                        // "Unknown".
                        String id = relay.has("id") ? relay.get("id").getAsString() : null;
                        String region = relay.has("region") ? relay.get("region").getAsString() : "Unknown";
                        String url = relay.has("url") ? relay.get("url").getAsString() : null;

                        if (id != null && url != null) {
                            dbRelays.add(new TunnelConfig.RelayEndpoint(id, region, url));
                        }
                    }

                    if (!dbRelays.isEmpty()) {
                        dbAvailable = true;
                    }
                } else {
                    System.out.println("[Tunnely] Could not fetch relays from database: " + dbResult.error);
                }
            } catch (Exception e) {
                System.out.println("[Tunnely] Error fetching relays from database: " + e.getMessage());
            }

            // Also get config relays as fallback
            List<TunnelConfig.RelayEndpoint> configRelayList = config.getRelays();
            // Config relays are gathered even when the database answered, but they are tested only
            // if the database produced no usable entry.
            if (configRelayList != null && !configRelayList.isEmpty()) {
                configRelays.addAll(configRelayList);
            }

            // Choose which relays to test: database if available, else config, else fallback to single URL
            List<TunnelConfig.RelayEndpoint> relaysToTest;
            // Priority is database relays, then config relays, then the single relayServerUrl with
            // no health check at all.
            if (dbAvailable) {
                System.out.println("[Tunnely] Using " + dbRelays.size() + " relay(s) from database");
                relaysToTest = dbRelays;
            } else if (!configRelays.isEmpty()) {
                System.out.println("[Tunnely] Database unavailable, falling back to " + configRelays.size() + " config relay(s)");
                relaysToTest = configRelays;
            } else {
                System.out.println("[Tunnely] No relays configured, using single relay: " + config.getRelayServerUrl());
                // No health check is done in this branch, so the default URL is used even if it is
                // unreachable.
                selectedRelayId = "default";
                selectedRelayRegion = "NA";
                selectedRelayUrl = config.getRelayServerUrl();

                // Populate sortedRelays with single default so iteration logic works
                sortedRelays.clear();
                // A latency of 0 is a placeholder, so establishTunnel still has exactly one entry
                // to try.
                sortedRelays.add(new RelayCandidate(selectedRelayId, selectedRelayRegion, selectedRelayUrl, 0));
                return;
            }

            // Test each relay's health and record latency
            OkHttpClient http = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build();

            // Only relays that answer with a successful HTTP status become candidates. Failures
            // and exceptions are logged and left out.
            List<RelayCandidate> candidates = new ArrayList<>();

            for (TunnelConfig.RelayEndpoint r : relaysToTest) {
                // Null entries and entries with an empty URL are skipped before any request is
                // built.
                if (r == null || r.url == null || r.url.isEmpty()) continue;

                // Convert wss:// to https:// for health check
                String healthUrl = r.url;
                if (healthUrl.startsWith("wss://")) {
                    healthUrl = healthUrl.replaceFirst("wss://", "https://");
                } else if (healthUrl.startsWith("ws://")) {
                    healthUrl = healthUrl.replaceFirst("ws://", "http://");
                }
                // Append /health endpoint
                if (!healthUrl.endsWith("/health")) {
                    healthUrl += "/health";
                }

                try {
                    // The timer covers connection setup and the full request, each bounded by the
                    // 2-second timeouts above, so one dead relay adds at most a few seconds.
                    long start = System.nanoTime();
                    Request req = new Request.Builder().url(healthUrl).get().build();
                    try (Response resp = http.newCall(req).execute()) {
                        if (resp.isSuccessful()) {
                            // Nanoseconds are converted to whole milliseconds by integer division;
                            // for example, 45,800,000 ns becomes 45 ms.
                            long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
                            System.out.println("[Tunnely] Relay " + r.id + " (" + r.region + ") latency: " + elapsedMs + "ms");
                            // A null id or region becomes "unknown" so the candidate and its log
                            // lines always have values.
                            candidates.add(new RelayCandidate(
                                    r.id != null ? r.id : "unknown",
                                    r.region != null ? r.region : "unknown",
                                    r.url,
                                    elapsedMs
                            ));
                        } else {
                            System.out.println("[Tunnely] Relay " + r.id + " (" + r.region + ") health check failed: HTTP " + resp.code());
                        }
                    }
                } catch (Exception e) {
                    System.out.println("[Tunnely] Relay " + r.id + " (" + r.region + ") health check error: " + e.getMessage());
                }
            }

            // Sort candidates by latency
            candidates.sort((a, b) -> Long.compare(a.latencyMs, b.latencyMs));
            // List.sort is stable, so relays with equal latency keep their tested order. Index 0
            // is the primary and the rest are failover order.
            sortedRelays = candidates;

            if (!sortedRelays.isEmpty()) {
                RelayCandidate best = sortedRelays.get(0);
                this.selectedRelayId = best.id;
                this.selectedRelayRegion = best.region;
                this.selectedRelayUrl = best.url;
                System.out.println("[Tunnely] Selected relay => ID:" + selectedRelayId +
                        ", Region:" + selectedRelayRegion +
                        ", URL:" + selectedRelayUrl);
                // The count is every candidate after the first; one responding relay gives 0
                // backups.
                System.out.println("[Tunnely] Failover available: " + (sortedRelays.size() - 1) + " backup relay(s)");
            } else {
                System.out.println("[Tunnely] No relay responded to health check; using default relayServerUrl");
                // Even when no relay answered, one default candidate is added so establishTunnel
                // has a relay to try.
                selectedRelayId = "default";
                selectedRelayRegion = "NA";
                selectedRelayUrl = config.getRelayServerUrl();

                // Populate sortedRelays so failover logic works
                sortedRelays.clear();
                sortedRelays.add(new RelayCandidate(selectedRelayId, selectedRelayRegion, selectedRelayUrl, 0));
            }
        } catch (Exception e) {
            System.out.println("[Tunnely] Relay selection failed: " + e.getMessage());
            // Same default as the other fallbacks, so sortedRelays is never left empty after this
            // method returns.
            selectedRelayId = "default";
            selectedRelayRegion = "NA";
            selectedRelayUrl = config.getRelayServerUrl();

            // Populate sortedRelays so failover logic works
            sortedRelays.clear();
            sortedRelays.add(new RelayCandidate(selectedRelayId, selectedRelayRegion, selectedRelayUrl, 0));
        }
    }

    /**
     * Establish connection to relay server with automatic failover
     */
    private boolean establishTunnel() {
        // Try each relay in order (primary, then failovers)
        for (int attempt = 0; attempt < sortedRelays.size(); attempt++) {
            // Attempts follow the latency order set by selectBestRelay, starting with the fastest.
            RelayCandidate relay = sortedRelays.get(attempt);

            // From the second attempt on, the selected relay fields follow the relay being tried,
            // so they name the relay actually used if it succeeds.
            if (attempt > 0) {
                System.out.println("[Tunnely] Primary relay failed, trying failover relay " + attempt +
                        ": " + relay.id + " (" + relay.region + ")");
                this.selectedRelayId = relay.id;
                this.selectedRelayRegion = relay.region;
                this.selectedRelayUrl = relay.url;
            }

            try {
                // A malformed URL throws here and is handled by the catch below like any other
                // failed attempt.
                URI relayUri = new URI(relay.url);

                // Create tunnel client
                tunnelClient = new TunnelClient(
                        relayUri,
                        config.getUserJwtToken(),
                        this::handleIncomingPacket,
                        currentSessionId
                );

                // Connect
                System.out.println("[Tunnely] Connecting to relay server: " + relayUri);
                // Connection runs asynchronously. The wait below turns it into a result with a
                // 10-second limit.
                tunnelClient.connect();

                // Wait for connection (up to 10 seconds)
                boolean connected = tunnelClient.awaitConnection(10, TimeUnit.SECONDS);

                if (!connected) {
                    System.err.println("[Tunnely] Failed to connect to relay server (timeout)");
                    // Each failed attempt closes its client before the loop replaces tunnelClient
                    // with a new one.
                    tunnelClient.close();
                    // Try next relay if available
                    if (attempt < sortedRelays.size() - 1) {
                        System.out.println("[Tunnely] Retrying with next relay...");
                        continue;
                    }
                    return false;
                }

                System.out.println("[Tunnely] Connection established, completing handshake...");

                // Setup disconnect listener
                tunnelClient.setDisconnectListener(() -> {
                    // Installed after the socket connects but before the handshake, so a drop
                    // during the handshake also reaches the outer listener.
                    System.out.println("[Tunnely] Relay connection lost!");
                    if (disconnectListener != null) {
                        disconnectListener.run();
                    }
                });

                // Wait for secure handshake to complete (up to 5 seconds)
                boolean handshakeComplete = tunnelClient.awaitHandshake(5, TimeUnit.SECONDS);

                // A relay that connects but does not finish the handshake within 5 seconds counts
                // as a failed attempt, moving on to the next relay.
                if (!handshakeComplete) {
                    System.err.println("[Tunnely] Failed to complete secure handshake (timeout)");
                    tunnelClient.close();
                    // Try next relay if available
                    if (attempt < sortedRelays.size() - 1) {
                        System.out.println("[Tunnely] Retrying with next relay...");
                        continue;
                    }
                    return false;
                }

                System.out.println("[Tunnely] Secure handshake completed successfully");

                // Short delay before reading the public endpoint
                Thread.sleep(1000);

                // Get public endpoint
                publicEndpoint = tunnelClient.getPublicEndpoint();

                // A missing endpoint counts as a failed attempt. No proxy is created and the next
                // relay is tried.
                if (publicEndpoint != null) {
                    // Initialize TCP proxy for the Minecraft server
                    int localPort = server.getPort();
                    // The proxy targets the server's current port, which is the LAN or dedicated
                    // port resolved in initializeTunnel.
                    hostProxyServer = new HostProxyServer(localPort, tunnelClient);
                    // Until this link is made, relay traffic has no local destination, and
                    // handleIncomingPacket drops packets while hostProxyServer is null.
                    tunnelClient.setHostProxyServer(hostProxyServer); // Wire relay → proxy
                    System.out.println("[Tunnely] TCP proxy initialized for Minecraft server (port " + localPort + ")");

                    // Update server with public endpoint
                    boolean endpointUpdated = supabaseClient.updateServerEndpoint(
                            currentSessionId,
                            publicEndpoint
                    );

                    // A failed database update is only a warning. The tunnel still counts as
                    // established, and players can use the address shown in game.
                    if (!endpointUpdated) {
                        System.err.println("[Tunnely] Warning: Failed to update public endpoint in database");
                    }

                    System.out.println("═══════════════════════════════════════════════");
                    System.out.println("[Tunnely] Tunnel established successfully!");
                    System.out.println("[Tunnely] Public address: " + publicEndpoint);
                    System.out.println("[Tunnely] Share this address with your friends");
                    System.out.println("═══════════════════════════════════════════════");

                    // Broadcast in game
                    if (server != null) {
                        // Messages use legacy section-sign colour codes and are delivered on the
                        // server thread by broadcastToServer.
                        broadcastToServer("§a[Tunnely] Tunnel established!");
                        broadcastToServer("§e[Tunnely] Public address: §b" + publicEndpoint);
                    }

                    // Success ends the loop right away; later relays in sortedRelays are kept but
                    // not contacted.
                    return true;
                } else {
                    System.err.println("[Tunnely] Failed to get public endpoint from relay");
                    tunnelClient.close();
                    // Try next relay if available
                    if (attempt < sortedRelays.size() - 1) {
                        System.out.println("[Tunnely] Retrying with next relay...");
                        continue;
                    }
                    return false;
                }
            } catch (Exception e) {
                // The stack trace is printed only in debug mode. The failed client, if created, is
                // not closed on this path.
                System.err.println("[Tunnely] Error establishing tunnel with relay " + relay.id + ": " + e.getMessage());
                if (config.isDebugMode()) {
                    e.printStackTrace();
                }
                // Try next relay if available
                if (attempt < sortedRelays.size() - 1) {
                    System.out.println("[Tunnely] Retrying with next relay...");
                    continue;
                }
                // On the last attempt every failure path returns false, so the loop exits normally
                // only when sortedRelays is empty.
                return false;
            }
        }

        // All relays failed
        System.err.println("[Tunnely] All relays failed");
        // Reached only when sortedRelays holds no candidates.
        return false;
    }

    /**
     * Initialize proxy servers for additional port forwarding
     */
    private void initializeAdditionalProxies() {
        // These counters only decide which summary lines are printed; failures never stop the
        // loop.
        int successCount = 0;
        int failCount = 0;

        for (PortForwardingConfig config : activePortForwards) {
            // Only enabled UDP forwards get a local proxy here; any other protocol is skipped.
            if (!config.isEnabled() || config.getProtocol() != PortForwardingConfig.Protocol.UDP) {
                continue;
            }

            try {
                // Create UDP proxy
                UdpProxyServer proxy = new UdpProxyServer(
                    config.getPort(),
                    tunnelClient,
                    config.getServiceName()
                );

                // Register handler for this port
                tunnelClient.registerUdpHandler(config.getPort(), proxy::handleRelayPacket);

                // Start proxy
                proxy.start();

                // A proxy is stored only after it starts, so shutdownTunnel stops and unregisters
                // only proxies that started.
                udpProxyServers.put(config.getPort(), proxy);
                System.out.println("[Tunnely]   ✓ " + config.getServiceName() + " (" +
                    config.getShortDisplayString() + ")");
                successCount++;

            } catch (Exception e) {
                // The exception is turned into a readable message and solution for the log, and
                // the remaining forwards are still tried.
                PortForwardError error = PortForwardError.fromException(e);
                System.err.println("[Tunnely]   ✗ " + config.getServiceName() +
                    ": " + error.getMessage());
                System.err.println("[Tunnely]     Solution: " + error.getSolution());
                failCount++;
            }
        }

        if (successCount > 0) {
            System.out.println("[Tunnely] Successfully started " + successCount +
                " UDP proxy server(s)");
        }
        if (failCount > 0) {
            System.err.println("[Tunnely] Failed to start " + failCount +
                " UDP proxy server(s). Voice chat may not work.");
        }
    }

    /**
     * Handle incoming packet from relay server and forward to main Minecraft port
     */
    private void handleIncomingPacket(byte[] data) {
        // Packets are dropped while no server is attached or before the TCP proxy exists, which
        // covers the window between handshake and endpoint receipt and the time after shutdown.
        if (server == null || hostProxyServer == null) {
            return;
        }

        // Forward to the host proxy
        hostProxyServer.handleRelayPacket(data);

        // Logging each packet is limited to debug mode because this runs once per relayed packet.
        if (config.isDebugMode()) {
            System.out.println("[Tunnely] Forwarded packet to Minecraft server: " + data.length + " bytes");
        }
    }

    /**
     * Shutdown the tunnel
     */
    public void shutdownTunnel() {
        // Teardown goes heartbeat, UDP proxies, TCP proxy, relay connection, then database
        // session. UDP handlers are unregistered while tunnelClient still exists, and heartbeats
        // stop before the session is removed.
        System.out.println("[Tunnely] Shutting down tunnel...");

        // Stop heartbeat
        if (heartbeatManager != null) {
            // Both stop and shutdown are called before the reference is dropped, so the next
            // session starts a fresh HeartbeatManager.
            heartbeatManager.stop();
            heartbeatManager.shutdown();
            heartbeatManager = null;
        }

        // Stop UDP proxy servers
        for (Map.Entry<Integer, UdpProxyServer> entry : udpProxyServers.entrySet()) {
            UdpProxyServer proxy = entry.getValue();
            if (proxy != null) {
                proxy.shutdown();
                if (tunnelClient != null) {
                    // Unregistering is skipped when the client is already gone. The map is cleared
                    // afterwards either way.
                    tunnelClient.unregisterUdpHandler(entry.getKey());
                }
            }
        }
        udpProxyServers.clear();

        // Stop host proxy server
        if (hostProxyServer != null) {
            hostProxyServer.shutdown();
            hostProxyServer = null;
        }

        // Close tunnel connection
        if (tunnelClient != null) {
            // Closing the client may end the relay connection; the field is nulled so isHosting
            // and getStatus report not connected.
            tunnelClient.close();
            tunnelClient = null;
        }

        // Unregister session
        if (currentSessionId != null) {
            // Runs whenever a session id exists, including after a failed tunnel start, so
            // registered sessions are removed from the database.
            supabaseClient.unregisterServer(currentSessionId);
            currentSessionId = null;
        }

        // currentVisibility and the selected relay fields are kept after shutdown; only
        // connection-related state is reset here.
        publicEndpoint = null;
        server = null;
        activePortForwards.clear();

        System.out.println("[Tunnely] Tunnel shutdown complete");
    }

    /**
     * Update server visibility
     */
    public boolean updateServerVisibility(String visibility) {
        // Without a registered session nothing is sent and false is returned.
        if (currentSessionId == null) {
            System.err.println("[Tunnely] No active session to update visibility");
            return false;
        }

        boolean updated = supabaseClient.updateServerVisibility(currentSessionId, visibility);
        // The local value changes only when the database update reports success, so a failed call
        // keeps the previous visibility.
        if (updated) currentVisibility = visibility;
        return updated;
    }

    /**
     * The visibility of the session hosted last (as registered or changed since).
     */
    public String getCurrentVisibility() {
        // May hold the value from an earlier session, since shutdownTunnel does not reset it.
        return currentVisibility;
    }

    /**
     * Get tunnel status
     */
    public TunnelStatus getStatus() {
        // Authentication is reported from config alone, without the token-expiry check used at
        // startup.
        boolean authenticated = config.isAuthenticated();
        // A client that exists but has lost its connection counts as not connected.
        boolean connected = tunnelClient != null && tunnelClient.isConnected();

        // Build list of forwarded ports
        List<String> forwardedPorts = new ArrayList<>();
        // The main Minecraft port is always listed first, showing "unknown" when no server is
        // attached. Only enabled forwards follow it.
        forwardedPorts.add("Minecraft (" + (server != null ? server.getPort() : "unknown") + "/TCP)");
        for (PortForwardingConfig config : activePortForwards) {
            if (config.isEnabled()) {
                forwardedPorts.add(config.getDisplayString());
            }
        }

        return new TunnelStatus(
                authenticated,
                connected,
                publicEndpoint,
                currentSessionId,
                forwardedPorts
        );
    }

    /**
     * Login to Supabase
     */
    public SupabaseClient.AuthResult login(String email, String password) {
        // Delegates to the shared Supabase client; the result carries success or error details for
        // the caller.
        return supabaseClient.signIn(email, password);
    }

    /**
     * Register new Supabase account
     */
    public SupabaseClient.AuthResult register(String email, String password, String minecraftUuid) {
        // Passes the Minecraft identifier along with the credentials at sign-up.
        return supabaseClient.signUp(email, password, minecraftUuid);
    }

    /**
     * Broadcast message to server
     */
    private void broadcastToServer(String message) {
        if (server != null) {
            // Player messaging is queued onto the server's own thread, because this method is
            // called from the tunnel setup thread.
            server.execute(() -> {
                server.getPlayerList().getPlayers().forEach(player -> {
                    player.sendSystemMessage(Component.literal(message));
                });
            });
        }
    }

    /**
     * Get public endpoint address
     */
    public String getPublicEndpoint() {
        return publicEndpoint;
    }

    /**
     * A snapshot of the fields at the time getStatus was called. Later changes to the manager do
     * not update it.
     */
    public static class TunnelStatus {
        public final boolean authenticated;
        public final boolean connected;
        public final String publicEndpoint;
        public final String sessionId;
        public final List<String> forwardedPorts;

        /**
         * The shorter constructor reports no forwarded ports by giving an empty list.
         */
        public TunnelStatus(boolean authenticated, boolean connected, String publicEndpoint, String sessionId) {
            this(authenticated, connected, publicEndpoint, sessionId, new ArrayList<>());
        }

        public TunnelStatus(boolean authenticated, boolean connected, String publicEndpoint, String sessionId,
                           List<String> forwardedPorts) {
            this.authenticated = authenticated;
            this.connected = connected;
            this.publicEndpoint = publicEndpoint;
            this.sessionId = sessionId;
            // The list is stored as given, not copied.
            this.forwardedPorts = forwardedPorts;
        }
    }

    /**
     * Check if currently hosting
     */
    public boolean isHosting() {
        // All three must hold: a client exists, it reports connected, and a session is registered.
        return tunnelClient != null && tunnelClient.isConnected() && currentSessionId != null;
    }

    /**
     * Set disconnect listener to be notified when connection to relay is lost
     */
    public void setDisconnectListener(Runnable listener) {
        // Passing null clears the listener; the relay-loss wrapper then only logs.
        this.disconnectListener = listener;
    }

    /**
     * Candidate describing a relay with measured latency.
     */
    private static class RelayCandidate {
        /**
         * Fallback entries use a latency of 0, so the value is meaningful only for relays that
         * passed the health check.
         */
        final String id;
        final String region;
        final String url;
        final long latencyMs;

        RelayCandidate(String id, String region, String url, long latencyMs) {
            this.id = id;
            this.region = region;
            this.url = url;
            this.latencyMs = latencyMs;
        }
    }
}
