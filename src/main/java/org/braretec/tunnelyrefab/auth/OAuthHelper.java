package org.braretec.tunnelyrefab.auth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Microsoft sign-in through the backend (provider azure) with PKCE (S256): opens the backend's
 * authorize address in the user's browser, serves the loopback callback once, and completes the
 * future with the authorization code, which LoginScreen exchanges through
 * SupabaseClient.exchangeCodeForToken together with the redirect URI and code verifier.
 */
public class OAuthHelper {
    /**
     * Must match the address and port bound below and the registered context path. It is also sent
     * as redirect_to and put into every successful result, so the code exchange can repeat it.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:54321/auth/callback";
    private static final long TIMEOUT_SECONDS = 300;

    public static class OAuthResult {
        public final boolean success;
        public final String error;
        /**
         * True when token holds an authorization code to exchange, false for an access token.
         */
        public final boolean isAuthCode;
        public final String token;
        public final String redirectUri;
        public final String codeVerifier;

        OAuthResult(boolean success, String error, boolean isAuthCode, String token, String redirectUri, String codeVerifier) {
            this.success = success;
            this.error = error;
            this.isAuthCode = isAuthCode;
            this.token = token;
            this.redirectUri = redirectUri;
            this.codeVerifier = codeVerifier;
        }

        static OAuthResult failure(String error) {
            return new OAuthResult(false, error, false, null, null, null);
        }
    }

    /**
     * Completes once the browser reaches the callback, or with a failure (busy port, no browser, 5 minute timeout).
     */
    public CompletableFuture<OAuthResult> startMicrosoftOAuth() {
        CompletableFuture<OAuthResult> future = new CompletableFuture<>();
        // 32 random bytes give a 43-character base64url verifier with no padding, which is inside
        // the 43 to 128 character range PKCE allows.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String verifier = b64.encodeToString(random);
        String challenge;
        HttpServer server;
        try {
            // The challenge is the base64url SHA-256 of the verifier's ASCII bytes, matching the
            // s256 method named in the authorize address.
            challenge = b64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            // Binding happens before the browser opens, so a listener exists when the redirect
            // arrives. A busy port fails here and the caller gets an already completed future.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 54321), 0);
        } catch (IOException | NoSuchAlgorithmException e) {
            future.complete(OAuthResult.failure("Cannot listen for the sign-in callback on " + REDIRECT_URI + ": " + e.getMessage()));
            return future;
        }
        server.createContext("/auth/callback", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            // Values are URL-decoded only after splitting on & and =, so encoded separators inside
            // a value stay intact. Pairs with no = or an empty name are skipped, and a repeated
            // name keeps its last value.
            for (String pair : query != null ? query.split("&") : new String[0]) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            OAuthResult result;
            // A code wins when both code and access_token are present. The verifier travels with
            // either kind of result because the exchange needs it.
            if (params.containsKey("code")) {
                result = new OAuthResult(true, null, true, params.get("code"), REDIRECT_URI, verifier);
            } else if (params.containsKey("access_token")) {
                result = new OAuthResult(true, null, false, params.get("access_token"), REDIRECT_URI, verifier);
            } else {
                // error_description is preferred over error. A bare /auth/callback with neither
                // gives the fixed message.
                result = OAuthResult.failure(params.getOrDefault("error_description",
                        params.getOrDefault("error", "No authorization code in the callback")));
            }
            String text = result.success ? "Signed in. You can close this window and return to Minecraft."
                    : "Sign-in failed: " + result.error.replace("<", "&lt;");
            byte[] page = ("<html><body><h2>Tunnely</h2><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            // The page is fully written before completion triggers the server shutdown. A second
            // hit after the first completion changes nothing.
            future.complete(result);
        });
        server.start();
        future.completeOnTimeout(OAuthResult.failure("Timed out waiting for the Microsoft sign-in"), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Every outcome, whether callback, timeout or browser failure, stops the server at once on
        // a pool thread, which frees the port for a later attempt.
        future.whenCompleteAsync((result, error) -> server.stop(0));

        // The redirect is URL-encoded. The challenge needs no encoding because base64url uses only
        // URL-safe characters.
        String url = TunnelConfig.getInstance().getSupabaseUrl() + "/auth/v1/authorize?provider=azure&redirect_to="
                + URLEncoder.encode(REDIRECT_URI, StandardCharsets.UTF_8) + "&code_challenge=" + challenge
                + "&code_challenge_method=s256";
        try {
            System.out.println("[Tunnely] Opening browser for Microsoft sign-in");
            Util.getPlatform().openUri(url);
        } catch (Exception e) {
            // The server is already listening here; completing the future also stops it through
            // the whenCompleteAsync hook.
            future.complete(OAuthResult.failure("Could not open the browser: " + e.getMessage()));
        }
        return future;
    }
}
