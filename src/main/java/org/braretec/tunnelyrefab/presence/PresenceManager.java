/*
 * Runs one daemon thread that calls updateLastSeen every 30 seconds until stop clears the thread
 * field. A static helper turns a last_seen string into ONLINE or OFFLINE by comparing its age with
 * a 90-second window. The indicators are Minecraft colour-coded dots, green for online and grey
 * for offline.
 */
package org.braretec.tunnelyrefab.presence;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Keeps the user's last_seen fresh while the client runs and maps a last_seen to an online status.
 */
public class PresenceManager {
    private static final long UPDATE_INTERVAL_MS = 30_000;
    /**
     * Three update intervals, so a client that misses up to two updates in a row still shows as
     * online.
     */
    private static final long ONLINE_MS = 90_000;
    private static final PresenceManager INSTANCE = new PresenceManager();

    public enum OnlineStatus {
        ONLINE("§a●"), OFFLINE("§7○");

        public final String indicator;

        OnlineStatus(String indicator) {
            this.indicator = indicator;
        }
    }

    private volatile Thread thread;

    public static PresenceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        Thread t = new Thread(() -> {
            // A stopped or replaced thread sees that the field no longer points to it and exits at
            // its next check.
            while (thread == Thread.currentThread()) {
                new SupabaseClient().updateLastSeen(); // a failure is logged by the client
                try {
                    Thread.sleep(UPDATE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Tunnely-Presence");
        t.setDaemon(true);
        thread = t;
        t.start();
        System.out.println("[Tunnely] Presence started");
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            System.out.println("[Tunnely] Presence stopped");
        }
    }

    /**
     * ONLINE when seen within 90 seconds, otherwise (or unreadable) OFFLINE.
     */
    public static OnlineStatus getOnlineStatus(String lastSeen) {
        Instant seen;
        try {
            // A space between the date and time parts becomes the ISO 'T'. An offset is used if
            // one is present; otherwise the time is read as UTC. A null or unparseable value,
            // including one from trim on null, ends in OFFLINE.
            String text = lastSeen.trim().replace(' ', 'T');
            try {
                seen = OffsetDateTime.parse(text).toInstant();
            } catch (Exception e) {
                seen = LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            }
        } catch (Exception e) {
            return OnlineStatus.OFFLINE;
        }
        // A timestamp in the future gives a negative age, which counts as online.
        long age = System.currentTimeMillis() - seen.toEpochMilli();
        return age < ONLINE_MS ? OnlineStatus.ONLINE : OnlineStatus.OFFLINE;
    }
}
