/*
 * Checks the relay URL from the configuration before it is used. It first parses the URL and
 * requires a ws or wss scheme with a host. It then requires a match against the default relay or
 * one of the configured relays, comparing the URLs as text. Last, plain ws is allowed only for
 * loopback hosts. Each failure comes back as an untrusted status with a short reason for the user.
 */
package org.braretec.tunnelyrefab.security;

import org.braretec.tunnelyrefab.config.TunnelConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether the configured relay (TunnelConfig.getRelayServerUrl) can be trusted: it must be
 * one of the known relays (the configuration's default relay or one listed in its relays) and its
 * traffic must be encrypted (wss) unless it stays on this machine (loopback).
 */
public final class RelayValidator {
    private RelayValidator() {
    }

    /**
     * Whether a relay is trusted, and the reason when it is not.
     */
    public static class RelaySecurityStatus {
        private final boolean trusted;
        public final String message;

        private RelaySecurityStatus(boolean trusted, String message) {
            this.trusted = trusted;
            this.message = message;
        }

        public boolean isTrusted() {
            return trusted;
        }
    }

    /**
     * The default relay is always on the known list, whatever the configured list contains.
     */
    public static RelaySecurityStatus validateRelayConfig() {
        TunnelConfig config = TunnelConfig.getInstance();
        List<String> known = new ArrayList<>();
        known.add(TunnelConfig.DEFAULT_RELAY_URL);
        for (TunnelConfig.RelayEndpoint relay : config.getRelays()) {
            known.add(relay.url);
        }
        return validate(config.getRelayServerUrl(), known);
    }

    private static RelaySecurityStatus validate(String relayUrl, List<String> knownRelays) {
        URI uri;
        try {
            // A null URL becomes the empty string, which parses with no scheme and so fails the
            // scheme check below.
            uri = new URI(relayUrl == null ? "" : relayUrl.trim());
        } catch (Exception e) {
            return new RelaySecurityStatus(false, "The relay URL is not a valid address.");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so this fails when the scheme is neither ws nor wss, or when
        // no host was parsed.
        if (!scheme.equals("ws") && !scheme.equals("wss") || host.isEmpty()) {
            return new RelaySecurityStatus(false, "The relay URL is not a ws:// or wss:// address.");
        }
        String wanted = normalize(relayUrl);
        // Known relays are matched as whole normalized URLs, so a different path or port is not a
        // match. The known check comes before the encryption check, so an unknown ws relay is
        // reported as unknown.
        if (knownRelays.stream().noneMatch(candidate -> candidate != null && normalize(candidate).equals(wanted))) {
            return new RelaySecurityStatus(false, "This relay is not one of the known relays.");
        }
        if (scheme.equals("ws") && !isLoopback(host)) {
            return new RelaySecurityStatus(false, "This relay does not use an encrypted connection (wss://).");
        }
        return new RelaySecurityStatus(true, "Relay is trusted.");
    }

    private static String normalize(String url) {
        String s = url.trim().toLowerCase(Locale.ROOT);
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static boolean isLoopback(String host) {
        // URI.getHost returns an IPv6 literal with its brackets, which is why "[::1]" is listed.
        // Any 127.x.x.x address counts as loopback.
        return host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1");
    }
}
