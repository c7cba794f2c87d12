/*
 * Reports that the hosted session is alive, from a single daemon thread. start schedules beat at a
 * fixed rate, with the first beat at once, stop cancels that schedule, and shutdown ends the
 * thread for good. start and stop are synchronized over task, so a second start does nothing and a
 * start after stop schedules again.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * While hosting, keeps the session fresh in the backend: its heartbeat time and current player
 * count, sent at once and then every {@link #INTERVAL_SECONDS} seconds.
 */
public class HeartbeatManager {
    private static final long INTERVAL_SECONDS = 30;

    private final String sessionId;
    private final MinecraftServer server;
    private final SupabaseClient supabaseClient = new SupabaseClient();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Tunnely-Heartbeat");
        // A daemon thread, so a running schedule does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> task;

    public HeartbeatManager(String sessionId, MinecraftServer server) {
        this.sessionId = sessionId;
        this.server = server;
    }

    public synchronized void start() {
        if (task != null) return;
        task = scheduler.scheduleAtFixedRate(this::beat, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void beat() {
        // Every exception is caught because an uncaught one would cancel all later runs of a
        // fixed-rate task.
        try {
            if (!supabaseClient.updateHeartbeat(sessionId, server.getPlayerCount())) {
                System.err.println("[Tunnely] Heartbeat update failed for session " + sessionId);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Heartbeat error: " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (task != null) {
            // false lets a beat that is already running finish.
            task.cancel(false);
            task = null;
        }
    }

    public void shutdown() {
        // Interrupts a running beat. After this the executor rejects new tasks, so a later start
        // fails with RejectedExecutionException.
        scheduler.shutdownNow();
    }
}
