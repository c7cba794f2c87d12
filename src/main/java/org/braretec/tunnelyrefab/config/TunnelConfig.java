/*
 * A single settings object whose fields Gson reads from and writes to the JSON file by field name,
 * so the field names are the file's keys. getInstance loads lazily under the class lock, and load
 * falls back to defaults, writing them out, when the file is absent, empty or unreadable. Every
 * accessor is synchronized on the instance, and each setter saves under that same lock, so writes
 * never interleave.
 */
package org.braretec.tunnelyrefab.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The mod's settings, kept as JSON in config/tunnelyrefab.json under the working directory.
 * Loaded once by getInstance; every setter writes the file at once, and save() writes it too.
 */
public class TunnelConfig {
    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path CONFIG_FILE = Paths.get("config", "tunnelyrefab.json");
    /**
     * Writes indented JSON, one field per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The relay this configuration ships with (the relay replacement on this machine).
     */
    public static final String DEFAULT_RELAY_URL = "ws://127.0.0.1:54330";
    /**
     * Set only inside getInstance while holding the class lock.
     */
    private static TunnelConfig instance;

    /**
     * A relay the host may use: its id, region and WebSocket URL.
     */
    public static class RelayEndpoint {
        public final String id;
        public final String region;
        public final String url;

        public RelayEndpoint(String id, String region, String url) {
            this.id = id;
            this.region = region;
            this.url = url;
        }
    }

    // Backend and relay addresses (default: the replacements on this machine)
    private String supabaseUrl = "http://127.0.0.1:54320";
    private String supabaseAnonKey = "tunnelyrefab-local-anon-key";
    private String relayServerUrl = DEFAULT_RELAY_URL;
    /**
     * Read from the file only; no setter exists, and getRelays hands out copies.
     */
    private List<RelayEndpoint> relays = new ArrayList<>();

    // Account
    private String userJwtToken = "";
    private String supabaseUserId = "";
    private String minecraftUuid = "";
    private String acceptedTosVersion = "";

    // Settings
    private boolean enableTunneling = true;
    private boolean debugMode = false;
    private boolean messageNotificationsEnabled = true;
    private boolean offlineMode = false;
    private String defaultGamemode = "survival";
    private int maxPlayers = 8;

    // Dedicated server hosting
    private boolean autoStartTunnel = false;
    private String savedVisibility = "invite_only";
    private String savedServerName = "Minecraft Server";

    /**
     * Gson calls this no-argument constructor, so field initializers run first and any key missing
     * from the file keeps its default.
     */
    private TunnelConfig() {
    }

    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static TunnelConfig load() {
        if (Files.exists(CONFIG_FILE)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                TunnelConfig loaded = GSON.fromJson(reader, TunnelConfig.class);
                // fromJson returns null for an empty file, which falls through to the defaults.
                if (loaded != null) {
                    // An explicit null in the file would leave relays null and break the copy in
                    // getRelays, so it is reset to an empty list.
                    if (loaded.relays == null) {
                        loaded.relays = new ArrayList<>();
                    }
                    return loaded;
                }
            } catch (Exception e) {
                // Malformed JSON or a read error is logged, and the defaults below then overwrite
                // the file.
                System.err.println("[Tunnely] Failed to read " + CONFIG_FILE + ", using defaults: " + e.getMessage());
            }
        }
        TunnelConfig config = new TunnelConfig();
        config.save();
        return config;
    }

    /**
     * Gson skips static fields such as instance, so only settings are written. An IOException is
     * logged, not thrown, and leaves the in-memory value changed but the file stale.
     */
    public synchronized void save() {
        try {
            // Creates the config directory on first run.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to save " + CONFIG_FILE + ": " + e.getMessage());
        }
    }

    /**
     * A login token is stored.
     */
    public synchronized boolean isAuthenticated() {
        // Checks only that a token is present; expiry is judged by SupabaseClient.isTokenValid.
        return userJwtToken != null && !userJwtToken.isEmpty();
    }

    /**
     * True unless exactly this Terms of Service version was accepted.
     */
    public synchronized boolean needsTosAcceptance(String currentVersion) {
        // Null or empty means never accepted. Any stored version other than currentVersion, older
        // or newer, requires acceptance again.
        return acceptedTosVersion == null || acceptedTosVersion.isEmpty()
            || !acceptedTosVersion.equals(currentVersion);
    }

    public synchronized String getSupabaseUrl() { return supabaseUrl; }
    public synchronized String getSupabaseAnonKey() { return supabaseAnonKey; }
    public synchronized String getRelayServerUrl() { return relayServerUrl; }
    public synchronized List<RelayEndpoint> getRelays() { return new ArrayList<>(relays); }

    public synchronized String getUserJwtToken() { return userJwtToken; }
    /**
     * Like every setter, this assigns and saves while holding the instance lock, so a concurrent
     * save cannot write a half-updated file.
     */
    public synchronized void setUserJwtToken(String token) { this.userJwtToken = token; save(); }

    public synchronized String getSupabaseUserId() { return supabaseUserId; }
    public synchronized void setSupabaseUserId(String id) { this.supabaseUserId = id; save(); }

    public synchronized String getMinecraftUuid() { return minecraftUuid; }
    public synchronized void setMinecraftUuid(String uuid) { this.minecraftUuid = uuid; save(); }

    public synchronized String getAcceptedTosVersion() { return acceptedTosVersion; }
    public synchronized void setAcceptedTosVersion(String version) { this.acceptedTosVersion = version; save(); }

    public synchronized boolean isEnableTunneling() { return enableTunneling; }
    public synchronized void setEnableTunneling(boolean value) { this.enableTunneling = value; save(); }

    public synchronized boolean isDebugMode() { return debugMode; }
    public synchronized void setDebugMode(boolean value) { this.debugMode = value; save(); }

    public synchronized boolean isMessageNotificationsEnabled() { return messageNotificationsEnabled; }
    public synchronized void setMessageNotificationsEnabled(boolean value) { this.messageNotificationsEnabled = value; save(); }

    public synchronized boolean isOfflineMode() { return offlineMode; }
    public synchronized void setOfflineMode(boolean value) { this.offlineMode = value; save(); }

    public synchronized String getDefaultGamemode() { return defaultGamemode; }
    public synchronized void setDefaultGamemode(String gamemode) { this.defaultGamemode = gamemode; save(); }

    public synchronized int getMaxPlayers() { return maxPlayers; }
    public synchronized void setMaxPlayers(int value) { this.maxPlayers = value; save(); }

    public synchronized boolean isAutoStartTunnel() { return autoStartTunnel; }
    public synchronized void setAutoStartTunnel(boolean value) { this.autoStartTunnel = value; save(); }

    public synchronized String getSavedVisibility() { return savedVisibility; }
    public synchronized void setSavedVisibility(String visibility) { this.savedVisibility = visibility; save(); }

    public synchronized String getSavedServerName() { return savedServerName; }
    public synchronized void setSavedServerName(String name) { this.savedServerName = name; save(); }
}
