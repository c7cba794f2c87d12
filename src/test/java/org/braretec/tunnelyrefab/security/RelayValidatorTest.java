package org.braretec.tunnelyrefab.security;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig.RelayEndpoint;
import org.braretec.tunnelyrefab.config.TunnelConfigFields;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RelayValidatorTest {

    @Test
    void theConfiguredLocalRelayIsTrusted() {
        assertTrue(RelayValidator.validateRelayConfig().isTrusted());
    }

    /**
     * validateRelayConfig takes no argument, so the URL is set in the config first.
     */
    private static RelayValidator.RelaySecurityStatus validate(String relayUrl) throws Exception {
        TunnelConfigFields.set("relayServerUrl", relayUrl);
        return RelayValidator.validateRelayConfig();
    }

    @Test
    void unknownOrUnencryptedRelaysAreNotTrusted() throws Exception {
        Object relays = TunnelConfigFields.set("relays", List.of(new RelayEndpoint("a", "EU", "wss://relay.example.net/"),
            new RelayEndpoint("b", "EU", "ws://relay.example.net:8080")));
        try {
            // Matches even though the listed endpoint ends in a slash and this URL does not.
            assertTrue(validate("wss://relay.example.net").isTrusted());

            RelayValidator.RelaySecurityStatus unknown = validate("ws://127.0.0.1:54331");
            assertFalse(unknown.isTrusted());
            // A URL that is not in the list fails, and the message says so.
            assertTrue(unknown.message.contains("not one of the known relays"));

            RelayValidator.RelaySecurityStatus plain = validate("ws://relay.example.net:8080");
            assertFalse(plain.isTrusted());
            assertTrue(plain.message.contains("wss://"));

            assertFalse(validate("http://127.0.0.1:54330").isTrusted());
        } finally {
            // set returned the previous relay list, which is put back here.
            TunnelConfigFields.set("relays", relays);
            TunnelConfigFields.set("relayServerUrl", TunnelConfig.DEFAULT_RELAY_URL);
        }
    }
}
