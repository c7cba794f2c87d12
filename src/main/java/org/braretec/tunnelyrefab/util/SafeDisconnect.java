package org.braretec.tunnelyrefab.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Handles disconnecting from the current world/server.
 */
public class SafeDisconnect {
    
    /**
     * Checks if currently in a world or multiplayer server
     */
    public static boolean isInWorldOrServer() {
        Minecraft minecraft = Minecraft.getInstance();
        // Either a level or a player being present counts as in-world.
        return minecraft.level != null || minecraft.player != null;
    }
    
    /**
     * Checks if currently in a multiplayer server connection
     */
    public static boolean isInMultiplayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.getCurrentServer() != null;
    }
    
    /**
     * Checks if currently in a singleplayer world
     */
    public static boolean isInSingleplayer() {
        Minecraft minecraft = Minecraft.getInstance();
        // In a level, without a multiplayer connection, and with the integrated server running
        return minecraft.level != null && minecraft.getCurrentServer() == null && minecraft.hasSingleplayerServer();
    }
    
    /**
     * Disconnects from current world/server and returns to the title screen
     * 
     * @param returnScreen Unused; the title screen is always shown
     * @return true if a disconnect was initiated, false if already at menu
     */
    public static boolean disconnect(Screen returnScreen) {
        Minecraft minecraft = Minecraft.getInstance();
        
        // If already at title screen or no world/server, nothing to do
        if (!isInWorldOrServer()) {
            System.out.println("[Tunnely SafeDisconnect] Not in world or server, no disconnect needed");
            return false;
        }
        
        System.out.println("[Tunnely SafeDisconnect] Disconnecting from current world/server...");
        
        // Disconnect based on type
        if (isInSingleplayer()) {
            System.out.println("[Tunnely SafeDisconnect] In singleplayer world - saving and exiting");
            minecraft.level.disconnect(Component.empty());
            minecraft.clearClientLevel(new TitleScreen());
        } else if (isInMultiplayer()) {
            System.out.println("[Tunnely SafeDisconnect] In multiplayer server - disconnecting");
            minecraft.level.disconnect(Component.empty());
            minecraft.clearClientLevel(new TitleScreen());
        } else {
            // Shouldn't happen, but handle it anyway
            System.out.println("[Tunnely SafeDisconnect] Unknown state - clearing level");
            // Reached when a player exists without a level, or a level exists without a server of
            // either kind. Only the level is cleared.
            minecraft.clearClientLevel(new TitleScreen());
        }
        
        return true; // Disconnect was initiated
    }
    
    /**
     * Disconnects from world/server, waits briefly, then executes callback
     * 
     * @param callback The runnable to execute after disconnect completes (or immediately if no disconnect needed)
     */
    public static void disconnectAndThen(Runnable callback) {
        Minecraft minecraft = Minecraft.getInstance();
        
        if (!isInWorldOrServer()) {
            // Already not in a world/server, execute immediately
            System.out.println("[Tunnely SafeDisconnect] Not in world, running callback immediately");
            // In this case the callback runs synchronously on the caller's thread, not through
            // minecraft.execute.
            callback.run();
            return;
        }
        
        System.out.println("[Tunnely SafeDisconnect] Disconnecting, will run callback after disconnect");
        
        // True here, because the in-world check just passed. The else branch is only reached if
        // that state changes between the two checks.
        boolean disconnected = disconnect(null);
        
        if (disconnected) {
            // Schedule callback to run after disconnect completes
            // Use a thread to wait for disconnect to complete
            new Thread(() -> {
                // The 500 ms is a fixed wait, not a signal that the disconnect has finished.
                try {
                    // Wait a bit for disconnect to process
                    Thread.sleep(500);
                    
                    // Run callback on main thread
                    minecraft.execute(callback);
                    // Logged once the callback is queued, which may be before it has actually run.
                    System.out.println("[Tunnely SafeDisconnect] Callback executed after disconnect");
                } catch (InterruptedException e) {
                    // If interrupted, the callback never runs.
                    System.err.println("[Tunnely SafeDisconnect] Error waiting for disconnect: " + e.getMessage());
                    e.printStackTrace();
                }
            }, "Tunnely-SafeDisconnect").start();
        } else {
            // No disconnect needed, run immediately
            callback.run();
        }
    }
    
    /**
     * Gets a human-readable description of what the player is currently connected to
     * 
     * @return Description like "singleplayer world", "multiplayer server", etc.
     */
    public static String getConnectionStateDescription() {
        // Same order as disconnect. "world" covers a level or player that matches neither
        // singleplayer nor multiplayer.
        if (isInSingleplayer()) {
            return "singleplayer world";
        } else if (isInMultiplayer()) {
            return "multiplayer server";
        } else if (isInWorldOrServer()) {
            return "world"; // Fallback
        } else {
            return "none";
        }
    }
}
