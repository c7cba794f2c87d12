package org.braretec.tunnelyrefab.security;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RelayValidatorTest {

    @Test
    void theConfiguredLocalRelayIsTrusted() {
        assertTrue(RelayValidator.validateRelayConfig().isTrusted());
    }

    @Test
    void unknownOrUnencryptedRelaysAreNotTrusted() {
        List<String> known = List.of("ws://127.0.0.1:54330", "wss://relay.example.net/", "ws://relay.example.net:8080");

        assertTrue(RelayValidator.validate("wss://relay.example.net", known).isTrusted());

        RelayValidator.RelaySecurityStatus unknown = RelayValidator.validate("ws://127.0.0.1:54331", known);
        assertFalse(unknown.isTrusted());
        assertTrue(unknown.message.contains("not one of the known relays"));

        RelayValidator.RelaySecurityStatus plain = RelayValidator.validate("ws://relay.example.net:8080", known);
        assertFalse(plain.isTrusted());
        assertTrue(plain.message.contains("wss://"));

        assertFalse(RelayValidator.validate("http://127.0.0.1:54330", known).isTrusted());
    }
}
