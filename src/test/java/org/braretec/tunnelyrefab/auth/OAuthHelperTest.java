/*
 * Runs the browser sign-in flow against an in-process backend and checks the whole round trip. The
 * backend starts on a free port, and the config's backend URL is pointed at it. Starting the OAuth
 * flow opens an authorize URI, and the test fetches that URI itself in place of a browser, so the
 * redirect reaches the helper's loopback listener and completes the future. The returned code,
 * redirect URI and verifier are then exchanged for a session, which the config records.
 */
package org.braretec.tunnelyrefab.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/**
 * Microsoft sign-in: PKCE through the backend's authorize stand-in, the loopback callback and the code exchange.
 */
class OAuthHelperTest {

    @Test
    void microsoftSignInExchangesTheCallbacksCode() throws Exception {
        BackendServer backend = new BackendServer(null, 3600);
        TunnelConfigFields.set("supabaseUrl", "http://127.0.0.1:" + backend.start(0));
        try {
            CompletableFuture<OAuthHelper.OAuthResult> future = new OAuthHelper().startMicrosoftOAuth();
            // Reads back the URI the helper asked to have opened, which must request the azure
            // provider with S256 PKCE.
            String uri = Util.getLastOpenedUri();
            assertTrue(uri.contains("provider=azure") && uri.contains("code_challenge_method=s256"), uri);
            HttpURLConnection browser = (HttpURLConnection) new URL(uri).openConnection();
            assertEquals(200, browser.getResponseCode(), "the redirect lands on the loopback callback page");
            // The bounded wait makes a callback that never arrives fail the test after 10 seconds
            // instead of hanging it.
            OAuthHelper.OAuthResult result = future.get(10, TimeUnit.SECONDS);
            assertTrue(result.success && result.isAuthCode, result.error);

            SupabaseClient client = new SupabaseClient();
            SupabaseClient.AuthResult signedIn = client.exchangeCodeForToken(result.token, result.redirectUri, result.codeVerifier);
            assertTrue(signedIn.success, signedIn.error);
            assertEquals(signedIn.userId, TunnelConfig.getInstance().getSupabaseUserId());
            assertFalse(client.needsLogin());
        } finally {
            // In finally, so the backend's port is released even when an assertion fails.
            backend.stop();
        }
    }
}
