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
import org.junit.jupiter.api.Test;

import stubs.backend.BackendServer;

/** Microsoft sign-in: PKCE through the backend's authorize stand-in, the loopback callback and the code exchange. */
class OAuthHelperTest {

    /** Starts the sign-in, lets the "browser" follow the opened address, and returns the callback's result. */
    private static OAuthHelper.OAuthResult signInThroughBrowser() throws Exception {
        CompletableFuture<OAuthHelper.OAuthResult> future = new OAuthHelper().startMicrosoftOAuth();
        String uri = Util.getLastOpenedUri();
        assertTrue(uri.contains("provider=azure") && uri.contains("code_challenge_method=s256"), uri);
        HttpURLConnection browser = (HttpURLConnection) new URL(uri).openConnection();
        assertEquals(200, browser.getResponseCode(), "the redirect lands on the loopback callback page");
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    void microsoftSignInExchangesTheCodeOnlyWithItsVerifier() throws Exception {
        BackendServer backend = new BackendServer(null, 3600);
        SupabaseClientTest.pointConfigAt("http://127.0.0.1:" + backend.start(0));
        try {
            SupabaseClient client = new SupabaseClient();
            OAuthHelper.OAuthResult first = signInThroughBrowser();
            assertTrue(first.success && first.isAuthCode, first.error);
            assertEquals(OAuthHelper.REDIRECT_URI, first.redirectUri);
            SupabaseClient.AuthResult refused = client.exchangeCodeForToken(first.token, first.redirectUri, "wrong-verifier");
            assertFalse(refused.success);
            assertFalse(client.exchangeCodeForToken(first.token, first.redirectUri, first.codeVerifier).success,
                    "a code is good for one exchange only");

            OAuthHelper.OAuthResult second = signInThroughBrowser();
            SupabaseClient.AuthResult signedIn = client.exchangeCodeForToken(second.token, second.redirectUri, second.codeVerifier);
            assertTrue(signedIn.success, signedIn.error);
            assertEquals(signedIn.userId, TunnelConfig.getInstance().getSupabaseUserId());
            assertFalse(client.needsLogin());
        } finally {
            backend.stop();
        }
    }
}
