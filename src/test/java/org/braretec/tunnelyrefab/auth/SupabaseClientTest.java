/*
 * Exercises account calls against one backend that is started for the whole class, with the
 * config's backend URL pointing at it. A sign-up also logs the new account in, and the tests rely
 * on that when they check the config's user id and needsLogin right afterwards. The tests read the
 * backend's stored rows directly to confirm that password resets and terms acceptance were
 * recorded.
 */
package org.braretec.tunnelyrefab.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;



import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/**
 * The mod's account calls against the backend replacement.
 */
class SupabaseClientTest {
    private static BackendServer backend;
    private static String url;
    /**
     * Only ever incremented, so each newUser call gets an address no earlier call used.
     */
    private static int counter;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new BackendServer("r1|EU|ws://127.0.0.1:1", 3600);
        url = "http://127.0.0.1:" + backend.start(0);
        TunnelConfigFields.set("supabaseUrl", url);
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    /**
     * Signs up a fresh account (now the logged-in one); returns its id.
     */
    private static String newUser() {
        SupabaseClient.AuthResult result = new SupabaseClient().signUp("user" + (++counter) + "@x.test", "secret1", "");
        assertTrue(result.success, result.error);
        return result.userId;
    }

    /**
     * Finds the email stored in the profiles table for a user id; orElseThrow fails the test if no
     * profile row has that id.
     */
    private static String email(String userId) {
        return backend.rows("profiles").stream().filter(p -> p.get("id").getAsString().equals(userId))
                .findFirst().orElseThrow().get("email").getAsString();
    }

    @Test
    void registerAndLoginThroughTunnelManager() {
        TunnelManager manager = TunnelManager.getInstance();
        SupabaseClient.AuthResult registered = manager.register("admin@x.test", "secret1", "");
        assertTrue(registered.success, registered.error);
        TunnelConfig config = TunnelConfig.getInstance();
        assertEquals(registered.userId, config.getSupabaseUserId());
        assertTrue(config.isAuthenticated());
        assertFalse(new SupabaseClient().needsLogin());

        // A second registration of the same address is refused with the backend's message, and the
        // later login still returns the first account's id.
        assertEquals("User already registered", manager.register("admin@x.test", "other12", "").error);
        SupabaseClient.AuthResult wrong = manager.login("admin@x.test", "wrong-password");
        assertFalse(wrong.success);
        assertEquals("Invalid login credentials", wrong.error);
        SupabaseClient.AuthResult login = manager.login("admin@x.test", "secret1");
        assertTrue(login.success);
        assertEquals(registered.userId, login.userId);
    }

    @Test
    void passwordResetAndTermsAcceptanceAreRecorded() {
        SupabaseClient client = new SupabaseClient();
        String me = newUser();
        // The reset is requested for the account just created, while a malformed address makes the
        // call return false.
        assertTrue(client.requestPasswordReset(email(me)));
        assertFalse(client.requestPasswordReset("not-an-email"));
        assertTrue(backend.passwordResets().stream().anyMatch(r -> r.get("email").getAsString().equals(email(me))));

        // Recorded for the logged-in user, which newUser has just made me, as the row check below
        // confirms.
        assertTrue(client.recordTosAcceptance("1.0.0"));
        assertTrue(backend.rows("tos_acceptances").stream().anyMatch(r -> r.get("user_id").getAsString().equals(me)
                && r.get("tos_version").getAsString().equals("1.0.0")));
    }
}
