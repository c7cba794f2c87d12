/*
 * Checks how PresenceManager turns a last_seen timestamp into online or offline. It also checks
 * that a running presence manager updates its user's last_seen, so a friend's list shows that user
 * online. The second test uses its own backend, makes amy and ben friends and runs the presence
 * loop as amy until her profile row has a last_seen. It then stops the loop and opens the friends
 * screen as ben.
 */
package org.braretec.tunnelyrefab.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.braretec.tunnelyrefab.ui.screens.UnifiedFriendsScreen;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/**
 * The online status a friend's last_seen gives, and the friend's presence shown in the friends list (job 11).
 */
class PresenceManagerTest {
    private static String ago(long seconds) {
        // An ISO-8601 instant string, the form the first two cases parse.
        return Instant.now().minusSeconds(seconds).toString();
    }

    @Test
    void statusByAgeOfLastSeen() {
        assertEquals(PresenceManager.OnlineStatus.ONLINE, PresenceManager.getOnlineStatus(ago(5)));
        assertEquals(PresenceManager.OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus(ago(600)));
        // A timestamp with a space and an offset also parses, and one in the future counts as
        // online. Text that does not parse counts as offline; it does not throw.
        assertEquals(PresenceManager.OnlineStatus.ONLINE, PresenceManager.getOnlineStatus("2999-01-01 00:00:00+00:00"));
        assertEquals(PresenceManager.OnlineStatus.OFFLINE, PresenceManager.getOnlineStatus("yesterday"));
    }

    @Test
    void runningClientShowsOnlineToItsFriendAndStopEnds() throws Exception {
        BackendServer backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        try {
            TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backend.start(0));
            SupabaseClient client = new SupabaseClient();
            String amy = client.signUp("amy-presence@x.test", "secret1", "").userId;
            assertTrue(client.createOrUpdateProfile(amy, "AmyP", ""));
            String ben = client.signUp("ben-presence@x.test", "secret1", "").userId;
            assertTrue(client.createOrUpdateProfile(ben, "BenP", ""));
            // The second sign-up left ben logged in, so this request goes from ben to amy.
            assertTrue(client.sendFriendRequestByUsername("AmyP"));

            assertTrue(client.signIn("amy-presence@x.test", "secret1").success);
            // In this fresh backend the only friendship row is ben's request.
            String request = backend.rows("friendships").get(0).get("id").getAsString();
            assertTrue(client.acceptFriendRequest(request));
            PresenceManager.getInstance().stop(); // other tests may have left it running with a long sleep
            PresenceManager.getInstance().start();
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for amy's profile row to get a last_seen. A timeout here does not
            // fail; it shows up as the missing marker asserted below.
            while (backend.rows("profiles").stream().anyMatch(p -> p.get("id").getAsString().equals(amy)
                    && p.get("last_seen").isJsonNull()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            PresenceManager.getInstance().stop();
            // Gives the presence thread 200 ms to end before looking for it.
            Thread.sleep(200);
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Tunnely-Presence")));

            assertTrue(client.signIn("ben-presence@x.test", "secret1").success);
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new UnifiedFriendsScreen(null));
            String drawn = "";
            end = System.currentTimeMillis() + 5000;
            while (!drawn.contains("AmyP") && System.currentTimeMillis() < end) {
                mc.tick();
                drawn = mc.render().texts.stream().map(t -> t.text()).collect(Collectors.joining(" | "));
                Thread.sleep(50);
            }
            // A friend whose last_seen is recent is drawn with the ● marker before the name.
            assertTrue(drawn.contains("● AmyP"), drawn);
            mc.setScreen(null);
        } finally {
            backend.stop();
        }
    }
}
